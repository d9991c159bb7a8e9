package com.callebex.security;

import com.callebex.security.Core.GameGuardEngine;

/**
 * A {@link Thread} that runs the engine's cleanup task off the calling thread.
 */
public class EngineRunner extends Thread {
	public final GameGuardEngine engine;
	
	public EngineRunner(GameGuardEngine engine) {
		this.engine = engine;
	}
	
	@Override
	public void run() {
		GameGuardEngine.requestCacheUpload(engine);
	}
}
