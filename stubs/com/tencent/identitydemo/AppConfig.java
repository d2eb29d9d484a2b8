/* Replacement for the identity demo's settings, which no registry serves: where the face check is
 * served, the app's id and secret key, and how long a signature holds. authFace sets the first three. */
package com.tencent.identitydemo;

public class AppConfig {
	public static String IDENTITY_SDK_URL = "https://localhost/";
	public static String APP_ID = "";
	public static String SECRET_KEY = "";
	public static long EXPIRED_SECONDS = 2592000;
}
