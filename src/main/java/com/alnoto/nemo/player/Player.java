/*
 * Declares the playback contract callers use. A source is set by path or Uri, then prepare,
 * start2, pause, seekTo, stop, reset and release drive playback, with queries for position,
 * duration and state. Four nested listener interfaces carry completion, progress, error and start
 * events back to the caller.
 */
package com.alnoto.nemo.player;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

public interface Player {

	public void prepare() throws IllegalStateException, IOException;

	public void setVolume(float leftVolume, float rightVolume);
	
	public void seekTo(int msec);

	public void setWakeMode(Context mContext, int cpuPartialWakeLock);

	public void setDataSource(Context context, Uri contentUri)
			throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException;

	public void setOnCompletionListener(OnCompletionListener mMediaPlayerListener);

	public void setOnProgressListener(OnProgressListener listener);
	public void setOnErrorListener(OnErrorListener listener);
	public void setOnStartedListener(OnStartedListener listener);
	
	/**
	 * Path-based counterpart of the Uri overload above. PlayerFactory uses it for file paths and
	 * plain http urls.
	 */
	public void setDataSource(String path)
			throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException;

	public void setScreenOnWhilePlaying(boolean screenOnWhilePlaying);

	/**
	 * Starts playback, or resumes it after a pause or a finished track; PlayerBase accepts it only
	 * from PREPARED, PAUSED or PLAYBACKCOMPLETED.
	 */
	public void start2();

	public void setLooping(boolean isLooping);

	public void pause();

	public void release();

	public void stop();

	public boolean isPlaying();

	public int getDuration();

	public boolean isLooping();

	public void reset();
	
	public int getCurrentPosition();
	
	
	public interface OnCompletionListener {
	    void onCompletion(Player mp);
	}
	
	public interface OnProgressListener {
	    void onProgress(Player mp, int done, int total);
	}
	
	public interface OnErrorListener {
		/**
		 * The boolean from onError is returned to the engine; SystemPlayer hands it to
		 * MediaPlayer, which also raises completion when it is false.
		 */
		boolean onError(Player mp, int what, int extra);
	}
	
	public interface OnStartedListener {
	    void onStarted(Player mp);
	}

}
