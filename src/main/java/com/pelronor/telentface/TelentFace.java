/*
 * Exposes a face-identity check to the web layer. authFace reads a JSON argument and may override
 * the shared AppConfig endpoint, app id and secret. It then builds an AuthConfig and opens the
 * Tencent auth SDK page, which reports back through mListener. mListener turns the result intent
 * into a JSON object and sends it to the JavaScript callback id stored by the latest authFace
 * call. configBuilder and mFuncActivityCallback are overwritten on every call, so overlapping
 * calls report to the most recent callback id.
 */
package com.pelronor.telentface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tencent.authsdk.AuthConfig;
import com.tencent.authsdk.AuthSDKApi;
import com.tencent.authsdk.callback.IdentityCallback;
import com.tencent.identitydemo.AppConfig;
import com.tencent.identitydemo.sign.Sign;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;
import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

public class TelentFace extends EUExBase {
	static final int mMyActivityRequestCode = 10000;

    /**
     * JavaScript callback id for the SDK result. It stays -1 until an authFace call passes one,
     * and keeps the previous value when a later call omits it.
     */
    int mFuncActivityCallback = -1;

	AuthConfig.Builder configBuilder;

	public TelentFace(Context context, EBrowserView eBrowserView) {
		super(context, eBrowserView);
	}

	public void authFace(String[] parm){

		try{
			Gson gson = new Gson();
			Map data=gson.fromJson(parm[0], Map.class);
			Object type = data.get("type");
            String signature = (String)data.get("signature");
            String url = (String)data.get("url");
            // AppConfig fields are static, so these overrides persist for later calls. They must
            // come before getSignature and the builder, which both read them.
            if(url != null)AppConfig.IDENTITY_SDK_URL = url;
            String appid = (String)data.get("appid");
            if(appid != null)AppConfig.APP_ID = appid;
            String appSecretKey = (String)data.get("appSecretKey");
            if(appSecretKey != null)AppConfig.SECRET_KEY = appSecretKey;
            if(signature == null) {
                signature = getSignature("appauth");
            }

			configBuilder = new AuthConfig.Builder(AppConfig.IDENTITY_SDK_URL, AppConfig.APP_ID, EUExUtil.packageName);
			// Gson parses JSON numbers into a Map as Double, so only a string "0" or "1" matches
			// here. Any other type leaves the builder without a signature.
			if("0".equals(type)){

                configBuilder.signature(signature);

			}else if("1".equals(type)){
	            String idCard =(String) data.get("idCard");
	            String name = (String) data.get("name");
	            String token = (String) data.get("token");
                configBuilder.signature(signature).idcard(idCard).name(name).pickey(token).secondary(true);
			}

            if(parm.length>=2)mFuncActivityCallback=Integer.parseInt(parm[1]);

			// Any failure in this block is caught below and shown as a toast, including a context
			// that is not an Activity or a non-numeric callback id.
			startAuthenticate(null);

		}catch(Exception e){

			Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();

		}

	}



    private IdentityCallback mListener = new IdentityCallback() {
        @Override
        public void onIdentityResult(Intent data) {
            String token = data.getStringExtra("extra_token");
            JSONObject jsonObject=new JSONObject();
            // A missing status extra counts as false, and the token is sent only when the status
            // is true.
            boolean identityStatus = data.getBooleanExtra("extra_identity_status", false);
            try {
                if (identityStatus) {
                     jsonObject.put("status", true);
                    jsonObject.put("token", token);
                } else {
                    jsonObject.put("status", false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbackToJs(mFuncActivityCallback, false, jsonObject);
        }
    };



	private void startAuthenticate(Intent intent) {
		AuthSDKApi.startMainPage((Activity)mContext,configBuilder.build(), mListener);
	}

	private String getSignature(String orderno) {
		StringBuffer mySign = new StringBuffer("");
		// appSign appends into mySign in place, and its contents become the signature.
		Sign.appSign(AppConfig.APP_ID, orderno, AppConfig.SECRET_KEY, AppConfig.EXPIRED_SECONDS, mySign);
		return mySign.toString();
	}


	/**
	 * 回调到网页
	 */
	private void callBackPluginJs(String methodName, String jsonData) {
		String js = "javascript:" + "if(" + methodName + "){"
				+ methodName + "('" + jsonData + "');}";
		onCallback(js);
	}

	@Override
	protected boolean clean() {
		return true;
	}



}
