// Plays the part of the Unity host, which can't run here: starts the stand-in servers, creates the
// game's activity under Robolectric (MainActivity, or the GameGuard activity named as argument),
// turns typed commands into the calls Unity makes, and acts as the browser behind the SDK's
// WebViews and as the MySoha app. Prints each UnitySendMessage, started intent, page, shown dialog,
// notification row and listener callback.
// Start: mvn -q test-compile exec:java [-Dexec.args=ACTIVITY_CLASS]
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.callebex.security.GameGuard.GameGuardClient;
import com.fennotia.gogoonline.MainActivity;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

import vn.tormerex.game.sdk.SohaSDK;
import vn.tormerex.game.sdk.mysoha.DialogMySoha;
import vn.tormerex.game.sdk.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
	static final String USAGE = "commands: uuid | userid ID | daysms | weeksms | sms AREA ROLE CHAR USER | area AREA ROLE"
			+ " | login USER PASSWORD | pay | mysoha | logout | pause | resume | version"
			+ " | mysohaapp | mysohalogin USER PASSWORD | forget | notice N | outdated | ok | quit";
	static final Pattern PAY_SCRIPT = Pattern.compile("SohaAppSDKexecute\\('pay', (\\{.*?\\})\\)");
	static final Pattern LOGIN_SCRIPT = Pattern.compile("SohaAppSDKexecute\\('(\\w+)'(?:, '([^']*)')?\\)");
	static final String MYSOHA_PACKAGE = "vcc.com.sohagame.dev";

	private final Map<WebView, String> browsed = new WeakHashMap<>();
	private final Map<WebView, String> pages = new WeakHashMap<>();
	private final Map<WebView, LoadDataWithBaseURL> shownData = new WeakHashMap<>();
	private final Map<ListView, Integer> rowsShown = new WeakHashMap<>();
	private String[] mysohaAccount;
	private ActivityController<? extends Activity> mysohaCaller;
	private int dialogsSeen, logsSeen;

	public static void main(String[] args) {
		if (args.length > 0)
			System.setProperty("launcher.activity", args[0]);
		Result result = new JUnitCore().run(Request.method(Launcher.class, "session"));
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void session() throws Exception {
		StandInServers.start();
		Class<? extends Activity> type = Class.forName(System.getProperty("launcher.activity",
				MainActivity.class.getName())).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
		Activity activity = controller.get();
		settle(activity);
		System.out.println(USAGE);
		ShadowLog.stream = System.err;
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
			System.out.println("> " + line);
			try {
				if (!command(controller, line.trim().split("\\s+")))
					System.out.println(USAGE);
			} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
				System.out.println(USAGE);
			}
			settle(activity);
			if (activity.isFinishing()) {
				System.out.println("activity finished");
				break;
			}
		}
		controller.pause().stop().destroy();
	}

	boolean command(ActivityController<? extends Activity> controller, String[] a) throws Exception {
		if (a[0].equals("pause") || a[0].equals("resume")) {
			if (a[0].equals("pause"))
				controller.pause();
			else
				controller.resume();
			return true;
		}
		if (a[0].equals("version")) {
			for (Field field : controller.get().getClass().getDeclaredFields())
				if (field.getType() == GameGuardClient.class) {
					field.setAccessible(true);
					System.out.println("GameGuard version: " + ((GameGuardClient) field.get(controller.get())).getVersion());
				}
			return true;
		}
		if (a[0].equals("ok"))
			return pressOk();
		if (!(controller.get() instanceof MainActivity))
			return false;
		MainActivity game = (MainActivity) controller.get();
		switch (a[0]) {
		case "uuid": game.getUUID(); return true;
		case "userid": game.setGameGuardUserId(a[1]); return true;
		case "daysms": game.sendDaySms(); return true;
		case "weeksms": game.sendweekSms(); return true;
		case "sms": game.sendSms(a[1], a[2], a[3], a[4]); return true;
		case "area": game.sohaSetAreaAndRoleId(a[1], a[2]); return true;
		case "pay": game.sohaPay(); return true;
		case "logout": game.sohaLogout(); return true;
		case "mysoha": return tapMysoha(game);
		case "mysohaapp": installMysohaApp(game); return true;
		case "outdated": StandInServers.requireUpdate(true); return true;
		case "notice": return notice(Integer.parseInt(a[1]));
		case "mysohalogin":
			if (!mysohaLogin(controller, a[1], a[2]))
				System.out.println("no login page with a MySoha link: run login or logout first");
			return true;
		case "forget":
			if (!click("deleteVietToken"))
				System.out.println("no saved account on a login page");
			return true;
		case "login":
			String password = a[2];
			game.sohaLogin();
			settle(game);
			signIn(game, a[1], password);
			return true;
		default: return false;
		}
	}

	/** Signs in at the login page as its form does and hands the redirect to the login WebView. */
	public void signIn(Activity activity, String user, String password) throws Exception {
		String location = submitSignIn(Utils.getAppId(activity), user, password);
		WebView webView = webView(ShadowDialog.getLatestDialog());
		if (location == null || webView == null)
			System.out.println("sign-in refused");
		else
			shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
	}

	/** @return where the stand-in's sign-in form sends USER: the callback with the tokens, null when refused. */
	static String submitSignIn(String appId, String user, String password) throws Exception {
		return fetch("https://sdk.vendor.example/login/submit?app_id=" + appId + "&user=" + user + "&password=" + password)[1];
	}

	/** @return the floating MySoha button's view, null while none is shown. */
	public static View mysohaButton() throws Exception {
		Field button = SohaSDK.class.getDeclaredField("mSohaButton");
		button.setAccessible(true);
		Object mysoha = button.get(null);
		if (mysoha == null)
			return null;
		Field view = mysoha.getClass().getDeclaredField("supportView");
		view.setAccessible(true);
		return (View) view.get(mysoha);
	}

	public boolean tapMysoha(Activity activity) throws Exception {
		View support = mysohaButton();
		if (support == null) {
			System.out.println("no MySoha button: sign in first");
			return true;
		}
		long now = SystemClock.uptimeMillis();
		support.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		support.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		return true;
	}

	/** Puts the MySoha app on the device, as its installation would. */
	public static void installMysohaApp(Activity activity) {
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = MYSOHA_PACKAGE;
		app.activityInfo.name = "vcc.com.sohagame.LoginActivity";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(MYSOHA_PACKAGE), app);
	}

	/** Clicks the login page's MySoha link; the MySoha app will sign USER in when the game opens it. */
	public boolean mysohaLogin(ActivityController<? extends Activity> game, String user, String password) throws Exception {
		mysohaAccount = new String[] { user, password };
		mysohaCaller = game;
		return click("popupMySohaRegister");
	}

	/**
	 * Clicks the first link of the shown login page that runs COMMAND, calling the JavaScript
	 * interface the dialog registered as the page's script does. @return false when no page offers it.
	 */
	public boolean click(String command) throws Exception {
		WebView page = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			WebView webView = webView(dialog);
			if (dialog.isShowing() && webView != null && pages.containsKey(webView)
					&& shadowOf(webView).getJavascriptInterface("LoginJavascriptInterface") != null)
				page = webView;
		}
		Matcher link = LOGIN_SCRIPT.matcher(page == null ? "" : pages.get(page));
		while (link.find())
			if (link.group(1).equals(command)) {
				Object script = shadowOf(page).getJavascriptInterface("LoginJavascriptInterface");
				Method method = link.group(2) == null ? script.getClass().getMethod(command)
						: script.getClass().getMethod(command, String.class);
				bridge(method, script, link.group(2) == null ? new Object[0] : new Object[] { link.group(2) });
				return true;
			}
		return false;
	}

	/** Plays the MySoha app asked to sign in: signs the account in and returns to the game with its token. */
	void answerAsMysoha(Intent request) throws Exception {
		String[] account = mysohaAccount;
		mysohaAccount = null;
		String location = submitSignIn(request.getStringExtra(DialogMySoha.EXTRA_APP_KEY), account[0], account[1]);
		if (location == null)
			System.out.println("MySoha sign-in refused");
		else
			returnFromMysoha(mysohaCaller, Uri.parse(location.replace('#', '?')).getQueryParameter("access_token"));
	}

	/** Brings the game back from the MySoha app with a new intent carrying TOKEN. */
	public static void returnFromMysoha(ActivityController<? extends Activity> game, String token) {
		game.newIntent(new Intent().setClassName(game.get(), game.get().getClass().getName())
				.putExtra(DialogMySoha.EXTRA_TOKEN, token));
	}

	/** Presses the accept button of the newest dialog shown: an alert's positive button, or the update dialog's Update. */
	public boolean pressOk() {
		View accept = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
					: view(dialog, "btn_update");
			if (dialog.isShowing() && button != null)
				accept = button;
		}
		if (accept == null)
			System.out.println("no alert shown");
		else
			accept.performClick();
		return true;
	}

	/** @return the dialog's view named NAME, null when it has none. */
	static View view(Dialog dialog, String name) {
		int id = Utils.getIdByName(name, dialog.getContext());
		return id == 0 ? null : dialog.findViewById(id);
	}

	static ListView notificationList(Dialog dialog) {
		return dialog.isShowing() ? (ListView) view(dialog, "lv_notification") : null;
	}

	static String title(ListView list, int row) {
		View view = list.getAdapter().getView(row, null, list);
		return ((TextView) view.findViewById(Utils.getIdByName("tv_title_notification", list.getContext()))).getText().toString();
	}

	/** Taps row N (from 1) of the open notification list. */
	public boolean notice(int n) {
		ListView list = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			ListView shown = notificationList(dialog);
			if (shown != null)
				list = shown;
		}
		if (list == null)
			System.out.println("no notification list open: run mysoha first");
		else if (n < 1 || n > list.getAdapter().getCount())
			System.out.println("no notification " + n);
		else
			list.performItemClick(list.getAdapter().getView(n - 1, null, list), n - 1, n - 1);
		return true;
	}

	/**
	 * Runs the main looper and the WebViews' page loads until nothing has happened for a second,
	 * printing what happened.
	 */
	public void settle(Activity activity) throws Exception {
		for (int round = 0, quiet = 0, last = -1; quiet < 20 && round < 400; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				if (dialog.isShowing()) {
					browse(webView(dialog));
					ListView list = notificationList(dialog);
					if (list == null)
						continue;
					int row = rowsShown.getOrDefault(list, 0);
					for (; row < list.getAdapter().getCount(); row++)
						System.out.println("notification " + (row + 1) + ": " + title(list, row));
					rowsShown.put(list, row);
				}
			for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
				System.out.println("intent started: " + intent.getAction() + " " + intent.getData()
						+ (intent.getExtras() == null ? "" : " " + intent.getExtras()));
				if (DialogMySoha.ACTION_LOGIN.equals(intent.getAction()) && mysohaAccount != null)
					answerAsMysoha(intent);
			}
			var dialogs = ShadowDialog.getShownDialogs();
			for (; dialogsSeen < dialogs.size(); dialogsSeen++)
				System.out.println("dialog shown: " + describe(dialogs.get(dialogsSeen)));
			var logs = ShadowLog.getLogs();
			for (; logsSeen < logs.size(); logsSeen++)
				if (logs.get(logsSeen).tag.toLowerCase().startsWith("com.incacn"))
					System.out.println("listener: " + logs.get(logsSeen).msg);
			int progress = logs.size() + dialogs.size() + UnityPlayer.messages.size() + StandInServers.requests.get();
			quiet = progress == last ? quiet + 1 : 0;
			last = progress;
			Thread.sleep(50);
		}
	}

	static WebView webView(Dialog dialog) {
		return dialog == null ? null : (WebView) view(dialog, "webview");
	}

	String describe(Dialog dialog) {
		if (dialog instanceof AlertDialog)
			return "alert \"" + shadowOf((AlertDialog) dialog).getMessage() + "\"";
		WebView webView = webView(dialog);
		if (notificationList(dialog) != null)
			return "notification list";
		if (view(dialog, "btn_update") != null)
			return "update \"" + ((TextView) view(dialog, "tv_title")).getText() + "\" \""
					+ ((TextView) view(dialog, "tv_message")).getText() + "\"";
		return webView == null ? "dialog" : "web page " + browsed.get(webView);
	}

	/**
	 * Shows a WebView's newest page. An http page starts, then a redirect goes to its client, or the
	 * page finishes loading.
	 */
	public void browse(WebView webView) throws Exception {
		LoadDataWithBaseURL data = webView == null ? null : shadowOf(webView).getLastLoadDataWithBaseURL();
		if (data != null && data != shownData.get(webView)) {
			shownData.put(webView, data);
			System.out.println("page: " + data.data);
		}
		String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
		if (url == null || !url.startsWith("http") || url.equals(browsed.get(webView)))
			return;
		browsed.put(webView, url);
		System.out.println("page: " + url);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, url, null);
		String[] answer = fetch(url);
		if (answer[1] != null) {
			if (!client.shouldOverrideUrlLoading(webView, answer[1]))
				webView.loadUrl(answer[1]);
			return;
		}
		pages.put(webView, answer[0]);
		client.onPageFinished(webView, url);
		Matcher pay = PAY_SCRIPT.matcher(answer[0].replace("&quot;", "\""));
		Object payment = shadowOf(webView).getJavascriptInterface("PaymentInterface");
		if (pay.find() && payment != null) {
			Method sohapay = payment.getClass().getMethod("sohapay", String.class);
			bridge(sohapay, payment, pay.group(1));
		}
	}

	/** Calls a page's JavaScript interface METHOD as a WebView does: on its own bridge thread. */
	static void bridge(Method method, Object script, Object... args) throws Exception {
		method.setAccessible(true);
		Exception[] failure = new Exception[1];
		Thread bridge = new Thread(() -> {
			try {
				method.invoke(script, args);
			} catch (Exception e) {
				failure[0] = e;
			}
		}, "JavaBridge");
		bridge.start();
		bridge.join();
		if (failure[0] != null)
			throw failure[0];
	}

	/** @return the body and the redirect location (null when none) of a GET. */
	public static String[] fetch(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		int status = connection.getResponseCode();
		var in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		String body = in == null ? "" : new String(in.readAllBytes());
		return new String[] { body, status / 100 == 3 ? connection.getHeaderField("Location") : null };
	}
}
