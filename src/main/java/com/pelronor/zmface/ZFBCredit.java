/*
 * Web-layer plugin that starts PelronorActivity for auth, pay or certify and turns the activity's
 * result into a JavaScript callback. Each entry method puts its argument and a busCode into the
 * intent. onActivityResult then branches on the result code the activity set, not on the request
 * code, and builds the JSON sent to uexZFB.cbAuth, cbPay or cbCertify. Certify may instead report
 * to a numeric callback id. openBrow and openApp launch other activities directly.
 */
package com.pelronor.zmface;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

public class ZFBCredit extends EUExBase {
    static final int returnKey=199;

	static final String func_cbPay_callback = "uexZFB.cbPay";
	static final String func_cbAuth_callback = "uexZFB.cbAuth";
	static final String func_cbCertify_callback = "uexZFB.cbCertify";

	/**
	 * Result codes shared with PelronorActivity; each value must match the one set there.
	 */
	private static final int SDK_CERT_FLAG = 0;
	private static final int SDK_CERT_CANCLE = 1;
	private static final int SDK_PAY_FLAG = 11;
	private static final int SDK_PAY_SUCC = 13;
	private static final int SDK_PAY_FAIL = 12;
	private static final int SDK_CLOSE = -1;

	private static final int SDK_AUTH_FLAG = 20;
	private static final int SDK_AUTH_SUCC = 22;
	private static final int SDK_AUTH_FAIL = 21;

	/**
	 * Callback id, set only by certify. A value of -1 selects the named cbCertify function
	 * instead.
	 */
	int mFuncActivityCallback = -1;

	public ZFBCredit(Context context, EBrowserView eBrowserView) {
		super(context, eBrowserView);
	}

	public void auth(String[] param) {
		Intent intent = new Intent();
		intent.setClass(mContext, PelronorActivity.class);
		intent.putExtra("authUrl", param[0]);
		intent.putExtra("busCode", "auth");
		this.startActivityForResult(intent, SDK_AUTH_FLAG);
	}
	public void pay(String[] param) {
		Intent intent = new Intent();
		intent.setClass(mContext, PelronorActivity.class);
		intent.putExtra("orderInfo", param[0]);
		intent.putExtra("busCode", "pay");
		this.startActivityForResult(intent, SDK_PAY_FLAG);
	}
	public void certify(String[] param) {

		Intent intent = new Intent();
		intent.setClass(mContext, PelronorActivity.class);
		intent.putExtra("certUrl", param[0]);
		intent.putExtra("busCode", "cert");

        // Without a second argument, the id from an earlier certify call stays in effect.
        if(param.length>=2)mFuncActivityCallback=Integer.parseInt(param[1]);

		this.startActivityForResult(intent, SDK_CERT_FLAG);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// No callback runs when the activity returned no data intent, for example when it finished
		// without setResult.
		if (data == null) return;

		String status = data.getStringExtra("resultStatus");
		if (resultCode == SDK_AUTH_SUCC) {
			// 授权成功。auth_code即：授权码
			String alipayOpenId = data.getStringExtra("alipay_open_id");
			String authCode = data.getStringExtra("auth_code");
			String jsonz = "{\"openId\":\"" + alipayOpenId
					+ "\",\"authCode\":\"" + authCode + "\",\"status\":\""
					+ status + "\"}";
			callBackPluginJs(func_cbAuth_callback, jsonz);
		} else if(resultCode == SDK_AUTH_FAIL){

			String jsonz = "{\"status\":\""+status+"\"}";
			callBackPluginJs(func_cbAuth_callback, jsonz);

		}else if(resultCode == SDK_PAY_FLAG){
			status=data.getStringExtra("status");
			String payResult=data.getStringExtra("resultInfo");
			// quote escapes both values, so quotes or backslashes in the SDK result still give
			// valid JSON.
			String jsonz = "{\"status\":"+JSONObject.quote(status)+",\"result\":"+JSONObject.quote(payResult)+"}";
			callBackPluginJs(func_cbPay_callback, jsonz);

		} else if(resultCode == SDK_CERT_FLAG){
        	// "1" marks completion and "0" below marks cancel or a touch close. The named callback
        	// gets the bare code, and the id callback gets a {code} object.
        	String code="1";

		if(mFuncActivityCallback==-1)callBackPluginJs(func_cbCertify_callback, code);
		else {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("code", code);
				callbackToJs(mFuncActivityCallback, false, jsonObject);
			}catch (Exception e){

			}
		}

		} else if (resultCode == SDK_CERT_CANCLE || resultCode == SDK_CLOSE) {
			String code="0";
			if(mFuncActivityCallback==-1)callBackPluginJs(func_cbCertify_callback, code);
			else {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("code", code);
					callbackToJs(mFuncActivityCallback, false, jsonObject);
				}catch (Exception e){

				}
			}

		}
	}
	
	/**
	 * 打开浏览器
	 */
	public void openBrow(String[] param) {
		if (param == null) {
			return;
		}
		String url = param[0];
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		intent.setClassName("com.android.browser", // 使用Android系统自带的浏览器
				"com.android.browser.BrowserActivity");
		// If the stock browser component is not installed, clearing it lets any browser handle the
		// URL.
		if (mContext.getPackageManager().resolveActivity(intent, 0) == null) {
			intent.setComponent(null); // 没有自带的浏览器时用默认浏览器
		}
		startActivity(intent);
	}

	/**
	 * 打开应用
	 */
	public void openApp(String[] param) {
		if (param == null) {
			return;
		}
		String p = param[0];
		try {
			Gson gson = new Gson();
			// Expects an object with package, name and an optional p map of extra names to
			// strings. A non-string value or malformed JSON throws, and the launch is skipped
			// without notice.
			Map data = gson.fromJson(p, Map.class);
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.setAction("android.intent.action.MAIN");
			intent.addCategory("android.intent.category.LAUNCHER");
			String package_ = (String)data.get("package");
			String name_ = (String)data.get("name");
			Map params = (Map)data.get("p");
			if (params != null && params.size() >= 1) {
				Iterator ir = params.keySet().iterator();
				while (ir.hasNext()) {
					String key = (String) ir.next();
					String val = (String) params.get(key);
					intent.putExtra(key, val);
				}
			}

			intent.setClassName(package_, name_);
			startActivity(intent);
		} catch (Exception e) {}
	}

	@Override
	protected boolean clean() {
		return false;
	}
	/**
	 * 回调到网页
	 */
	private void callBackPluginJs(String methodName, String jsonData) {
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again. For example, a'b\c becomes a\'b\\c inside the single-quoted
		// argument. The if guard skips the call when the function is falsy.
		String js = "javascript:" + "if(" + methodName + "){"
				+ methodName + "('" + jsonData.replace("\\", "\\\\").replace("'", "\\'") + "');}";
        onCallback(js);
	}


}
