/*
 * Stores tokens as newline-separated lines in one file, read in full and rewritten in full on each
 * change. Every public method is synchronized on the class, so read-modify-write steps do not
 * interleave within the process.
 */
package vn.tormerex.game.sdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

/**
 * Keeps the Viet ID tokens of the accounts signed in on this device, one a line, in a file under
 * {@link NameSpace#STORAGE_PATH}.
 */
public class VietTokenManager {
	private static File file() {
		return new File(NameSpace.STORAGE_PATH, "viet_token");
	}

	public static synchronized String[] getVietIdToken() {
		try {
			FileInputStream in = new FileInputStream(file());
			try {
				String content = IOUtils.toString(in, "UTF-8").trim();
				// trim drops surrounding whitespace, so a blank file gives an empty array; a
				// missing file reaches the catch below and gives one too.
				return content.isEmpty() ? new String[0] : content.split("\n");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return new String[0];
		}
	}

	public static synchronized void saveVietIdToken(String token) {
		ArrayList<String> tokens = new ArrayList<String>(Arrays.asList(getVietIdToken()));
		// Null, empty and already stored tokens are ignored and leave the file untouched.
		if (token != null && !token.isEmpty() && !tokens.contains(token)) {
			tokens.add(token);
			write(tokens);
		}
	}

	public static synchronized void deleteVietIdToken(String token) {
		ArrayList<String> tokens = new ArrayList<String>(Arrays.asList(getVietIdToken()));
		// Only the first matching entry is removed, and the file is rewritten only when one was
		// found.
		if (tokens.remove(token))
			write(tokens);
	}

	private static void write(ArrayList<String> tokens) {
		try {
			FileOutputStream out = new FileOutputStream(file());
			try {
				out.write(String.join("\n", tokens).getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
