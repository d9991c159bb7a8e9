package com.callebex.security.GameGuard;

import android.content.Context;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.callebex.security.Core.GameGuardEngine;
import com.callebex.security.Exception.GameGuardException;
import com.callebex.security.Interface.BaseEventInvoker;
import com.callebex.security.Update.UpdateChecker;
import com.callebex.security.Update.UpdateEngine;

/**
 * 게임가드 클라이언트 클래스입니다.
 */
public class GameGuardClient implements BaseEventInvoker{
	/** 업데이트 상태 */
	public static class Update
	{
		/** 업데이트 가능 */
		public static final int STATE_UPDATABLE = 0;
		/** 업데이트 불가 */
		public static final int STATE_NON_UPDATABLE = 1;
	}
	
	/** 명령어 */
	public static class Command
	{
		/** 없음 */
		public static final int CMD_NONE = 0;
		/** 시작 */
		public static final int CMD_START = 1;
		/** 정지 */
		public static final int CMD_STOP = 2;
		/** 상태 */
		public static final int CMD_STATUS = 3;
	}
	
	/** 유저 ID */
	private static String userId = null;
	/** 게임가드 엔진 */
	private GameGuardEngine engine = null;
	/** 업데이트 엔진 */
	private UpdateEngine updateEngine = null;
	/** 커넥션 타임아웃 */
	private int connectionTimeout = 3000;
	/** 초기화 여부 */
	private volatile boolean initialized = false;

	/**
	 * 게임가드 클라이언트를 생성합니다.
	 * @param context 컨텍스트
	 * @param listener 이벤트 리스너
	 * @throws GameGuardException 예외
	 */
	public GameGuardClient(Context context, GameGuardEventListener listener) throws GameGuardException
	{
		engine = new GameGuardEngine(context, listener);
		updateEngine = new UpdateEngine(context, this);

		new Thread() {
			@Override
			public void run() {
				try {
					updateEngine.update(connectionTimeout);
					initialized = engine.startProtection(updateEngine.getUpdateResult());
				} catch (GameGuardException e) {
					// 실패 시 초기화 여부는 false로 남습니다.
				}
			}
		}.start();
	}
	
	public boolean isInitialized() {
		return this.initialized;
	}
	
	/**
	 * 게임가드 엔진을 중지합니다.
	 */
	public void pause() {
		if (initialized)
			this.engine.stopMonitoring();
	}
	
	/**
	 * 게임가드 엔진을 시작합니다.
	 */
	public void resume() {
		if (initialized)
			this.engine.startMonitoring();
	}

	/**
	 * 게임가드 엔진에 명령어를 전달합니다.
	 * @param command 명령어
	 * @param arg_in 입력값
	 * @param arg_out 출력값
	 * @return 상태값
	 */
	public int command(int command, byte[] arg_in, byte[] arg_out) {
		return (initialized ? this.engine.executeCommand(command, arg_in, arg_out) : -1);
	}
	
	/**
	 * 게임가드 엔진을 종료합니다.
	 */
	public void cleanup() {
		if (initialized)
			this.engine.shutdown();
	}
	
	/**
	 * 게임가드 엔진의 버전 정보를 반환합니다.
	 * @return 버전 정보
	 */
	public String getVersion() {
		return this.engine.getVersionInfo();
	}
	
	/**
	 * 커넥션 타임아웃을 설정합니다.
	 * @param time 시간(ms)
	 */
	public void setConnectionTimeout(int time) {
		this.connectionTimeout = time;
	}
	
	/**
	 * 안드로이드 세듸 버전에 따라 보안을 설정합니다.
	 * @param window 윈도우
	 * @return 성공 여부
	 */
	public static boolean setSecureScreen(Window window) {
		boolean needSecureScreen = (android.os.Build.VERSION.SDK_INT >= 11);
		if (needSecureScreen)
			window.setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
		return needSecureScreen;
	}
	
	/**
	 * 업데이트를 체크합니다.
	 * @param context 컨텍스트
	 * @param timeout 타임아웃
	 * @param certPath 인증서 경로
	 * @return 업데이트 상태값
	 */
	public static int checkUpdatable(Context context, int timeout, String certPath) {
		UpdateChecker checker = new UpdateChecker(context, null, timeout, certPath);
		
		checker.start();
		try {
			checker.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		
		return checker.getUpdateState();
	}
	
	/* (non-Javadoc)
	 * @see com.callebex.security.Interface.BaseEventInvoker#conditionCallback(int, int, byte[])
	 */
	@Override
	public void conditionCallback(int EventType, int EventCode, byte[] Data)
	{
		if (engine != null)
			engine.conditionCallback(EventType, EventCode, Data);
	}
	
	/**
	 * 유저 ID를 설정합니다.
	 * @param id 유저 ID
	 * @see com.callebex.security.Core.NonceLogSender
	 */
	static public void setUserId(String id) {
		userId = id;
	}
	
	/**
	 * 유저 ID를 반환합니다.
	 * @return 유저 ID
	 * @see com.callebex.security.Core.NonceLogSender
	 */
	static public String getUserId() {
		return userId;
	}
}
