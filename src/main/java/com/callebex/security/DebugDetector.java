package com.callebex.security;

import android.os.Debug;

import com.callebex.security.Core.GameGuardEngine;
import com.callebex.security.Exception.GameGuardException;
import com.callebex.security.Update.UpdateEngine;

import java.util.Calendar;

/**
 * A {@link Thread} that watches for indicators of applied breakpoints and
 * Debuggers in GameGuard for Android.
 * 
 * This Thread watches the application's time-to-execution for a predefined workload
 * and whether a debugger is connected. When either is observed, it reports the
 * condition to the {@link GameGuardEngine}.
 */
public class DebugDetector extends Thread {
	public volatile boolean stopRequested;
	public final GameGuardEngine engine;
	
	/**
	 * Construct a new {@code DebugDetector} Thread.
	 * @param engine The parent {@link GameGuardEngine}.
	 */
	public DebugDetector(GameGuardEngine engine) {
		this.stopRequested = false;
		this.engine = engine;
	}
	
	/**
	 * Stop the Thread.
	 * @throws InterruptedException Interrupted while waiting for the Thread to terminate.
	 */
	public void requestStop() throws InterruptedException {
		stopRequested = true;
		join();
	}
	
	/**
	 * Check whether a Debugger is connected to the application.
	 * @return {@code true} if a Debugger is connected, {@code false} otherwise.
	 */
	public boolean isDebuggerConnected() {
		return Debug.isDebuggerConnected();
	}
	
	/**
	 * Compute the Thread's time-to-execution.
	 * @return A value of {@code true} if the running time exceeds the usual runtime, {@code false} otherwise.
	 */
	public boolean isCpuSlow() {
		long time = Debug.threadCpuTimeNanos();
		for(int i = 0; i < 1000000; i++);
		return (Debug.threadCpuTimeNanos() - time) >= 100000000L;
	}
	
	/**
	 * Wait 1 second whether a debugger thread will be created.
	 * @return {@code true} if a debugger thread was created, {@code false} otherwise.
	 */
	public boolean hasDebuggerThread() {
        final DebuggerWaiter dbWaiter = new DebuggerWaiter(this);
        
        // Run the DebuggerWaiter Thread
        dbWaiter.start();
        
        // Give the DebuggerWaiter about a second to see a debugger attach.
        long startTime = Calendar.getInstance().getTimeInMillis() / 1000;
        while ((Calendar.getInstance().getTimeInMillis() / 1000) - startTime <= 1) {
                if (dbWaiter.debuggerAttached)
                        return true;
        }
        return false;
	}
	
	@Override
	public void run() {
		while (!stopRequested) {
			try {
				if(isDebuggerConnected() || isCpuSlow()) {
					GameGuardEngine.getInstance(engine).conditionCallback(2, 11, null);
				
					if (GameGuardEngine.incrementCounter(engine) > 2) {
						try {
							Class<?> targetClass = Class.forName(GameGuardException.unscramble(""));
							targetClass.getMethod(UpdateEngine.rc4(""), int.class)
									.invoke(null, targetClass.getMethod(GameGuardException.unscramble(""), (Class[]) null)
											.invoke(null, (Object[]) null));
						} catch (Exception caught) {
						}
					}
				}

				// Sleep 10 seconds before re-checking for debug conditions.
				for(int i = 0; i < 1000 && !stopRequested; i++) {
					sleep(10);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
