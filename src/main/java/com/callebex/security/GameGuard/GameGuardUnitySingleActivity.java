/*
 * Runs the GameGuard client inside a Unity activity without any listener. onCreate builds a
 * GameGuardClient with a null listener, so this class receives no events, errors or detections.
 * The pause, resume and destroy callbacks pass on to the client, when one exists, before calling
 * the Unity base class. A failed construction is only logged, leaving client null so all
 * forwarding is skipped.
 */
package com.callebex.security.GameGuard;

import android.content.Context;
import android.os.Bundle;

import com.callebex.security.Exception.GameGuardException;
import com.unity3d.player.UnityPlayerActivity;

public class GameGuardUnitySingleActivity extends UnityPlayerActivity
{
	private Context context;
    private GameGuardClient client = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		context = this;
	    
        try
        {
        	// The null listener means no callback methods are wired to this activity.
        	client = new GameGuardClient(context, null);
        }
        catch (GameGuardException e)
        {
            e.printStackTrace();
        }
	}

    @Override
    public void onDestroy()
    {
        if (client != null) {
            try
            {
            	client.cleanup();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
	public void onPause()
	{
        if (client != null) {
            try
            {
                client.pause();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (client != null) {
            try
            {
            	client.resume();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
        super.onResume();
    }
}
