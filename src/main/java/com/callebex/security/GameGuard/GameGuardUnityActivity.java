/*
 * Connects the GameGuard client to a Unity activity. onCreate builds a GameGuardClient with this
 * activity as its GameGuardEventListener, and the pause, resume and destroy callbacks pass on to
 * that client before the Unity base class runs. onEvent, onError and onDetected each build one
 * text message that starts with the numeric code. They add unscrambled separators and, for some
 * codes, values decoded by GameGuardEventParser, then hand the message to Unity through
 * UnityPlayer.UnitySendMessage. Every lifecycle method reads the shared client field, which stays
 * null if construction failed, so each one checks it first.
 */
package com.callebex.security.GameGuard;

import android.content.Context;
import android.os.Bundle;

import com.callebex.security.Exception.GameGuardException;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class GameGuardUnityActivity extends UnityPlayerActivity implements GameGuardEventListener
{
	/**
	 * Set to this activity in onCreate and passed to the client constructor as its Context.
	 */
	private Context context;
    /**
     * Stays null when the GameGuardClient constructor throws, which makes every later lifecycle
     * forwarding below a no-op.
     */
    private GameGuardClient client = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class is created first; only then is the client built, receiving this activity
		// both as Context and as listener.
		super.onCreate(savedInstanceState);
		
		context = this;
		
        try
        {
        	// Passing this as the second argument registers the activity as listener, so the
        	// client's callbacks arrive at onEvent, onError and onDetected below.
        	client = new GameGuardClient(context, this);
        }
        catch (GameGuardException e)
        {
            // A failed construction is only logged; the activity keeps running with no client.
            e.printStackTrace();
        }		
	}

    @Override
    public void onDestroy()
    {
        // The client is cleaned up before super.onDestroy, and any Throwable is caught so the
        // base-class teardown still runs.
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
    public void onEvent(int eventCode, byte[] data)
    {
    	// An eventCode matched by none of the branches below leaves this empty, and the empty
    	// message is still sent to Unity.
    	String message = "";
    	
    	// Codes 0, 7 and 8 carry payloads that GameGuardEventParser decodes under category 0 with
    	// the same code; the other listed codes send only the code and one separator.
    	if (eventCode == 0)
    	{
    		// Each element is appended through String.valueOf, so a null element becomes the text
    		// "null" instead of throwing.
    		Object arr[] = GameGuardEventParser.getInstance().parse(0, 0, data);

    		// Layout is the code, a separator, then for each parsed item another separator
    		// followed by the item; for code 0 with items A and B that is "0", separator,
    		// separator, "A", separator, "B".
    		message += String.valueOf(eventCode);
    		message += GameGuardException.unscramble("");
    		for (Object object : arr)
    		{
    			message += GameGuardException.unscramble("");
    			message += String.valueOf(object);
    		}
    	}
    	else if (eventCode == 1)
    	{
    		message += String.valueOf(eventCode);
    		message += GameGuardException.unscramble("");
    	}
    	else if (eventCode == 2)
    	{
    		message += String.valueOf(eventCode);
    		message += GameGuardException.unscramble("");
    	}
    	else if (eventCode == 5)
    	{
    		message += String.valueOf(eventCode);
    		message += GameGuardException.unscramble("");
    	}
    	else if (eventCode == 7)
    	{
            // Same layout as code 0, parsed under category 0 with code 7.
            Object arr[] = GameGuardEventParser.getInstance().parse(0, 7, data);
            
            message += String.valueOf(eventCode);
            message += GameGuardException.unscramble("");
            for (Object object : arr)
            {
                message += GameGuardException.unscramble("");
                message += String.valueOf(object);
            }    		
    	}
    	else if (eventCode == 6)
    	{
    		message += String.valueOf(eventCode);
    		message += GameGuardException.unscramble("");
    	}
        else if (eventCode == 10)
        {
            message += String.valueOf(eventCode);
            message += GameGuardException.unscramble("");
        }
        else if (eventCode == 8)
        {
            // Same layout as code 0, parsed under category 0 with code 8.
            Object arr[] = GameGuardEventParser.getInstance().parse(0, 8, data);

            message += String.valueOf(eventCode);
            message += GameGuardException.unscramble("");
            for (Object object : arr)
            {
                message += GameGuardException.unscramble("");
                message += String.valueOf(object);
            }             
        }
        else if (eventCode == 9)
        {
            message += String.valueOf(eventCode);
            message += GameGuardException.unscramble("");
        }    	

		// The target object and method names both come from unscramble, and the built message is
		// the single string argument.
		UnityPlayer.UnitySendMessage(GameGuardException.unscramble(""), GameGuardException.unscramble(""), message);    	
    }

    @Override
    public void onError(int eventCode, byte[] data)
    {
        // The switch has no default branch, so codes other than 1 to 9 and 9999 send an empty
        // message.
        String message = "";
        
        switch (eventCode) {
            case 1 :
            {
                message += String.valueOf(eventCode);
                message += GameGuardException.unscramble("");
                
                break;
            }
            case 2 :
            {
                message += String.valueOf(eventCode);
                message += GameGuardException.unscramble("");
                
                break;
            }
            case 3 :
            {
                message += String.valueOf(eventCode);
                message += GameGuardException.unscramble("");
                
                break;
            }
            case 4 :
            {
                message += String.valueOf(eventCode);
                message += GameGuardException.unscramble("");
                
                break;
            }
            case 5 :
            {
                message += String.valueOf(eventCode);
                message += GameGuardException.unscramble("");
                
                break;
            }
            case 6 :
            {
                message += String.valueOf(eventCode);
                message += GameGuardException.unscramble("");
                
                break;
            }
            case 7 :
            {
                message += String.valueOf(eventCode);
                message += GameGuardException.unscramble("");

                break;
            }               
            // Codes 8, 9 and 9999 share one branch and produce the same layout: code followed by a
            // separator.
            case 8 :
            case 9 :
            case 9999 :
            {
                message += String.valueOf(eventCode);
                message += GameGuardException.unscramble("");

                break;
            }
        }

        UnityPlayer.UnitySendMessage(GameGuardException.unscramble(""), GameGuardException.unscramble(""), message);
    }

    @Override
    public void onDetected(int detectCode, byte[] data)
    {
    	String message = "";
    	
    	// Unlike onError, a default branch covers unlisted detect codes, so every code yields at
    	// least the code and a separator.
    	switch (detectCode) {
			case 0 :
		    {
		    	message += String.valueOf(detectCode);
		    	message += GameGuardException.unscramble("");
		    	
		    	break;
		    }
		    case 1 :
		    {
	    		// Detections with code 1 are parsed under category 2, and each element is cast to
	    		// GameGuardEventParser.Process; an element of another type throws
	    		// ClassCastException.
	    		Object arr[] = GameGuardEventParser.getInstance().parse(2, 1, data);
	    		
		    	// Layout is the code, a separator, the item count, then a separator and an entry
		    	// per item; two processes give "1", separator, "2", separator, cmdline1,
		    	// separator, cmdline2.
		    	message += String.valueOf(detectCode);
		    	message += GameGuardException.unscramble("");
		    	message += String.valueOf(arr.length);
		    	for (int arrCount = 0; arrCount < arr.length; arrCount++)
		    	{
		        	GameGuardEventParser.Process detectedProcess = (GameGuardEventParser.Process)arr[arrCount];
		    		message += GameGuardException.unscramble("");
		    		// String concatenation turns a null cmdline into the text "null".
		    		message += detectedProcess.cmdline;
		    	}
		    		
		    	break;
		    }
		    case 2 :
		    {
		    	message += String.valueOf(detectCode);
		    	message += GameGuardException.unscramble("");
		    	
		    	break;
		    }
		    case 3 :
		    {
		    	message += String.valueOf(detectCode);
		    	message += GameGuardException.unscramble("");
		    	
		    	break;
		    }
		    case 4 :
		    {
		    	message += String.valueOf(detectCode);
		    	message += GameGuardException.unscramble("");
		    	
		    	break;
		    }
		    case 5 :
		    {
		    	message += String.valueOf(detectCode);
		    	message += GameGuardException.unscramble("");
		    	
		    	break;
		    }
		    case 6 :
		    {
		    	// Same count-then-items layout as code 1, but the elements are cast to String
		    	// rather than Process.
		    	Object arr[] = GameGuardEventParser.getInstance().parse(2, 6, data);
		    	
		    	message += String.valueOf(detectCode);
		    	message += GameGuardException.unscramble("");
		    	message += String.valueOf(arr.length);
		    	for (int arrCount = 0; arrCount < arr.length; arrCount++)
		    	{
		    		message += GameGuardException.unscramble("");
		    		message += (String)arr[arrCount];
		    	}
		    	
		    	break;
		    }
		    case 7 :
		    {
		    	message += String.valueOf(detectCode);
		    	message += GameGuardException.unscramble("");
		    	
				break;
		    }
		    case 8 :
		    {
		    	message += String.valueOf(detectCode);
		    	message += GameGuardException.unscramble("");
		    	
				break;
		    }
	        case 9 :
	        {
	            message += String.valueOf(detectCode);
	            message += GameGuardException.unscramble("");
	            
	            break;
	        }
		    case 10 :
		    {
		    	message += String.valueOf(detectCode);
		    	message += GameGuardException.unscramble("");
		    	
				break;
		    }
		    case 11 :
		    {
		    	message += String.valueOf(detectCode);
		    	message += GameGuardException.unscramble("");
		    	
				break;
		    }
		    case 12 :
		    {
		    	message += String.valueOf(detectCode);
		    	message += GameGuardException.unscramble("");
		    	
				break;
		    }
	        case 13 :
	        {
	            message += String.valueOf(detectCode);
	            message += GameGuardException.unscramble("");
	            
	            break;
	        }
		    case 14 :
		    {
		    	message += String.valueOf(detectCode);
		    	message += GameGuardException.unscramble("");
		    	
				break;
		    }
		    case 17 :
		    {
		    	message += String.valueOf(detectCode);
		    	message += GameGuardException.unscramble("");
		    	
				break;
		    }
		    case 32 :
		    {
		    	message += String.valueOf(detectCode);
		    	message += GameGuardException.unscramble("");
		    	
		    	break;
		    }
		    case 33 :
		    {
		    	// Same handling as code 6, parsed with detect code 33.
		    	Object arr[] = GameGuardEventParser.getInstance().parse(2, 33, data);
		    	
		    	message += String.valueOf(detectCode);
		    	message += GameGuardException.unscramble("");
		    	message += String.valueOf(arr.length);
		    	for (int arrCount = 0; arrCount < arr.length; arrCount++)
		    	{
		    		message += GameGuardException.unscramble("");
		    		message += (String)arr[arrCount];
		    	}
		    	
		    	break;
		    }
		    case 34 :
		    {
		    	message += String.valueOf(detectCode);
		    	message += GameGuardException.unscramble("");
		    	// The whole payload is decoded as text with the platform default charset; a null
		    	// data array throws NullPointerException here.
		    	message += new String(data, 0, data.length);
		    	
				break;
		    }
		    case 35 :
		    {
		    	message += String.valueOf(detectCode);
		    	message += GameGuardException.unscramble("");
		    	// Same raw-payload decoding as code 34.
		    	message += new String(data, 0, data.length);
		    	
				break;
		    }
		    case 36 :
		    {
		    	message += String.valueOf(detectCode);
		    	message += GameGuardException.unscramble("");
		    	
				break;
		    }
		    case 37 :
		    {
		    	message += String.valueOf(detectCode);
		    	message += GameGuardException.unscramble("");
		    	
				break;
		    }
		    case 38 :
		    {
		    	message += String.valueOf(detectCode);
		    	message += GameGuardException.unscramble("");
		    	
				break;
		    }
		    case 39 :
		    {
		    	message += String.valueOf(detectCode);
		    	message += GameGuardException.unscramble("");
		    	
				break;
		    }
	        default :
	        {
	        	message += String.valueOf(detectCode);    
	        	message += GameGuardException.unscramble("");
	            break;
	        }
		}
    	
		// Every detect code, including the default branch, reaches Unity through this one call.
		UnityPlayer.UnitySendMessage(GameGuardException.unscramble(""), GameGuardException.unscramble(""), message);
    }    	

    @Override
	public void onPause()
	{
        // The client is paused before the base class, and any Throwable is caught so super.onPause
        // still runs.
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
        // The client resumes before super.onResume, with the same catch-and-log handling as
        // onPause.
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
