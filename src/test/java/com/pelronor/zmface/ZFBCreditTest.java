/*
 * Drives the ZFBCredit plug-in's auth, pay, certify, openBrow and openApp on a fresh Robolectric
 * host. Methods that need Alipay start PelronorActivity for a result; Engine.runForResult builds
 * it, lets each test's lambda act as the user or as Alipay, waits for it to finish and hands the
 * result back to the plug-in. Assertions read the last JavaScript the page loaded and the
 * activities started, and installAlipay decides which tests see Alipay on the device.
 */
package com.pelronor.zmface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.pelronor.Engine;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.zywx.wbpalmstar.engine.EBrowserView;

@RunWith(RobolectricTestRunner.class)
public class ZFBCreditTest {
	private Activity host;
	private EBrowserView page;
	private ZFBCredit plugin;

	@Before
	public void setUp() {
		host = Engine.startHost();
		page = new EBrowserView(host);
		plugin = new ZFBCredit(host, page);
	}

	private String sentJs() {
		// Only the last loadUrl is kept, so each test checks the final JavaScript; null means the
		// page got none.
		return shadowOf(page).getLastLoadedUrl();
	}

	private Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void authGrantedGivesOpenIdAndAuthCode() throws Exception {
		plugin.auth(new String[] {"app_id=1&scope=auth_user"});
		Map<String, String> granted = new HashMap<>();
		granted.put("resultStatus", "9000");
		granted.put("result", "success=true&result_code=200&alipay_open_id=open1&auth_code=code1");
		Engine.runForResult(host, plugin, user -> {
			// Alipay's answer to a granted authorisation goes where the work thread hands it; the SDK's own goes nowhere
			Handler handler = user.get().mHandler;
			// Swapped before sending, so whatever is later posted through mHandler reaches a
			// main-looper Handler with no handling of its own.
			user.get().mHandler = new Handler(Looper.getMainLooper());
			// Message what 20 carries the map as its object to the activity's original handler.
			handler.obtainMessage(20, granted).sendToTarget();
		});
		// alipay_open_id open1 and auth_code code1 in result become openId and authCode, and
		// resultStatus 9000 becomes status.
		assertEquals("javascript:if(uexZFB.cbAuth){uexZFB.cbAuth('{\"openId\":\"open1\",\"authCode\":\"code1\",\"status\":\"9000\"}');}", sentJs());
	}

	@Test
	public void authRefusedGivesStatusOnly() throws Exception {
		plugin.auth(new String[] {"app_id=1&scope=auth_user"});
		Engine.runForResult(host, plugin, user -> {});
		assertEquals("javascript:if(uexZFB.cbAuth){uexZFB.cbAuth('{\"status\":\"4000\"}');}", sentJs());
	}

	@Test
	public void payGivesStatusAndResultAfterTheUserComesBack() throws Exception {
		plugin.pay(new String[] {"app_id=1&method=alipay.trade.app.pay"});
		Engine.runForResult(host, plugin, user -> user.pause().stop().restart());
		assertEquals("javascript:if(uexZFB.cbPay){uexZFB.cbPay('{\"status\":\"4000\",\"result\":\"\"}');}", sentJs());
	}

	@Test
	public void payResultWithQuotesReachesThePageAsJson() {
		plugin.onActivityResult(11, 11, new Intent().putExtra("status", "9000").putExtra("resultInfo", "{\"code\":\"10000\",\"msg\":\"it's paid\"}"));
		// The result JSON sits inside JSON inside a single-quoted JavaScript string: each inner
		// quote appears in the JavaScript as \\" and the apostrophe as \', so once JavaScript
		// unescapes them the page gets valid JSON with \" inside the result string.
		assertEquals("javascript:if(uexZFB.cbPay){uexZFB.cbPay('{\"status\":\"9000\",\"result\":\"{\\\\\"code\\\\\":\\\\\"10000\\\\\",\\\\\"msg\\\\\":\\\\\"it\\'s paid\\\\\"}\"}');}", sentJs());
	}

	@Test
	public void certifyLeftWithBackGivesNothing() throws Exception {
		plugin.certify(new String[] {"https://example.com/cert"});
		// Back finishes the activity, so runForResult hands over a result, yet the page gets
		// nothing.
		Engine.runForResult(host, plugin, user -> user.get().onBackPressed());
		assertNull(sentJs());
	}

	@Test
	public void certifyOpensAlipayAndItsReturnGivesOne() throws Exception {
		Engine.installAlipay(host);
		plugin.certify(new String[] {"https://example.com/cert?id=1&n=2"});
		Engine.runForResult(host, plugin, user -> {
			// The certify URL goes into Alipay's link percent-encoded: ':' as %3A, '/' as %2F, '?'
			// as %3F, '=' as %3D and '&' as %26.
			assertEquals("alipays://platformapi/startapp?appId=20000067&url=https%3A%2F%2Fexample.com%2Fcert%3Fid%3D1%26n%3D2", nextStarted().getDataString());
			user.newIntent(new Intent(Intent.ACTION_VIEW));
		});
		// Without a callback id, the return reaches cbCertify with '1'.
		assertEquals("javascript:if(uexZFB.cbCertify){uexZFB.cbCertify('1');}", sentJs());
	}

	@Test
	public void certifyUserReturnGivesZeroToCallbackId() throws Exception {
		Engine.installAlipay(host);
		plugin.certify(new String[] {"https://example.com/cert", "7"});
		Engine.runForResult(host, plugin, user -> user.pause().stop().restart());
		// With callback id 7, a return without a new intent goes to uexCallback with code "0"
		// instead.
		assertEquals("javascript:uexCallback.callback(7,1,{\"code\":\"0\"});", sentJs());
	}

	@Test
	public void certifyWithoutAlipayOffersDownloadAndATouchCloses() {
		plugin.certify(new String[] {"https://example.com/cert"});
		// Built by hand instead of through runForResult, so the test can work the dialog step by
		// step; the request is only peeked.
		PelronorActivity activity = Robolectric.buildActivity(PelronorActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否下载并安装支付宝完成认证?", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://m.alipay.com", shadowOf(activity).getNextStartedActivity().getDataString());
		// A touch down finishes the activity without anything reaching the page.
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertNull(sentJs());
	}

	@Test
	public void openBrowOpensTheUrlInTheStockBrowserOrElseTheDefaultOne() {
		plugin.openBrow(new String[] {"https://example.com/a"});
		Intent intent = nextStarted();
		assertEquals("https://example.com/a", intent.getDataString());
		// With no browser installed the intent stays implicit; once com.android.browser handles
		// https, the second call names it.
		assertNull(intent.getComponent());
		ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addDataScheme("https");
		shadowOf(host.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(host.getPackageManager()).addIntentFilterForActivity(browser, web);
		plugin.openBrow(new String[] {"https://example.com/a"});
		assertEquals(browser, nextStarted().getComponent());
	}

	@Test
	public void openAppStartsTheActivityWithExtrasAndIgnoresBadJson() {
		plugin.openApp(new String[] {"not json"});
		assertNull(nextStarted());
		plugin.openApp(new String[] {"{\"package\":\"com.example\",\"name\":\"com.example.Main\",\"p\":{\"user\":\"u1\"}}"});
		Intent intent = nextStarted();
		assertEquals("com.example.Main", intent.getComponent().getClassName());
		// Entries of p become string extras of the started intent.
		assertEquals("u1", intent.getStringExtra("user"));
	}
}
