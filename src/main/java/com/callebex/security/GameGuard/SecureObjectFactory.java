/*
 * Hands out IntegrityChecker.getInstance() wherever an ObjectIntegrityManager is asked for.
 */
package com.callebex.security.GameGuard;

import com.callebex.security.IntegrityChecker;
import com.callebex.security.Interface.ObjectIntegrityManager;

public class SecureObjectFactory {
	public static ObjectIntegrityManager newInstanceOfObjectIntegrityManager() {
		return IntegrityChecker.getInstance();
	}
}
