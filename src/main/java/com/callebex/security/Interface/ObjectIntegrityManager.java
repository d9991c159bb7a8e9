package com.callebex.security.Interface;

/**
 * Checks the registered objects for tampering.
 */
public interface ObjectIntegrityManager {
	public boolean checkIntegrity();

	public void registerListener(BaseEventInvoker listener);
}
