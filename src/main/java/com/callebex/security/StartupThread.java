package com.callebex.security;

import android.app.Activity;

import com.callebex.security.Core.GameGuardEngine;
import com.callebex.security.Interface.ObjectIntegrityManager;

/**
 * A {@link Thread} that checks the registered objects' integrity every second until the engine
 * stops, and closes the activity once the engine asks for it.
 */
public class StartupThread extends Thread {
	public final GameGuardEngine engine;

	public StartupThread(GameGuardEngine engine) {
		this.engine = engine;
		setDaemon(true);
	}

	@Override
	public void run() {
		while (!GameGuardEngine.isStopped(engine)) {
			ObjectIntegrityManager manager = GameGuardEngine.getIntegrityManager(engine);
			if (manager != null && !manager.checkIntegrity()) {
				engine.conditionCallback(2, 12, null);
			}
			if (GameGuardEngine.isExitRequested(engine)) {
				((Activity) GameGuardEngine.getContext(engine)).finish();
				return;
			}
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
