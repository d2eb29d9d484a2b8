/* Stand-in for the AppCan engine's web view (the engine is a host program that no registry serves):
 * the page of the app, where the plug-ins' JavaScript goes through loadUrl. */
package org.zywx.wbpalmstar.engine;

import android.content.Context;
import android.webkit.WebView;

public class EBrowserView extends WebView {
	public EBrowserView(Context context) {
		super(context);
	}
}
