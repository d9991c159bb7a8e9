/*
 * Reads an update package in two stages. The first 256 bytes are decrypted as a header, and its
 * CRC-checked fields supply the body key, the IV, the encrypted body length and the entry count.
 * The encrypted body that follows on the same stream is then decrypted and split into entry
 * records. loadFromFile or loadFile calls parseHeader, which calls readEntries while the file
 * stream is still open, so readEntries relies on that stream sitting just past the header.
 * verifyEntry and verifyAll then hash extracted files under a dump directory and compare each hash
 * with the entry's stored digest.
 */
package com.callebex.security.Update;

import android.os.Build;

import com.callebex.security.Update.Tool.Crypto;
import com.callebex.security.Update.Tool.LittleEndian;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;

public class UpdateFile {
	
	public static final int TYPE_FULL = 0;
	public static final int TYPE_PATCH = 1;
	
	private final int maxChunkSize = 128;
	private final int keySize = 16;
	private final int ivSize = 16;
	
	/**
	 * Opened by loadFromFile or loadFile and read by readEntries, so the body read continues from
	 * where the header read stopped.
	 */
	private InputStream inputStream = null;
	
	private char[] magic = {};
	private long fileLength = 0;
	/**
	 * Body key taken from the header; it stays null until parseHeader succeeds and is then used by
	 * decryptBody.
	 */
	private byte[] key;
	private byte[] iv;
	/**
	 * Set by parseHeader; it sizes the single body read in readEntries.
	 */
	private int encryptedLength = 0;
	private int headerFlags = 0;
	/**
	 * Sums the size field of every record read, including records later skipped for the ABI,
	 * because the sum is taken before the skip test.
	 */
	private long totalEntrySize = 0;
	public int abiIndex; // 0 or 1 depending on which marker the CPU ABI contains, -1 if neither
	
	/**
	 * Filled only by readEntries and never cleared here, so loading a second time appends to the
	 * existing entries.
	 */
	public ArrayList<UpdateFileEntry> entries = new ArrayList<UpdateFileEntry>();
	private File file = null;

	private byte[] headerKey = {};

	/**
	 * The ABI index is fixed once per instance; when both markers appear, the first test wins and
	 * gives 0.
	 */
	public UpdateFile(File file) {
		this.file = file;
		if(Build.CPU_ABI.contains(UpdateEngine.decodeString(""))){
			abiIndex = 0;
		}else if(Build.CPU_ABI.contains(UpdateEngine.decodeString(""))){
			abiIndex = 1;
		}else{
			abiIndex = -1;
		}
	}
	
	/**
	 * Returns true only if the header decrypts, its magic and CRC match and the body entries
	 * parse; a missing file or an IO error gives false.
	 */
	public boolean loadFromFile() {
		boolean ret = false;
		if (file == null || !file.exists()) return false;
		
		/*
			UINT8		H[3];
			UINT32		len_file;
			UINT8		key[16];
			UINT8		iv[16];
			UINT32		len_enc;
			UINT32		num_entry;
			UINT16		flag;
			UINT32		crc32;
		 */
		
		int dataRead = -1, headerSize = 256;
		byte[] data = new byte[headerSize]; 
		try {
			inputStream = new FileInputStream(file);
			dataRead = inputStream.read(data);
			if (-1 != dataRead) {
				byte[] dec = decryptHeader(headerKey, data);
				if (dec != null) {
					ret = parseHeader(dec);
				}
			}
			inputStream.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return ret;
	}
	
	/**
	 * Runs the same steps as loadFromFile on the file passed in; the stored file field is left
	 * unchanged.
	 */
	public boolean loadFile(File file) {
		boolean ret = false;
		if (file == null || !file.exists()) return false;
		
		/*
			UINT8		H[3];
			UINT32		len_file;
			UINT8		key[16];
			UINT8		iv[16];
			UINT32		len_enc;
			UINT32		num_entry;
			UINT16		flag;
			UINT32		crc32;
		 */
		
		int dataRead = -1, headerSize = 256;
		byte[] data = new byte[headerSize]; 
		try {
			inputStream = new FileInputStream(file);
			dataRead = inputStream.read(data);
			if (-1 != dataRead) {
				byte[] dec = decryptHeader(headerKey, data);
				if (dec != null) {
					ret = parseHeader(dec);
				}
			}
			inputStream.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return ret;
	}
	
	private byte[] decryptHeader(byte[] key, byte[] headerData) {
		return Crypto.decryptHeader(key, headerData);
	}
	
	private byte[] decryptBody(byte[] bodyData) {
		return Crypto.decryptBody(key, bodyData);
	}
	
	public boolean isUpToDate() {
		return false;
	}
	
	/**
	 * Decrypts the body and reads num_entry records, each made of a cumulative end offset, a size
	 * and a data offset (4 bytes each), then a 16-byte digest and a name. It returns false when a
	 * kept record's bytes disagree with its end offset, and true once the loop ends, even if the
	 * data ran out early.
	 */
	public boolean readEntries(int num_entry) {
		boolean ret = false;
		
		int byRead = -1;
		byte[] data = new byte[4];
		// Sized from the header, so parseHeader must have run; the body is read in one call.
		byte[] enc_data = new byte[encryptedLength];
		byte[] dec = null;
		try {
			byRead = inputStream.read(enc_data);
			if (-1 != byRead) {
				dec = decryptBody(enc_data);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (dec != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(dec);
			
			int index = 0;
			int len = 0;
			int of = 0;
			for (index = 0; index < num_entry; index++) {
				UpdateFileEntry entry = new UpdateFileEntry();
				
				try {
					byRead = bais.read(data);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (byRead == -1)
					break;
				len += byRead;

				// The offset adds up across records, giving the running end position of the
				// current record within the decrypted body.
				of += LittleEndian.readUnsignedIntLE(data);

				try {
					byRead = bais.read(data);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (byRead == -1)
					break;
				len += byRead;

				entry.size = LittleEndian.readUnsignedIntLE(data);
				
				totalEntrySize += entry.size;
				
				try {
					byRead = bais.read(data);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (byRead == -1)
					break;
				len += byRead;

				entry.dataOffset = LittleEndian.readUnsignedIntLE(data);

				try {
					byRead = bais.read(entry.digest);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (byRead == -1)
					break;
				len += byRead;

				// The name fills the rest of the record. For a first record with end offset 40,
				// the 12 fixed bytes plus the 16 digest bytes give len 28, so the name takes 12
				// bytes.
				byte[] namebuf = new byte[of - len];
				try {
					byRead = bais.read(namebuf);
				} catch (IOException e) {
					e.printStackTrace();
				}
				entry.name = new String(namebuf);
				len += byRead;
				// entries whose name carries the marker excluded for this ABI are skipped
				if(abiIndex == 0){
					if(entry.name.contains(UpdateEngine.decodeString(""))){
						continue;
					}
				}else{
					if(entry.name.contains(UpdateEngine.decodeString(""))){
						continue;
					}
				}
				entries.add(entry);
				// After each kept record the bytes consumed must reach the end offset exactly, or
				// the whole parse fails.
				if (of != len) {
					return false;
				}
			}
			
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Every field is read in a fixed order, and each one except the trailing checksum is fed to
	 * CRC32. That covers 49 bytes, and the stored value is read from the bytes that follow them.
	 */
	private boolean parseHeader(byte[] headerData) {
		boolean ret = false;
		
		byte[] data = new byte[4];
		byte[] magicbuf = new byte[3];
		byte[] flagbuf = new byte[2];
		long crc = 0;
		CRC32 crc32 = new CRC32();
		
		if (headerData == null) return false;
		ByteArrayInputStream bais = new ByteArrayInputStream(headerData);
		
		try {
			bais.read(magicbuf);
		} catch (IOException e) {
			return false;
		}
		if (magicbuf[0] == magic[0] && magicbuf[1] == magic[1] && magicbuf[2] == magic[2]) {
			crc32.update(magicbuf);
			try {
				bais.read(data);
			} catch (IOException e) {
				return false;
			}
			crc32.update(data);
			
			fileLength = LittleEndian.readUnsignedIntLE(data);
			
			key = new byte[keySize];
			try {
				bais.read(key);
			} catch (IOException e) {
				return false;
			}
			crc32.update(key);
			
			iv = new byte[ivSize];
			try {
				bais.read(iv);
			} catch (IOException e) {
				return false;
			}
			crc32.update(iv);
			
			try {
				bais.read(data);
			} catch (IOException e) {
				return false;
			}
			crc32.update(data);
			
			encryptedLength = LittleEndian.readUnsignedIntLE(data);
			
			byte[] entnumbuf = new byte[4];
			try {
				bais.read(entnumbuf);
			} catch (IOException e) {
				return false;
			}
			crc32.update(entnumbuf);
			int num_entry = LittleEndian.readUnsignedIntLE(entnumbuf);
			
			try {
				bais.read(flagbuf);
			} catch (IOException e) {
				return false;
			}
			crc32.update(flagbuf);
			
			headerFlags = LittleEndian.readShortLE(flagbuf);
			
			// The entry-count buffer is reused to hold the stored checksum, which is not fed to
			// the CRC.
			try {
				bais.read(entnumbuf);
			} catch (IOException e) {
				return false;
			}
			crc = LittleEndian.readUnsignedIntLE(entnumbuf);
			// The stored value is sign-extended from an int, so masking gives the unsigned form
			// that CRC32.getValue returns; for example, -1 becomes 4294967295.
			crc = crc & 0xFFFFFFFFL;
			
			if (crc32.getValue() == crc) {
				ret = readEntries(num_entry);
			}
		}
		return ret;
	}
	
	public ArrayList<UpdateFileEntry> getEntries() { return entries; }
	
	public long getFileLength() { return fileLength; }
	
	public long getFlags()	{ return headerFlags; }
	
	/**
	 * Stops at the first entry that fails; an empty list gives true.
	 */
	public boolean verifyAll(String dumppath) {
		boolean ret = true;
		
		for (UpdateFileEntry entry : entries) {
			if (!verifyEntry(entry, dumppath)) {
				ret = false;
				break;
			}
		}
		
		return ret;
	}
	
	public boolean verifyEntry(UpdateFileEntry entry, String dumppath) {
		boolean ret = false;
		FileInputStream fis = null;
		
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(UpdateEngine.decodeString(""));
			// The name is cut at the first occurrence of the marker so that only the path part is
			// used.
			int index = entry.name.indexOf(UpdateEngine.decodeString(""));
			String path;
			if (index != -1) {
				path = entry.name.substring(0, index);
			} else {
				path = entry.name;
			}
			
			// The directory and path are joined as plain strings with no separator added. The
			// containment check below rejects any path that resolves outside the directory, and an
			// IOException from it also gives false.
			File file = new File(dumppath + path);
			if (!isInsideDirectory(new File(dumppath == null ? "" : dumppath), file)) {
				return false;
			}
			if (file.exists()) {
				fis = new FileInputStream(file);
				// The whole file is read into one buffer sized by available(), and the loop stops
				// when a read returns 0 or -1.
				int fileLen = fis.available();
				byte[] data = new byte[fileLen];
				int offset = 0;
				int bytesRead = 0;
				while (0 < (bytesRead = fis.read(data, offset, fileLen - offset))) {
					messageDigest.update(data, offset, bytesRead);
					offset += bytesRead;
				}
				
				byte[] digest = messageDigest.digest();
				// A missing file, an IO error or an unknown digest algorithm leaves the result
				// false.
				if (Arrays.equals(digest, entry.digest)) {
					ret = true;
				}
			}
		} catch (IOException e) {
		} catch (NoSuchAlgorithmException e) {
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
			}
		}
		
		return ret;
	}
	
	public long getTotalEntrySize() {
		return this.totalEntrySize;
	}
	
	/**
	 * Compares canonical paths, so ".." segments and links are resolved before the prefix test.
	 */
	private static boolean isInsideDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The trailing separator stops a sibling such as /data/upx from matching the base
		// /data/up.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return targetPath.startsWith(basePath);
	}
	
}
