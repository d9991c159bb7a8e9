// Stand-in for Google Cloud Messaging's GCMRegistrar: the device is never registered, so the
// registration id is empty; register only logs the sender id.
package com.google.android.gcm;

import android.content.Context;
import android.util.Log;

public class GCMRegistrar {
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return "";
	}

	public static void register(Context context, String... senderIds) {
		Log.i("GCMRegistrar", "register " + String.join(",", senderIds));
	}
}
