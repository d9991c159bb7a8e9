/*
 * Robolectric tests that drive the client, engine, integrity checker and update tools through
 * their entry points. They check what reaches a listener, the dialog shadows or the Unity message
 * list. Each test gets a fresh activity and an emptied message list. Recorder turns the three
 * listener callbacks into strings such as "detected 4" in arrival order, and await and idle give
 * background threads and the main looper time to act.
 */
package com.callebex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.callebex.security.Core.GameGuardEngine;
import com.callebex.security.GameGuard.GameGuardClient;
import com.callebex.security.GameGuard.GameGuardEventListener;
import com.callebex.security.GameGuard.GameGuardUnityActivity;
import com.callebex.security.GameGuard.GameGuardUnitySingleActivity;
import com.callebex.security.UnsafeObject.UnsafeSecureInteger;
import com.callebex.security.Update.GGXMLController;
import com.callebex.security.Update.Tool.CheckCRC;
import com.callebex.security.Update.Tool.Crypto;
import com.callebex.security.Update.Tool.LittleEndian;
import com.callebex.security.Update.UpdateChecker;
import com.callebex.security.Update.UpdateEngine;
import com.callebex.security.Update.UpdateFile;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServers;

/** The GameGuard library through its own entry points. */
@RunWith(RobolectricTestRunner.class)
public class GameGuardTest {
	static class Recorder implements GameGuardEventListener {
		/**
		 * Synchronized because engine threads add calls while the test thread reads them.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<>());

		@Override
		public void onDetected(int code, byte[] value) {
			calls.add("detected " + code);
		}

		@Override
		public void onError(int code, byte[] value) {
			calls.add("error " + code);
		}

		@Override
		public void onEvent(int code, byte[] value) {
			calls.add("event " + code);
		}

		void await(String call) throws InterruptedException {
			// Polls up to 100 times at 50 ms, about five seconds, then fails with the calls seen
			// so far.
			for (int i = 0; i < 100 && !calls.contains(call); i++)
				Thread.sleep(50);
			assertTrue(calls + " lacks " + call, calls.contains(call));
		}
	}

	final Recorder recorder = new Recorder();
	Activity activity;

	@Before
	public void start() throws Exception {
		StandInServers.start();
		UnityPlayer.messages.clear();
		// setup() takes the activity through creation to resumed before a client or engine uses
		// it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	void setUpdateUrl(String url) throws Exception {
		// Edits the meta-data that Robolectric's shadow package manager serves, which is what
		// UpdateChecker.readUpdateUrl reads; null removes the key.
		Bundle metaData = shadowOf(activity.getPackageManager())
				.getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
		if (url == null)
			metaData.remove(UpdateChecker.UPDATE_URL_KEY);
		else
			metaData.putString(UpdateChecker.UPDATE_URL_KEY, url);
	}

	static void idle() throws InterruptedException {
		// Ten rounds of draining the main looper with 50 ms pauses let background threads post
		// work such as dialogs, and let that work run.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	@Test
	public void clientUpdatesAndReportsTheEngineLoadFailure() throws Exception {
		GameGuardClient client = new GameGuardClient(activity, recorder);
		// the stand-in's update.dat is no update file: no server updates, so the update fails
		recorder.await("event 10");
		// The listener must see exactly load error 9, then events 5 and 10, in that order.
		assertEquals(List.of("error 9", "event 5", "event 10"), recorder.calls);
		// the last field is the list's prompt, 4 Korean characters: its length prefix counts 12 UTF-8 bytes
		byte[] payload = ReflectionHelpers.<UpdateEngine>getField(client, "updateEngine").getUpdateResult();
		// A 4-byte length prefix plus 12 bytes makes 16, so the prefix sits at length - 16 when
		// the prompt ends the payload.
		assertEquals(12, LittleEndian.readIntLEAt(payload, payload.length - 16));
		assertFalse(client.isInitialized());
		// A client that never initialized answers -1 to a status command.
		assertEquals(-1, client.command(GameGuardClient.Command.CMD_STATUS, null, null));
		assertTrue(GameGuardClient.setSecureScreen(activity.getWindow()));
	}

	@Test
	public void clientReportsAMissingUpdateUrl() throws Exception {
		setUpdateUrl(null);
		new GameGuardClient(activity, recorder);
		recorder.await("error 4");
	}

	@Test
	public void checkUpdatableAsksTheListedServersForTheirFile() throws Exception {
		// With the default meta-data a listed server answers; a list that fails to parse and a
		// missing key both give NON_UPDATABLE.
		assertEquals(GameGuardClient.Update.STATE_UPDATABLE, GameGuardClient.checkUpdatable(activity, 3000, null));
		setUpdateUrl("http://update.service.example/gg/missing.xml");
		assertEquals(GameGuardClient.Update.STATE_NON_UPDATABLE, GameGuardClient.checkUpdatable(activity, 3000, null));
		setUpdateUrl(null);
		assertEquals(GameGuardClient.Update.STATE_NON_UPDATABLE, GameGuardClient.checkUpdatable(activity, 3000, null));
	}

	@Test
	public void detectionsReachTheListenerOncePerCode() throws Exception {
		GameGuardEngine engine = new GameGuardEngine(activity, recorder);
		// Category 2 is a detection. As the expected list shows, the repeated code 4 and code 14
		// produce no call, and category 0 gives an event.
		engine.conditionCallback(2, 4, null);
		engine.conditionCallback(2, 4, null);
		engine.conditionCallback(2, 3, null);
		engine.conditionCallback(2, 14, null);
		engine.conditionCallback(0, 7, null);
		assertEquals(List.of("error 9", "detected 4", "detected 3", "event 7"), recorder.calls);
		// stopping a monitor that never started returns at once
		Thread stop = new Thread(engine::stopMonitoring);
		stop.setDaemon(true);
		stop.start();
		stop.join(5000);
		assertFalse(stop.isAlive());
	}

	@Test
	public void withoutListenerADialogClosesTheApp() throws Exception {
		GameGuardEngine engine = new GameGuardEngine(activity, null);
		idle();
		AlertDialog loadError = (AlertDialog) ShadowDialog.getLatestDialog();
		engine.conditionCallback(2, 3, null);
		engine.conditionCallback(2, 4, null);
		idle();
		// The two detections add one dialog to the load error's, two in all, and the newest one's
		// button finishes the activity.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertTrue(loadError != ShadowDialog.getLatestDialog());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitRequestedWithoutListenerFinishesTheActivity() throws Exception {
		GameGuardEngine engine = new GameGuardEngine(activity, null);
		// Category 1 code 6 with no listener must finish the activity within 40 polls of 50 ms.
		engine.conditionCallback(1, 6, null);
		for (int i = 0; i < 40 && !activity.isFinishing(); i++)
			Thread.sleep(50);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unityActivityForwardsEventsAndSingleActivityShowsTheLoadError() throws Exception {
		Robolectric.buildActivity(GameGuardUnityActivity.class).setup();
		for (int i = 0; i < 100 && UnityPlayer.messages.size() < 3; i++)
			Thread.sleep(50);
		// the Unity activity sends the codes it names, the load error (9) included
		assertEquals(List.of("UnitySendMessage   9", "UnitySendMessage   5", "UnitySendMessage   10"), UnityPlayer.messages);
		Robolectric.buildActivity(GameGuardUnitySingleActivity.class).setup();
		idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void changedSecureIntegerIsReportedByTheEngine() throws Exception {
		// The constructor registers the integer with the shared IntegrityChecker.
		UnsafeSecureInteger gold = new UnsafeSecureInteger(100);
		try {
			gold.set(250);
			assertEquals(250, gold.get());
			// set updates both the value and its masked copy, so the check still passes.
			assertTrue(IntegrityChecker.getInstance().checkIntegrity());
			Field value = UnsafeSecureInteger.class.getDeclaredField("value");
			value.setAccessible(true);
			// Writing value alone leaves masked at 250 ^ mask, which no longer unmasks to 999999,
			// so the check fails.
			value.setInt(gold, 999999);
			assertFalse(IntegrityChecker.getInstance().checkIntegrity());
			GameGuardEngine engine = new GameGuardEngine(activity, recorder);
			// the engine's own integrity manager comes after a hidden-name class load that fails here
			Field manager = GameGuardEngine.class.getDeclaredField("integrityManager");
			manager.setAccessible(true);
			manager.set(engine, IntegrityChecker.getInstance());
			recorder.await("detected 12");
		} finally {
			// Unregistering stops the altered integer from failing integrity checks in later tests
			// that share the checker.
			IntegrityChecker.getInstance().removeVerifier(gold);
		}
	}

	@Test
	public void debuggerAndBatteryIntentAreReported() throws Exception {
		GameGuardEngine engine = new GameGuardEngine(activity, recorder);
		// An intent with an empty action is reported as detection 32.
		new IntentReceiver(engine).onReceive(activity, new Intent(""));
		// Forces a connected debugger so that detection 11 follows.
		DebugDetector detector = new DebugDetector(engine) {
			@Override
			public boolean isDebuggerConnected() {
				return true;
			}
		};
		detector.start();
		recorder.await("detected 11");
		detector.requestStop();
		assertEquals(List.of("error 9", "detected 32", "detected 11"), recorder.calls);
	}

	@Test
	public void updateToolsReadTheServerListAndTheFileFormat() throws Exception {
		GGXMLController list = new GGXMLController("http://update.service.example/gg/list.xml");
		assertTrue(list.parse());
		assertEquals(1, list.getVersion());
		assertEquals(List.of("GameGuard"), list.getMessages());
		assertEquals("update.dat", list.getServerList().get(0).fileName);
		assertFalse(new GGXMLController("http://update.service.example/gg/none.xml").parse());

		// 0xCBF43926 is the standard CRC-32 check value for the ASCII digits 1 to 9.
		assertEquals(0xCBF43926, new CheckCRC().computeCrc("123456789".getBytes(), 0));
		byte[] buffer = new byte[8];
		LittleEndian.writeLongLE(0x0102030405060708L, buffer);
		assertEquals(0x0102030405060708L, LittleEndian.readLongLE(buffer));
		// Bytes 0 and 3 are 0x80. readIntLE puts byte 0 lowest, giving 0x80000080, and readShortLE
		// reads bytes 0 and 1 as 0x0080 without sign extension. Both long readers give a positive
		// 0x80000080 because bytes 4 to 7 are zero.
		byte[] highBits = {(byte) 0x80, 0, 0, (byte) 0x80, 0, 0, 0, 0};
		assertEquals(0x80000080, LittleEndian.readIntLE(highBits));
		assertEquals(0x80, LittleEndian.readShortLE(highBits));
		assertEquals(0x80000080L, LittleEndian.readLongLE(highBits));
		assertEquals(0x80000080L, LittleEndian.readUnsignedLongLE(highBits));

		byte[] key = "0123456789abcdef".getBytes();
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		// Exactly one 16-byte block, since NoPadding accepts only whole blocks; the 16-byte key
		// selects AES-128.
		byte[] plain = "sixteen byte blk".getBytes();
		assertEquals(new String(plain), new String(Crypto.decryptBody(key, aes.doFinal(plain))));
		// An empty key is not a valid AES key, so decryption returns null instead of throwing.
		assertNull(Crypto.decryptHeader(new byte[0], plain));
		File file = File.createTempFile("update", ".dat");
		// 256 zero bytes are not an update file that loadFile accepts.
		Files.write(file.toPath(), new byte[256]);
		assertFalse(new UpdateFile(file).loadFile(file));
	}

	@Test
	public void payloadDecoderInflatesAndRefusesATruncatedPayload() throws Exception {
		Deflater deflater = new Deflater();
		deflater.setInput("engine library".getBytes());
		deflater.finish();
		// 64 bytes is ample for the compressed 14-byte text, so one deflate call holds the whole
		// stream.
		byte[] packed = new byte[64];
		int length = deflater.deflate(packed);
		assertEquals("engine library", new String(PayloadDecoder.decode(Arrays.copyOf(packed, length))));
		try {
			// Half the stream runs out of input before its end, which the decoder reports as an
			// IOException.
			PayloadDecoder.decode(Arrays.copyOf(packed, length / 2));
			throw new AssertionError("truncated payload decoded");
		} catch (IOException expected) {
		}
	}
}
