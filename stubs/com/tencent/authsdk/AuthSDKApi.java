/* Stand-in for the Tencent identity SDK's entry (a sign-in service with a camera behind it, not
 * rebuilt): no face can be checked here, so every check answers through the callback, not verified. */
package com.tencent.authsdk;

import android.app.Activity;
import android.content.Intent;

import com.tencent.authsdk.callback.IdentityCallback;

public class AuthSDKApi {
	/**
	 * This stub answers at once with extra_identity_status false and no extra_token, ignoring the
	 * activity and config, where the SDK would open its face check.
	 */
	public static void startMainPage(Activity activity, AuthConfig config, IdentityCallback callback) {
		callback.onIdentityResult(new Intent().putExtra("extra_identity_status", false));
	}
}
