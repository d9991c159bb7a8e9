/*
 * Holds one record parsed from an update body: its name, expected digest, data offset, size and an
 * enabled flag.
 */
package com.callebex.security.Update;

public class UpdateFileEntry {
	public String name					= null;
	public byte[] digest				= new byte[16];				// expected digest of the file contents
	public long dataOffset				= 0;
	public int size						= 0;
	
	public boolean enabled = true;
	
	public void setEnabled(boolean value) {
		enabled = value;
	}
	public boolean isEnabled() {
		return enabled;
	}
}
