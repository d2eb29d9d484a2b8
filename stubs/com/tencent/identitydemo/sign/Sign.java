/* Replacement for the identity demo's signer, which no registry serves: signs the app id, the order
 * and the expiry time with the secret key (HMAC-SHA1), and gives the Base64 of the hash and the text. */
package com.tencent.identitydemo.sign;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Sign {
	public static void appSign(String appId, String orderNo, String secretKey, long expiredSeconds, StringBuffer sign) {
		long now = System.currentTimeMillis() / 1000;
		byte[] text = ("a=" + appId + "&o=" + orderNo + "&t=" + now + "&e=" + (now + expiredSeconds)).getBytes(StandardCharsets.UTF_8);
		byte[] hash;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			hash = mac.doFinal(text);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		byte[] signed = new byte[hash.length + text.length];
		System.arraycopy(hash, 0, signed, 0, hash.length);
		System.arraycopy(text, 0, signed, hash.length, text.length);
		sign.append(Base64.getEncoder().encodeToString(signed));
	}
}
