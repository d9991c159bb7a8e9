/*
 * Runs as a thread that reads the update list URL from the manifest meta-data, parses that list
 * and probes its servers in order, recording STATE_UPDATABLE at the first server whose file
 * answers with HTTP 200. The probe keeps that server's Downloader and file name in fields.
 * updateFromServer then uses them to download the file into the app's files directory and compare
 * it with the local update.dat, and cleanupTemp deletes the download. Read the state only after
 * the thread has finished.
 */
package com.callebex.security.Update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.callebex.security.Exception.GameGuardException;
import com.callebex.security.GameGuard.GameGuardClient;
import com.callebex.security.Interface.BaseEventInvoker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * A {@link Thread} that finds out whether an update server listed at the manifest's update URL
 * answers; {@link UpdateManager} runs the update itself with the same helpers.
 */
public class UpdateChecker extends Thread {
	/** The manifest meta-data that holds the URL of the update server list. */
	public static final String UPDATE_URL_KEY = "com.callebex.security.UPDATE_URL";

	protected final Context context;
	protected final int timeout;
	protected String directory;
	protected byte[] payload = null;
	protected UpdateFile updateFile = null;
	protected Downloader downloader = null;
	protected String updateKey;
	private String fileName;
	/**
	 * Stays STATE_NON_UPDATABLE unless run finds an answering server.
	 */
	private int updateState = GameGuardClient.Update.STATE_NON_UPDATABLE;

	public UpdateChecker(Context context, BaseEventInvoker eventInvoker, int timeout, String certPath) {
		this.context = context;
		this.timeout = timeout;
		this.updateKey = certPath;
		this.directory = context.getFilesDir().getAbsolutePath() + File.separator;
	}

	@Override
	public void run() {
		// No network and no meta-data both give an empty URL, which ends the run with the state
		// unchanged.
		String updateURL = isNetworkAvailable() ? readUpdateUrl() : "";
		if (updateURL.equals(""))
			return;
		GGXMLController xmlController = new GGXMLController(updateURL);
		if (!xmlController.parse())
			return;
		// Servers are tried in list order and the first that answers wins; later ones are not
		// contacted.
		for (UpdateServerInfo serverInfo : xmlController.getServerList()) {
			if (checkServer(serverInfo.host, serverInfo.path, serverInfo.protocol, serverInfo.port,
					serverInfo.fileName, updateKey)) {
				updateState = GameGuardClient.Update.STATE_UPDATABLE;
				return;
			}
		}
	}

	public int getUpdateState() {
		return updateState;
	}

	public int getResult() {
		return updateState;
	}

	public byte[] getPayload() {
		return payload;
	}

	protected boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	protected String readUpdateUrl() {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// A missing meta-data bundle or key gives an empty string, never null.
			String url = info.metaData == null ? null : info.metaData.getString(UPDATE_URL_KEY);
			return url == null ? "" : url;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Opens the server's update file; on an answer the server's downloader is kept for the update.
	 */
	protected boolean checkServer(String host, String path, String protocol, int port, String fileName, String key) {
		try {
			// The file name is resolved against this base URL. Path "/dir/" with "update.dat" asks
			// for /dir/update.dat, while "/dir" without the trailing slash asks for /update.dat.
			Downloader candidate = new Downloader(new URL(protocol, host, port, path), timeout);
			InputStream input = candidate.openInputStream(fileName);
			if (input == null)
				return false;
			// The stream is only opened to prove the file is served, then closed; the download
			// itself happens in updateFromServer.
			input.close();
			// Fields are set only on success, so a failed probe leaves an earlier server's
			// downloader in place.
			this.downloader = candidate;
			this.fileName = fileName;
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Downloads the server's update file to update.dat.new and loads it.
	 * @return 1 when the local update.dat is as new, 0 when a newer file is loaded, -1 on failure.
	 */
	protected int updateFromServer() {
		File newFile = new File(directory, "update.dat.new");
		// Needs a checkServer call that returned true first, since downloader stays null until
		// then.
		InputStream input = downloader.openInputStream(fileName);
		if (input == null)
			return -1;
		try {
			OutputStream out = new FileOutputStream(newFile);
			try {
				UpdateManager.copyStream(input, out, downloader.getBufferSize(), -1, null, false);
			} finally {
				out.close();
				input.close();
			}
		} catch (IOException e) {
			return -1;
		}
		// updateFile is set from the download even when 1 is returned, so the caller can still
		// read it.
		updateFile = new UpdateFile(newFile);
		if (!updateFile.loadFile(newFile))
			return -1;
		if (hasLocalFile()) {
			UpdateFile localFile = new UpdateFile(new File(directory, "update.dat"));
			// Newness is judged by length: a local file that loads and is at least as long as the
			// download gives 1. Otherwise the result is 0, including when the local file fails to
			// load.
			if (localFile.loadFromFile() && localFile.getFileLength() >= updateFile.getFileLength())
				return 1;
		}
		return 0;
	}

	protected void cleanupTemp() {
		new File(directory, "update.dat.new").delete();
	}

	protected boolean hasLocalFile() {
		return new File(directory, "update.dat").exists();
	}

	public static String decodeString(String str) {
		return GameGuardException.unscramble(str);
	}

	public static String unscramble(String str) {
		return GameGuardException.unscramble(str);
	}
}
