/*
 * Activity with no title bar that runs one Alipay SDK operation, chosen by the busCode extra, and
 * returns the outcome through setResult before finishing. Auth and pay call blocking SDK methods
 * on a worker thread and post the result map to mHandler, which builds the result intent on the
 * main thread. Cert opens the external app by deep link and learns the outcome from lifecycle
 * callbacks: a new intent means completion, and a restart while in cert mode means cancellation.
 * The result codes below must match the ones ZFBCredit checks in onActivityResult.
 */
package com.pelronor.zmface;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Window;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

@SuppressLint({ "HandlerLeak", "ShowToast" })
public class PelronorActivity extends Activity {
	// Operation chosen once in onCreate. When the extra is missing it is null and no operation
	// starts.
	String busCode = "";
	private static final int SDK_CERT_FLAG = 0;
	private static final int SDK_CERT_CANCLE = 1;
	private static final int SDK_PAY_FLAG = 11;
	private static final int SDK_PAY_SUCC = 13;
	private static final int SDK_PAY_FAIL = 12;
	private static final int SDK_CLOSE = -1;

	private static final int SDK_AUTH_FLAG = 20;
	private static final int SDK_AUTH_SUCC = 22;
	private static final int SDK_AUTH_FAIL = 21;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = this.getIntent();
		busCode = intent.getStringExtra("busCode");
		if ("auth".equals(busCode)) {
			String url = intent.getStringExtra("authUrl");
			auth2(url);
		} else if ("pay".equals(busCode)) {
			String orderInfo = intent.getStringExtra("orderInfo");
			pay2(orderInfo);
		} else if ("cert".equals(busCode)) {
			String url = intent.getStringExtra("certUrl");
			doVerify(url);
		}
	}

	// The handler is created on the main thread, so setResult and finish run on the UI thread even
	// though the SDK work happened on a worker thread.
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SDK_CLOSE:
					try {
						Intent data = new Intent();
						setResult(SDK_CLOSE, data);
						finish();
					} catch (Exception e) {
					}
					break;
				case SDK_AUTH_FLAG: {
					@SuppressWarnings("unchecked")
					Map<String, String> result = (Map<String, String>) msg.obj;
					String resultStatus = result == null ? null : result.get("resultStatus");
					String resultText = result == null ? null : result.get("result");
					String resultCode = resultValue(resultText, "result_code");
					Intent data = new Intent();
					data.putExtra("alipay_open_id", resultValue(resultText, "alipay_open_id"));
					data.putExtra("auth_code", resultValue(resultText, "auth_code"));
					data.putExtra("resultStatus", resultStatus);
					// Both the SDK status "9000" and a result_code of "200" inside the result
					// string are required. Anything else, including a null map, reports
					// SDK_AUTH_FAIL with whatever fields were found.
					boolean authorized = "9000".equals(resultStatus) && "200".equals(resultCode);
					setResult(authorized ? SDK_AUTH_SUCC : SDK_AUTH_FAIL, data);
					finish();
				}
				break;
				case SDK_PAY_FLAG: {
					@SuppressWarnings("unchecked")
					Map<String, String> result = (Map<String, String>) msg.obj;
					Intent data = new Intent();
					data.putExtra("status", result == null ? null : result.get("resultStatus"));
					data.putExtra("resultInfo", result == null ? null : result.get("result"));
					// Pay always reports SDK_PAY_FLAG and leaves success or failure to the status
					// extra.
					setResult(SDK_PAY_FLAG, data);
					finish();
				}
				break;
			}
		}
	};
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only cert, or an unknown busCode, closes on touch. Auth and pay wait for the worker
		// thread to post its result.
		if(!("auth".equals(busCode)) && !("pay".equals(busCode))){
			Message msg=new Message();
			msg.what=SDK_CLOSE;
			mHandler.sendMessage(msg);
		}
		return false;
	}
	private void pay2(final String orderInfo) {

		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(PelronorActivity.this);
				// payV2 blocks until the SDK returns, which is why it runs off the main thread.
				Map<String, String> result = alipay.payV2(orderInfo, true);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	private void auth2(final String authUrl) {

		Runnable authRunnable = new Runnable() {
			@Override
			public void run() {
				AuthTask authTask = new AuthTask(PelronorActivity.this);
				Map<String, String> result = authTask.authV2(authUrl,true);
				Message msg = new Message();
				msg.what = SDK_AUTH_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};
		Thread authThread = new Thread(authRunnable);
		authThread.start();
	}
	private void doVerify(String url) {
		if (hasApplication()) {
			Intent action = new Intent(Intent.ACTION_VIEW);
			StringBuilder sb = new StringBuilder();
			sb.append("alipays://platformapi/startapp?");
			sb.append("appId=20000067&url=");
			// The target URL is encoded so its own query characters stay inside the url parameter.
			sb.append(URLEncoder.encode(url));
			action.setData(Uri.parse(sb.toString()));
			startActivity(action);
		} else {
			navtoZFB();
		}
	}
	// Pulls one value from an ampersand-separated key=value string. For example, text
	// "result_code=200&auth_code=ab" with key "auth_code" gives "ab". Matching on key plus "="
	// keeps "auth_code" from matching "auth_code_x". Returns null for null text or a missing key.
	private static String resultValue(String text, String key) {
		if (text == null) {
			return null;
		}
		for (String part : text.split("&")) {
			if (part.startsWith(key + "=")) {
				return part.substring(key.length() + 1);
			}
		}
		return null;
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Being handed a new intent is taken as completed certification, and that intent is
		// returned as the result data.
		setResult(SDK_CERT_FLAG, intent);
		finish();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// In cert mode, returning to this stopped activity reports SDK_CERT_CANCLE with the
		// original launch intent as data.
		if (this.busCode.equals("cert")) {
			setResult(SDK_CERT_CANCLE, this.getIntent());
			finish();
		}
	}
	/**
	 * 判断是否有这个应用
	 */
	private boolean hasApplication() {
		PackageManager manager = getPackageManager();
		Intent action = new Intent(Intent.ACTION_VIEW);
		action.setData(Uri.parse("alipays://"));
		// True when at least one installed activity handles the scheme; this is the test for
		// whether the app is present.
		List<ResolveInfo> list = manager.queryIntentActivities(action,PackageManager.GET_RESOLVED_FILTER);
		if (list != null && list.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 导航的支付宝的下载商店
	 */
	private void navtoZFB() {
		// This activity stays open under the dialog, because neither button calls setResult or
		// finish.
		new AlertDialog.Builder(this).setMessage("是否下载并安装支付宝完成认证?")
				.setPositiveButton("好的", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent action = new Intent(Intent.ACTION_VIEW);
						action.setData(Uri.parse("https://m.alipay.com"));
						startActivity(action);
					}
				}).setNegativeButton("算了", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
}
