/*
 * Creates objects by class name through the Context's class loader, calling each class's
 * no-argument constructor.
 */
package com.callebex.security.GameGuard;

import android.content.Context;

import com.callebex.security.Core.GameGuardEngine;
import com.callebex.security.Exception.GameGuardException;

/**
 * Loads the engine's helper classes through the application's class loader.
 */
public class SecureLibrary {
	private final Context context;
	private final GameGuardEngine engine;

	public SecureLibrary(Context context, GameGuardEngine engine) {
		this.context = context;
		this.engine = engine;
	}

	public Object newInstance(String className) throws GameGuardException {
		try {
			// Failing to load the class, find that constructor or run it is rethrown as a
			// GameGuardException carrying the class name.
			return context.getClassLoader().loadClass(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new GameGuardException(className, e);
		}
	}
}
