/* Stand-in for the AppCan engine's plug-in base class (the engine is a host program that no registry
 * serves): the plug-in lives in the host's activity, starts activities through it, gets their results
 * in onActivityResult from it, and sends JavaScript to the page of its EBrowserView. */
package org.zywx.wbpalmstar.engine.universalex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.zywx.wbpalmstar.engine.EBrowserView;

public abstract class EUExBase {
	public Context mContext;
	protected EBrowserView mBrwView;

	public EUExBase(Context context, EBrowserView view) {
		mContext = context;
		mBrwView = view;
		EUExUtil.packageName = context.getPackageName();
	}

	public void startActivity(Intent intent) {
		mContext.startActivity(intent);
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		((Activity) mContext).startActivityForResult(intent, requestCode);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onCallback(String js) {
		mBrwView.loadUrl(js);
	}

	public void callbackToJs(int callbackId, boolean hasNext, Object... args) {
		StringBuilder js = new StringBuilder("javascript:uexCallback.callback(" + callbackId + "," + (hasNext ? 0 : 1));
		for (Object arg : args) {
			js.append(',').append(arg);
		}
		onCallback(js.append(");").toString());
	}

	protected abstract boolean clean();
}
