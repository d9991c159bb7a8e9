/*
 * Plain mutable holder for update header values such as version, counts, signature and platform.
 */
package com.callebex.security.Update;

public class UpdateHeader {
	public int formatVersion			= 0;
	public int entryCount				= 0;
	public long dataSize				= 0;
	public byte[] signature			= null;
	public String platform				= null;
}
