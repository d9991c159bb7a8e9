/*
 * Turns raw engine event payloads into Java objects through one lazily created shared parser.
 * parse selects a layout from the event type and code. An EVENT yields one string built from a
 * 4-byte value. Two DETECT layouts yield Process records or name strings; every other case yields
 * null. Every integer in a payload is 4 bytes, least significant byte first.
 */
package com.callebex.security.GameGuard;

/**
 * 게임가드 이벤트 파서입니다.
 */
public class GameGuardEventParser {

	/**
	 * Created by the first getInstance call and returned on every later call.
	 */
	public static GameGuardEventParser mInstance = null;		
	public static GameGuardEventParser getInstance()
	{
		if( mInstance == null )	mInstance = new GameGuardEventParser();
		
		return mInstance;
	}
	
	/**
	 * 이벤트 정보를 파싱합니다.
	 * @param EventType 이벤트 타입
	 * @param EventCode 이벤트 코드
	 * @param EventValue 이벤트 값
	 * @return 파싱 변환된 값
	 */
	public Object[] parse(int EventType, int EventCode, byte[] EventValue)
	{		
		int nString = 0;
		// Stays null for ERROR, for unknown types and for detect codes with no payload layout, so
		// callers must handle a null result.
		Object arr[] = null; 
		
		switch(EventType) {
			case GameGuardEventType.EVENT:  // ReturnValue
			{
				int returnValue = 0;
    			// Needs at least 4 bytes; e.g. bytes {0x01, 0x02, 0x00, 0x00} give 0x0201 = 513.
    			returnValue |= (EventValue[3] & 0xff) << 24; 
    			returnValue |= (EventValue[2] & 0xff) << 16; 
    			returnValue |= (EventValue[1] & 0xff) << 8;      			
    			returnValue |= (EventValue[0] & 0xff) << 0;

				// Code 0 passes the value through String.format; any other code gives plain
				// decimal text, e.g. "513".
				if( EventCode == 0 )
				{
					arr = new Object[1];
					
					arr[nString++] = String.format("", returnValue);
				}
				else					//  ReturnValue Decimal
				{
					arr = new Object[1];
					
					arr[nString++] = Integer.toString(returnValue);
				}
				break;
			}
			
			case GameGuardEventType.DETECT:		
				switch(EventCode)
				{
				case GameGuardEventType.Detect.DETECT_WIRED_ROOT_PROCESS:
				{					
					int processCount = 0, i;
								
						int pos = 0;
		    			// Using += instead of |= gives the same value because each shifted byte
		    			// fills its own 8 bits; pos ends at 4, where the first record starts.
		    			processCount = (EventValue[3] & 0xff) << 24; pos += 1;
		    			processCount += (EventValue[2] & 0xff) << 16; pos += 1;
		    			processCount += (EventValue[1] & 0xff) << 8; pos += 1;      			
		    			processCount += (EventValue[0] & 0xff) << 0; pos += 1;
		    									
		    			// Each record is pid, ppid, user-id length and bytes, then cmdline length
		    			// and bytes; e.g. a 3-byte user id and a 5-byte cmdline make a record of
		    			// 4+4+4+3+4+5 = 24 bytes.
		    			arr = new Object[processCount];
						for( i = 0; i < processCount; i++ )
						{
			    			// Process ID
							arr[i] = new Process();
			    			((Process) arr[i]).pid = (EventValue[pos+3] & 0xff) << 24;
			    			((Process) arr[i]).pid += (EventValue[pos+2] & 0xff) << 16;
			    			((Process) arr[i]).pid += (EventValue[pos+1] & 0xff) << 8;
			    			((Process) arr[i]).pid += (EventValue[pos+0] & 0xff) << 0; pos += 4;
			    			
			    			// Parent Process ID
			    			((Process) arr[i]).ppid = (EventValue[pos+3] & 0xff) << 24;
			    			((Process) arr[i]).ppid += (EventValue[pos+2] & 0xff) << 16;
			    			((Process) arr[i]).ppid += (EventValue[pos+1] & 0xff) << 8;
			    			((Process) arr[i]).ppid += (EventValue[pos+0] & 0xff) << 0; pos += 4;
			    			
			    			// UserId
			    			int name_len = 0;
		    				name_len = (EventValue[pos+3] & 0xff) << 24;
		    				name_len += (EventValue[pos+2] & 0xff) << 16;
		    				name_len += (EventValue[pos+1] & 0xff) << 8;
		    				name_len += (EventValue[pos+0] & 0xff) << 0; pos += 4;
			    			// A negative length throws NegativeArraySizeException, and a length
			    			// running past the payload makes arraycopy throw
			    			// IndexOutOfBoundsException; the exception leaves parse.
			    			byte[] user_id_bytes = new byte[name_len];
		    				System.arraycopy(EventValue, pos, user_id_bytes, 0, name_len);
		    				// Advancing pos past the bytes just copied puts it on the next length
		    				// field, which keeps the variable-length records aligned.
		    				pos += name_len;
			    			
			    			// CmdLine
		    				name_len = (EventValue[pos+3] & 0xff) << 24;
		    				name_len += (EventValue[pos+2] & 0xff) << 16;
		    				name_len += (EventValue[pos+1] & 0xff) << 8;
		    				name_len += (EventValue[pos+0] & 0xff) << 0; pos += 4;
			    			byte[] process_name_bytes = new byte[name_len];
		    				System.arraycopy(EventValue, pos, process_name_bytes, 0, name_len);
		    				pos += name_len;
		    				
			    			((Process) arr[i]).userid = new String(user_id_bytes);
			    			((Process) arr[i]).cmdline = new String(process_name_bytes);
						}
						
						break;
					}
					
				// Both codes share one layout, a count followed by length-prefixed names; e.g.
				// count 1, length 4 and four name bytes make a 12-byte payload that yields one
				// String.
				case GameGuardEventType.Detect.DETECT_INVALID_LIBC_SO:
				case GameGuardEventType.Detect.DETECT_BAD_APPLICATION:
				{
					int nameCount = 0, i;
					int pos = 0;
					nameCount = (EventValue[3] & 0xff) << 24; pos += 1;
					nameCount += (EventValue[2] & 0xff) << 16; pos += 1;
					nameCount += (EventValue[1] & 0xff) << 8; pos += 1;      			
					nameCount += (EventValue[0] & 0xff) << 0; pos += 1;
											
					arr = new Object[nameCount];
					for( i = 0; i < nameCount; i++ )
					{
		    			// Name
		    			int name_len = 0;
	    				name_len = (EventValue[pos+3] & 0xff) << 24;
	    				name_len += (EventValue[pos+2] & 0xff) << 16;
	    				name_len += (EventValue[pos+1] & 0xff) << 8;
	    				name_len += (EventValue[pos+0] & 0xff) << 0; pos += 4;
		    			byte[] name_bytes = new byte[name_len];
	    				System.arraycopy(EventValue, pos, name_bytes, 0, name_len);
	    				pos += name_len;
		    			
		    			// The name bytes are decoded with the platform default charset, as are the
		    			// Process strings above.
		    			arr[i] = new String(name_bytes);
					}
					
					break;
				}
				
				// These codes and any code not listed leave arr null.
				case GameGuardEventType.Detect.DETECT_NOTHING:			
				case GameGuardEventType.Detect.DETECT_INVALID_SMITH:			
				case GameGuardEventType.Detect.DETECT_EMULATOR:
				case GameGuardEventType.Detect.DETECT_SPEEDHACK:
				case GameGuardEventType.Detect.DETECT_ROOTING_ENVIRONMENT:
				default:
					break;
				}
				break;
						
			
			// Error payloads are not parsed, so an ERROR always returns null.
			case GameGuardEventType.ERROR:				
				break;
	
			default:		
				break;
		}		
		
		return arr;		
	}
	
	/**
	 * An inner, non-static class, so each instance is tied to a parser; parse fills its fields
	 * directly.
	 */
	public class Process {
		public int pid;
		public int ppid;
		public String cmdline;
		public String userid;
	}
}
