// Stand-in for the publisher's install-tracking library: logs the actions and confirms it is
// given, sends nothing.
package com.soha.tracking;

import android.content.Context;
import android.util.Log;

public class SohaCorpCpi {
	public static void sendLogAction(Context context, String action, String extra) {
		Log.i("SohaCorpCpi", "sendLogAction " + action + " " + extra);
	}

	public static boolean sendLogConfirm(Context context, String appVersionCode) {
		Log.i("SohaCorpCpi", "sendLogConfirm " + appVersionCode);
		return true;
	}
}
