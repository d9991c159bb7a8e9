package vn.tormerex.game.sdk.service;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Plain GET requests to the SDK's services.
 */
public class ServiceHelper {
	/**
	 * @return the response body, or null on failure.
	 */
	public static String get(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			try {
				return IOUtils.toString(in, "UTF-8");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return the response body as a JSONObject when asJSON, or null on failure.
	 */
	public static Object get(String url, boolean asJSON) {
		String response = get(url);
		if (!asJSON || response == null)
			return response;
		try {
			return new JSONObject(response);
		} catch (Exception e) {
			return null;
		}
	}

	public static void getWithoutResponse(String url) {
		get(url);
	}
}
