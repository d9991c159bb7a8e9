package com.callebex.security.Update.Tool;

public class LittleEndian
{
	public static final int readIntLE(byte abyte0[])
	{
		return readIntLEAt(abyte0, 0);
	}

	public static final int readIntLEAt(byte abyte0[], int i)
	{
		int c1 = 255 & abyte0[i + 0];
		int c2 = 255 & abyte0[i + 1];
		int c3 = 255 & abyte0[i + 2];
		int c4 = 255 & abyte0[i + 3];
		return c1 | (c2 << 8) | (c3 << 16) | (c4 << 24);
	}

	public static final int readUnsignedIntLE(byte abyte0[])
	{
		return readUnsignedIntLEAt(abyte0, 0);
	}

	/**
	 * Each byte is masked to 0..255 first, so the shifted parts do not overlap: bytes 01 02 03 04
	 * give 0x04030201.
	 */
	public static final int readUnsignedIntLEAt(byte abyte0[], int i)
	{
		int c1 = 255 & abyte0[i + 0];
		int c2 = 255 & abyte0[0 + (i + 1)];
		int c3 = 255 & abyte0[i + 2];
		int c4 = 255 & abyte0[i + 3];
		return c1 | (c2 << 8) | (c3 << 16) | (c4 << 24);
	}

	public static final short readShortLE(byte abyte0[])
	{
		return readShortLEAt(abyte0, 0);
	}

	public static final short readShortLEAt(byte abyte0[], int i)
	{
		int c1 = 255 & abyte0[i + 0];
		int c2 = abyte0[i + 1];
		return (short) (c1 << 0 | c2 << 8);
	}

	public static final String toHexString(byte abyte0[])
	{
		return toHexStringRange(abyte0, 0, abyte0.length);
	}

	public static final String toHexStringRange(byte abyte0[], int i, int j)
	{
		// j is a length, not an end index; the end is clamped to the array, so an overlong range
		// stops at the last byte.
		int k = Math.min(abyte0.length, i + j);
		StringBuffer stringbuffer = new StringBuffer();
		for (int l = i; l < k; l++)
			stringbuffer.append(toHexByte(abyte0[l]));

		return stringbuffer.toString();
	}

	public static final String toHexByte(byte byte0)
	{
		// Adding 256 forces three hex digits and substring(1) drops the leading 1, giving a
		// zero-padded pair: 0x0A becomes "10a", then "0a".
		return Integer.toString((byte0 & 0xff) + 256, 16).substring(1);
	}

	public static final long readLongLE(byte abyte0[])
	{
		return readLongLEAt(abyte0, 0);
	}

	public static final long readLongLEAt(byte abyte0[], int i)
	{
		return (readIntLEAt(abyte0, i) & 0xffffffffL) + ((long) readIntLEAt(abyte0, i + 4) << 32);
	}

	public static final long readUnsignedLongLE(byte abyte0[])
	{
		return readUnsignedLongLEAt(abyte0, 0);
	}

	public static final long readUnsignedLongLEAt(byte abyte0[], int i)
	{
		return (readUnsignedIntLEAt(abyte0, i) & 0xffffffffL) + ((long) readUnsignedIntLEAt(abyte0, i + 4) << 32);
	}

	public static int countOccurrences(String s, String s1)
	{
		if (s == null || s1 == null)
			return 0;
		int i = 0;
		int j = 0;
		do
		{
			// The search resumes after each match, so matches never overlap: "aaaa" with "aa"
			// counts 2.
			if ((i = s.indexOf(s1, i)) == -1)
				break;
			i += s1.length();
			j++;
		} while (true);
		return j;
	}

	/**
	 * Fills only indices 0 to 3, lowest byte first; the array needs at least 4 elements.
	 */
	public static void writeIntLE(int i, byte abyte0[])
	{
		for (int j = 0; j < 4; j++)
			abyte0[j] = (byte) ((i >>> j * 8) & 0xff);

	}

	public static void writeLongLE(long l, byte abyte0[])
	{
		for (int i = 0; i < 8; i++)
			abyte0[i] = (byte) ((l >>> i * 8) & 255L);

	}
}
