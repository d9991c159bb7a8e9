/*
 * Runs one update pass. It checks the network and the stored update URL, parses the XML
 * descriptor, and packs its version, messages and prompts into a little-endian payload. It then
 * walks the listed servers until one yields a complete file set. For each server, entries that
 * already match the local directory are disabled; the rest are downloaded into a temp directory,
 * verified and copied into the local directory. Progress and outcome go out through
 * eventInvoker.conditionCallback codes, and run stores the outcome for getResult.
 */
package com.callebex.security.Update;

import android.content.Context;

import com.callebex.security.Interface.BaseEventInvoker;
import com.callebex.security.Update.Tool.Crypto;
import com.callebex.security.Update.Tool.LittleEndian;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamException;
import org.apache.commons.net.io.CopyStreamListener;

public class UpdateManager extends UpdateChecker {
	/**
	 * Chunk size that copyStream falls back to when a negative size is passed.
	 */
	public static final int BUFFER_SIZE = 1024;
	private BaseEventInvoker eventInvoker = null;
	/**
	 * Outcome of the last run: -1 on failure, otherwise what doUpdate returned.
	 */
	private int result = 0;
	public UpdateManager(Context context,
			BaseEventInvoker eventInvoker, int timeout, String certPath) {
		super(context, eventInvoker, timeout, certPath);
		this.eventInvoker = eventInvoker;
	}
	@Override
	public void run() { 
		result = doUpdate();
	}
	@Override
	public int getResult() {
		return result;
	}

	/**
	 * Copies one verified entry from the temp directory `from` into `directory`, truncating any
	 * existing file, with the entry name cut at the first separator match. Returns false if either
	 * path resolves outside its base directory or if any I/O step fails, including closing.
	 */
	private boolean copyFile(UpdateFileEntry entry, String from) {
		File entryNewFile;
		File entryOldFile;
		new File(directory, "update.dat.new").renameTo(new File(directory, "update.dat"));

		String entryName = entry.name;
		int tempIndex = entry.name.indexOf(UpdateEngine.decryptString(""));
		if (-1 != tempIndex) {
			entryName = entry.name.substring(0, tempIndex);
		}

		entryNewFile = new File(from + entryName);
		entryOldFile = new File(directory + entryName);

		FileInputStream in = null;
		FileOutputStream out = null;
		FileChannel ic = null, fc = null;
		try {
			if (!isWithin(from, entryNewFile)
					|| !isWithin(directory, entryOldFile)) {
				return false;
			}
			if (!entryOldFile.exists()) {
				entryOldFile.createNewFile();
			}

			in = new FileInputStream(entryNewFile);
			out = new FileOutputStream(entryOldFile);
			ic = in.getChannel();
			fc = out.getChannel();
			
			// transferTo may move fewer bytes than asked, so the loop repeats until offset reaches
			// the source size.
			long offset = 0, count = ic.size();
			while (offset < count) {
				offset += ic.transferTo(offset, count, fc);
			}
			
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (ic != null)
					ic.close();
				if (fc != null)
					fc.close();
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			} catch (IOException e) {
				return false;
			}
		}

	}

	/**
	 * Returns -1 when the network or the update URL is missing, or when no server completes the
	 * update. Otherwise it returns the last updateFromServer result, or 0 when parsing fails. A
	 * failed parse still reports completion because bUpdateFinished starts true.
	 */
	private int doUpdate() {
		boolean bUpdateFinished = true;
		int result = 0;
		byte byAryCallback[] = new byte[4];
		eventInvoker.conditionCallback(0, 5, null);

		if (!isNetworkAvailable()) {
			if (eventInvoker != null) {
				eventInvoker.conditionCallback(1, 6, null);
			}
			return -1;
		}

		String updateURL = readUpdateUrl();
		if (updateURL.equals("")) {
			if (eventInvoker != null) {
				eventInvoker.conditionCallback(1, 4, null);
			}
			return -1;
		}

		GGXMLController xmlController = new GGXMLController(updateURL);
		if (xmlController.parse()) {
			try {
				// Payload layout is an 8-byte LE version, a 4-byte message count, then a 4-byte
				// length and the bytes for each message, then the same for prompts. For example,
				// one message "hi" and no prompts gives 8+4+4+2+4 = 22 bytes.
				byte[] byAryTemp = new byte[256];
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				LittleEndian.writeLongLE(xmlController.getVersion(), byAryTemp);
				out.write(byAryTemp, 0, 8);
				ArrayList<String> msgArray = xmlController.getMessages();
				int nSize = msgArray.size();
				LittleEndian.writeIntLE(nSize, byAryTemp);
				out.write(byAryTemp, 0, 4);
				for (String msg : msgArray) {
					byte[] msgBytes = msg.getBytes();
					nSize = msgBytes.length;
					LittleEndian.writeIntLE(nSize, byAryTemp);
					out.write(byAryTemp, 0, 4);
					out.write(msgBytes);
				}
				ArrayList<String> promptArray = xmlController.getPrompts();
				int promptSize = promptArray.size();
				LittleEndian.writeIntLE(promptSize, byAryTemp);
				out.write(byAryTemp, 0, 4);
				for (String prompt : promptArray) {
					byte[] promptBytes = prompt.getBytes();
					promptSize = promptBytes.length;
					LittleEndian.writeIntLE(promptSize, byAryTemp);
					out.write(byAryTemp, 0, 4);
					out.write(promptBytes);
				}

				payload = out.toByteArray();
				out.close();
			} catch (IOException e) {

			}

			// An updateLevel above 0 raises event 14. Level 2 waits three seconds and then kills
			// this process even if the sleep is interrupted, so nothing after it runs.
			if (xmlController.getPolicy().updateLevel > 0) {
				if (eventInvoker != null) {
					eventInvoker.conditionCallback(2, 14, null);
				}
				if (xmlController.getPolicy().updateLevel == 2) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
					} finally {
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				}
			}

			// From here completion must be earned by a server. Servers that fail checkServer, or
			// return a negative or other nonzero result, are skipped; a result of 1 ends the loop
			// as already finished.
			bUpdateFinished = false;
			for (UpdateServerInfo serverInfo : xmlController.getServerList()) {
				if (!checkServer(serverInfo.host, serverInfo.path,
						serverInfo.protocol, serverInfo.port,
						serverInfo.fileName, updateKey)) {
					continue;
				}

				result = updateFromServer();
				if (result < 0) {
					
					cleanupTemp();
					continue;
				} else if (1 == result) {
				
					bUpdateFinished = true;
					cleanupTemp();
					break;
				} else if (0 != result) {
					continue;
				}

				// The expected directory name is built from the update file's length and flags,
				// and it must pass the downloader's check before any entry is used.
				String directoryFormat = Crypto.decryptString("");
				String directoryName = String.format(directoryFormat, updateFile.getFileLength(), updateFile.getFlags());
				if (!downloader.verifyDirectory(directoryName)) {
					cleanupTemp();
					continue;
				}
				ArrayList<UpdateFileEntry> fileEntries = updateFile.getEntries();
				int nEntrySize = fileEntries.size();
				if (0 == nEntrySize) {
					cleanupTemp();
					continue;
				}
				// 去除local文件夹中相同的文件
				if (this.hasLocalFile()) {
					File updateDataFile = new File(directory + "update.dat");
					UpdateFile localUpdateFile = new UpdateFile(updateDataFile);
					if (localUpdateFile.loadFromFile()) {
						for (UpdateFileEntry entry : fileEntries) {
							if (updateFile.verifyEntry(entry, directory)) {
								nEntrySize--;
								// 更新时，不用在升级列表下载
								entry.setEnabled(false);
							}
						}
					}
				}

				// If every entry is already present locally, there is nothing to download, and
				// this counts as finished.
				if (0 == nEntrySize) {
					bUpdateFinished = true;
					break;
				}
				// Event 7 carries the number of entries to fetch as a 4-byte LE int.
				LittleEndian.writeIntLE(nEntrySize, byAryCallback);
				eventInvoker.conditionCallback(0, 7, byAryCallback);
				// The temp directory is named by the file length in hex; for example, a length of
				// 4096 gives "1000". If it cannot be created, the server loop stops with
				// bUpdateFinished still false, so -1 is returned.
				File tempDir = new File(directory
						+ Long.toHexString(updateFile.getFileLength()));
				if (!(tempDir.exists() || tempDir.mkdir())) {
					break;
				}
				// Success is assumed first. The first entry that fails download, verification or
				// copy clears the flag and stops this loop, and the next server is then tried.
				bUpdateFinished = true;
				Iterator<UpdateFileEntry> iter = fileEntries.iterator();
				while (iter.hasNext()) {
					UpdateFileEntry entry = iter.next();
					//增量升级，取文件下载列表中有效文件
					if (!entry.isEnabled()) {
						continue;
					}
					if (!downloadFile(entry, tempDir.getPath() + UpdateEngine.decryptString(""))) {
						bUpdateFinished = false;
					} else if (!updateFile.verifyEntry(entry,
							tempDir.getPath() + Crypto.decryptString(""))) {
						bUpdateFinished = false;
					} else if (!copyFile(entry, tempDir.getPath()
							+ UpdateEngine.decryptString(""))) {
						bUpdateFinished = false;
					} else {
						continue;
					}

					break;
				}
				// 删除temp文件
				cleanupTemp();
				// Clears the temp directory. A finished update ends the server loop; otherwise the
				// next server is tried.
				deleteRecursively(new File(tempDir.getPath()
						+ Crypto.decryptString("")));
				if (bUpdateFinished) {
					break;
				}
			}

		} else {
			result = 0;
		}
		// Event 6 reports completion and event 10 reports failure.
		if (bUpdateFinished) {
			eventInvoker.conditionCallback(0, 6, null);
			return result;
		} else {
			eventInvoker.conditionCallback(0, 10, null);
			return -1;
		}
	}

	public void onStart() {
	}

	/**
	 * Streams entry.name from the downloader into `to` plus the name cut at the separator. It
	 * returns the downloader's success flag, or false for a null entry, a missing stream, a target
	 * outside `to`, or any I/O error.
	 */
	private boolean downloadFile(UpdateFileEntry entry, String to) {
		long contentLength = updateFile.getTotalEntrySize();
		int index = -1;
		if (null == entry)
			return false;
		String entryPath = entry.name;
		if ((index = entry.name.indexOf(Crypto.decryptString(""))) != -1)
			entryPath = entry.name.substring(0, index);
		final long total = contentLength;

		CopyStreamListener csl = new CopyStreamListener() {
			public int lastPercent = 0;
			@Override
			public void bytesTransferred(final CopyStreamEvent event) {

			}

			@Override
			public void bytesTransferred(final long totalBytesTransferred,
					final int bytesTransferred, final long streamSize) {
				// The percentage is measured against the total size of all entries, not this file.
				// For example, 512 bytes out of a 2048-byte total gives 25, and event 8 fires only
				// when this integer changes.
				int percent = (int) (totalBytesTransferred * 100 / total);
				if (lastPercent != percent) {
					byte byAryTemp[] = new byte[4];
					LittleEndian.writeIntLE(percent, byAryTemp);
					eventInvoker.conditionCallback(0, 8, byAryTemp);
					lastPercent = percent;
				}
			}
		};

		InputStream input = downloader.openInputStream(entry.name);

		if (input == null) {
			return false;
		}

		BufferedOutputStream out = null;
		boolean success = false;
		try {
			File target = new File(to + entryPath);
			if (!isWithin(to, target)) {
				return false;
			}
			out = new BufferedOutputStream(new FileOutputStream(target));
			copyStream(input, out, downloader.getBufferSize(), contentLength, csl, true);
			out.flush();
			success = downloader.isSuccess();
		} catch (FileNotFoundException e) {
			return false;
		} catch (CopyStreamException e) {
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				input.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				return false;
			}
		}

		return success;
	}

	/**
	 * Compares canonical paths, so `..` segments and symlinks are resolved first. The appended
	 * separator makes a base of /a/b reject a sibling such as /a/bc.
	 */
	private static boolean isWithin(String base, File file) throws IOException {
		String basePath = new File(base).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Deletes children depth first, then the file itself. The result reflects only the top-level
	 * delete, and it is false when the file does not exist.
	 */
	private boolean deleteRecursively(File file) {
		boolean result = false;
		if (file.exists()) {
			File filesTemp[] = file.listFiles();
			for (File fileTemp : filesTemp) {
				if (fileTemp.isDirectory()) {
					deleteRecursively(fileTemp);
				} else {
					fileTemp.delete();
				}
			}
			result = file.delete();
		}
		return result;
	}

	public byte[] getPayload() {
		return payload;
	}

	/**
	 * Copies until end of stream or a thread interrupt and returns the number of bytes written.
	 * Any IOException is wrapped in a CopyStreamException that carries the count written so far.
	 */
	public static final long copyStream(InputStream source, OutputStream dest, int chunkSize, long totalSize,
			CopyStreamListener listener, boolean flushOnChunk) throws CopyStreamException {
		if (chunkSize < 0) {
			chunkSize = BUFFER_SIZE;
		}

		byte[] buffer = new byte[chunkSize];
		int numRead;
		long numWritten = 0;
		try {
			while ((numRead = source.read(buffer)) != -1) {
				// Interruption is checked after each read, so the chunk just read is not written.
				if (Thread.currentThread().isInterrupted()) {
					break;
				}

				// A zero-length read falls back to a single-byte read so the copy keeps moving; a
				// -1 from that read ends the copy.
				if (numRead == 0) {
					int singleByte = source.read();
					if (singleByte < 0) {
						break;
					}
					dest.write(singleByte);
					if (flushOnChunk) {
						dest.flush();
					}
					++numWritten;
					if (listener != null)
						listener.bytesTransferred(numWritten, 1, totalSize);
				} else {
					dest.write(buffer, 0, numRead);
					if (flushOnChunk) {
						dest.flush();
					}
					numWritten += numRead;
					if (listener != null)
						listener.bytesTransferred(numWritten, numRead, totalSize);
				}
			}
		} catch (IOException e) {
			throw new CopyStreamException(UpdateEngine.decryptString(""), numWritten, e);
		}
		return numWritten;
	}
}
