/*
 * Reads and writes whole text files as UTF-8 in a folder named after the app's package on external
 * storage. Both operations create that folder first if it is missing.
 */
package net.zalsalio.utils;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SupportStorage {
	private File baseDir;

	private SupportStorage(Context context) {
		baseDir = new File(Environment.getExternalStorageDirectory() + "/" + context.getPackageName());
	}

	/**
	 * Builds a new instance on each call.
	 */
	public static SupportStorage getInstance(Context context) {
		return new SupportStorage(context);
	}

	@SuppressWarnings("UnusedReturnValue")
	private boolean createIfNotExists(File file) throws IOException {
		// Fails with IOException only when the folder is absent and cannot be made.
		if (!file.exists() && !file.mkdirs()) {
			throw new IOException("Cannot create external directory: " + file.getAbsolutePath());
		}
		return true;
	}

	public void writeExternal(String fileName, String data) throws IOException {
		createIfNotExists(baseDir);
		File f = new File(baseDir, fileName);
		// Opened with append set to false, so any earlier content of the file is replaced.
		FileOutputStream fos = new FileOutputStream(f, false);
		try {
			fos.write(data.getBytes("UTF8"));
			fos.flush();
		} finally {
			fos.close();
		}
	}

	public File getExternalDir() {
		return baseDir;
	}

	public String readExternalAsString(String fileName) throws IOException {
		createIfNotExists(baseDir);
		File f = new File(baseDir, fileName);
		// A missing file is reported as FileNotFoundException with its full path.
		if (!f.exists()) {
			throw new FileNotFoundException(f.getAbsolutePath());
		}
		DataInputStream dis = new DataInputStream(new FileInputStream(f));
		try {
			// The whole file is UTF-8 text with no length prefix, as writeExternal writes it.
			byte[] data = new byte[(int) f.length()];
			dis.readFully(data);
			return new String(data, "UTF8");
		} finally {
			dis.close();
		}
	}
}
