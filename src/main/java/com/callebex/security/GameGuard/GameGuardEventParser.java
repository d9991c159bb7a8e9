package com.callebex.security.GameGuard;

/**
 * 게임가드 이벤트 파서입니다.
 */
public class GameGuardEventParser {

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
		Object arr[] = null; 
		
		switch(EventType) {
			case GameGuardEventType.EVENT:  // ReturnValue
			{
				int m_nReturnValue = 0;
    			m_nReturnValue |= ((int)EventValue[3] & 0xff) << 24; 
    			m_nReturnValue |= ((int)EventValue[2] & 0xff) << 16; 
    			m_nReturnValue |= ((int)EventValue[1] & 0xff) << 8;      			
    			m_nReturnValue |= ((int)EventValue[0] & 0xff) << 0;

				if( EventCode == 0 )
				{
					arr = new Object[1];
					
					arr[nString++] = new String(String.format("", m_nReturnValue));
				}
				else					//  ReturnValue Decimal
				{
					arr = new Object[1];
					
					arr[nString++] = new String(Integer.toString(m_nReturnValue));
				}
				break;
			}
			
			case GameGuardEventType.DETECT:		
				switch(EventCode)
				{
				case GameGuardEventType.Detect.DETECT_WIRED_ROOT_PROCESS:
				{					
					int m_ListViewWireRootProc_Cnt = 0, i;
								
						int pos = 0;
		    			m_ListViewWireRootProc_Cnt = ((int)EventValue[3] & 0xff) << 24; pos += 1;
		    			m_ListViewWireRootProc_Cnt += ((int)EventValue[2] & 0xff) << 16; pos += 1;
		    			m_ListViewWireRootProc_Cnt += ((int)EventValue[1] & 0xff) << 8; pos += 1;      			
		    			m_ListViewWireRootProc_Cnt += ((int)EventValue[0] & 0xff) << 0; pos += 1;
		    									
		    			arr = new Object[m_ListViewWireRootProc_Cnt];
						for( i = 0; i < m_ListViewWireRootProc_Cnt; i++ )
						{
			    			// Process ID
							arr[i] = new Process();
			    			((Process) arr[i]).pid = ((int)EventValue[pos+3] & 0xff) << 24;
			    			((Process) arr[i]).pid += ((int)EventValue[pos+2] & 0xff) << 16;
			    			((Process) arr[i]).pid += ((int)EventValue[pos+1] & 0xff) << 8;
			    			((Process) arr[i]).pid += ((int)EventValue[pos+0] & 0xff) << 0; pos += 4;
			    			
			    			// Parent Process ID
			    			((Process) arr[i]).ppid = ((int)EventValue[pos+3] & 0xff) << 24;
			    			((Process) arr[i]).ppid += ((int)EventValue[pos+2] & 0xff) << 16;
			    			((Process) arr[i]).ppid += ((int)EventValue[pos+1] & 0xff) << 8;
			    			((Process) arr[i]).ppid += ((int)EventValue[pos+0] & 0xff) << 0; pos += 4;
			    			
			    			// UserId
			    			int name_len = 0;
		    				name_len = ((int)EventValue[pos+3] & 0xff) << 24;
		    				name_len += ((int)EventValue[pos+2] & 0xff) << 16;
		    				name_len += ((int)EventValue[pos+1] & 0xff) << 8;
		    				name_len += ((int)EventValue[pos+0] & 0xff) << 0; pos += 4;
			    			byte[] user_id_bytes = new byte[name_len];
		    				System.arraycopy(EventValue, pos, user_id_bytes, 0, name_len);
		    				pos += name_len;
			    			
			    			// CmdLine
		    				name_len = ((int)EventValue[pos+3] & 0xff) << 24;
		    				name_len += ((int)EventValue[pos+2] & 0xff) << 16;
		    				name_len += ((int)EventValue[pos+1] & 0xff) << 8;
		    				name_len += ((int)EventValue[pos+0] & 0xff) << 0; pos += 4;
			    			byte[] process_name_bytes = new byte[name_len];
		    				System.arraycopy(EventValue, pos, process_name_bytes, 0, name_len);
		    				pos += name_len;
		    				
			    			((Process) arr[i]).userid = new String(user_id_bytes);
			    			((Process) arr[i]).cmdline = new String(process_name_bytes);
						}
						
						break;
					}
					
				case GameGuardEventType.Detect.DETECT_INVALID_LIBC_SO:
				case GameGuardEventType.Detect.DETECT_BAD_APPLICATION:
				{
					int m_ListViewBadProc_Cnt = 0, i;
					int pos = 0;
					m_ListViewBadProc_Cnt = ((int)EventValue[3] & 0xff) << 24; pos += 1;
					m_ListViewBadProc_Cnt += ((int)EventValue[2] & 0xff) << 16; pos += 1;
					m_ListViewBadProc_Cnt += ((int)EventValue[1] & 0xff) << 8; pos += 1;      			
					m_ListViewBadProc_Cnt += ((int)EventValue[0] & 0xff) << 0; pos += 1;
											
					arr = new Object[m_ListViewBadProc_Cnt];
					for( i = 0; i < m_ListViewBadProc_Cnt; i++ )
					{
						arr[i] = new String();
						
		    			// Name
		    			int name_len = 0;
	    				name_len = ((int)EventValue[pos+3] & 0xff) << 24;
	    				name_len += ((int)EventValue[pos+2] & 0xff) << 16;
	    				name_len += ((int)EventValue[pos+1] & 0xff) << 8;
	    				name_len += ((int)EventValue[pos+0] & 0xff) << 0; pos += 4;
		    			byte[] name_bytes = new byte[name_len];
	    				System.arraycopy(EventValue, pos, name_bytes, 0, name_len);
	    				pos += name_len;
		    			
		    			arr[i] = new String(name_bytes);
					}
					
					break;
				}
				
				case GameGuardEventType.Detect.DETECT_NOTHING:			
				case GameGuardEventType.Detect.DETECT_INVALID_SMITH:			
				case GameGuardEventType.Detect.DETECT_EMULATOR:
				case GameGuardEventType.Detect.DETECT_SPEEDHACK:
				case GameGuardEventType.Detect.DETECT_ROOTING_ENVIRONMENT:
				default:
					break;
				}
				break;
						
			
			case GameGuardEventType.ERROR:				
				break;
	
			default:		
				break;
		}		
		
		return arr;		
	}
	
	public class Process {
		public int pid;
		public int ppid;
		public String cmdline;
		public String userid;
	}
}
