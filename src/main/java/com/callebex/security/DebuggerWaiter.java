package com.callebex.security;

import android.os.Debug;

/**
 * A {@link Thread} that waits for a debugger to connect over JDWP (Java Debug Wire Protocol).
 */
public class DebuggerWaiter extends Thread {
	public final DebugDetector parent;
	public boolean debuggerAttached;
	
	/**
	 * Construct a new {@code DebuggerWaiter} Thread.
	 * @param p Parent {@link DebugDetector}.
	 */
	public DebuggerWaiter(DebugDetector p) {
		parent = p;
		debuggerAttached = false;
	}
	
	@Override
	public void run() {
		Debug.waitForDebugger(); 
		debuggerAttached = true;
	}
}
