/*
 * Streams a source opened by SoundStreamFactory by copying it on a background thread through a
 * SoundStreamWriter into a ProgressOutputStream built from the source's params. doSetDataSource
 * opens the stream and derives duration. doStart creates the writer on first start and resumes it
 * after a pause, while doStop and doRelease stop and drop it. Position and duration come from byte
 * counts via Util.bytesToMillis. Volume, wake mode, looping, seeking and progress listeners have
 * no effect.
 */
package com.alnoto.nemo.player;

import android.content.Context;
import android.net.Uri;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.io.ProgressOutputStream;
import com.alnoto.nemo.io.SoundInputStream;
import com.alnoto.nemo.io.SoundStreamFactory;
import com.alnoto.nemo.io.SoundStreamWriter;
import com.alnoto.nemo.io.Util;
import com.alnoto.nemo.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class YygPlayer extends PlayerBase {
	
	private static final String LOG_TAG = "YygPlayer";
	
	/**
	 * Null until the first start; cleared by doStop and by the writer's complete and error
	 * callbacks, so non-null means a writer thread was started and not yet ended or stopped.
	 */
	private SoundStreamWriter streamTask = null;
	private SoundInputStream source = null;

	/**
	 * Stays 0 until a source is set.
	 */
	private int duration = 0;

	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		// do nothing		
	}

	@Override
	public void setWakeMode(Context mContext, int cpuPartialWakeLock) {
		// do nothing			
	}
	
	@Override
	public boolean isPlaying() {
		// False when no writer exists, so a finished or stopped stream reports not playing.
		return streamTask != null ? !streamTask.isPaused() : false; 
	}

	@Override
	public int getDuration() {
		return duration;
	}

	@Override
	public void doSetDataSource(Context context, Uri uri)
			throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException {
		// Only string paths work; with a Uri this throws after PlayerBase's reset, leaving the
		// player IDLE.
		throw new IllegalArgumentException("not support");
	}

	@Override
	public void doSetDataSource(String path) throws IllegalArgumentException,
			SecurityException, IllegalStateException, IOException {
		source = SoundStreamFactory.create(path, AppContext.getApplication());
		// Duration is fixed from the bytes available when the stream is opened.
		duration = Util.bytesToMillis(source.available(), source.getParams());
	}

	@Override
	public void setScreenOnWhilePlaying(boolean screenOnWhilePlaying) {
		// ignore
	}

	@Override
	public void doStart() {
		// After a stop, streamTask is null, so the next start builds a fresh writer on the same
		// source object; it is not reopened.
		if (streamTask == null) {
			ProgressOutputStream out = new ProgressOutputStream(source.getParams());
			startStreaming(source, out);
		} else {
			streamTask.resume();
		}
	}

	@Override
	public void setLooping(boolean isLooping) {
		// not support
	}

	@Override
	public boolean isLooping() {
		return false;
	}

	@Override
	public void doSeek(int msec) {
		// not support
	}

	@Override
	public void doPause() {
		Logger.info(LOG_TAG, "pause");
		if (streamTask != null) {
			streamTask.pause();
		}
	}

	@Override
	public int getCurrentPosition() {
		if (streamTask != null) {
			// Converts bytes already written into milliseconds using the input's params; it drops
			// back to 0 once the writer is cleared.
			return Util.bytesToMillis(streamTask.getTotalWritten(),
					((SoundInputStream) streamTask.getInput()).getParams());
		}

		return 0;
	}
	
	@Override
	public void doRelease() {
		Logger.info(LOG_TAG, "release");
		// Release only stops the writer.
		doStop();
	}

	@Override
	public void doStop() {
		Logger.info(LOG_TAG, "stop");
		if (streamTask != null) {
			streamTask.stop();
			streamTask = null;
		}
	}

	@Override
	public void doReset() {
		Logger.info(LOG_TAG, "reset");
		// Goes through PlayerBase.stop, so the writer is stopped only from PREPARED, STARTED,
		// PAUSED or PLAYBACKCOMPLETED; other states just log a warning before reset sets IDLE.
		stop();
	}

	/**
	 * Stops any running writer and copies the stream to the output on a new thread.
	 */
	private synchronized void startStreaming(InputStream stream, OutputStream out) {
		// Synchronized so two starts cannot both install writers; any earlier writer is stopped
		// first.
		if (streamTask != null) {
			streamTask.stop();
		}
		streamTask = new SoundStreamWriter(stream, out);
		// The writer listener, and with it the completion, error and started notifications, is
		// attached only if a completion listener was set before start; otherwise streamTask is not
		// cleared when copying ends.
		if (completionListener != null ) {
			streamTask.setListener(new SoundStreamWriter.SoundStreamWriterListener() {
				private boolean progressStarted = false;
				
				@Override
				public void onError(SoundStreamWriter writer, Exception exception) {
					Logger.info(LOG_TAG, "progress: stop:");
					if (exception != null) {
						Logger.error(LOG_TAG, "err:" + exception.getMessage());
						// handleError runs only for a real exception; a null exception just clears
						// the writer.
						handleError(0, 0);
					}
					streamTask = null;
				}
				
				@Override
				public void onProgress(SoundStreamWriter writer, int done, int total) {
					// The started notification fires once, on the first progress callback, not
					// when the thread is launched.
					if (!progressStarted) {
						notifyStarted();
						progressStarted = true;
					}
				}
				
				@Override
				public void onComplete(SoundStreamWriter writer) {
					Logger.info(LOG_TAG, "progress: complete");
					notifyCompletion();
					streamTask = null;
				}
			}, 1024 * 4);
		}

		// Callbacks arrive on this new thread, so listeners run off the caller's thread.
		new Thread(streamTask).start();
	}
	
	@Override
	public void setOnProgressListener(Player.OnProgressListener listener) {
		// not support
	}

	/**
	 * Nothing to prepare; PlayerBase still moves state to PREPARED so start2 is allowed.
	 */
	@Override
	public void doPrepare() throws IllegalStateException, IOException {

	}

}
