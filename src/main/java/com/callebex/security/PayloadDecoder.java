/*
 * Inflates a whole in-memory zlib stream into one array, 4096 bytes at a time, turning bad or
 * short input into IOException.
 */
package com.callebex.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates the zlib-compressed payload of a decrypted file.
 */
public class PayloadDecoder {
	public static byte[] decode(byte[] data) throws IOException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				// With input used up or a preset dictionary wanted, a zero-byte inflate cannot
				// progress; without this check the loop would spin forever.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new IOException("truncated payload");
				out.write(buffer, 0, n);
			}
		} catch (DataFormatException e) {
			throw new IOException(e);
		} finally {
			// end() frees the inflater's native memory on success and failure alike.
			inflater.end();
		}
		return out.toByteArray();
	}
}
