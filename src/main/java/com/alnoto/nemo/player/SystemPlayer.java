/*
 * Adapts android.media.MediaPlayer to PlayerBase. Each do* hook forwards to the matching
 * MediaPlayer call, and the constructor wires MediaPlayer's completion and error callbacks to
 * notifyCompletion and handleError. That keeps PlayerBase's state and listeners in step with the
 * engine. Queries such as isPlaying, getDuration and getCurrentPosition read MediaPlayer directly
 * instead of the tracked state.
 */
package com.alnoto.nemo.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class SystemPlayer extends PlayerBase {

	/**
	 * Created once per instance in the constructor; after doRelease the MediaPlayer cannot be used
	 * again.
	 */
	MediaPlayer mediaPlayer = null;
	
	public SystemPlayer() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
				notifyCompletion();
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Passing the listener's answer back means a false result also makes MediaPlayer
				// raise completion, which runs notifyCompletion and moves state from ERROR to
				// PLAYBACKCOMPLETED.
				return handleError(what, extra);
			}
		});
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener(){
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
			}
		});
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		mediaPlayer.setVolume(leftVolume, rightVolume);
	}

	@Override
	public void setWakeMode(Context mContext, int cpuPartialWakeLock) {
		mediaPlayer.setWakeMode(mContext, cpuPartialWakeLock);
	}

	@Override
	public void setScreenOnWhilePlaying(boolean screenOnWhilePlaying) {
		mediaPlayer.setScreenOnWhilePlaying(screenOnWhilePlaying);
	}

	@Override
	public void setLooping(boolean isLooping) {
		mediaPlayer.setLooping(isLooping);
	}

	@Override
	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	@Override
	public void doSetDataSource(String path) throws IllegalArgumentException,
			SecurityException, IllegalStateException, IOException {
		// MediaPlayer accepts a data source only in its Idle state, so it is reset here even when
		// PlayerBase already reported IDLE.
		mediaPlayer.reset();
		mediaPlayer.setDataSource(path);
	}

	@Override
	public boolean isLooping() {
		return mediaPlayer.isLooping();
	}

	@Override
	public void doReset() {
		mediaPlayer.reset();
	}

	@Override
	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	@Override
	public void doSeek(int msec) {
		mediaPlayer.seekTo(msec);
	}

	@Override
	public void doSetDataSource(Context context, Uri uri)
			throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException {
		mediaPlayer.reset();
		mediaPlayer.setDataSource(context, uri);
	}

	@Override
	public void doPrepare() throws IllegalStateException, IOException {
		// Synchronous prepare, which blocks the calling thread until the source is ready; for
		// network uris this can take noticeable time.
		mediaPlayer.prepare();;
	}

	@Override
	public void doStart() {
		mediaPlayer.start();
		// The started listener fires as soon as start returns, not when audio is first heard.
		notifyStarted();
	}

	@Override
	public void doPause() {
		mediaPlayer.pause();
	}

	@Override
	public void doRelease() {
		mediaPlayer.release();
	}

	@Override
	public void doStop() {
		mediaPlayer.stop();
	}

	/**
	 * Progress is never reported by this implementation.
	 */
	@Override
	public void setOnProgressListener(OnProgressListener listener) {
		
	}

}
