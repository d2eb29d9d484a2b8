/*
 * Minimal plugin whose authFace ignores its arguments and only shows a fixed long toast, while
 * clean reports true.
 */
package com.pelronor.telentface;

import android.content.Context;
import android.widget.Toast;

import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

public class Test extends  EUExBase{
	public Test(Context context, EBrowserView eBrowserView) {
		super(context, eBrowserView);
	}

	public void authFace(String[] parm){

		Toast.makeText(mContext, "text", Toast.LENGTH_LONG).show();

	}

	@Override
	protected boolean clean() {
		return true;
	}

}
