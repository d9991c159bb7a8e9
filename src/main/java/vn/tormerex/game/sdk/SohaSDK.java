/*
 * Acts as the facade a game activity creates and forwards its lifecycle to. The constructor runs
 * one setup pass: config seeding, storage and cookies, image loader, analytics and push
 * registration. After that the instance forwards pause, resume, intent and destroy events to the
 * login dialog and the floating button, and sends state logs. login, logout and pay start the
 * user-facing flows. The floating button is static, so it is shared by every instance and by the
 * static show and hide methods.
 */
package vn.tormerex.game.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.soha.tracking.SohaCorpCpi;

import java.io.File;

import org.json.JSONObject;

import vn.tormerex.game.sdk.mysoha.MysohaButton;
import vn.tormerex.game.sdk.mysoha.NotificationListener;
import vn.tormerex.game.sdk.service.ServiceHelper;
import vn.tormerex.game.sdk.utils.LogUtils;
import vn.tormerex.game.sdk.utils.NameSpace;
import vn.tormerex.game.sdk.utils.Utils;

public class SohaSDK {

	public Activity mActivity;
	DialogLogin mDialogLogin;
	GoogleAnalytics mGoogleAnalytics;
	/**
	 * Static, so only one floating button exists at a time across instances; each replacement
	 * destroys the old one first.
	 */
	static MysohaButton mSohaButton;
	/**
	 * Set by onDestroy and cleared by onResume; being static, it is shared by every instance.
	 */
	static boolean onDestroy = false;
	int mDefaultOrientation;
	
	public SohaSDK(Activity activity) {
		mActivity = activity;
		initSDK();
	}

	/**
	 * initialize SDK
	 */
	private void initSDK() {
		// Runs in this order on the constructing thread; the network parts of analytics run on
		// their own thread.
		initMysohaConfig();
		initOther();
		initImageLoader();
		initGoogleAnalytics();
		initGCM();
	}

	public void initMysohaConfig() {
		// Each of the four keys is stored with its own text as its value, but only when no value
		// exists yet, so stored values are never overwritten.
		if (Utils.getString(mActivity, "vcc.com.sohagame.dev") == null)
			Utils.saveString(mActivity, "vcc.com.sohagame.dev", "vcc.com.sohagame.dev");
		if (Utils.getString(mActivity, "vcc.com.sohagame.LoginActivity") == null)
			Utils.saveString(mActivity, "vcc.com.sohagame.LoginActivity", "vcc.com.sohagame.LoginActivity");
		if (Utils.getString(mActivity, "http://sohacorp.vn/mysoha") == null)
			Utils.saveString(mActivity, "http://sohacorp.vn/mysoha", "http://sohacorp.vn/mysoha");
		if (Utils.getString(mActivity, "http://portal.notify-service.example/download") == null)
			Utils.saveString(mActivity, "http://portal.notify-service.example/download", "http://portal.notify-service.example/download");
	}
	
	public void initOther() {
		// Creates the sync manager that older platform versions need before CookieManager is used
		// by logout and the web views.
		CookieSyncManager.createInstance(mActivity);
		// Uses external storage when it is mounted, otherwise the app cache directory, with "/SDK"
		// added in both cases.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			NameSpace.STORAGE_PATH = Environment.getExternalStorageDirectory() + "/SDK";
		else {
			NameSpace.STORAGE_PATH = mActivity.getCacheDir().getPath() + "/SDK";
		}
		File file = new File(NameSpace.STORAGE_PATH);
		// mkdir creates only the last path level; both parent directories already exist in the
		// cases above.
		if (!file.exists())
			file.mkdir();
		
		Utils.getKeyhash(mActivity);
	}

	public void initGCM() {

		try {
			// Either check can throw on an unsupported device or manifest. The exception is only
			// printed, and registration is still attempted.
			GCMRegistrar.checkDevice(mActivity);
			GCMRegistrar.checkManifest(mActivity);
		} catch (Exception e) {
			e.printStackTrace();
		}

		final String regId = GCMRegistrar.getRegistrationId(mActivity);
		// An empty id means the device is not registered yet. register returns immediately, and
		// the id arrives later through the push service callbacks.
		if (regId.equals("")) {
			GCMRegistrar.register(mActivity, mActivity.getString(Utils.getStringByName("gcm_project_id", mActivity)));

			Log.e("stk", "SohaSDK; GCM registering device..");
		} else {
			LogUtils.logDeviceId(mActivity, regId);
			Log.e("stk", "SohaSDK; GCM already registered device; regId=" + regId);
		}
	}

	public void initImageLoader() {
		// The thread priority is MIN_PRIORITY + 2, which is 3. The memory cache size is 2 ×
		// 1048576 bytes, which is 2 MiB. Tasks run first in, first out, and disk cache files are
		// named by MD5.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mActivity).threadPriority(Thread.MIN_PRIORITY + 2).memoryCacheSize(2 * 1048576)
				.memoryCache(new WeakMemoryCache()).denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.FIFO).build();
		ImageLoader.getInstance().init(config);
	}

	public void initGoogleAnalytics() {
		mGoogleAnalytics = GoogleAnalytics.getInstance(mActivity);
		Tracker tracker = mGoogleAnalytics.getTracker("UA-XXXXXXXX-1");
		tracker.sendView("All Sohagame - Android");
		tracker = mGoogleAnalytics.getTracker("UA-XXXXXXXX-2");
		tracker.sendView("All Android");

		/** the app's own tracker id and view name are fetched from server **/
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The app's own tracker id and view name are fetched by app id off the UI
					// thread. Any network or JSON failure is printed and skips only this view.
					String gaConfig = ServiceHelper.get(NameSpace.API_GA_ID + Utils.getAppId(mActivity));
					JSONObject gaConfigJSON = new JSONObject(gaConfig);
					String gaIdApp = gaConfigJSON.getString("ga_code");
					Tracker trackerApp = mGoogleAnalytics.getTracker(gaIdApp);
					// The key is read under this exact spelling, so it must match the server's
					// field name.
					String view = gaConfigJSON.getString("goolge_default_class_name");
					trackerApp.sendView(view);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * SDK will pause action before this game does
	 */
	public void onPause() {
		Log.e("stk", "SohaSDK.onPause()");

		if (mSohaButton != null) {

			/**
			 * hide mysoha button while paused; it is shown again on resume
			 */
			mSohaButton.setPendingShow(true);
			mSohaButton.hide();
		}

		LogUtils.logGameState(mActivity, "end_game");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Sent off the UI thread because it is a network call; pause sends "1" and
					// resume sends "0".
					SohaCorpCpi.sendLogAction(mActivity.getApplicationContext(), "1", "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void onResume() {
		Log.e("stk", "SohaSDK.onResume()");
		// Clears the flag that onDestroy sets, so a resumed activity is no longer marked as
		// destroyed.
		onDestroy = false;
		if (mDialogLogin != null) {
			mDialogLogin.onResume();
		}
		if (mSohaButton != null) {
			// A button that was not hidden by onPause is left as it is.
			if (mSohaButton.getPendingShow()) {

				/** processing show hide mysoha button **/

				mSohaButton.setPendingShow(false);
				mSohaButton.show();
			}
		}
		LogUtils.logGameState(mActivity, "start_game");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					SohaCorpCpi.sendLogAction(mActivity.getApplicationContext(), "0", "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void onNewIntent(Intent intent) {
		Log.e("stk", "SohaSDK.onNewIntent()");
		if (mDialogLogin != null)
			mDialogLogin.onNewIntent(intent);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("stk", "SohaSDK.onActivityResult()");

	}

	public void onDestroy() {
		Log.e("stk", "SohaSDK.onDestroy()");
		onDestroy = true;
		if (mSohaButton != null) {
			// Nulled after destroying so that later lifecycle calls and the static methods skip
			// it.
			mSohaButton.onDestroy();
			mSohaButton = null;
		}
	}

	public void login(DialogLogin.OnLoginListener onLoginListener) {
		// Each call creates a new login dialog and replaces the reference, so lifecycle forwarding
		// reaches only the newest one.
		mDialogLogin = new DialogLogin(mActivity, onLoginListener);
		vSendLogConfirm();
	}

	public void logout(DialogLogin.OnLogoutListener onLogoutListener) {
		// The token is cleared and all cookies are removed, including any the payment web view
		// received. The listener is told before the logout is logged and the button is removed.
		Utils.saveSoapAccessToken(mActivity, "");
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		onLogoutListener.onLogoutSuccessful();

		/** log logout state **/

		LogUtils.logGameState(mActivity, "logout");
		hideMysohaButton();
		Utils.vSaveUserIdFacebook(mActivity, "");
	}

	public void pay(DialogPayment.OnPayServerSideListener onPayServerSideListener) {
		// Must be called on the UI thread, because DialogPayment builds and shows its dialog in
		// its constructor.
		new DialogPayment(mActivity, onPayServerSideListener);
	}
	
	public void pay(final DialogPayment.OnPayServerSideListener onPayServerSideListener, final DialogInterface.OnDismissListener onDismissListener) {
		// Replaces the dismiss listener set in initUI, so onDismissDialog is called here to keep
		// it, followed by the caller's listener. The dialog is already showing when the listener
		// is swapped.
		new DialogPayment(mActivity, onPayServerSideListener).mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				onPayServerSideListener.onDismissDialog();
				onDismissListener.onDismiss(dialog);
			}
		});
	}

	public static void showMysohaButton(Activity activity) {
		// Destroys any existing button first, so repeated calls never leave two buttons.
		if (mSohaButton != null)
			mSohaButton.onDestroy();
		mSohaButton = new MysohaButton(activity);
	}
	
	public static void showMysohaButton(Activity activity, int x, int y) {
		if (mSohaButton != null)
			mSohaButton.onDestroy();
		mSohaButton = new MysohaButton(activity, x, y);
	}

	public static void hideMysohaButton() {
		if (mSohaButton != null) {
			mSohaButton.onDestroy();
			mSohaButton = null;
		}
	}

	public static void registerNotificationListener(final Activity activity, final NotificationListener notificationListener) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = activity.getIntent();
				try {
					// The activity's launch extras are delivered on the UI thread; the bundle is
					// null when the intent has no extras.
					final Bundle bundle = intent.getExtras();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							notificationListener.onFetchingDataFinished(bundle);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	String content;
	String title;
	String url;
	boolean dataOk = true;

	public void setUserConfig(String areaId, String roleId) {
		SharedPreferences mSharedPreferences = mActivity.getSharedPreferences("sp_sohagame", Context.MODE_PRIVATE);
		// The two values are written with separate commits under the "sp_sohagame" preferences.
		mSharedPreferences.edit().putString("areaid", areaId).commit();
		mSharedPreferences.edit().putString("roleid", roleId).commit();

		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = NameSpace.API_LOG_USER + Utils.createSOAPParams(mActivity);
				// The log request's response is discarded.
				ServiceHelper.getWithoutResponse(url);
			}
		}).start();
	}

	public String getSDKVersion() {
		return mActivity.getString(Utils.getStringByName("sdk_version", mActivity));
	}

	private void vSendLogConfirm() {
		final int finalAppVersionCode = Utils.getAppversionCode(mActivity);
		// A log is sent only when the current version code differs from the stored one, for
		// example stored 5 and current 6.
		if (finalAppVersionCode != Utils.getRecentAppVersionCode(mActivity)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						boolean logInstall = SohaCorpCpi.sendLogConfirm(mActivity, Integer.toString(finalAppVersionCode));
						Log.e("SohaSDK", "Send log confirm = " + logInstall);
						// The stored version is updated only after a true result, so a false or
						// failed send is tried again on the next login while the codes still
						// differ.
						if (logInstall) {
							Utils.vSaveRecentAppVersionCode(mActivity);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * Open SMS app
	 * 
	 * @param activity
	 *            : activity that starts the SMS app
	 * @param phone
	 *            : recipient phone number
	 * @param content
	 *            : message text
	 */
	public static void sendSMS(Activity activity, String phone, String content) {
		try {
			// The smsto: URI makes the SMS app open a new message to the given phone number with
			// the body pre-filled; nothing is sent automatically.
			Uri uri = Uri.parse("smsto:" + phone);
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			it.putExtra("sms_body", content);
			activity.startActivity(it);
		} catch (ActivityNotFoundException ae) {
			ae.printStackTrace();
		}
	}
}
