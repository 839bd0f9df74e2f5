package com.alnoto.nemo.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.player.Player;
import com.alnoto.nemo.player.PlayerFactory;
import com.alnoto.nemo.util.Logger;

import java.io.File;

/**
 * Plays one ring at a time for the "listen" buttons; MusicUtils binds to it.
 * <p>
 * An online ring is streamed from {@code url#*#*#*#cacheFile}, a local one is played from its
 * path or content URI (see {@link PlayerFactory}). While an online ring waits for data its
 * {@code position} is 1; {@code skipCount} is the count of bytes downloaded and {@code playCount}
 * the size of the file.
 */
public class MediaPlaybackService extends Service {

	private static final String TAG = "MediaPlaybackService";
	public static final String ACTION_PLAYER_STOP = "com.alnoto.nemo.playerstop";
	public static final String ACTION_UPDATE_PLAY_STATE = "com.alnoto.nemo.updateplaystate";
	private static final String SEPARATOR = "#*#*#*#";

	private RingWrapper currentRing;
	/** What PlayerFactory was given for the current ring; null when nothing is opened. */
	private String dataSource;
	/** The cache file an online ring is streamed to. */
	private String cachePath;
	private Player player;
	private boolean startWhenReady;
	/** The url each of the two cache files holds, so a replayed ring resumes its download. */
	private String[] cacheUrls = new String[2];
	private int nextCache = 0;

	private HandlerThread workerThread;
	private Handler worker;

	private final MediaPlaybackService2.Stub binder = new MediaPlaybackService2.Stub() {
		public long seek(long position) {
			return MediaPlaybackService.this.seek(position);
		}

		public boolean isPlaying() {
			return MediaPlaybackService.this.isPlaying();
		}

		public void play() {
			MediaPlaybackService.this.play();
		}

		public void pause() {
			MediaPlaybackService.this.pause();
		}

		public void stop() {
			MediaPlaybackService.this.stop();
		}

		public long getDuration() {
			return MediaPlaybackService.this.getLength();
		}

		public long getPosition() {
			return MediaPlaybackService.this.getElapsed();
		}

		public String getTrackName() {
			RingWrapper ring = currentRing;
			return ring != null ? ring.title : null;
		}

		public String getArtistName() {
			RingWrapper ring = currentRing;
			return ring != null ? ring.artist : null;
		}

		public String getAlbumName() {
			RingWrapper ring = currentRing;
			return ring != null ? ring.category : null;
		}

		public RingWrapper getCurrentRing() {
			return MediaPlaybackService.this.getCurrentRing();
		}

		public void setRing(RingWrapper ring) {
			MediaPlaybackService.this.setRing(ring);
		}

		public void skipTo(int ringId) {
			RingWrapper ring = AppContext.getInstance().getThemeDatabase().getRingById(ringId);
			if (ring != null) {
				MediaPlaybackService.this.setRing(ring);
				MediaPlaybackService.this.play();
			}
		}
	};

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onPlayState(intent.getStringExtra("state"), intent.getStringExtra("url"),
					intent.getStringExtra("filePath"), intent.getIntExtra("total", -1));
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		workerThread = new HandlerThread(TAG);
		workerThread.start();
		worker = new Handler(workerThread.getLooper());
		registerReceiver(stateReceiver, new IntentFilter(ACTION_UPDATE_PLAY_STATE));
	}

	@Override
	public void onDestroy() {
		stop();
		unregisterReceiver(stateReceiver);
		workerThread.quit();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	synchronized void setRing(RingWrapper ring) {
		stop();
		currentRing = ring;
		if (ring != null) {
			ring.position = 0;
			ring.skipCount = ring.playCount = 0;
		}
	}

	synchronized void play() {
		startWhenReady = true;
		if (player != null) {
			player.start2();
			return;
		}
		if (currentRing == null || dataSource != null) {
			return;
		}
		final RingWrapper ring = currentRing;
		// a distinct instance per open, so only the latest open of the ring is kept
		final String source = new String(dataSourceOf(ring));
		dataSource = source;
		if (cachePath != null) {
			ring.position = 1;
		}
		worker.post(new Runnable() {
			public void run() {
				open(ring, source);
			}
		});
	}

	synchronized void pause() {
		startWhenReady = false;
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}

	synchronized boolean isPlaying() {
		return player != null ? player.isPlaying() : dataSource != null && startWhenReady;
	}

	/** Ends the current ring and tells its stream to stop downloading. */
	synchronized void stop() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		if (dataSource != null) {
			Intent intent = new Intent(ACTION_PLAYER_STOP);
			intent.putExtra("path", dataSource);
			sendBroadcast(intent);
		}
		if (currentRing != null) {
			currentRing.position = 0;
		}
		currentRing = null;
		dataSource = null;
		cachePath = null;
	}

	synchronized long getLength() {
		return player != null ? player.getDuration() : 0;
	}

	synchronized long getElapsed() {
		return player != null ? player.getCurrentPosition() : 0;
	}

	synchronized long seek(long position) {
		if (player != null) {
			player.seekTo((int) position);
		}
		return position;
	}

	synchronized RingWrapper getCurrentRing() {
		if (currentRing != null && cachePath != null) {
			File partial = new File(cachePath + ".tmp");
			File whole = new File(cachePath);
			if (partial.exists()) {
				// the total comes with the first "waiting" state
				currentRing.skipCount = currentRing.playCount > 0 ? (int) partial.length() : 0;
			} else if (whole.exists()) {
				currentRing.skipCount = currentRing.playCount = (int) whole.length();
			}
		}
		return currentRing;
	}

	/** Sets {@link #cachePath} for a ring streamed from the net. */
	private String dataSourceOf(RingWrapper ring) {
		boolean local = ring.filePath != null && new File(ring.filePath).exists();
		if (ring.onlineFlag == 1 && !local && ring.url != null && ring.url.length() > 0) {
			int slot = ring.url.equals(cacheUrls[0]) ? 0 : ring.url.equals(cacheUrls[1]) ? 1 : nextCache;
			cachePath = slot == 0 ? StorageConfig.cacheFile : StorageConfig.cacheFile2;
			if (!ring.url.equals(cacheUrls[slot])) {
				new File(cachePath).delete();
				new File(cachePath + ".tmp").delete();
				cacheUrls[slot] = ring.url;
			}
			nextCache = 1 - slot;
			return ring.url + SEPARATOR + cachePath;
		}
		return local || ring.contentUri == null ? ring.filePath : ring.contentUri;
	}

	/** On the worker thread: the stream may wait for the network. */
	private void open(RingWrapper ring, String source) {
		Player opened = null;
		try {
			opened = PlayerFactory.create(source);
			if (opened != null) {
				opened.setOnCompletionListener(new Player.OnCompletionListener() {
					public void onCompletion(Player mp) {
						endIfCurrent(mp);
					}
				});
				opened.setOnErrorListener(new Player.OnErrorListener() {
					public boolean onError(Player mp, int what, int extra) {
						Logger.error(TAG, "play error " + what + "/" + extra);
						endIfCurrent(mp);
						return true;
					}
				});
				opened.setOnStartedListener(new Player.OnStartedListener() {
					public void onStarted(Player mp) {
						synchronized (MediaPlaybackService.this) {
							if (mp == player) {
								currentRing.position = 0;
							}
						}
					}
				});
				opened.prepare();
			}
		} catch (Exception e) {
			Logger.error(TAG, "cannot play " + source + ": " + e);
			if (opened != null) {
				opened.release();
			}
			opened = null;
		}
		synchronized (this) {
			if (ring != currentRing || source != dataSource) {
				// stopped or replaced meanwhile
				if (opened != null) {
					opened.release();
				}
				return;
			}
			if (opened == null) {
				stop();
				return;
			}
			player = opened;
			if (startWhenReady) {
				player.start2();
			}
		}
	}

	private synchronized void endIfCurrent(Player mp) {
		if (mp == player) {
			stop();
		}
	}

	private synchronized void onPlayState(String state, String url, String filePath, int total) {
		if (dataSource == null || !dataSource.equals(url + SEPARATOR + filePath)) {
			return;
		}
		if ("waiting".equals(state)) {
			currentRing.position = 1;
			currentRing.playCount = total;
		} else if ("playing".equals(state)) {
			currentRing.position = 0;
		} else {
			// dl_failed, file_corrupt
			stop();
		}
	}
}
