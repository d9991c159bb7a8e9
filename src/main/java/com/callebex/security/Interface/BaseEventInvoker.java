package com.callebex.security.Interface;

/**
 * Receives the engine's events: category 0 event, 1 error, 2 detection.
 */
public interface BaseEventInvoker {
	public void conditionCallback(int category, int code, byte[] data);
}
