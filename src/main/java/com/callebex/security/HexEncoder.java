package com.callebex.security;

import com.callebex.security.Update.UpdateEngine;

/**
 * A class that provides utility functions for dealing with hexadecimal data.
 */
public class HexEncoder {
	/**
	 * Masks a string with a salted key sequence and encodes it as hexadecimal text.
	 */
	public static String encode(String originalData, int saltKey) {
		String xorSequence = null;
		if(originalData == null) {
			xorSequence = null;
		} else {
			int length = originalData.length();
			short[] xorData = new short[length + 5];
			if(length == 0) {
				xorSequence = "";
			} else {
				xorData[0] = 2;
				int key = saltKey % 256;
				xorData[1] = (short) key;
				// The first two keys mask the length field, the following ones the data.
				int lengthKeyHigh = key * 7 + 70;
				int seed = (key * 7 + 1) * 7;
				int lengthKeyLow = seed + 70;
				seed = seed + 1;
				byte[] byteData = originalData.getBytes();
				int dataIndex = 0;
				int dataSize = 0;
				int xorIndex = 4;
				while (dataSize < length) {
					int currentKey = seed * 7;
					xorData[xorIndex] = (short) (((currentKey + 70) ^ byteData[dataIndex]) & 0xFF);
					dataIndex++;
					dataSize++;
					xorIndex++;
					seed = currentKey + 1;
				}
				xorData[xorIndex] = 0;
				dataSize = xorIndex - 4;
				xorData[2] = (short) (dataSize >> 8);
				xorData[3] = (short) dataSize;
				xorData[2] = (short) (xorData[2] ^ lengthKeyHigh);
				xorData[3] = (short) (xorData[3] ^ lengthKeyLow);
				dataSize += 4;
				xorIndex = 0;
				for (xorSequence = ""; xorIndex < dataSize; xorIndex++) {
					if ((xorData[xorIndex] & 0xFF) < 16) {
						xorSequence = xorSequence + UpdateEngine.rc4("") + Integer.toHexString(xorData[xorIndex] & 0xFF);
					} else {
						xorSequence = xorSequence + Integer.toHexString(xorData[xorIndex] & 0xFF);
					}
				}
			}
		}
		return xorSequence;
	}
}
