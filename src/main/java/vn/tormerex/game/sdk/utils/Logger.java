/*
 * Sends error-level messages to the Android log under the tag "stk".
 */
package vn.tormerex.game.sdk.utils;

import android.util.Log;

public class Logger {
	public static void e(String msg) {
		Log.e("stk", msg);
	}
}
