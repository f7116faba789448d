/*
 * Plays short sounds one after another on a background thread. Callers queue asset clips or
 * external files through the play methods, which append to a shared queue and wake the loop
 * started by init. The loop drains the whole queue at once and plays each entry, waiting for the
 * MediaPlayer's completion callback before moving on. init must run before any sound is queued,
 * and dismiss stops the work and releases the player and assets.
 */
package net.zalsalio.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import net.zalsalio.preferences.Preferences;
import net.zalsalio.tasks.Runner;
import net.zalsalio.tasks.Tasks;

public class Player {

	private static Player player = null;

	private MediaPlayer mediaPlayer;
	/**
	 * Holds queued AssetFileDescriptor or File entries. Its monitor guards it and is also what the
	 * loop waits on.
	 */
	private final LinkedList<Object> files = new LinkedList<>();
	private AssetManager assetManager;

	private Player() {

	}

	public static Player getInstance() {
		return player != null ? player : (player = new Player());
	}

	public Player init(Context context) {
		this.mediaPlayer = new MediaPlayer();
		this.mediaPlayer.setDisplay(null);
		this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Wakes playFiles, which waits on the same monitor after start.
				synchronized (mediaPlayer) {
					mediaPlayer.notifyAll();
				}
			}
		});

		this.assetManager = context.getAssets();

		Tasks.execute(new Runner(this) {
			@Override
			protected void doInBackground() throws Exception {
				while (alive()) {
					List<Object> files = getFilesToPlay();
					if (files.isEmpty()) {
						synchronized (Player.this.files) {
							// Checked again under the lock, so a sound queued meanwhile is not
							// missed.
							if (Player.this.files.isEmpty()) {
								Player.this.files.wait();
							}
						}
					} else {
						playFiles(files);
					}

				}
			}
		});
		return this;
	}

	private List<Object> getFilesToPlay() {
		synchronized (files) {
			List<Object> retVal = new LinkedList<>(files);
			// The queue is emptied as it is copied, so a clip now playing no longer counts as
			// queued.
			files.clear();
			return retVal;
		}
	}

	@WorkerThread
	private void playFiles(@NonNull List<?> files) throws IOException, InterruptedException {
		if (files.isEmpty()) {
			return;
		}
		for (Object file : files) {
			mediaPlayer.reset();
			// A sound that cannot be opened is skipped, so the rest of the queue still plays.
			try {
				if (file instanceof AssetFileDescriptor) {
					AssetFileDescriptor afd = (AssetFileDescriptor) file;
					try {
						mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					} finally {
						// The descriptor is closed once the data source is set, even if setting it
						// fails.
						afd.close();
					}
				} else if (file instanceof File) {
					mediaPlayer.setDataSource(((File) file).getAbsolutePath());
				}
				mediaPlayer.prepare();
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
				continue;
			}
			synchronized (mediaPlayer) {
				// start and wait both happen while holding the monitor that onCompletion needs, so
				// the completion notice cannot arrive before wait begins.
				mediaPlayer.start();
				mediaPlayer.wait();
			}
			mediaPlayer.reset();
			// Leaves a 100 ms gap between clips.
			Thread.sleep(100);
		}
	}

	public void dismiss() {
		Tasks.forfeitAllFor(this);
		mediaPlayer.release();
		assetManager.close();
	}

	private void addFile(Object file) {
		synchronized (files) {
			files.add(file);
			files.notifyAll();
		}
	}

	public boolean playExternal(File f) {
		if (!Preferences.getInstance().inSilentMode && f.exists()) {
			addFile(f);
			return true;
		}
		return false;
	}

	public boolean playAssetIfEmpty(String file) {
		boolean retVal;
		// Checks only the queue, not a clip already being played.
		if ((retVal = files.isEmpty())) {
			playAsset(file);
		}
		return retVal;
	}

	public boolean playAsset(String file) {
		if (!Preferences.getInstance().inSilentMode) {
			try {
				AssetFileDescriptor afd;
				afd = assetManager.openFd("sounds/" + file);
				addFile(afd);
				return true;
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
		return false;
	}

}
