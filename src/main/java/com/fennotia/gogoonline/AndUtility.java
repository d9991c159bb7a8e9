/*
 * Returns a per-install identifier: the first call writes a random UUID to a file in the app's
 * files directory, and every call reads the file back.
 */
package com.fennotia.gogoonline;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

/**
 * The install id: a random UUID made on the first start and kept in the app's files.
 */
public class AndUtility {
	private static final String INSTALLATION = "INSTALLATION";

	/**
	 * synchronized stops two threads from both creating the file; any I/O failure becomes a
	 * RuntimeException.
	 */
	public synchronized static String id(Context context) {
		File installation = new File(context.getFilesDir(), INSTALLATION);
		try {
			if (!installation.exists()) {
				FileOutputStream out = new FileOutputStream(installation);
				try {
					out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}
			FileInputStream in = new FileInputStream(installation);
			try {
				return IOUtils.toString(in, "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
