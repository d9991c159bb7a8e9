/*
 * These Robolectric tests drive MainActivity through the same public calls the Unity host makes,
 * with a Launcher acting as the browser and MySoha app behind the SDK's dialogs. Each call is
 * followed by host.settle, which runs the main looper and the WebViews' page loads until nothing
 * changes, so the effects are in place before any assertion. The tests check the lines sent to
 * Unity in UnityPlayer.messages, the queries recorded in StandInServers.userLogs, and the dialogs
 * and intents left on the activity. Those lists are static and shared by every test, so start
 * clears them before each test builds a fresh activity.
 */
package com.fennotia.gogoonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.callebex.security.GameGuard.GameGuardClient;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.Launcher;
import standin.StandInServers;
import vn.tormerex.game.sdk.utils.Utils;
import vn.tormerex.game.sdk.utils.VietTokenManager;

/** What Unity calls on MainActivity, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Prefix of each login line sent to Unity; the tests append the payload "userId,token".
	 */
	static final String LOGIN = "UnitySendMessage MsgObjForSH AndroidLoginReturnData ";
	/**
	 * Prefix of each payment result sent to Unity; the payload is "-1" or an order id.
	 */
	static final String PAY = "UnitySendMessage MsgObjForSH PFSHBuySohaResultAndroid ";

	/**
	 * One host per test, because it remembers which pages, dialogs and log lines it has already
	 * handled.
	 */
	final Launcher host = new Launcher();
	ActivityController<MainActivity> controller;
	MainActivity game;

	@Before
	public void start() throws Exception {
		StandInServers.start();
		UnityPlayer.messages.clear();
		StandInServers.userLogs.clear();
		// setup() runs create, start and resume, and the settle below lets the start-up requests
		// reach the servers.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		game = controller.get();
		host.settle(game);
	}

	/**
	 * The first settle loads the login page into the dialog's WebView. signIn then submits the
	 * form and passes the redirect to the WebView's client, and the second settle lets the SDK
	 * process that callback.
	 */
	void login(String user, String password) throws Exception {
		game.sohaLogin();
		host.settle(game);
		host.signIn(game, user, password);
		host.settle(game);
	}

	/**
	 * userLogs holds the raw query strings the servers received, so a substring such as
	 * "state=login" is enough to match.
	 */
	boolean userLogged(String part) {
		return StandInServers.userLogs.stream().anyMatch(query -> query.contains(part));
	}

	@Test
	public void startRunsSdkAndGameGuardThroughTheLifecycle() throws Exception {
		assertEquals(AndUtility.id(game), MainActivity.AndUUID);
		assertTrue(ShadowLog.getLogsForTag("com.incaCN").stream()
				.anyMatch(log -> log.msg.equals("ERROR_MANDATORY_FILES_DOES_NOT_EXIST")));
		assertTrue(userLogged("state=start_game"));
		// Settling after destroy is needed because the end_game request is only made during
		// teardown.
		controller.pause().stop().destroy();
		host.settle(game);
		assertTrue(userLogged("state=end_game"));
	}

	@Test
	public void getUUIDSendsTheSameIdAfterARestart() throws Exception {
		game.getUUID();
		controller.pause().stop().destroy();
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
		restarted.getUUID();
		String line = "UnitySendMessage System AndroidSDKUUID " + MainActivity.AndUUID;
		// Two identical lines, one from each activity instance, show that the id survives a
		// restart.
		assertEquals(List.of(line, line), UnityPlayer.messages);
	}

	@Test
	public void setGameGuardUserIdGoesToTheDetectionLogs() {
		game.setGameGuardUserId("player-7");
		assertEquals("player-7", GameGuardClient.getUserId());
	}

	@Test
	public void smsChargingOpensTheSmsAppFor5005() {
		game.sendSms("1", "2", "3", "4");
		game.sendDaySms();
		game.sendweekSms();
		// getNextStartedActivity returns the most recent intent first, so the week SMS body comes
		// first, then the day SMS body, then sendSms's four arguments joined by commas.
		String[] bodies = { "CP1GOGO1", "CP1GOGO", "1,2,3,4" }; // latest first
		for (String body : bodies) {
			Intent intent = shadowOf(game).getNextStartedActivity();
			assertEquals(Intent.ACTION_SENDTO, intent.getAction());
			assertEquals(Uri.parse("smsto:5005"), intent.getData());
			assertEquals(body, intent.getStringExtra("sms_body"));
		}
	}

	@Test
	public void loginSendsIdAndTokenAndShowsTheMySohaButton() throws Exception {
		login("demo", "secret");
		String token = Utils.getSoapAccessToken(game);
		assertEquals(List.of(LOGIN + Utils.getUserId(game) + "," + token), UnityPlayer.messages);
		assertFalse(token.isEmpty());
		// A successful login leaves exactly one saved Viet token.
		assertEquals(1, VietTokenManager.getVietIdToken().length);
		assertTrue(userLogged("state=login"));
	}

	@Test
	public void loginIsRefusedForAWrongPasswordOrATokenNeverIssued() throws Exception {
		login("demo", "wrong");
		assertTrue(Utils.getSoapAccessToken(game).isEmpty());
		// A token the server never issued is placed in storage, so the second sohaLogin must
		// reject it instead of sending it to Unity.
		Utils.saveSoapAccessToken(game, "forged-token");
		game.sohaLogin();
		host.settle(game);
		assertEquals(List.of(), UnityPlayer.messages);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void loginAsksForAnUpdateWhenTheServerRequiresOne() throws Exception {
		StandInServers.requireUpdate(true);
		// The finally block resets the server so a failed login cannot leave later tests needing
		// an update.
		try {
			login("demo", "secret");
		} finally {
			StandInServers.requireUpdate(false);
		}
		Dialog update = ShadowDialog.getLatestDialog();
		assertEquals("Please update the game",
				((TextView) update.findViewById(Utils.getIdByName("tv_message", game))).getText().toString());
		update.findViewById(Utils.getIdByName("btn_update", game)).performClick();
		assertEquals(Uri.parse("https://sdk.vendor.example/download"), shadowOf(game).getNextStartedActivity().getData());
		// When an update is required, login ends at the update dialog and nothing is sent to
		// Unity.
		assertEquals(List.of(), UnityPlayer.messages);
	}

	@Test
	public void vietTokensAreKeptUntilDeleted() {
		VietTokenManager.saveVietIdToken("viet-a");
		VietTokenManager.saveVietIdToken("viet-b");
		// Even with viet-a saved twice, one delete leaves only viet-b.
		VietTokenManager.saveVietIdToken("viet-a");
		VietTokenManager.deleteVietIdToken("viet-a");
		assertEquals(List.of("viet-b"), List.of(VietTokenManager.getVietIdToken()));
	}

	@Test
	public void mySohaTokenIsExchangedOrReportedOutOfDate() throws Exception {
		// With the MySoha app registered, the login page's MySoha link hands sign-in to that app.
		Launcher.installMysohaApp(game);
		game.sohaLogin();
		host.settle(game);
		assertTrue(host.click("popupMySohaRegister"));
		host.settle(game);
		// The game returns with a token the server rejects, which must produce the out-of-date
		// alert.
		Launcher.returnFromMysoha(controller, "stale-token");
		host.settle(game);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(game.getString(Utils.getStringByName("token_out_of_date", game)), shadowOf(alert).getMessage());
		// mysohaLogin records the account, so the next settle answers the game's MySoha login
		// intent with a freshly issued token that the SDK then exchanges.
		assertTrue(host.mysohaLogin(controller, "guest", "guest"));
		host.settle(game);
		String exchanged = Utils.getSoapAccessToken(game);
		assertFalse(exchanged.isEmpty());
		assertEquals(List.of(LOGIN + Utils.getUserId(game) + "," + exchanged), UnityPlayer.messages);
	}

	@Test
	public void areaAndRoleAreStoredAndSentToTheUserLog() throws Exception {
		game.sohaSetAreaAndRoleId("12", "34");
		host.settle(game);
		// Mode 0 is MODE_PRIVATE, the same preferences file the SDK writes to.
		assertEquals("12", game.getSharedPreferences("sp_sohagame", 0).getString("areaid", null));
		assertTrue(userLogged("areaid=12&roleid=34"));
	}

	@Test
	public void payAnswersMinusOneUnlessTheOrderIsPaid() throws Exception {
		login("demo", "secret");
		// Clearing removes the login line so that only payment results are counted.
		UnityPlayer.messages.clear();
		game.sohaPay();
		host.settle(game);
		// An order that was never paid returns "-1".
		assertEquals(List.of(PAY + "-1"), UnityPlayer.messages);
		UnityPlayer.messages.clear();
		StandInServers.payNextOrder();
		game.sohaPay();
		host.settle(game);
		assertEquals(1, UnityPlayer.messages.size());
		// A paid order returns a 36-character id made of hex digits and dashes.
		assertTrue(Pattern.matches(Pattern.quote(PAY) + "[0-9a-f-]{36}", UnityPlayer.messages.get(0)));
		// the overload with a dismiss listener tells it when the payment dialog closes
		boolean[] closed = { false };
		game.mSohaSDKNew.pay(game.payListener, dialog -> closed[0] = true);
		host.settle(game);
		assertTrue(closed[0]);
	}

	@Test
	public void logoutDeletesTheTokenAndOpensLoginAgain() throws Exception {
		login("demo", "secret");
		Dialog first = ShadowDialog.getLatestDialog();
		game.sohaLogout();
		host.settle(game);
		assertEquals("", Utils.getSoapAccessToken(game));
		assertTrue(userLogged("state=logout"));
		Dialog again = ShadowDialog.getLatestDialog();
		// The login page must be a new dialog, not the first one shown again.
		assertTrue(again != first && again.isShowing());
	}

	@Test
	public void aSavedAccountIsRemovedFromTheLoginPage() throws Exception {
		login("demo", "secret");
		game.sohaLogout();
		host.settle(game);
		WebView page = ShadowDialog.getLatestDialog().findViewById(Utils.getIdByName("webview", game));
		String shown = shadowOf(page).getLastLoadedUrl();
		assertTrue(host.click("deleteVietToken"));
		assertEquals(shown, shadowOf(page).getLastLoadedUrl()); // the bridge thread leaves the reload to the UI thread
		host.settle(game);
		assertEquals(0, VietTokenManager.getVietIdToken().length);
		assertFalse(host.click("deleteVietToken")); // the reloaded page lists no account
	}

	@Test
	public void mySohaButtonShowsUnreadCountAndOpensTheNotificationList() throws Exception {
		login("demo", "secret");
		TextView unread = Launcher.mysohaButton().findViewById(Utils.getIdByName("tv_notify", game));
		// The unread badge shows the server's count of 2 notices.
		assertEquals("2", unread.getText().toString());
		assertEquals(View.VISIBLE, unread.getVisibility());
		// With the MySoha app not installed, the tap shows an alert, and OK opens the app's
		// download page once the looper runs.
		host.tapMysoha(game);
		host.settle(game);
		host.pressOk();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse("http://portal.notify-service.example/download"), shadowOf(game).getNextStartedActivity().getData());
		Launcher.installMysohaApp(game);
		// Once the app is installed, the next tap opens the notification list.
		host.tapMysoha(game); // closes the MySoha dialog that showed the alert
		host.tapMysoha(game);
		host.settle(game);
		Dialog list = ShadowDialog.getLatestDialog();
		assertTrue(list.isShowing());
		ListView notifications = list.findViewById(Utils.getIdByName("lv_notification", game));
		assertEquals(2, notifications.getAdapter().getCount());
		// Row index 1 is the second notice.
		View row = notifications.getAdapter().getView(1, null, notifications);
		assertEquals("Weekend event",
				((TextView) row.findViewById(Utils.getIdByName("tv_title_notification", game))).getText().toString());
		// Tapping the row loads that notice's body into the list dialog's WebView.
		notifications.performItemClick(row, 1, 1);
		host.settle(game);
		WebView page = list.findViewById(Utils.getIdByName("webview", game));
		assertEquals(View.VISIBLE, page.getVisibility());
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Message 2"));
		View button = Launcher.mysohaButton();
		// Destroying the activity must also remove the floating button.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(button.isAttachedToWindow()); // the button's window goes with the game
	}
}
