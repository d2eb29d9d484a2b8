/* Stand-in for the Tencent identity SDK's callback: the answer of a face check, as an Intent. */
package com.tencent.authsdk.callback;

import android.content.Intent;

public interface IdentityCallback {
	void onIdentityResult(Intent data);
}
