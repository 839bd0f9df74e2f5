package com.alnoto.nemo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.util.MusicUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Playback through the service as the "listen" buttons reach it: MusicUtils binds, then
 * stop/setRing/play.
 * <p>
 * Robolectric's AudioTrack is a shadow whose {@code write} takes the PCM at once without playing
 * it, so an MP3 (decoded by the app's JLayer-backed decoder) "plays" as fast as it decodes; the
 * tests read the PCM the decoder hands to the track and hold the writer inside {@code write} to
 * look at the service mid-ring. Robolectric's MediaPlayer plays nothing and knows a file's
 * length only when the test tells it (ShadowMediaPlayer.addMediaInfo); for the system-player
 * paths the tests check the path taken and the figures the service hands on.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {

	/** ring.mp3: 1 s of 440 Hz, mono 22050 Hz, 32 kbit/s: 41 frames, 4284 bytes, 1071 ms. */
	private static final int PCM_BYTES_PER_SECOND = 22050 * 2;

	private Application app;
	private ServiceController<MediaPlaybackService> controller;
	private MediaPlaybackService2 service;
	private HttpServer server;

	private final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	private final AtomicInteger writes = new AtomicInteger();
	private final AtomicInteger pcmBytes = new AtomicInteger();
	private volatile int peak;
	/** While set, the write numbered {@link #holdAt} waits for it. */
	private volatile CountDownLatch writerGate;
	private volatile int holdAt;

	private final ShadowAudioTrack.OnAudioDataWrittenListener pcmListener = (track, data, format) -> {
		for (int i = 0; i + 1 < data.length; i += 2) {
			peak = Math.max(peak, Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))));
		}
		pcmBytes.addAndGet(data.length);
		CountDownLatch gate = writerGate;
		if (writes.incrementAndGet() == holdAt && gate != null) {
			try {
				gate.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	};

	@Before
	public void bindService() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		StorageConfig.setupDirectories(app);

		// Robolectric does not create a service on bindService: it hands over the binder given here.
		controller = Robolectric.buildService(MediaPlaybackService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MediaPlaybackService.class), controller.get().onBind(new Intent()));
		MusicUtils.bindToService(app, null);
		idle();
		service = MusicUtils.playbackService;

		IntentFilter filter = new IntentFilter(MediaPlaybackService.ACTION_PLAYER_STOP);
		filter.addAction(MediaPlaybackService.ACTION_UPDATE_PLAY_STATE);
		app.registerReceiver(recorder, filter);
		ShadowAudioTrack.addAudioDataListener(pcmListener);
	}

	@After
	public void tearDown() throws Exception {
		CountDownLatch gate = writerGate;
		if (gate != null) {
			gate.countDown();
		}
		controller.destroy();
		idle();
		ShadowAudioTrack.removeAudioDataListener(pcmListener);
		if (server != null) {
			server.stop(0);
		}
		Thread.sleep(50); // let the stopped writer thread leave
	}

	@Test
	public void localMp3IsDecodedAndReportsLengthAndTimePlayed() throws Exception {
		RingWrapper ring = localRing(copyOfMp3("listen.mp3"));
		holdWriterAt(3);

		listen(ring);
		waitFor(() -> writes.get() == 3);

		assertTrue(service.isPlaying());
		assertSame(ring, service.getCurrentRing());
		assertEquals(1071, service.getPosition(), 2); // the ring's length
		assertEquals(2 * 4096 * 1000 / PCM_BYTES_PER_SECOND, service.getDuration()); // two 4 KB writes played

		writerGate.countDown();
		waitFor(() -> service.getCurrentRing() == null);
		assertFalse(service.isPlaying());
		assertTrue(pcmBytes.get() >= PCM_BYTES_PER_SECOND);
		assertTrue("a tone, not silence", peak > 8000);
		assertEquals(1, intents(MediaPlaybackService.ACTION_PLAYER_STOP).size());
	}

	@Test
	public void pausedMp3ResumesWhereItStopped() throws Exception {
		holdWriterAt(2);
		listen(localRing(copyOfMp3("pause.mp3")));
		waitFor(() -> writes.get() == 2);

		service.pause();
		writerGate.countDown();
		Thread.sleep(200);
		int heard = pcmBytes.get();
		assertFalse(service.isPlaying());
		assertEquals(2 * 4096, heard);
		assertEquals(1071, service.getPosition(), 2);

		service.play();
		waitFor(() -> service.getCurrentRing() == null);
		assertTrue(pcmBytes.get() >= PCM_BYTES_PER_SECOND);
	}

	@Test
	public void localWavGoesToTheSystemPlayer() throws Exception {
		File wav = new File(app.getFilesDir(), "listen.wav");
		Files.write(wav.toPath(), new byte[] { 'R', 'I', 'F', 'F' });
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()),
				new ShadowMediaPlayer.MediaInfo(3000, 0));

		listen(localRing(wav));
		waitFor(() -> service.getPosition() == 3000); // the length the test gave the shadow
		assertTrue(service.isPlaying());
		assertEquals(0, pcmBytes.get()); // not decoded by the app

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1000, service.getDuration());
	}

	/** Playing an online ring from the list is OnlineRingsTest's; here what the buffering bar reads meanwhile. */
	@Test
	public void onlineRingReportsItsBufferingWhileWaitingForData() throws Exception {
		byte[] mp3 = mp3Bytes();
		CountDownLatch rest = new CountDownLatch(1);
		serve("/ring/7.mp3", exchange -> {
			exchange.sendResponseHeaders(200, mp3.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(mp3, 0, 1024);
				out.flush();
				rest.await(5, TimeUnit.SECONDS);
				out.write(mp3, 1024, mp3.length - 1024);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		RingWrapper ring = onlineRing("7", url("/ring/7.mp3"));

		listen(ring);
		// waiting for data with the first KB in the cache: the buffering bar's figures
		waitFor(() -> service.getCurrentRing().position == 1 && service.getCurrentRing().skipCount == 1024);
		assertEquals(mp3.length, service.getCurrentRing().playCount);

		rest.countDown();
		waitFor(() -> service.getCurrentRing() == null);
		Intent stop = intents(MediaPlaybackService.ACTION_PLAYER_STOP).get(0);
		assertEquals(ring.url + "#*#*#*#" + StorageConfig.cacheFile, stop.getStringExtra("path"));
	}

	@Test
	public void aacIsNotDecodedByTheApp() throws Exception {
		// a local file falls back to the system player
		File aac = new File(app.getFilesDir(), "listen.aac");
		Files.write(aac.toPath(), mp3Bytes());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(aac.getPath()),
				new ShadowMediaPlayer.MediaInfo(1500, 0));
		listen(localRing(aac));
		waitFor(() -> service.getPosition() == 1500);

		// an online one is reported corrupt, and nothing plays
		byte[] mp3 = mp3Bytes();
		serve("/ring/8.aac", exchange -> {
			exchange.sendResponseHeaders(200, mp3.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(mp3);
			}
		});
		listen(onlineRing("8", url("/ring/8.aac")));
		waitFor(() -> !states("file_corrupt").isEmpty());

		assertNull(service.getCurrentRing());
		assertFalse(service.isPlaying());
		assertEquals(0, pcmBytes.get());
	}

	@Test
	public void failedDownloadFallsBackToTheSystemPlayer() throws Exception {
		serve("/ring/9.mp3", exchange -> exchange.sendResponseHeaders(404, -1));
		String url = url("/ring/9.mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));

		listen(onlineRing("9", url));
		waitFor(() -> service.isPlaying() && service.getPosition() == 2000);
		assertTrue(states("file_corrupt").isEmpty());
	}

	@Test
	public void secondRingStopsTheFirstAndBroadcastsTheStop() throws Exception {
		RingWrapper first = localRing(copyOfMp3("first.mp3"));
		holdWriterAt(2);
		listen(first);
		waitFor(() -> writes.get() == 2);

		RingWrapper second = localRing(copyOfMp3("second.mp3"));
		listen(second);
		writerGate.countDown();
		idle();

		List<Intent> stops = intents(MediaPlaybackService.ACTION_PLAYER_STOP);
		assertEquals(1, stops.size());
		assertEquals(first.filePath, stops.get(0).getStringExtra("path"));
		assertSame(second, service.getCurrentRing());
		waitFor(() -> service.getCurrentRing() == null);
		// the first ring stopped after its held write; the second played whole
		assertTrue(pcmBytes.get() < 2 * PCM_BYTES_PER_SECOND);
		assertTrue(pcmBytes.get() >= PCM_BYTES_PER_SECOND);
	}

	// ---- helpers

	/** What a "listen" button does. */
	private void listen(RingWrapper ring) throws Exception {
		service.stop();
		service.setRing(ring);
		service.play();
	}

	private void holdWriterAt(int write) {
		holdAt = write;
		writerGate = new CountDownLatch(1);
	}

	private RingWrapper localRing(File file) {
		RingWrapper ring = new RingWrapper();
		ring.onlineFlag = 0;
		ring.filePath = file.getPath();
		ring.title = file.getName();
		return ring;
	}

	private RingWrapper onlineRing(String id, String url) {
		RingWrapper ring = new RingWrapper();
		ring.onlineFlag = 1;
		ring.onlineSongId = id;
		ring.url = url;
		return ring;
	}

	private byte[] mp3Bytes() throws Exception {
		try (InputStream in = getClass().getResourceAsStream("ring.mp3")) {
			return in.readAllBytes();
		}
	}

	private File copyOfMp3(String name) throws Exception {
		File file = new File(app.getFilesDir(), name);
		Files.write(file.toPath(), mp3Bytes());
		return file;
	}

	private void serve(String path, com.sun.net.httpserver.HttpHandler handler) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, handler);
		server.start();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private List<Intent> intents(String action) {
		List<Intent> found = new CopyOnWriteArrayList<Intent>();
		for (Intent intent : broadcasts) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	private List<Intent> states(String state) {
		List<Intent> found = new CopyOnWriteArrayList<Intent>();
		for (Intent intent : intents(MediaPlaybackService.ACTION_UPDATE_PLAY_STATE)) {
			if (state.equals(intent.getStringExtra("state"))) {
				found.add(intent);
			}
		}
		return found;
	}

	private interface Condition {
		boolean holds() throws Exception;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper (broadcasts, player callbacks) until the condition holds. */
	private static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			idle();
			if (condition.holds()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
