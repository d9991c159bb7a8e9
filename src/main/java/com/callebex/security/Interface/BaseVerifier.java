package com.callebex.security.Interface;

/**
 * An object that can tell whether it is still intact.
 */
public interface BaseVerifier {
	public boolean verify();
}
