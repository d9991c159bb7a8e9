/*
 * Puts four native checks, three integrity tests and one crash-handling test, behind a lazily
 * created singleton. The static block loads the native library when the class is first
 * initialized. A load failure is logged rather than thrown, so later calls into the native methods
 * can then fail with UnsatisfiedLinkError. Each public test method passes its arguments unchanged
 * to its matching native method and returns that result.
 */
package com.callebex.security.GameGuard;

import android.content.Context;
import android.util.Log;

import com.callebex.security.Update.Tool.Crypto;
import com.callebex.security.Update.UpdateEngine;

public class TestCase
{

	private static final String logTag = "Modifier";
	
	private static TestCase instance = null;

	static
    {
		try
		{	
	        // The library name is produced by UpdateEngine.decode at class initialization.
	        System.loadLibrary(UpdateEngine.decode(""));
		}
		catch (UnsatisfiedLinkError error)
		{
			Log.e(logTag, Crypto.decode(""));
			Log.e(logTag, Log.getStackTraceString(error));
		}
    }
	
	public static TestCase getInstance()
	{
		if (instance == null)
		{
			instance = new TestCase();
		}
		
		return instance;
	}
	
	public boolean testOdexIntegrityLogic(Context context, boolean success)
	{
		return tcaseOdex(context, success);
	}
	
	public boolean testStubIntegrityLogic(Context context, boolean success)
	{
		return tcaseStub(context, success);
	}
	
	public boolean testEngineIntegrityLogic(Context context, boolean success)
	{
		return tcaseEngine(context, success);
	}
	
	public boolean testCrashHandlingLogic(Context context)
	{
		return tcaseCrash(context);
	}
	
	private native boolean tcaseOdex(Context context, boolean success);
	
	private native boolean tcaseStub(Context context, boolean success);
	
	private native boolean tcaseEngine(Context context, boolean success);
	
	private native boolean tcaseCrash(Context context);
}
