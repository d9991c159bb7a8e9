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
	
	private Context context;
	private String clientKey;
	private String clientVersion;
	private String clientTag;
	private String payload;
	
	public NonceLogSender(Context context, String clientKey, String clientVersion, String clientTag, String payload) {
		this.context = context;
		this.clientKey = clientKey;
		this.clientVersion = clientVersion;
		this.clientTag = clientTag;
		this.payload = payload;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public void run() {
		ArrayList<String> deviceInfoList = new ArrayList<String>();
		this.collectDeviceInfo(deviceInfoList);

		String plain = "";
		
		plain += String.format(UpdateChecker.unscramble(""), this.clientKey, this.clientVersion, this.clientTag, GameGuardException.unscramble(""));
		for (String info : deviceInfoList)
			plain += (info + GameGuardException.unscramble(""));
		plain += payload;
		
		int magic = new SecureRandom().nextInt(Integer.MAX_VALUE);
		String expected = Integer.toString(magic ^ 0x00a2f8cd);
		String encoded = HexEncoder.encode(plain, magic);
		
		byte[] encoded_bytes = Base64.encodeBase64(encoded.getBytes());
		encoded = new String(encoded_bytes);
		
		HttpPoster poster = null;
		
		try {
			poster = new HttpPoster(new URL(this.protocol, this.host, this.port, this.path), 2);
			poster.setTimeout(3000);
			poster.addParameter(UpdateChecker.unscramble(""), encoded);
			poster.addParameter(GameGuardException.unscramble(""), Integer.toString(magic));
			
			InputStream is = poster.post();

			int length = expected.length();
			int offset = 0;
			byte[] buffer = new byte[length];
			
			// Read until the server answers with the expected nonce
			while (true) {
				int length_read = 0;
				if ((length_read = is.read(buffer, offset, length - offset)) == -1)
					break;
				
				offset += length_read;
				
				if (offset != length)
					continue;
				
				if (!(new String(buffer)).equals(expected)) {
					offset = 0;
					continue;
				}
				
				break;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			poster.disconnect2();
		}
		
		super.run();
	}
	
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
