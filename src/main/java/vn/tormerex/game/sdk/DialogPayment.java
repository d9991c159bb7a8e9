/*
 * Runs a web payment flow inside a dialog and reports its outcome to the game. The constructor
 * builds and shows the dialog, and a background request fetches a session id. That id loads a
 * cookie page, and the page's redirect triggers loadPackage, which opens the payment page and
 * injects a script bridge. Script calls through the bridge reach getOrderInfo, and a redirect that
 * carries order_id starts confirmBefore. confirmBefore informs the game through
 * OnPayServerSideListener and hands it a listener whose onFinished hides the progress overlay and
 * sends confirmAfter. getCookies and loadPackage each install their own WebViewClient, so they
 * must run in that order.
 */
package vn.tormerex.game.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import vn.tormerex.game.sdk.service.ServiceHelper;
import vn.tormerex.game.sdk.utils.NameSpace;
import vn.tormerex.game.sdk.utils.Utils;

public class DialogPayment {
	
	private static final String PAYMENT_INTERFACE = "PaymentInterface";
	private static final String ORDER_INFO = "order_info";
	private static final String ORDER_ID = "order_id";
	private static final String SESSION_ID = "session_id";
	private static final String STATUS = "status";
	/**
	 * Each time a page fails to load, this marker in the error page is replaced by the failing
	 * URL, so the error page can point back at that page.
	 */
	private static final String RELOAD_REPLACEMENT = "[RELOADLINK]";

	Activity mActivity;
	/**
	 * Loaded as a javascript: URL after each page finishes. It defines a global function the page
	 * can call, for example SohaAppSDKexecute("pay", {order_info: "abc"}), which passes the text
	 * {"order_info":"abc"} to the PaymentInterface bridge. The method argument is not used.
	 */
	String javascriptImplementation = "javascript:function SohaAppSDKexecute(method, orderInfo) {var orderText = JSON.stringify(orderInfo); PaymentInterface.sohapay(orderText);}";

	Dialog mDialog;
	WebView mWebView;

	
	/**
	 * Read once from assets with [BUTTONSTYLE] already filled in; [RELOADLINK] is filled in
	 * separately for each error.
	 */
	String mPageErrorHtml;
	
	PaymentJavaScriptInterface mPaymentJavaScriptInterface;
	OnPayServerSideListener mOnPayServerSideListener;

	/**
	 * Must run on the UI thread because it builds views. The dialog is shown even when initUI
	 * returned early.
	 */
	public DialogPayment(Activity activity, OnPayServerSideListener onPayServerSideListener) {
		mActivity = activity;
		mOnPayServerSideListener = onPayServerSideListener;
		initUI();
		mDialog.show();
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initUI() {
		// Matches the activity's fullscreen state so the dialog does not bring back the status bar
		// over a fullscreen game.
		if (Utils.isFullScreen(mActivity)) {
			mDialog = new Dialog(mActivity, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		} else {
			mDialog = new Dialog(mActivity, android.R.style.Theme_Light_NoTitleBar);
		}
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(Utils.getLayoutByName("dialog_payment", mActivity));
		// If the asset can't be read, setup stops here. The web view, the session request and the
		// dismiss listener are then never set up.
		try {
			mPageErrorHtml = IOUtils.toString(mActivity.getAssets().open("page-error.html"));
			mPageErrorHtml = mPageErrorHtml.replace("[BUTTONSTYLE]", "btnTryAgainGreen");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		mDialog.findViewById(Utils.getIdByName("pb_loading", mActivity)).startAnimation(AnimationUtils.loadAnimation(mActivity, Utils.getAnimByName("rotate_spinner", mActivity)));
		// An empty click listener makes the loading overlay consume taps, so the page underneath
		// can't be used while something is loading.
		mDialog.findViewById(Utils.getIdByName("loading_wrapper", mActivity)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		mDialog.findViewById(Utils.getIdByName("img_close", mActivity)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		mWebView = (WebView) mDialog.findViewById(Utils.getIdByName("webview", mActivity));
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);

		/** enabling and adding "PaymentInterface" js interface to webview **/

		mPaymentJavaScriptInterface = new PaymentJavaScriptInterface();
		// The name must match the object the injected script calls, or the bridge calls fail in
		// the page.
		mWebView.addJavascriptInterface(mPaymentJavaScriptInterface, PAYMENT_INTERFACE);

		/** displaying a loading indicator meanwhile session_id is loaded form Server **/

		mDialog.findViewById(Utils.getIdByName("loading_wrapper", mActivity)).setVisibility(View.VISIBLE);

		// Runs after the loader is visible and the bridge is registered, because its callback
		// hides the loader and loads pages.
		getSession();
		// The second SohaSDK.pay overload replaces this listener with one that calls
		// onDismissDialog itself.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				mOnPayServerSideListener.onDismissDialog();
			}
		});
	}
	


	public void getSession() {
		Log.e("stk", "DialogPayment : getSession()");

		// The session request is a network call, so it runs off the UI thread; all view work is
		// posted back with runOnUiThread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// A null result is handled below as a failed request.
				final JSONObject session = (JSONObject) ServiceHelper.get(NameSpace.API_GET_SESSION + Utils.createSOAPParams(mActivity), true);
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						/** on got session_id, loading indicator will hide **/

						mDialog.findViewById(Utils.getIdByName("loading_wrapper", mActivity)).setVisibility(View.GONE);
						// The check is made on the whole JSON text. If the response contains
						// "error" but is not null, the loader is hidden and the dialog stays open
						// and empty until the close button is pressed.
						if (session == null || session.toString().contains("error")) {

							/** if can not get session_id, payment dialog will display message and be dismissed **/

							if (session == null) {
								Toast.makeText(mActivity, "Can not load session", Toast.LENGTH_SHORT).show();
								mDialog.dismiss();
							}
							return;
						}
						try {
							// If session_id is missing, getString throws, the exception is printed
							// and nothing is loaded.
							getCookies(session.getString(SESSION_ID));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * @param sessionId
	 *            : session that is used to request cookies from server
	 */

	public void getCookies(String sessionId) {
		Log.e("stk", "DialogPayment : getCookies()");
		/**
		 * before loading url, setting a WebviewClient will help detecting when
		 * url is redirected to the redirect url. Then it will call to load package
		 */

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(NameSpace.WEB_REDIRECT_DEFAULT)) {

					/** loading package **/

					loadPackage();
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		/** request cookie **/
		String urlGetCookies = String.format(NameSpace.WEB_GET_COOKIES, NameSpace.WEB_REDIRECT_DEFAULT, sessionId) + Utils.createSOAPParams(mActivity);
		mWebView.loadUrl(urlGetCookies);
	}

	public void loadPackage() {
		Log.e("stk", "DialogPayment : loadPackage()");
		// Replaces the cookie-stage client. From here on, the redirect URL marks the end of
		// payment instead of the end of the cookie step.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				mDialog.findViewById(Utils.getIdByName("loading_wrapper", mActivity)).setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.e("stk", "DialogPayment webview url=" + url);
				// A redirect that carries an order id starts confirmation and closes the dialog at
				// once. The asynchronous confirmBefore callback therefore arrives after the dialog
				// is already dismissed.
				if (url.startsWith(NameSpace.WEB_REDIRECT_DEFAULT) && url.contains(ORDER_ID)) {
					if (url.contains(ORDER_ID)) {

						/** an order_id in the redirect url is confirmed before the dialog is dismissed **/

						String orderId = Uri.parse(url).getQueryParameter(ORDER_ID);
						confirmBefore(orderId);
					}
					mDialog.dismiss();
				} else if (url.equals(NameSpace.WEB_REDIRECT_DEFAULT)) {

					/** if url equals redirect_uri, dialog will be dismissed **/

					mDialog.dismiss();
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Replaces the failed page with the bundled error page. The error page itself also
				// gets the injected script when it finishes loading.
				view.loadDataWithBaseURL(null, mPageErrorHtml.replace(RELOAD_REPLACEMENT, failingUrl),
						"text/html", "utf-8", null);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				/**
				 * when loading page finish, injecting javascript to enable
				 * javascript interface to communicate with native app
				 */
				view.loadUrl(javascriptImplementation);
				mDialog.findViewById(Utils.getIdByName("loading_wrapper", mActivity)).setVisibility(View.GONE);
			}
		});
		// "&redirect_uri=" is appended directly after the shared parameters. The payment page
		// returns to this prefix, which the client above checks for.
		mWebView.loadUrl(NameSpace.WEB_PAYMENT + Utils.createSOAPParams(mActivity) + "&redirect_uri=" + NameSpace.WEB_REDIRECT_DEFAULT);
	}

	/**
	 * @param orderJSON
	 *            : string of json. The order information must be included
	 *            under "order_info".
	 */
	public void getOrderInfo(String orderJSON) {
		Log.e("stk", "DialogPayment : getOrderInfo(); orderJSON=" + orderJSON);
		try {
			// For orderJSON {"order_info":"abc"}, orderInfo is "abc". A nested object is read as
			// its JSON text. A missing key or invalid JSON only prints the exception.
			JSONObject json = new JSONObject(orderJSON);
			String orderInfo = json.getString(ORDER_INFO);
			String urlGetOrderInfo = String.format(NameSpace.WEB_ORDER_INFO, NameSpace.WEB_REDIRECT_DEFAULT, orderInfo) + Utils.createSOAPParams(mActivity);
			// Loads in the same web view, so the loadPackage client still handles its redirects
			// and errors.
			mWebView.loadUrl(urlGetOrderInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param orderId
	 *            : Payment is confirmed in the beginning (check "1"); on
	 *            success the game is told to deliver the order.
	 */
	public void confirmBefore(final String orderId) {
		Log.e("stk", "DialogPayment : confirmBefore(); orderId=" + orderId);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Check "1" opens the two-step confirmation; confirmAfter sends "2" when the game
				// has delivered the order.
				String check = "1";
				String apiUrl = String.format(NameSpace.API_CONFIRM_ORDER, check, orderId)
						+ Utils.createSOAPParams(mActivity);
				final JSONObject order = (JSONObject) ServiceHelper.get(apiUrl, true);
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (order != null) {
							try {
								// Only a status of "1" counts as success. The game receives the
								// in-game listener first, then the overlay is shown through
								// onProcessing.
								if (order.getString(STATUS).equals("1")) {
									mOnPayServerSideListener.onPaySuccessful(orderId, mOnTransactionInGameListener);
									mOnTransactionInGameListener.onProcessing();
									mDialog.dismiss();
								} else {
									// On any other status, only onPayFailed is called; the dialog
									// was already dismissed by loadPackage.
									mOnPayServerSideListener.onPayFailed();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// A null response counts as a failed payment.
							Toast.makeText(mActivity, "Payment Failed", Toast.LENGTH_SHORT).show();
							mOnPayServerSideListener.onPayFailed();
							mDialog.dismiss();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * @param orderId
	 *            : Payment is confirmed in the end to tell server that payment
	 *            operations is finished
	 */
	public void confirmAfter(final String orderId) {
		Log.e("stk", "DialogPayment : confirmAfter(); orderId=" + orderId);
		new Thread(new Runnable() {

			@Override
			public void run() {
				String check = "2";
				String apiUrl = String.format(NameSpace.API_CONFIRM_ORDER, check, orderId)
						+ Utils.createSOAPParams(mActivity);
				// The response to the closing confirmation is ignored.
				ServiceHelper.get(apiUrl, true);
			}
		}).start();
	}

	/**
	 * Points to the most recently added overlay; each showProcessing call adds a new view and
	 * replaces this reference.
	 */
	View processingView;

	private void showProcessing() {
		// The overlay is attached to the activity's content root, not to the dialog, so it stays
		// over the game after the dialog closes.
		ViewGroup rootView = (ViewGroup) mActivity.findViewById(android.R.id.content);
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		processingView = inflater.inflate(Utils.getLayoutByName("layout_processing", mActivity), null);
		processingView.findViewById(Utils.getIdByName("pb_loading", mActivity)).startAnimation(AnimationUtils.loadAnimation(mActivity, Utils.getAnimByName("rotate_spinner", mActivity)));
		processingView.startAnimation(AnimationUtils.loadAnimation(mActivity, Utils.getAnimByName("top_in", mActivity)));
		rootView.addView(processingView);
	}

	/**
	 * Requires showProcessing to have run first, because processingView is used here. It posts to
	 * the UI thread so onFinished can be called from any thread.
	 */
	private void hideProcessingDialog() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Animation animation = AnimationUtils.loadAnimation(mActivity, Utils.getAnimByName("top_out", mActivity));
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Only hides the overlay; the view stays attached to the content root.
						processingView.setVisibility(View.GONE);
					}
				});
				processingView.startAnimation(animation);
			}
		});
	}

	/**
	 * Handed to the game through onPaySuccessful. The game calls onFinished with the order id once
	 * it has delivered the order, which hides the overlay and sends the closing confirmation.
	 */
	OnTransactInGameListener mOnTransactionInGameListener = new OnTransactInGameListener() {

		@Override
		public void onProcessing() {
			showProcessing();
		}

		@Override
		public void onFinished(String orderId) {
			hideProcessingDialog();
			confirmAfter(orderId);
		}
	};

	/**
	 * Bridge methods are called on a web view background thread, not the UI thread.
	 */
	private class PaymentJavaScriptInterface {

		@JavascriptInterface
		public void sohapay(final String orderText) {
			// getOrderInfo calls loadUrl, which must run on the UI thread, hence this post.
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					getOrderInfo(orderText);
				}
			});
		}
	}

	/**
	 * Callbacks the game implements for payment results and for the dialog closing.
	 */
	public interface OnPayServerSideListener {
		void onPaySuccessful(String orderId, OnTransactInGameListener onTransactInGameListener);

		void onPayFailed();
		
		void onDismissDialog();
	}

	public interface OnTransactInGameListener {
		void onProcessing();

		void onFinished(String orderId);
	}
}
