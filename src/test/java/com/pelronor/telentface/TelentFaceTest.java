/*
 * Checks TelentFace.authFace with AuthSDKApi replaced by the FaceCheck shadow, which keeps the
 * AuthConfig it is handed, counts starts and answers at once through the callback with a chosen
 * verified flag and token1. Because that answer comes before authFace returns, each test reads the
 * built config and the page's last loaded JavaScript straight afterwards. The shadow's fields are
 * static and shared by all tests, so setUp resets the flag and the count.
 */
package com.pelronor.telentface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.pelronor.Engine;
import com.tencent.authsdk.AuthConfig;
import com.tencent.authsdk.AuthSDKApi;
import com.tencent.authsdk.callback.IdentityCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.zywx.wbpalmstar.engine.EBrowserView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TelentFaceTest.FaceCheck.class)
public class TelentFaceTest {
	private Activity host;
	private EBrowserView page;

	/** A face check that verifies the face when told to, and keeps what it was started with. */
	@Implements(AuthSDKApi.class)
	public static class FaceCheck {
		/**
		 * config is not reset in setUp, so after a test that starts no check it still holds an
		 * earlier test's value.
		 */
		static boolean verified;
		static AuthConfig config;
		static int starts;

		@Implementation
		protected static void startMainPage(Activity activity, AuthConfig authConfig, IdentityCallback callback) {
			config = authConfig;
			starts++;
			callback.onIdentityResult(new Intent().putExtra("extra_identity_status", verified).putExtra("extra_token", "token1"));
		}
	}

	@Before
	public void setUp() {
		host = Engine.startHost();
		// A plain EBrowserView, unlike Engine's, lets the WebView shadow record loadUrl for
		// getLastLoadedUrl.
		page = new EBrowserView(host);
		FaceCheck.verified = true;
		FaceCheck.starts = 0;
	}

	private void authFace(String... param) {
		new TelentFace(host, page).authFace(param);
	}

	@Test
	public void typeZeroStartsOnceWithTheGivenSignatureAndGivesTheToken() {
		// The second argument 3 is the callback id, the first number in the callback; the 1 after
		// it marks no further callback, as callbackToJs writes when hasNext is false.
		authFace("{\"type\":\"0\",\"signature\":\"sig1\",\"url\":\"https://localhost/face\",\"appid\":\"app1\"}", "3");
		assertEquals(1, FaceCheck.starts);
		assertEquals("sig1", FaceCheck.config.signature);
		assertEquals("https://localhost/face", FaceCheck.config.url);
		assertEquals("app1", FaceCheck.config.appId);
		assertEquals("javascript:uexCallback.callback(3,1,{\"status\":true,\"token\":\"token1\"});", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void typeZeroSignsOrderAppauthWithoutASignature() {
		authFace("{\"type\":\"0\",\"appid\":\"app2\",\"appSecretKey\":\"key2\"}", "3");
		// Sign puts the HMAC bytes before the signed text, so the text can be searched although
		// the hash part is not readable.
		String signed = new String(Base64.decode(FaceCheck.config.signature, Base64.DEFAULT));
		assertTrue(signed, signed.contains("a=app2&o=appauth&"));
	}

	@Test
	public void typeOneIsTheSecondCheckAndAFailedCheckGivesStatusFalse() {
		FaceCheck.verified = false;
		authFace("{\"type\":\"1\",\"signature\":\"sig1\",\"idCard\":\"110101199001011234\",\"name\":\"Li\",\"token\":\"token0\"}");
		assertEquals("110101199001011234", FaceCheck.config.idCard);
		assertEquals("Li", FaceCheck.config.name);
		assertEquals("token0", FaceCheck.config.picKey);
		assertTrue(FaceCheck.config.secondary);
		// With no callback id the callback gets -1, and an unverified face gives status false and
		// no token.
		assertEquals("javascript:uexCallback.callback(-1,1,{\"status\":false});", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void badArgumentShowsTheErrorAsAToast() {
		authFace("not json");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.lang.IllegalStateException"));
		assertEquals(0, FaceCheck.starts);
		assertNull(shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void testPluginShowsItsToast() {
		// Fully qualified because org.junit.Test, the annotation, is imported under the same
		// simple name.
		new com.pelronor.telentface.Test(host, page).authFace(new String[0]);
		assertEquals("text", ShadowToast.getTextOfLatestToast());
	}
}
