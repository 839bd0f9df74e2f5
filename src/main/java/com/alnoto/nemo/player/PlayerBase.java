/*
 * Tracks a MediaPlayer-style lifecycle state and gates each public control call on it, forwarding
 * legal calls to the abstract do* hooks and updating state only after the hook returns. Illegal
 * prepare, start2 and pause calls are logged and move the player to ERROR, while an illegal stop
 * only logs a warning. Subclasses report engine events back through notifyCompletion,
 * notifyStarted and handleError, which update state and invoke the listeners stored here.
 */
package com.alnoto.nemo.player;

import android.content.Context;
import android.net.Uri;

import com.alnoto.nemo.util.Logger;

import java.io.IOException;

abstract class PlayerBase implements Player{

	private final String TAG = "PlayerBase";

	Player.OnCompletionListener completionListener = null;
	Player.OnErrorListener errorListener = null;
	Player.OnStartedListener startedListener = null;
	
    enum PlayerState {
    	IDLE, INITIALIZED, PREPARED, STARTED, STOPPED, PAUSED, PLAYBACKCOMPLETED, END, ERROR
    }
	
	/**
	 * If a do* hook throws, the state assignment after it never runs, so state keeps its previous
	 * value.
	 */
	PlayerState state = PlayerState.IDLE;
	
	@Override
	public void setDataSource(String path) throws IllegalArgumentException,
	SecurityException, IllegalStateException, IOException {
		
		// A player that is not IDLE is reset first, so a second setDataSource replaces the old
		// source instead of being rejected.
		if (state != PlayerState.IDLE) {
			reset();
		}
		doSetDataSource(path);
		
		state = PlayerState.INITIALIZED;
	}

	@Override
	public void setDataSource(Context context, Uri uri)
			throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException {
		
		if (state != PlayerState.IDLE) {
			reset();
		}
		doSetDataSource(context, uri);
		
		state = PlayerState.INITIALIZED;
		
	}

	@Override
	public void prepare() throws IllegalStateException, IOException {
		// STOPPED is preparable, so stop, prepare, start2 restarts a track; prepare while already
		// PREPARED is a silent no-op.
		if (state == PlayerState.INITIALIZED  || state == PlayerState.STOPPED) {
			doPrepare();
			state = PlayerState.PREPARED;
		} else if (state != PlayerState.PREPARED) {
			Logger.error(TAG, "prepare in illegal state: " + state);
			state = PlayerState.ERROR;
		}
	}

	@Override
	public void start2() {
		// Accepting PLAYBACKCOMPLETED lets a finished track replay without preparing again; start2
		// while STARTED does nothing.
		if (state == PlayerState.PREPARED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACKCOMPLETED) {
			doStart();
			state = PlayerState.STARTED;
		} else if (state != PlayerState.STARTED) {
			Logger.error(TAG, "start in illegal state: " + state);
			state = PlayerState.ERROR;
		}
	}

	@Override
	public void pause() {
		if (state == PlayerState.STARTED) {
			doPause();
			state = PlayerState.PAUSED;
		} else if (state != PlayerState.PAUSED) {
			Logger.error(TAG, "pause in illegal state: " + state);
			state = PlayerState.ERROR;
		}
	}

	@Override
	public void release() {
		// Runs in any state with no check; END is not accepted by any gated method, so every later
		// control call except reset or setDataSource is rejected.
		doRelease();
		
		state = PlayerState.END;
	}

	@Override
	public void stop() {
		if (state == PlayerState.PREPARED || state == PlayerState.STARTED
				|| state == PlayerState.PLAYBACKCOMPLETED
				|| state == PlayerState.PAUSED) {
			doStop();
			state = PlayerState.STOPPED;
		} else if (state != PlayerState.STOPPED) {
			Logger.warn(TAG, "stop in illegal state: " + state);
		}
	}
	
	@Override
	public void reset() {
		doReset();
		state = PlayerState.IDLE;
	}
	
	@Override
	public void seekTo(int msec) {
		// A seek from STOPPED or INITIALIZED prepares first, e.g. after stop the state goes
		// STOPPED to PREPARED and the seek proceeds; if prepare throws, state becomes ERROR and
		// the seek below is only logged.
		if (state == PlayerState.STOPPED || state == PlayerState.INITIALIZED){
			try {
				prepare();
			} catch (IllegalStateException e) {
				state = PlayerState.ERROR;
				e.printStackTrace();
			} catch (IOException e) {
				state = PlayerState.ERROR;
				e.printStackTrace();
			}
		}
		if (state == PlayerState.PREPARED || state == PlayerState.STARTED
				|| state == PlayerState.PLAYBACKCOMPLETED
				|| state == PlayerState.PAUSED) {			
			doSeek(msec);
		} else{
			Logger.error(TAG, "seekTo in illegal state: " + state);
		}
	}

	@Override
	public void setOnCompletionListener(Player.OnCompletionListener listener) {
		completionListener = listener;
	}
	
	@Override
	public void setOnErrorListener(Player.OnErrorListener listener) {
		errorListener = listener;
	}
	
	@Override
	public void setOnStartedListener(Player.OnStartedListener listener) {
		startedListener = listener;
	}
	
	protected void notifyCompletion() {
		// State is set before the listener runs, so a listener that calls start2 finds
		// PLAYBACKCOMPLETED and is allowed to restart.
		state = PlayerState.PLAYBACKCOMPLETED;
		if (completionListener != null) {
			completionListener.onCompletion(this);
		}
	}
	
	protected void notifyStarted() {
		if (startedListener != null) {
			startedListener.onStarted(this);
		}
	}
	
	/**
	 * Returns the listener's answer, or false when none is set; state becomes ERROR either way, so
	 * gated calls are refused until reset or a new data source.
	 */
	protected boolean handleError(int errCode,  int originErrCode) {
		state = PlayerState.ERROR;
		if (errorListener != null) {
			return errorListener.onError(this, errCode, originErrCode);
		}
		return false;
	}

	public abstract void doSetDataSource(String path)
			throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException;

	public abstract void doSetDataSource(Context context, Uri uri)
			throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException;

	/**
	 * Hooks called only after the state checks above pass, except doRelease and doReset, which run
	 * unconditionally.
	 */
	public abstract void doPrepare() throws IllegalStateException, IOException;
	public abstract void doStart();
	public abstract void doPause();
	public abstract void doRelease();
	public abstract void doStop();
	public abstract void doReset();
	public abstract void doSeek(int msec);

}
