package vn.tormerex.game.sdk.utils;

import android.app.Activity;
import android.net.Uri;

import vn.tormerex.game.sdk.service.ServiceHelper;

/**
 * Sends the SDK's logs (device registration, game state) to the user log API in the background.
 */
public class LogUtils {
	public static void logDeviceId(Activity activity, String regId) {
		send(activity, "device_id", regId);
	}

	public static void logGameState(Activity activity, String state) {
		send(activity, "state", state);
	}

	private static void send(final Activity activity, final String name, final String value) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ServiceHelper.getWithoutResponse(NameSpace.API_LOG_USER + Utils.createSOAPParams(activity) + "&" + name + "=" + Uri.encode(value));
			}
		}).start();
	}
}
