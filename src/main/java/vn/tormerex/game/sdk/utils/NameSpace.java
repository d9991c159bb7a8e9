package vn.tormerex.game.sdk.utils;

/**
 * Where the SDK keeps its files and the addresses of its services. A URL that gets parameters
 * appended ends in "?" or "&"; the formats take their values in the order named.
 */
public class NameSpace {
	public static String STORAGE_PATH;

	static final String HOST = "https://sdk.vendor.example";

	public static final String API_GA_ID = HOST + "/api/ga?app_id=";
	public static final String API_LOG_USER = HOST + "/api/log/user?";
	public static final String API_USER_INFO = HOST + "/api/user/info?";
	public static final String API_EXCHANGE_TOKEN = HOST + "/api/token/exchange?";
	public static final String API_GET_SESSION = HOST + "/api/payment/session?";
	/** Format: check ("1" before, "2" after delivery), order id. */
	public static final String API_CONFIRM_ORDER = HOST + "/api/payment/confirm?check=%s&order_id=%s&";

	public static final String WEB_LOGIN = HOST + "/login?";
	public static final String WEB_REDIRECT_DEFAULT = HOST + "/redirect";
	/** Format: redirect URL, session id. */
	public static final String WEB_GET_COOKIES = HOST + "/payment/cookies?redirect_uri=%s&session_id=%s&";
	public static final String WEB_PAYMENT = HOST + "/payment?";
	/** Format: redirect URL, order info. */
	public static final String WEB_ORDER_INFO = HOST + "/payment/order?redirect_uri=%s&order_info=%s&";
}
