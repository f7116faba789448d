/*
 * Stream and file helpers. copy moves one stream into another through 32 KB buffers while
 * reporting progress, and rm deletes a file or a directory tree and counts the deletions.
 */
package net.zalsalio.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {

	private static final int BUFFER_SIZE = 32 * 1024;

	private IoUtils() {
	}

	/**
	 * Returns the bytes copied, and a non-null listener gets the running total after each chunk.
	 * Both streams are closed at the end, and errors while closing are only printed.
	 */
	public static int copy(final InputStream input, final OutputStream output, final IOnStreamCopyProgress listener)
			throws IOException {

		byte[] buffer = new byte[BUFFER_SIZE];

		BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);
		BufferedOutputStream out = new BufferedOutputStream(output, BUFFER_SIZE);
		int count = 0, n = 0;
		try {
			while ((n = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
				out.write(buffer, 0, n);
				count += n;
				if (listener != null)
					listener.OnStreamCopyProgress(count);
			}
			out.flush();
		} finally {
			try {
				try {
					out.close();
				} finally {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return count;
	}

	public static int rm(File f, boolean rmSelf) {
		int rv = 0;
		if (!f.exists()) {
			return rv;
		}
		if (!f.isDirectory()) {
			f.delete();
			Log.v("Io", "Removing " + f);
			return ++rv;
		}

		File[] children = f.listFiles();
		if (children != null) {
			for (File i : children) {
				// Example: a directory holding two files counts 3 with rmSelf true and 2 with
				// false. The count rises for each delete call, whatever it returns.
				rv += rm(i, true);
			}
		}
		if (rmSelf) {
			Log.v("Io", "Removing " + f);
			f.delete();
			rv++;
		}
		return rv;
	}

	public interface IOnStreamCopyProgress {
		public void OnStreamCopyProgress(int totalBytes);
	}

}
