/*
 * Runs a web-based login for a host activity. A full-screen dialog that the user cannot cancel
 * holds a WebView, which loads the login page with app parameters and any stored viet tokens. The
 * page finishes login by going to a URL that starts with "sh" plus the app id. That URL's fragment
 * gives an access token and a viet token, which are stored before a background request fetches
 * user info. The reply then reports success to OnLoginListener, shows an update prompt, or reopens
 * the dialog. loginMySoha hands login to another app instead, so the host activity must forward
 * onResume and onNewIntent to get the returned token back.
 */
package vn.tormerex.game.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import vn.tormerex.game.sdk.service.ServiceHelper;
import vn.tormerex.game.sdk.utils.LogUtils;
import vn.tormerex.game.sdk.utils.Logger;
import vn.tormerex.game.sdk.utils.NameSpace;
import vn.tormerex.game.sdk.utils.Utils;
import vn.tormerex.game.sdk.utils.VietTokenManager;

/**
 * One instance is tied to one activity and one dialog. The constructor already shows the dialog or
 * starts a network request, so the listener must be ready before construction.
 */
public class DialogLogin {
	Activity mActivity;
	Dialog mDialog;
	OnLoginListener mOnLoginListener;
	WebView mWebView;
	/**
	 * Stops showHelloDialog from stacking banners. It is set while a greeting animates and cleared
	 * in onAnimationEnd.
	 */
	boolean isShowingHello = false;
	boolean pendingRequestFacebookAccessToken;
	/**
	 * Set when loginMySoha finds no launchable package and opens a download page. onResume reloads
	 * the login page once that package can be launched.
	 */
	boolean waitingInstallMysoha = false;
	/**
	 * Error page template read from assets, with its button style already filled in.
	 * "[RELOADLINK]" is replaced each time a load fails.
	 */
	String mPageErrorHtml;
	String mFailingUrl;
	/**
	 * Volatile because WebViewClient callbacks write it and bridge methods read it from a WebView
	 * background thread.
	 */
	private volatile String mCurrentPageUrl;
	// injected into each loaded page so the web login can call back into the SDK
	String javascriptImplementation = "javascript:" +
							"function SohaAppSDKexecute(command, info) {" +
								"if (command == 'popupFBRegister') LoginJavascriptInterface.popupFBRegister();" +
								"if (command == 'deleteVietToken') LoginJavascriptInterface.deleteVietToken(info);" +
								"if (command == 'popupMySohaRegister') LoginJavascriptInterface.popupMySohaRegister();" +
							"}";

	/**
	 * initUI must come first because login may call mDialog.show, and getSoapUserInfo may later
	 * touch the dialog.
	 */
	public DialogLogin(Activity activity, OnLoginListener onLoginListener) {
		mActivity = activity;
		mOnLoginListener = onLoginListener;
		initUI();
		login();
	}

	public void initUI() {
		mDialog = new Dialog(mActivity, android.R.style.Theme_Light_NoTitleBar);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(Utils.getLayoutByName("dialog_login", mActivity));
		// Back presses cannot close the dialog. It closes only through mDialog.dismiss after a
		// successful user-info reply.
		mDialog.setCancelable(false);

		// Must follow setContentView because the WebView is looked up in the dialog layout. This
		// call also starts loading the login URL.
		initWebView();

		try {
			mPageErrorHtml = IOUtils.toString(mActivity.getAssets().open("page-error.html"));
			mPageErrorHtml = mPageErrorHtml.replace("[BUTTONSTYLE]", "btnTryAgainGreen");
		} catch (Exception e) {
			// If the asset cannot be read, the exception is printed and mPageErrorHtml stays
			// unset.
			e.printStackTrace();
		}

		mDialog.findViewById(Utils.getIdByName("img_back", mActivity)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves back only within the WebView history. On the first page it does nothing
				// and the dialog stays open.
				if(mWebView.canGoBack()) {
					mWebView.goBack();
				}
			}
		});
		mDialog.findViewById(Utils.getIdByName("img_refresh", mActivity)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.reload();
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initWebView() {
		mWebView = (WebView)mDialog.findViewById(Utils.getIdByName("webview", mActivity));
		mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        // Registered under the same name the injected SohaAppSDKexecute script calls.
        mWebView.addJavascriptInterface(new LoginJavascriptInterface(), "LoginJavascriptInterface");
		mWebView.setWebViewClient(new WebViewClient() {
	  	    @Override
	  	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	  	    	super.onPageStarted(view, url, favicon);
	  	    	// Recorded when each navigation starts, so isLoginPageLoaded judges the page now
	  	    	// loading rather than the last finished one.
	  	    	mCurrentPageUrl = url;
	  	    	Logger.e("Dialog onPageStarted=" + url);
	  	    	mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mDialog.findViewById(Utils.getIdByName("loading_wrapper_login", mActivity)).setVisibility(View.VISIBLE);
						mDialog.findViewById(Utils.getIdByName("fix", mActivity)).setVisibility(View.VISIBLE);
					}
				});
	    	}

	  	    @Override
	  	    public boolean shouldOverrideUrlLoading (WebView view, String url) {
	  	    	Logger.e("DialogLogin shouldOverideUrlLoading=" + url);
	  	    	// With app id 123, any URL starting "sh123" is caught here. Returning true keeps
	  	    	// the WebView from trying to load that URL itself.
	  	    	if(url.startsWith("sh" + Utils.getAppId(mActivity))) {
	  	    		// save soap access token, then get soap user info
	  	    		saveSoapAccessToken(url);
	  	    		getSoapUserInfo();
	  	    		return true;
	  	    	} else {
	  	    		return super.shouldOverrideUrlLoading(view, url);
	  	    	}
	    	}

	  	    @Override
	    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    	    super.onReceivedError(view, errorCode, description, failingUrl);
	    	    Log.e("stk", "DialogLogin failingUrl=" + failingUrl);
	    	    mFailingUrl = failingUrl;
	    	    // Replaces the page content in place. The failing URL goes into the reload link so
	    	    // the error page can retry it.
	    	    view.loadDataWithBaseURL(null, mPageErrorHtml.replace("[RELOADLINK]", failingUrl), "text/html", "utf-8", null);
	    	}

	  	    @Override
	  	    public void onPageFinished(WebView view, String url) {
	  	    	super.onPageFinished(view, url);
	  	    	mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mDialog.findViewById(Utils.getIdByName("loading_wrapper_login", mActivity)).setVisibility(View.GONE);
						// Injected after every finished page, so each page, including the error
						// page, gets SohaAppSDKexecute defined.
						mWebView.loadUrl(javascriptImplementation);
					}
				});
	    	}
		});
		// Joins stored tokens with commas. For example, ["a","b"] gives "viet_token=a,b", and an
		// empty array gives just "viet_token=".
		String[] listVietToken = VietTokenManager.getVietIdToken();
		String vietTokenParam = "viet_token=";
		for(int i = 0; i < listVietToken.length; i++) {
			vietTokenParam += listVietToken[i];
			if(i != listVietToken.length - 1) {
				vietTokenParam += ",";
			}
		}

		// start load URL SOAP login
		mWebView.loadUrl(NameSpace.WEB_LOGIN + Utils.createSOAPParams(mActivity) + "&" + vietTokenParam);
	}

	private boolean isLoginPageLoaded() {
		String current = mCurrentPageUrl;
		if(current == null) {
			return false;
		}
		Uri page = Uri.parse(current);
		Uri loginPage = Uri.parse(NameSpace.WEB_LOGIN);
		return loginPage.getScheme() != null && loginPage.getScheme().equalsIgnoreCase(page.getScheme())
				&& loginPage.getHost() != null && loginPage.getHost().equalsIgnoreCase(page.getHost())
				&& loginPage.getPort() == page.getPort();
	}

	/**
	 * With no stored token the dialog is shown. Otherwise the token is checked through
	 * getSoapUserInfo, which reopens the dialog if the server rejects it.
	 */
	public void login() {
    	// check if access token is empty or not
	    if(Utils.getSoapAccessToken(mActivity).equals("")) {
	    	// show login dialog
	    	mDialog.show();
	    } else {
	    	getSoapUserInfo();
	    }
	}

	private void saveSoapAccessToken (String data) {
		try {
			Uri uri = Uri.parse(data);
			String fragment = uri.getFragment();
			String sampleLink = "http://sample.example?" + fragment;
			uri = Uri.parse(sampleLink);
			// Only whether each token is present is logged, never its value.
			Log.e("stk", "soapToken present=" + (uri.getQueryParameter("access_token") != null));
			Log.e("stk", "vietToken present=" + (uri.getQueryParameter("viet_token") != null));
			Utils.saveSoapAccessToken(mActivity, uri.getQueryParameter("access_token"));
			VietTokenManager.saveVietIdToken(uri.getQueryParameter("viet_token"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The request runs on a new thread. Its handling is posted back to the UI thread because it
	 * shows dialogs and toasts and calls the listener.
	 */
	public void getSoapUserInfo () {
		if(Utils.getSoapAccessToken(mActivity).equals("")) {
			Toast.makeText(mActivity, "Error : SOAP access token is empty", Toast.LENGTH_SHORT).show();
		} else {
			LogUtils.logGameState(mActivity, "login");
			new Thread(new Runnable() {
				@Override
				public void run() {
					String apiUrl = NameSpace.API_USER_INFO + Utils.createSOAPParams(mActivity);
					final String apiResponse = ServiceHelper.get(apiUrl);
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(apiResponse != null) {
								// A plain substring test on the raw text. Any reply containing
								// "error" reopens the login dialog before JSON parsing, and the
								// stored token is kept.
								if(apiResponse.contains("error")) {
									mDialog.show();
								} else {
									try {
										JSONObject mUserInfo = new JSONObject(apiResponse);
										// An UpdateVersion reply only shows the update prompt: the
										// login dialog is not dismissed and the listener is not
										// called. A missing id, email, title, message or url key
										// throws and ends in onLoginFailed.
										if(mUserInfo.has("type") && mUserInfo.getString("type").equals("UpdateVersion")) {
											String title = mUserInfo.getString("title");
											String message = mUserInfo.getString("message");
											String urlUpdate = mUserInfo.getString("url");
											showUpdateDialog(title, message, urlUpdate);
										} else if(mUserInfo.has("username")) {
											String userId = mUserInfo.getString("id");
											String userEmail = mUserInfo.getString("email");
											String username = mUserInfo.getString("username");
											Utils.saveUserId(mActivity, userId);
											Utils.saveUserEmail(mActivity, userEmail);
											Utils.saveUserName(mActivity, username);
											showHelloDialog(username);
											// The listener gets the token that is still stored,
											// and it is notified before the dialog is dismissed.
											mOnLoginListener.onLoginSuccessful(userId, Utils.getSoapAccessToken(mActivity));
											mDialog.dismiss();
										} else {
											// A reply with neither type nor username counts as a
											// rejected token. The token is cleared so the next
											// login() shows the dialog, and a reply without
											// "message" throws into onLoginFailed.
											Utils.saveSoapAccessToken(mActivity, "");
											String message = mUserInfo.getString("message");
											Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
											mDialog.show();
										}
									} catch (Exception e) {
										e.printStackTrace();
										mOnLoginListener.onLoginFailed();
									}
								}
							} else {
								// A null reply leaves the dialog as it was and only reports
								// failure.
								mOnLoginListener.onLoginFailed();
							}
						}
					});
				}
			}).start();
		}
	}

	private void showUpdateDialog(String title, String message, final String urlUpdate) {
		final Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(Utils.getLayoutByName("dialog_update", mActivity));
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// Changes the attributes object returned by the window, so the pop-up animation applies to
		// this dialog.
		params.windowAnimations = Utils.getResourceByName("DialogAnimationPopUp", "style", mActivity);
		((TextView)dialog.findViewById(Utils.getIdByName("tv_title", mActivity))).setText(title);
		((TextView)dialog.findViewById(Utils.getIdByName("tv_message", mActivity))).setText(message);
		dialog.findViewById(Utils.getIdByName("btn_close", mActivity)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(Utils.getIdByName("btn_update", mActivity)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the server-supplied update URL in whatever handles ACTION_VIEW, then
				// closes the prompt.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlUpdate));
				mActivity.startActivity(intent);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * The banner is added to the activity's content root, not to the login dialog, so it is still
	 * shown after mDialog.dismiss. When the animation ends, the banner is hidden with GONE.
	 */
	private void showHelloDialog(String username) {
		if(!isShowingHello) {
			isShowingHello = true;
			final ViewGroup rootView = (ViewGroup)mActivity.findViewById(android.R.id.content);
			LayoutInflater inflater = LayoutInflater.from(mActivity);
			final View helloView = inflater.inflate(Utils.getLayoutByName("layout_hello", mActivity), null);
			((TextView)helloView.findViewById(Utils.getIdByName("tv_hello", mActivity))).setText(mActivity.getString(Utils.getStringByName("hello", mActivity)) + " " + username);
			final Animation animation = AnimationUtils.loadAnimation(mActivity, Utils.getAnimByName("top_in_then_out", mActivity));
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation a) { }
				@Override public void onAnimationRepeat(Animation a) { }
				@Override
				public void onAnimationEnd(Animation a) {
					isShowingHello = false;
					helloView.setVisibility(View.GONE);
				}
			});
			helloView.startAnimation(animation);
			rootView.addView(helloView);
		}
	}

	/**
	 * Removes one token, rebuilds the viet_token list the same way as initWebView, and reloads the
	 * login page. It touches the WebView, so it must run on the UI thread, as the bridge arranges.
	 */
	public void deleteVietToken (String vietToken) {
		VietTokenManager.deleteVietIdToken(vietToken);
		String[] listVietToken = VietTokenManager.getVietIdToken();
		String vietTokenParam = "viet_token=";
		for(int i = 0; i < listVietToken.length; i++) {
			vietTokenParam += listVietToken[i];
			if(i != listVietToken.length - 1) {
				vietTokenParam += ",";
			}
		}
		mWebView.loadUrl(NameSpace.WEB_LOGIN + Utils.createSOAPParams(mActivity) + "&" + vietTokenParam);
	}

	/**
	 * The pending flag is set before either launch so that onResume or onNewIntent will accept a
	 * returned token.
	 */
	public void loginMySoha() {
        	Log.e("stk", "DialogLogin.loginMySoha");
        	Utils.setPendingLoginMySoha(mActivity, true);
        	// No launchable package means the app is missing. A request record (action, game
        	// package and class, time) is written under external storage, and a download page is
        	// opened.
        	if(mActivity.getPackageManager().getLaunchIntentForPackage(Utils.getString(mActivity, "vcc.com.sohagame.dev")) == null) {
        		try{
        			waitingInstallMysoha = true;
        		    JSONObject data = new JSONObject();
        		    data.put("action", "login");
        		    data.put("packagegame", mActivity.getPackageName());
        		    data.put("classgame", mActivity.getClass().getName());
        		    data.put("timecreate", System.currentTimeMillis());
        			File file = new File(Environment.getExternalStorageDirectory() + "/MySoha/");
        			if(!file.exists()){
        				file.mkdirs();
        			}
        			file = new File(file, "logSDK.soha");
        			if(!file.exists()){
        				file.createNewFile();
        			}
        			// The record file is overwritten on each call and closed in finally even if
        			// the write throws.
        			FileOutputStream fos = new FileOutputStream(file);
        			try {
        				fos.write(data.toString().getBytes());
        			} finally {
        				fos.close();
        			}
        			Log.e("stk", Environment.getExternalStorageDirectory() + "/MySoha/");
        		
        		} catch (Exception e){
        		    e.printStackTrace();
        		}
        		// Runs even when writing the record failed, because it follows the catch.
        		Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(Utils.getString(mActivity, "http://sohacorp.vn/mysoha")));
                mActivity.startActivity(intent);
        	} else {
        		// An explicit intent to the other app's login activity. It carries this activity's
        		// package and class, the current stored token and the app id, so the app can
        		// return a token.
        		Intent intent = new Intent();
    			intent.setComponent(new ComponentName(Utils.getString(mActivity, "vcc.com.sohagame.dev"), Utils.getString(mActivity, "vcc.com.sohagame.LoginActivity")));
    			intent.putExtra("vcc.com.sohagame.EXTRA_PACKAGE_NAME", mActivity.getPackageName());
    			intent.putExtra("vcc.com.sohagame.EXTRA_CLASS_NAME", mActivity.getClass().getName());
    			intent.putExtra("vcc.com.sohagame.EXTRA_TOKEN", Utils.getSoapAccessToken(mActivity));
    			intent.putExtra("vcc.com.sohagame.EXTRA_APP_KEY", Utils.getAppId(mActivity));
    			intent.setAction("vcc.com.sohagame.ACTION_LOGIN");
    			mActivity.startActivity(intent);
    		}
	}

	/**
	 * Reads the token from the activity's current intent only while the pending flag is set.
	 * Clearing the flag first keeps later resumes from exchanging the same intent's token again.
	 */
	public void onResume() {
		Log.e("stk", "Dialog onResume; pendingLoginMysoha=" + Utils.getPendingLoginMySoha(mActivity));
		if(mActivity.getIntent() != null && mActivity.getIntent().getExtras() != null && Utils.getPendingLoginMySoha(mActivity)) {
			final String mySohaAccessToken = mActivity.getIntent().getExtras().getString("vcc.com.sohagame.EXTRA_TOKEN");
			if(mySohaAccessToken != null) {
				Utils.setPendingLoginMySoha(mActivity, false);
				exchangeSOAPAccessToken(mySohaAccessToken);
			}
		}
		Log.e("stk", "DialogLogin: waiting installMysoha=" + waitingInstallMysoha);
		// Once the awaited app can be launched, the login page is reloaded with the app parameters
		// only.
		if(waitingInstallMysoha && mActivity.getPackageManager().getLaunchIntentForPackage(Utils.getString(mActivity, "vcc.com.sohagame.dev")) != null) {
			waitingInstallMysoha = false;
			mWebView.loadUrl(NameSpace.WEB_LOGIN + Utils.createSOAPParams(mActivity));
		}
	}

	/**
	 * Same handling as onResume, for an intent delivered to an already running activity. Which
	 * method receives the token depends on how the activity is launched.
	 */
	public void onNewIntent(Intent intent) {
		Log.e("stk", "Dialog onNewIntent; pendingLoginMysoha=" + Utils.getPendingLoginMySoha(mActivity));
		if(intent.getExtras() != null && Utils.getPendingLoginMySoha(mActivity)) {
			final String mySohaAccessToken = intent.getExtras().getString("vcc.com.sohagame.EXTRA_TOKEN");
			if(mySohaAccessToken != null) {
				Utils.setPendingLoginMySoha(mActivity, false);
				exchangeSOAPAccessToken(mySohaAccessToken);
			}
		}
    }

	/**
	 * A null reply offers a retry with the same token. "success" stores the new token and
	 * continues with getSoapUserInfo. "fail" with error_code 1002 clears the token and calls
	 * login, which then shows the dialog. Any other "fail" shows the server message, and any other
	 * status does nothing. A JSON error reports onLoginFailed.
	 */
	public void exchangeSOAPAccessToken (final String mySohaToken) {
		Log.e("stk", "DialogLogin.exchangeSOAPAccessToken()");

		new Thread(new Runnable() {
			@Override
			public void run() {
				String api = NameSpace.API_EXCHANGE_TOKEN + "access_token=" + mySohaToken + "&app_id=" + Utils.getAppId(mActivity);
				final String response = ServiceHelper.get(api);
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(response == null) {
							Utils.openAlertCheckInternet(mActivity, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									exchangeSOAPAccessToken(mySohaToken);
								}
							});
						} else {
							try {
								JSONObject responseJSON = new JSONObject(response);
								String status = responseJSON.getString("status");
								// The new token must be saved before getSoapUserInfo, which reads
								// it from storage.
								if(status.equals("success")) {
									String token = responseJSON.getString("token");
									Utils.saveSoapAccessToken(mActivity, token);
									// after getting soap access token, login and get soap user info
									getSoapUserInfo();
								} else if(status.equals("fail")){
									if(responseJSON.getInt("error_code") == 1002) { // token out of date
										Utils.openAlert(mActivity, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Utils.saveSoapAccessToken(mActivity, "");
												login();	// re-login
											}
										}, mActivity.getString(Utils.getStringByName("token_out_of_date", mActivity)));
		    						} else {
										String msg = responseJSON.getString("msg");
										Utils.openAlert(mActivity, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// do nothing
											}
										}, msg);
		    						}
								}
							} catch (Exception e) {
								e.printStackTrace();
								mOnLoginListener.onLoginFailed();
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Methods reachable from page scripts. The two that act first check that the current page is
	 * on the login page's origin.
	 */
	class LoginJavascriptInterface {
		@JavascriptInterface
		public void popupFBRegister() {
		}

		@JavascriptInterface
		public void popupMySohaRegister() {
			// Calls from pages on any other origin are ignored.
			if(!isLoginPageLoaded()) {
				return;
			}
			loginMySoha();
		}

		@JavascriptInterface
		public void deleteVietToken(final String vietToken) {
			if(!isLoginPageLoaded()) {
				return;
			}
			// bridge calls come on a background thread; the WebView is used on the UI thread only
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogLogin.this.deleteVietToken(vietToken);
				}
			});
		}
	}

	/**
	 * Success passes the user id from the user-info reply and the stored access token. Failure is
	 * reported on a null user-info reply or a parse error.
	 */
	public interface OnLoginListener {
		public void onLoginSuccessful(String userId, String accessToken);
		public void onLoginFailed();
	}

	public interface OnLogoutListener {
		public void onLogoutSuccessful();
	}

}
