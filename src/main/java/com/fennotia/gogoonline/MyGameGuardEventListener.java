/*
 * Receives GameGuardEventListener callbacks and turns detection, error and event codes into
 * readable messages written to the Android log. Each handled code overwrites the single field str,
 * so it holds only the latest message; codes without a case leave it as it was, except in
 * onDetected, where the default branch sets a generic one. For a few detection codes the byte
 * buffer carries details, decoded either by GameGuardEventParser into process records or tool
 * names, or read directly as text. No callback acts beyond setting str and logging.
 */
package com.fennotia.gogoonline;

import android.util.Log;

import com.callebex.security.GameGuard.GameGuardEventListener;
import com.callebex.security.GameGuard.GameGuardEventParser;
import com.callebex.security.GameGuard.GameGuardEventType;

public class MyGameGuardEventListener implements GameGuardEventListener
{
	private String str;
	
	
	@Override
	public void onDetected(int detectedType, final byte[] buf)
	{
		switch(detectedType)
		{
		case 0:
			// 정상일 경우의 안내
			str = "Non-detected!";
			Log.i("com.incaCN", str);
			break;
		case 1:
			// 비정상 프로세스가 감지되었을 경우의 안내
			str = "Dangerous(root) processes detected!";
			
			// Each element is cast to GameGuardEventParser.Process, so this relies on the parser
			// returning process records for these arguments.
			Object[] result = GameGuardEventParser.getInstance().parse(2, 1, buf);
			
			for(int i=0; i<result.length; ++i)
			{
				GameGuardEventParser.Process proc = (GameGuardEventParser.Process)result[i];
				// Adds one indented line per process, numbered from 0, with its pid, parent pid,
				// user and command line.
				str += "\n\t\t\t [" + String.valueOf(i) + "] pid(" + String.valueOf(proc.pid) + "), ppid(" + String.valueOf(proc.ppid) + "), user(" + proc.userid + "), cmdline(" + proc.cmdline + ")";
			}
			
			
			Log.i("com.incaCN", str);
			break;
		case 2:
			str = "APK file is damaged!";
			Log.i("com.incaCN", str);
			break;
		case 3:
			str = "APK sign is damaged!";
			Log.i("com.incaCN", str);
			break;
		case 4:
			str = "Cached DEX file is damaged!";
			Log.i("com.incaCN", str);
			break;
		case 5:
			str = "Loaded Optimized DEX file is damaged!";
			Log.i("com.incaCN", str);
			break;
		case 6:
			str = "LIBC.SO file is damaged!";
			Log.i("com.incaCN", str);
			break;
		case 7:
			str = "LIBDVM.SO file is damaged!";
			Log.i("com.incaCN", str);
			break;
		case 8:
			str = "LIBANDROID_RUNTIME.SO file is damaged!";
			Log.i("com.incaCN", str);
			break;
		case 13:
			str = "Framework ODEX files are damaged!";
			Log.i("com.incaCN", str);
			break;

		case 9:
			str = "APP LIBRARY files are damaged!";
			Log.i("com.incaCN", str);
			break;
			
		case 10:
			str = "SECURITY ENGINE files are damaged!";
			Log.i("com.incaCN", str);
			break;
			
		case 11:
			str = "Debugging has been detected!";
			Log.i("com.incaCN", str);
			break;
			
		case 12:
			str = "Memory ATTACKING has been detected!";
			Log.i("com.incaCN", str);
			break;
			
		case 32:
			// The whole buffer is decoded with the platform default charset and shown as is.
			String emulatorType = new String(buf, 0, buf.length);
			str = "Emulator has been detected! (debug: " + emulatorType + ")";
			Log.i("com.incaCN", str);
			break;

		case 33:
			str = "Hacking tools has been detected!";
			
			// Each returned element is appended through string concatenation, so its toString form
			// is what gets logged.
			Object[] toolNames = GameGuardEventParser.getInstance().parse(2, 33, buf);

			for(int i=0; i<toolNames.length; ++i)
			{
				str += "\n\t\t\t [" + String.valueOf(i) + "] " + toolNames[i];
			}

			Log.i("com.incaCN", str);
			break;
			
		case 34:
			String root = new String(buf, 0, buf.length);
			str = "This is ROOTING device! (type: " + root + ")";
			Log.i("com.incaCN", str);
			break;
		case 35:
            String diff = new String(buf, 0, buf.length);
            str = "Speed Hacking is detected! (value: " + diff + ")";
            Log.i("com.incaCN", str);
            break;
		case 36:
			// FD0 권한이 잘못되었습니다.
			str = "FD0 Permission is invalid!";
			Log.i("com.incaCN", str);
			break;

		case 37:
			// 커스텀롬에서 접근함.
			str = "This is a running device on Custom ROM.";
			Log.i("com.incaCN", str);
			break;
		
		case 38:
			// USB 디버깅이 켜진 기기에서 접근함.
			str = "This device has USB Debugging enabled.";
			Log.i("com.incaCN", str);
			break;
		
		case 39:
			// Nothing is logged and str keeps its previous value.
			break;
			
		default:
			// Codes without a case get one of two generic messages, picked by GameGuardEventType's
			// severity check.
			if(GameGuardEventType.IsCriticalLevelDectection(detectedType))
				str = "Undefined Critical Level Detection Occured. :";
			else
				str = "Undefined Warning Level Detection Occured. :";
			
			Log.i("com.incaCN", str);
			break;
		}
	}

	@Override
	public void onError(int errorType, final byte[] buf)
	{
		// Unlisted error codes fall to the empty default, leaving str unchanged and logging
		// nothing.
		switch(errorType)
		{
	    case 1:
	    	str = "Error: ERROR_CONNECT_TO_UPDATE_SERVER";
	    	// Only this case logs under the com.incaCN错误 tag; the other errors use com.incaCN.
	    	Log.i("com.incaCN错误", "ERROR_CONNECT_TO_UPDATE_SERVER");
	    	break;
	    case 2:
	    	str = "Error: ERROR_DOWNLOAD_UPDATE_FILE";
	    	Log.i("com.incaCN", "ERROR_DOWNLOAD_UPDATE_FILE");
	    	break;
	    case 3:
	    	str = "Error: ERROR_DOWNLOAD_MODULE_FILE";
	    	Log.i("com.incaCN", "ERROR_DOWNLOAD_MODULE_FILE");
	    	break;
	    case 4:
	    	str = "Error: ERROR_CONNECT_TO_SERVER";
	    	Log.i("com.incaCN", "ERROR_CONNECT_TO_SERVER");
	    	break;
	    case 5:
	    	str = "Error: ERROR_KEY_IS_NULL";
	    	Log.i("com.incaCN", "ERROR_KEY_IS_NULL");
	    	break;
	    case 6:
	    	str = "Error: ERROR_NETWORK_ACTIVATION";
	    	Log.i("com.incaCN", "ERROR_NETWORK_ACTIVATION");
	    	break;
	    case 7:
	    	str = "Error: ERROR_OPEN_REMOTE_UPDATE_FILE";
	    	Log.i("com.incaCN", "ERROR_OPEN_REMOTE_UPDATE_FILE");
	    	break;
	    case 8:
	    	str = "Error: ERROR_ENGINE_INIT";
	    	Log.i("com.incaCN", "ERROR_ENGINE_INIT");
	    	break;
	    case 9:
	    	str = "Error: ERROR_MANDATORY_FILES_DOES_NOT_EXIST";
	    	Log.i("com.incaCN", "ERROR_MANDATORY_FILES_DOES_NOT_EXIST");
	    	break;
	    case 9999:
	    	str = "Error: ERROR_LIBENGINE_FATAL";
	    	Log.i("com.incaCN", "ERROR_LIBENGINE_FATAL");
	    	break;
	    default:
	    	break;
		}
	}

	@Override
	public void onEvent(int eventType, final byte[] buf)
	{
		// Codes 6 and 7 yield the same UPDATE_DOWNLOAD text, and codes not tested here, such as 3
		// or 4, are ignored.
		if(eventType == 0)
		{
			// Event 0 logs under its own tag, apart from the COM.INCACN tag the other events
			// share.
			Log.i("COM.INCACN1111111", "ENGINE_START");
			str = "Event: ENGINE_START";
		}
		else if(eventType == 1)
		{
			Log.i("COM.INCACN", "ENGINE_INITIALIZED");
			str = "Event: ENGINE_INITIALIZED";
		}
		else if (eventType == 2)
		{
			Log.i("COM.INCACN", "ENGINE_STOP");
			str = "Event: ENGINE_STOP";
		}
		else if(eventType == 5)
		{
			Log.i("COM.INCACN", "UPDATE_START");
			str = "Event: UPDATE_START";
		}
		else if(eventType == 7)
		{
			Log.i("COM.INCACN", "UPDATE_DOWNLOAD");
			str = "Event: UPDATE_DOWNLOAD";
		}
		else if(eventType == 6)
		{
			Log.i("COM.INCACN", "UPDATE_DOWNLOAD");
			str = "Event: UPDATE_DOWNLOAD";
		}
		else if(eventType == 10)
		{
			Log.i("COM.INCACN", "UPDATE_FAIL");			
			str = "Event: UPDATE_FAIL";
		}
	}
}
