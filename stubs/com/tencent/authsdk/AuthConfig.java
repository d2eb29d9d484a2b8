/* Stand-in for the Tencent identity SDK's settings of a face check (a sign-in service with a camera
 * behind it, which no registry serves): what the caller gives, kept for AuthSDKApi. */
package com.tencent.authsdk;

public class AuthConfig {
	public String url, appId, packageName, signature, idCard, name, picKey;
	public boolean secondary;

	public static class Builder {
		private final AuthConfig config = new AuthConfig();

		public Builder(String url, String appId, String packageName) {
			config.url = url;
			config.appId = appId;
			config.packageName = packageName;
		}

		public Builder signature(String signature) {
			config.signature = signature;
			return this;
		}

		public Builder idcard(String idCard) {
			config.idCard = idCard;
			return this;
		}

		public Builder name(String name) {
			config.name = name;
			return this;
		}

		public Builder pickey(String picKey) {
			config.picKey = picKey;
			return this;
		}

		public Builder secondary(boolean secondary) {
			config.secondary = secondary;
			return this;
		}

		public AuthConfig build() {
			return config;
		}
	}
}
