// Stand-in for the ShareSDK share library, which no registry serves: only what the app calls.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	/** The real library registers the app's keys here; the stand-in needs none. */
	public static void initSDK(Context context) {
	}
}
