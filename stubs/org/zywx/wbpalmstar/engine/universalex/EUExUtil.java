/* Stand-in for the AppCan engine's plug-in utilities: the host app's package, set when a plug-in is made. */
package org.zywx.wbpalmstar.engine.universalex;

public class EUExUtil {
	public static String packageName;
}
