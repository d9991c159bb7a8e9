/*
 * Reads and writes little-endian integers at array offsets and formats bytes as hex; the signed
 * and unsigned readers return identical bit patterns, and longs are built from two 32-bit reads.
 */
package com.callebex.security.Update.Tool;

public class LittleEndian
{
	public static final int readIntLE(byte bytes[])
	{
		return readIntLEAt(bytes, 0);
	}

	public static final int readIntLEAt(byte bytes[], int offset)
	{
		return readUnsignedIntLEAt(bytes, offset);
	}

	public static final int readUnsignedIntLE(byte bytes[])
	{
		return readUnsignedIntLEAt(bytes, 0);
	}

	/**
	 * Masking each byte with 255 stops sign extension, so bytes 01 00 00 80 give 0x80000001, a
	 * negative int; offset+3 must be inside the array.
	 */
	public static final int readUnsignedIntLEAt(byte bytes[], int offset)
	{
		int c1 = 255 & bytes[offset];
		int c2 = 255 & bytes[offset + 1];
		int c3 = 255 & bytes[offset + 2];
		int c4 = 255 & bytes[offset + 3];
		return c1 | (c2 << 8) | (c3 << 16) | (c4 << 24);
	}

	public static final short readShortLE(byte bytes[])
	{
		return readShortLEAt(bytes, 0);
	}

	public static final short readShortLEAt(byte bytes[], int offset)
	{
		int c1 = 255 & bytes[offset];
		// The high byte stays signed, but its extra sign bits sit above bit 15 and are dropped by
		// the short cast.
		int c2 = bytes[offset + 1];
		return (short) (c1 | c2 << 8);
	}

	public static final String toHexString(byte bytes[])
	{
		return toHexStringRange(bytes, 0, bytes.length);
	}

	public static final String toHexStringRange(byte bytes[], int offset, int length)
	{
		// length is not an end index; the end is clamped to the array, so an overlong range
		// stops at the last byte.
		int end = Math.min(bytes.length, offset + length);
		StringBuffer buffer = new StringBuffer();
		for (int i = offset; i < end; i++)
			buffer.append(toHexByte(bytes[i]));

		return buffer.toString();
	}

	public static final String toHexByte(byte value)
	{
		// Adding 256 forces three hex digits, so dropping the first keeps a leading zero: 0x0A
		// gives 266, "10a", then "0a".
		return Integer.toString((value & 0xff) + 256, 16).substring(1);
	}

	public static final long readLongLE(byte bytes[])
	{
		return readLongLEAt(bytes, 0);
	}

	public static final long readLongLEAt(byte bytes[], int offset)
	{
		return readUnsignedLongLEAt(bytes, offset);
	}

	public static final long readUnsignedLongLE(byte bytes[])
	{
		return readUnsignedLongLEAt(bytes, 0);
	}

	public static final long readUnsignedLongLEAt(byte bytes[], int offset)
	{
		// The low word is masked to stay unsigned while the high word's sign becomes the long's
		// sign: FF FF FF FF 00 00 00 00 gives 4294967295.
		return (readUnsignedIntLEAt(bytes, offset) & 0xffffffffL) + ((long) readUnsignedIntLEAt(bytes, offset + 4) << 32);
	}

	public static int countOccurrences(String text, String pattern)
	{
		if (text == null || pattern == null)
			return 0;
		int index = 0;
		int count = 0;
		do
		{
			if ((index = text.indexOf(pattern, index)) == -1)
				break;
			// Skipping the whole pattern counts non-overlapping matches, so "aa" occurs twice in
			// "aaaa".
			index += pattern.length();
			count++;
		} while (true);
		return count;
	}

	public static void writeIntLE(int value, byte bytes[])
	{
		// Only indexes 0 to 3 are written, lowest byte first: 0x12345678 becomes 78 56 34 12.
		for (int i = 0; i < 4; i++)
			bytes[i] = (byte) ((value >>> i * 8) & 0xff);

	}

	public static void writeLongLE(long value, byte bytes[])
	{
		for (int i = 0; i < 8; i++)
			bytes[i] = (byte) ((value >>> i * 8) & 255L);

	}
}
