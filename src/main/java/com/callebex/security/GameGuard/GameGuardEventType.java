package com.callebex.security.GameGuard;

/**
 * 게임가드 이벤트 타입입니다.
 */
public class GameGuardEventType
{
	/** 이벤트 */
	public static final int EVENT = 0;
	/** 에러 */
	public static final int ERROR = 1;
	/** 감지 */
	public static final int DETECT = 2;
	
	/**
	 * 코드가 1~31 범위이면 치명적 수준의 감지입니다.
	 */
	public static boolean IsCriticalLevelDectection(int code) {
		return code >= 1 && code <= 31;
	}
	
	/**
	 * 이벤트 종류
	 */
	public class Event
	{
		/** 엔진 시작 */
		public static final int ENGINE_START                    = 0;
		/** 엔진 초기화 완료 */
		public static final int ENGINE_INITIALIZED              = 1;
		/** 엔진 중지 */
		public static final int ENGINE_STOP                     = 2;
		/** 업데이트 시작 */
		public static final int UPDATE_START                    = 5;
		/** 업데이트 완료 */
		public static final int UPDATE_COMPLETE                 = 6;
		/** 업데이트 다운로 */
		public static final int UPDATE_DOWNLOAD                 = 7;
		/** 업데이트 다운로 중 */
		public static final int UPDATE_DOWNLOADING				= 8;
		/** 업데이트 체크 */
		public static final int UPDATE_CHECK                    = 9;
		/** 업데이트 실패 */
		public static final int UPDATE_FAIL						= 10;
	}
	
	/**
	 * 업데이트 종류
	 */
	public class Update
	{
		/** 업데이트 가능 */
		public static final int STATE_UPDATABLE					= 0;
		/** 업데이트 불가 */
		public static final int STATE_NON_UPDATABLE				= 1;
	}
	
	/**
	 * 에러 종류
	 */
	public class Error
	{
		/** 에러 없음 */
		public static final int ERROR_NOTHING						= 0;
		
		/** 업데이트 서버 연결 실패 */
		public static final int ERROR_CONNECT_TO_UPDATE_SERVER		= 1;
		/** 업데이트 파일 다운로드 실패 */
		public static final int ERROR_DOWNLOAD_UPDATE_FILE			= 2;
		/** 모듈 파일 다운로드 실패 */
		public static final int ERROR_DOWNLOAD_MODULE_FILE			= 3;
		
		/** 게이트웨이 서버 연결 실패 */
		public static final int ERROR_CONNECT_TO_GATEWAY_SERVER		= 4;
		/** 키가 널 처리 */
		public static final int ERROR_KEY_IS_NULL					= 5;
		/** 네트웤 활성화 실패 */
		public static final int ERROR_NETWORK_ACTIVATION			= 6;
		/** 원격 업데이트 파일 열기 실패 */
		public static final int ERROR_OPEN_REMOTE_UPDATE_FILE		= 7;
		/** 엔진 초기화 실패 */
		public static final int ERROR_ENGINE_INIT					= 8;
		/** 필수 파일이 없음 */
		public static final int ERROR_MANDATORY_FILE_DOES_NOT_EXIST = 9;
		
		/** 엔진 실패 */
		public static final int ERROR_LIBENGINE_FATAL       		= 9999;
	}
	
	/**
	 * 검출 종류
	 */
	public class Detect
	{
		/** 검출 없음 */
		public static final int DETECT_NOTHING								= 0;
		
		/** 루팅 프로세스가 감지되었을 때 프로세스 ID */
		public static final int DETECT_WIRED_ROOT_PROCESS					= 1;
		/** 비정상 APK 파일 */
		public static final int DETECT_INVALID_APK_FILE						= 2;
		/** 비정상 APK 서명 파일 */
		public static final int DETECT_INVALID_APK_SIGN						= 3;
		/** 비정상 ODEX 파일 */
		public static final int DETECT_INVALID_ODEX_FILE					= 4;
		/** 비정상 ODEX 파일 in 메모리 */
		public static final int DETECT_INVALID_ODEX_IN_MEMORY				= 5;
		/** 비정상 LIBC 파일 */
		public static final int DETECT_INVALID_LIBC_SO						= 6;
		/** 비정상 LIBDVM 파일 */
		public static final int DETECT_INVALID_LIBDVM_SO					= 7;
		/** 비정상 LIBRUNTIME 파일 */
		public static final int DETECT_INVALID_LIBRUNTIME_SO				= 8;
		/** 비정상 애플리케이션 파일 */
		public static final int DETECT_INVALID_APPLIB_SO					= 9;
		/** 비정상 엔진 파일 */
		public static final int DETECT_INVALID_LIBENGINE_SO					= 10;
		/** 디버깅 플래그 검출 */
		public static final int DETECT_DEBUGGING							= 11;
		/** 메모리 변조 시도 감지 */
		public static final int DETECT_MEMORY_TAMPERING						= 12;
		/** 비정상 프레임워크 파일들 */
		public static final int DETECT_INVALID_FRAMEWORK_FILES				= 13;
		/** 비정상 라이센스 유저 */
		public static final int DETECT_INVALID_LICENSE_USES					= 14;
		/** 비정상 프레임워크 메모리 */
		public static final int DETECT_INVALID_FRAMEWORK_IN_MEMORY			= 15;
		/** 비정상 SMITH 파일 */
		public static final int DETECT_INVALID_SMITH						= 16;
		/** 비정상 유니티 파일 */
		public static final int DETECT_INVALID_UNITY_ASSEMBLY				= 17;
		
		/** USB Debugging 연결 감지 */
		public static final int DETECT_USBDEBUGGING_FLAG					= 38;
		/** JVM Heap 영역에 로컬 해킹 시도 */
		public static final int DETECT_INVALID_LOCAL_HASH					= 39;
		
		/** 악성 애플리케이션 실행중 */
		public static final int DETECT_BAD_APPLICATION						= 33;
		
		/** 에뮬레이터 감지 */
		public static final int DETECT_EMULATOR								= 32;
		/** 루팅 감지됨 */
		public static final int DETECT_ROOTING_ENVIRONMENT					= 34;
		/** 스피드 핵 감지 */
		public static final int DETECT_SPEEDHACK							= 35;
		/** 프로세스 권한 변조 시도 감지 */
		public static final int DETECT_INVALID_FD0_PERMISSION				= 36;
		/** CUSTOM ROM 감지 */
		public static final int DETECT_CUSTOMROM							= 37;
	}
}
