/*
 * Answers device and app facts on demand; each getter reads its value fresh from the held Context,
 * the Build constants or the default Locale, so nothing is cached and a locale change shows up on
 * the next call.
 */
package com.callebex.security;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * The device facts that go with a detection log.
 */
public class DeviceInfo {
	private final Context context;

	public DeviceInfo(Context context) {
		this.context = context;
	}

	public String getDeviceId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getModel() {
		return Build.MODEL;
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getPackageName() {
		return context.getPackageName();
	}

	public String getAppVersion() {
		try {
			// Any failure, such as the package not being found, gives an empty string instead of
			// an exception.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public String getNetworkOperator() {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A device with no telephony service gets an empty string.
		return manager == null ? "" : manager.getNetworkOperatorName();
	}

	public String getCountry() {
		return Locale.getDefault().getCountry();
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
}
