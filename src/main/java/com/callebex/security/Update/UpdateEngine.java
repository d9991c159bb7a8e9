/*
 * Each update call runs one UpdateManager thread and blocks the caller until it ends.
 * getUpdateResult then returns that manager's payload, or null before the first update.
 */
package com.callebex.security.Update;

import android.content.Context;

import com.callebex.security.Exception.GameGuardException;
import com.callebex.security.GameGuard.GameGuardClient;

/**
 * Runs the update for a {@link GameGuardClient} and keeps its payload for the engine.
 */
public class UpdateEngine {
	private final Context context;
	private final GameGuardClient client;
	private UpdateManager manager = null;

	public UpdateEngine(Context context, GameGuardClient client) {
		this.context = context;
		this.client = client;
	}

	public void update(int timeout) {
		manager = new UpdateManager(context, client, timeout, null);
		manager.start();
		try {
			manager.join();
		} catch (InterruptedException e) {
			// An interrupt ends the wait early and restores the thread's interrupt flag, so the
			// payload may not be ready yet.
			Thread.currentThread().interrupt();
		}
	}

	public byte[] getUpdateResult() {
		return manager == null ? null : manager.getPayload();
	}

	/**
	 * All four static helpers pass their string straight to GameGuardException.unscramble.
	 */
	public static String rc4(String str) {
		return GameGuardException.unscramble(str);
	}

	public static String decode(String str) {
		return GameGuardException.unscramble(str);
	}

	public static String decodeString(String str) {
		return GameGuardException.unscramble(str);
	}

	public static String decryptString(String str) {
		return GameGuardException.unscramble(str);
	}
}
