/*
 * Shows a dialog of notifications fetched from a web service, or hands control to a separate
 * companion app instead. The constructor builds the dialog and its views, then starts a background
 * fetch whose result is posted back to the UI thread. That result sets the unread count on the
 * listener, stores the instant-open flag and fills the list adapter. show() reads that flag, so
 * until the fetch finishes the dialog opens as a list. Tapping a row either launches the companion
 * app with the row's id, or swaps the list for an in-dialog web view that the back image steps
 * through.
 */
package vn.tormerex.game.sdk.mysoha;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.tormerex.game.sdk.service.ServiceHelper;
import vn.tormerex.game.sdk.utils.Utils;

public class DialogMySoha {
	/**
	 * Created in initDialog and reused by show, hide and loadInApp; its list and web view are
	 * toggled in place rather than rebuilt.
	 */
	Dialog mDialog;
	ListView mListViewNotification;
	Activity mActivity;

	public static final String ACTION_LOGIN = "vcc.com.sohagame.ACTION_LOGIN";
	public static final String ACTION_NOTIFY = "vcc.com.sohagame.ACTION_NOTIFY";
	public static final String EXTRA_NOTIFY_ID = "vcc.com.sohagame.EXTRA_NOTIFY_ID";
	public static final String EXTRA_TOKEN = "vcc.com.sohagame.EXTRA_TOKEN";
	public static final String EXTRA_PACKAGE_NAME = "vcc.com.sohagame.EXTRA_PACKAGE_NAME";
	public static final String EXTRA_CLASS_NAME = "vcc.com.sohagame.EXTRA_CLASS_NAME";

	public static final String EXTRA_APP_KEY = "vcc.com.sohagame.EXTRA_APP_KEY";
	public static final String EXTRA_USER_ID = "vcc.com.sohagame.EXTRA_USER_ID";
	public static final String EXTRA_USER_EMAIL = "vcc.com.sohagame.EXTRA_USER_EMAIL";
	public static final String EXTRA_USER_NAME = "vcc.com.sohagame.EXTRA_USER_NAME";

	MysohaButton mMysohaButton;
	ProgressDialog mProgressDialog;
	MysohaNotificationListener mMysohaNotificationListener;
	NotificationAdapter mNotificationAdapter;
	/**
	 * Stays "0" until a fetch succeeds, so showing before then opens the dialog rather than the
	 * companion app.
	 */
	String instantOpenMysoha = "0";

	public boolean isDestroyed;

	public void setNotificationListener(MysohaNotificationListener aMysohaNotificationListener) {
		mMysohaNotificationListener = aMysohaNotificationListener;
	}

	/**
	 * Khoi tao dialog
	 */
	public DialogMySoha(Activity aActivity, MysohaButton aMysohaButton) {
		mActivity = aActivity;
		mMysohaButton = aMysohaButton;
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setMessage("Loading...");
		// initDialog must run first because the fetch callback writes into mNotificationAdapter,
		// which initDialog creates.
		initDialog();
		initData();
	}

	public void show() {
		checkMysohaAppInstalled();
	}

	public void hide() {
		// Dialog.hide does not dismiss, so the dismiss listener and its call to
		// mMysohaButton.moveToCurrent do not run here.
		mDialog.hide();
	}

	public void checkMysohaAppInstalled() {
		PackageManager manager = mActivity.getPackageManager();
		// getLaunchIntentForPackage returns null when the package is missing or has no launch
		// activity; both cases lead to the install prompt.
		Intent i = manager.getLaunchIntentForPackage(Utils.getString(mActivity, "vcc.com.sohagame.dev"));
		if (i == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage(mActivity.getString(Utils.getStringByName("not_install_mysoha", mActivity)));
			builder.setPositiveButton(mActivity.getString(Utils.getStringByName("install_mysoha", mActivity)),
					new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(Utils.getString(mActivity, "http://portal.notify-service.example/download")));
							mActivity.startActivity(intent);
						}
					});
			builder.create().show();
		} else if (instantOpenMysoha.equals("0")) {
			mDialog.show();
		} else {
			Intent intent = createOpenMysohaAppIntent();
			intent.setAction(ACTION_NOTIFY);
			mActivity.startActivity(intent);
		}


	}

	public void initDialog() {
		if (Utils.isFullScreen(mActivity)) {
			mDialog = new Dialog(mActivity, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		} else {
			mDialog = new Dialog(mActivity, android.R.style.Theme_Light_NoTitleBar);
		}

		// A transparent window background lets the layout's own backdrop show through the light
		// theme.
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(Utils.getLayoutByName("dialog_mysoha", mActivity));

		mDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs on every dismiss path, including the outer-container tap below and the back
				// key.
				mMysohaButton.moveToCurrent();
			}
		});

		// Tapping the outer container closes the whole dialog.
		mDialog.findViewById(Utils.getIdByName("ll_dialog_mysoha", mActivity)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();

			}
		});

		mListViewNotification = (ListView) mDialog.findViewById(Utils.getIdByName("lv_notification", mActivity));
		mNotificationAdapter = new NotificationAdapter(mActivity);
		mListViewNotification.setAdapter(mNotificationAdapter);
		mListViewNotification.setOnItemClickListener(mOnItemClickListener);

		mDialog.findViewById(Utils.getIdByName("img_back", mActivity)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back first walks the web view's history; only when none is left does it restore
				// the list view.
				if (((WebView) mDialog.findViewById(Utils.getIdByName("webview", mActivity))).canGoBack()) {
					((WebView) mDialog.findViewById(Utils.getIdByName("webview", mActivity))).goBack();
				} else {
					mDialog.findViewById(Utils.getIdByName("img_back", mActivity)).setVisibility(View.GONE);
					mDialog.findViewById(Utils.getIdByName("webview", mActivity)).setVisibility(View.GONE);
					mDialog.findViewById(Utils.getIdByName("lv_notification", mActivity)).setVisibility(
							View.VISIBLE);
				}

			}
		});

	}

	/**
	 * Set true when a fetch starts and false only on a non-null response, so a failed request
	 * leaves it true.
	 */
	boolean isDownloading = false;

	OnItemClickListener mOnItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				// Each row view's tag must hold the item's JSONObject; a missing key or wrong tag
				// type throws and is caught, so the tap is just logged.
				JSONObject jsonItem = (JSONObject) view.getTag();
				String openType = jsonItem.getString("open_type");
				String cardId = jsonItem.getString("id");
				if (openType.equals("in_mysoha_app")) {
					openMySohaApp(cardId);
				} else if (openType.equals("in_app") || openType.equals("")) {
					String contentLink = jsonItem.getString("content_link");
					loadInApp(cardId, contentLink);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public void initData() {
		isDownloading = true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// counter is always sent as 0.
				final String response = ServiceHelper.get("https://sdk.notify-service.example/public/getNotifications"
								+ "?user_id=" + Utils.getUserId(mActivity)
								+ "&app_key=" + Utils.getAppId(mActivity)
								+ "&counter=" + 0
								+ "&token=" + Utils.getSoapAccessToken(mActivity)
								+ "&device_type=" + "android"
								+ "&sdk_version=" + Utils.getSdkVersion(mActivity)
								+ "&game_version=" + Utils.getGameVersion(mActivity));

				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A null response changes nothing: the list, flag and counter keep their
						// previous values.
						if (response != null) {
							isDownloading = false;
							try {
								JSONObject responseJSON = new JSONObject(response);
								JSONArray listNotification = responseJSON.getJSONObject("result").getJSONArray(
										"notifications");
								if (mMysohaNotificationListener != null) {
									// The count is the array length, e.g. three notifications give
									// onCounter(3), reported even when instant-open skips the
									// list.
									mMysohaNotificationListener.onCounter(listNotification.length());
								}

								instantOpenMysoha = responseJSON.getJSONObject("result").getString(
										"instant_open_mysoha");
								// The list is filled only when the dialog will be used; otherwise
								// the companion app shows the notifications.
								if (instantOpenMysoha.equals("0")) {
									mNotificationAdapter.setData(listNotification);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});

			}
		}).start();

	}

	public void loadInApp(final String cardId, final String contentLink) {
		// Switches the dialog from list mode to web mode; the back image reverses this.
		mListViewNotification.setVisibility(View.GONE);
		final WebView webView = (WebView) mDialog.findViewById(Utils.getIdByName("webview", mActivity));
		webView.setVisibility(View.VISIBLE);
		mDialog.findViewById(Utils.getIdByName("img_back", mActivity)).setVisibility(View.VISIBLE);
		// Each call installs a new client, replacing the previous one; page start and finish drive
		// the shared progress dialog.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mProgressDialog.show();
					}
				});
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mProgressDialog.dismiss();
					}
				});
			}
		});
		// With no link the page HTML is fetched by card id off the UI thread, so the progress
		// dialog is shown by hand until it arrives.
		if (contentLink.equals("")) {
			mProgressDialog.show();
			new Thread(new Runnable() {

				@Override
				public void run() {
					final String response = ServiceHelper.get("https://sdk.notify-service.example/public/getNotification"
									+ "?card_id=" + cardId + "&user_id=" + Utils.getUserId(mActivity));
					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mProgressDialog.dismiss();
							// A null base URL means relative links in the fetched HTML have no
							// origin to resolve against.
							webView.loadDataWithBaseURL(null, response, "text/html", "utf-8", null);
						}
					});
				}
			}).start();

		} else {
			// runOnUiThread runs the load at once when already on the UI thread, as from the item
			// click.
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					webView.loadUrl(contentLink);
				}
			});
		}

	}

	public void openMySohaApp(String cardId) {
		Intent intent = createOpenMysohaAppIntent();
		intent.setAction(ACTION_NOTIFY);
		intent.putExtra(EXTRA_NOTIFY_ID, cardId);
		mActivity.startActivity(intent);
	}

	public Intent createOpenMysohaAppIntent() {
		Intent intent = new Intent();
		// An explicit component targets the named activity directly, so the action set by callers
		// does not choose the receiver.
		intent.setComponent(new ComponentName(Utils.getString(mActivity, "vcc.com.sohagame.dev"), Utils.getString(mActivity, "vcc.com.sohagame.LoginActivity")));
		// The package and class names of the calling activity are passed along, with the token and
		// user details below.
		intent.putExtra(EXTRA_PACKAGE_NAME, mActivity.getPackageName());
		intent.putExtra(EXTRA_CLASS_NAME, mActivity.getClass().getName());
		intent.putExtra(EXTRA_TOKEN, Utils.getSoapAccessToken(mActivity));

		intent.putExtra(EXTRA_APP_KEY, Utils.getAppId(mActivity));
		intent.putExtra(EXTRA_USER_ID, Utils.getUserId(mActivity));
		intent.putExtra(EXTRA_USER_EMAIL, Utils.getUserEmail(mActivity));
		intent.putExtra(EXTRA_USER_NAME, Utils.getUserName(mActivity));
		return intent;
	}

	/**
	 * Receives the number of notifications after each successful fetch; it is called only if set
	 * before that fetch completes.
	 */
	public interface MysohaNotificationListener {
		public void onCounter(int aCounter);
	}
}
