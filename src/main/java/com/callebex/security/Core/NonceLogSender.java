/*
 * Runs on its own thread and sends one log record for a user event to a fixed HTTPS endpoint. The
 * caller supplies the context, user number, event id, detail and version text, then starts the
 * thread; run joins these with device properties into one plain string. It encodes that string
 * with a fresh random int through HexEncoder and Base64, and posts it together with that int. It
 * then reads the response, looking for a value derived from the same int. No result is returned or
 * stored: failures are only printed.
 */
package com.callebex.security.Core;

import android.annotation.SuppressLint;
import android.content.Context;

import com.callebex.security.DeviceInfo;
import com.callebex.security.Exception.GameGuardException;
import com.callebex.security.GameGuard.GameGuardClient;
import com.callebex.security.HexEncoder;
import com.callebex.security.HttpPoster;
import com.callebex.security.Update.UpdateChecker;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;

@SuppressLint("DefaultLocale")
public class NonceLogSender extends Thread {
	private final String protocol = "https";
	private final String host = "log.service.example";
	private final int port = 443;
	private final String path = "";
	
	/**
	 * Set once by the constructor and read only inside run, on the worker thread after start().
	 */
	private Context context;
	private String userNo;
	private String eventId;
	private String detail;
	private String versionInfo;
	
	public NonceLogSender(Context context, String userNo, String eventId, String detail, String versionInfo) {
		this.context = context;
		this.userNo = userNo;
		this.eventId = eventId;
		this.detail = detail;
		this.versionInfo = versionInfo;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public void run() {
		// The fixed order of collectDeviceInfo sets the order of the device fields in the posted
		// text.
		ArrayList<String> deviceInfoList = new ArrayList<String>();
		this.collectDeviceInfo(deviceInfoList);

		String plain = "";
		
		// The unscrambled strings serve as the format and the separator; each device value,
		// including a null user id printed as "null", is followed by one separator, and
		// versionInfo comes last with none.
		plain += String.format(UpdateChecker.unscramble(""), this.userNo, this.eventId, this.detail, GameGuardException.unscramble(""));
		for (String info : deviceInfoList)
			plain += (info + GameGuardException.unscramble(""));
		plain += versionInfo;
		
		// The random int is non-negative and below Integer.MAX_VALUE; the same value keys the
		// encoding and is posted in clear, so the server can rebuild expected, e.g. magic 0 gives
		// expected "10680525".
		int magic = new SecureRandom().nextInt(Integer.MAX_VALUE);
		String expected = Integer.toString(magic ^ 0x00a2f8cd);
		String encoded = HexEncoder.encode(plain, magic);
		
		// getBytes uses the platform default charset before Base64 wrapping.
		encoded = new String(Base64.encodeBase64(encoded.getBytes()));
		
		HttpPoster poster = null;
		
		try {
			poster = new HttpPoster(new URL(this.protocol, this.host, this.port, this.path), 2);
			poster.setTimeout(3000);
			poster.addParameter(UpdateChecker.unscramble(""), encoded);
			poster.addParameter(GameGuardException.unscramble(""), Integer.toString(magic));
			
			InputStream is = poster.post();

			// The buffer is exactly as long as the decimal text of expected, and offset counts how
			// much of it the reads have filled so far.
			int length = expected.length();
			int offset = 0;
			byte[] buffer = new byte[length];
			
			// Read until the server answers with the expected nonce
			while (true) {
				int bytesRead = is.read(buffer, offset, length - offset);
				// End of stream stops the loop whether or not a match was seen; run reports
				// neither outcome.
				if (bytesRead == -1)
					break;
				
				offset += bytesRead;
				
				if (offset != length)
					continue;
				
				// A full block that does not match is dropped whole, so the response is checked in
				// back-to-back blocks of expected.length() bytes, not as a sliding window.
				if (!(new String(buffer)).equals(expected)) {
					offset = 0;
					continue;
				}
				
				break;
			}
		} catch (MalformedURLException e) {
			// Exceptions end the thread after printing, with no retry.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs after success and after a caught exception alike, closing the connection opened
			// by post.
			poster.disconnect();
		}
	}
	
	/**
	 * Appends nine values in a fixed order; the user id comes from the static field in
	 * GameGuardClient, not from DeviceInfo.
	 */
	private void collectDeviceInfo(ArrayList<String> container) {
		DeviceInfo di = new DeviceInfo(this.context);
		
		container.add(di.getDeviceId());
		container.add(di.getModel());
		container.add(di.getOsVersion());
		container.add(di.getPackageName());
		container.add(GameGuardClient.getUserId());
		container.add(di.getAppVersion());
		container.add(di.getNetworkOperator());
		container.add(di.getCountry());
		container.add(di.getLanguage());
	}
}
