package com.callebex.security.GameGuard;

/**
 * 게임가드 이벤트 입니다.
 */
public interface GameGuardEventListener {
	/**
	 * 감지 콜백입니다.
	 * @param EventCode 이벤트코드
	 * @param EventValue 이벤트값
	 */
    public void onDetected(int EventCode, byte[] EventValue);
    /**
     * 에러 콜백입니다.
     * @param EventCode 이벤트코드
     * @param EventValue 이벤트값
     */
    public void onError(int EventCode, byte[] EventValue);
    /**
     * 이벤트 콜백입니다.
     * @param EventCode 이벤트코드
     * @param EventValue 이벤트값
     */
    public void onEvent(int EventCode, byte[] EventValue);
}
