package com.callebex.security.Update;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches files below one update server's base URL.
 */
public class Downloader {
	private final URL base;
	private final int timeout;
	private boolean success = false;

	public Downloader(URL base, int timeout) {
		this.base = base;
		this.timeout = timeout;
	}

	/**
	 * @return the file's content, or null when the server does not give it.
	 */
	public InputStream openInputStream(String name) {
		success = false;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(base, name).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				return null;
			}
			success = true;
			return connection.getInputStream();
		} catch (IOException e) {
			return null;
		}
	}

	public int getBufferSize() {
		return UpdateManager.BUFFER_SIZE;
	}

	public boolean isSuccess() {
		return success;
	}

	/**
	 * @return whether the server holds the given directory of the update.
	 */
	public boolean verifyDirectory(String directory) {
		InputStream input = openInputStream(directory);
		if (input == null)
			return false;
		try {
			input.close();
		} catch (IOException e) {
		}
		return true;
	}
}
