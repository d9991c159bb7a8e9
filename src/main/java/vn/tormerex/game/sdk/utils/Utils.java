/*
 * Static helpers for the SDK, built around a private SharedPreferences file holding the access
 * token, user fields, area and role ids, a pending-login flag and the last saved version code. The
 * class also looks up resource ids by name in the app's package and reads package facts such as
 * version code, version name and signature hashes. createSOAPParams joins stored values into a
 * query string for service calls, and two helpers show a non-cancelable OK dialog.
 */
package vn.tormerex.game.sdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import java.security.MessageDigest;

/**
 * The SDK's shared preferences, resource look-ups by name and app facts.
 */
public class Utils {
	private static final String PREFS = "sp_sohagame";

	/**
	 * MODE_PRIVATE keeps the file readable only by this app; each call asks the Context again
	 * rather than holding the instance.
	 */
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key) {
		// Returns null for a missing key, unlike the typed getters below, which default to an
		// empty string, false or 0.
		return prefs(context).getString(key, null);
	}

	public static void saveString(Context context, String key, String value) {
		// commit() writes synchronously before returning; its success result is ignored.
		prefs(context).edit().putString(key, value).commit();
	}

	/** Logs the key hash of the app's signature, as the publisher's console asks for it. */
	public static void getKeyhash(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (info.signatures == null)
				return;
			for (Signature signature : info.signatures) {
				// "SHA" selects SHA-1; one line is logged per signature, each digest
				// Base64-encoded without line breaks.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.e("stk", "KeyHash=" + Base64.encodeToString(md.digest(), Base64.NO_WRAP));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int getResourceByName(String name, String type, Context context) {
		// getIdentifier returns 0 when no resource of that name and type exists, so callers get 0
		// rather than an exception.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getIdByName(String name, Context context) {
		return getResourceByName(name, "id", context);
	}

	public static int getLayoutByName(String name, Context context) {
		return getResourceByName(name, "layout", context);
	}

	public static int getDrawableByName(String name, Context context) {
		return getResourceByName(name, "drawable", context);
	}

	public static int getAnimByName(String name, Context context) {
		return getResourceByName(name, "anim", context);
	}

	public static int getStringByName(String name, Context context) {
		return getResourceByName(name, "string", context);
	}

	public static String getAppId(Context context) {
		// With no string resource named app_id the id is 0, and getString throws
		// Resources.NotFoundException.
		return context.getString(getStringByName("app_id", context));
	}

	public static String getSdkVersion(Context context) {
		return context.getString(getStringByName("sdk_version", context));
	}

	/** The parameters that identify the game, the player's token and server to the SDK's services. */
	public static String createSOAPParams(Context context) {
		// Each value is percent-encoded, and missing area and role give empty values. For example,
		// app id "g1", token "a b" and nothing stored for area or role give
		// app_id=g1&access_token=a%20b&areaid=&roleid=.
		return "app_id=" + Uri.encode(getAppId(context))
				+ "&access_token=" + Uri.encode(getSoapAccessToken(context))
				+ "&areaid=" + Uri.encode(prefs(context).getString("areaid", ""))
				+ "&roleid=" + Uri.encode(prefs(context).getString("roleid", ""));
	}

	public static void saveSoapAccessToken(Context context, String token) {
		saveString(context, "access_token", token);
	}

	public static String getSoapAccessToken(Context context) {
		return prefs(context).getString("access_token", "");
	}

	public static void saveUserId(Context context, String userId) {
		saveString(context, "user_id", userId);
	}

	public static String getUserId(Context context) {
		return prefs(context).getString("user_id", "");
	}

	public static void saveUserEmail(Context context, String email) {
		saveString(context, "user_email", email);
	}

	public static String getUserEmail(Context context) {
		return prefs(context).getString("user_email", "");
	}

	public static void saveUserName(Context context, String name) {
		saveString(context, "user_name", name);
	}

	public static String getUserName(Context context) {
		return prefs(context).getString("user_name", "");
	}

	public static void vSaveUserIdFacebook(Context context, String userId) {
		saveString(context, "user_id_facebook", userId);
	}

	public static void setPendingLoginMySoha(Context context, boolean pending) {
		prefs(context).edit().putBoolean("pending_login_mysoha", pending).commit();
	}

	public static boolean getPendingLoginMySoha(Context context) {
		return prefs(context).getBoolean("pending_login_mysoha", false);
	}

	public static int getAppversionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package gives 0.
			return 0;
		}
	}

	public static String getGameVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static int getRecentAppVersionCode(Context context) {
		// Stays 0 until vSaveRecentAppVersionCode has run once, so comparing it with
		// getAppversionCode shows whether the version code changed since the last save.
		return prefs(context).getInt("recent_app_version_code", 0);
	}

	public static void vSaveRecentAppVersionCode(Context context) {
		prefs(context).edit().putInt("recent_app_version_code", getAppversionCode(context)).commit();
	}

	public static boolean isFullScreen(Activity activity) {
		// Tests the FLAG_FULLSCREEN bit of the window's current flags.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	public static void openAlertCheckInternet(Activity activity, DialogInterface.OnClickListener onRetry) {
		openAlert(activity, onRetry, "Please check your internet connection and try again.");
	}

	public static void openAlert(Activity activity, DialogInterface.OnClickListener onOk, String message) {
		// Not cancelable, so back presses and outside touches are ignored; only the OK button,
		// which runs onOk, closes it.
		new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
				.setPositiveButton(android.R.string.ok, onOk).show();
	}
}
