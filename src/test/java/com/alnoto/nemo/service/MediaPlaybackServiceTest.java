package com.alnoto.nemo.service;

import static com.alnoto.nemo.activity.Screens.await;
import static com.alnoto.nemo.activity.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.alnoto.nemo.activity.AppTest;
import com.alnoto.nemo.activity.Screens;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.util.MusicUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
public class MediaPlaybackServiceTest extends AppTest {

	/** ring.mp3: 1 s of 440 Hz, mono 22050 Hz, 32 kbit/s: 41 frames, 4284 bytes, 1071 ms. */
	private static final int PCM_BYTES_PER_SECOND = 22050 * 2;

	private MediaPlaybackService2 service;
	private HttpServer server;
	private Screens.Pcm pcm;

	@Before
	public void bindService() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		StorageConfig.setupDirectories(app);
		MusicUtils.bindToService(app, null);
		idle();
		service = MusicUtils.playbackService;

		pcm = new Screens.Pcm();
	}

	/** The ring stops; its writer thread ends before the next test listens. */
	@After
	public void tearDown() throws Exception {
		service.stop();
		pcm.close();
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void localMp3IsDecodedAndReportsLengthAndTimePlayed() throws Exception {
		RingWrapper ring = localRing(copyOfMp3("listen.mp3"));
		pcm.hold(3);

		listen(ring);
		await(() -> pcm.writes.get() == 3);

		assertTrue(service.isPlaying());
		assertSame(ring, service.getCurrentRing());
		assertEquals(1071, service.getDuration(), 2); // the ring's length
		assertEquals(2 * 4096 * 1000 / PCM_BYTES_PER_SECOND, service.getPosition()); // two 4 KB writes played

		pcm.release();
		await(() -> service.getCurrentRing() == null);
		assertFalse(service.isPlaying());
		assertTrue(pcm.bytes.get() >= PCM_BYTES_PER_SECOND);
		assertTrue("a tone, not silence", pcm.peak > 8000);
		assertEquals(1, Screens.broadcasts(MediaPlaybackService.ACTION_PLAYER_STOP).size());
	}

	@Test
	public void pausedMp3ResumesWhereItStopped() throws Exception {
		pcm.hold(2);
		listen(localRing(copyOfMp3("pause.mp3")));
		await(() -> pcm.writes.get() == 2);

		service.pause();
		pcm.release();
		await(() -> pcm.writer.getState() == Thread.State.WAITING); // the paused writer waits to be resumed
		int heard = pcm.bytes.get();
		assertFalse(service.isPlaying());
		assertEquals(2 * 4096, heard);
		assertEquals(1071, service.getDuration(), 2);

		service.play();
		await(() -> service.getCurrentRing() == null);
		assertTrue(pcm.bytes.get() >= PCM_BYTES_PER_SECOND);
	}

	@Test
	public void localWavGoesToTheSystemPlayer() throws Exception {
		File wav = new File(app.getFilesDir(), "listen.wav");
		Files.write(wav.toPath(), new byte[] { 'R', 'I', 'F', 'F' });
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()),
				new ShadowMediaPlayer.MediaInfo(3000, 0));

		listen(localRing(wav));
		await(() -> service.getDuration() == 3000); // the length the test gave the shadow
		assertTrue(service.isPlaying());
		assertEquals(0, pcm.bytes.get()); // not decoded by the app

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1000, service.getPosition());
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
		await(() -> service.getCurrentRing().position == 1 && service.getCurrentRing().skipCount == 1024);
		assertEquals(mp3.length, service.getCurrentRing().playCount);

		rest.countDown();
		await(() -> service.getCurrentRing() == null);
		Intent stop = Screens.broadcasts(MediaPlaybackService.ACTION_PLAYER_STOP).get(0);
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
		await(() -> service.getDuration() == 1500);

		// an online one is reported corrupt, and nothing plays
		byte[] mp3 = mp3Bytes();
		serve("/ring/8.aac", exchange -> {
			exchange.sendResponseHeaders(200, mp3.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(mp3);
			}
		});
		listen(onlineRing("8", url("/ring/8.aac")));
		await(() -> !states("file_corrupt").isEmpty());

		assertNull(service.getCurrentRing());
		assertFalse(service.isPlaying());
		assertEquals(0, pcm.bytes.get());
	}

	@Test
	public void failedDownloadFallsBackToTheSystemPlayer() throws Exception {
		serve("/ring/9.mp3", exchange -> exchange.sendResponseHeaders(404, -1));
		String url = url("/ring/9.mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));

		listen(onlineRing("9", url));
		await(() -> service.isPlaying() && service.getDuration() == 2000);
		assertTrue(states("file_corrupt").isEmpty());
	}

	@Test
	public void secondRingStopsTheFirstAndBroadcastsTheStop() throws Exception {
		RingWrapper first = localRing(copyOfMp3("first.mp3"));
		pcm.hold(2);
		listen(first);
		await(() -> pcm.writes.get() == 2);

		RingWrapper second = localRing(copyOfMp3("second.mp3"));
		listen(second);
		pcm.release();
		idle();

		List<Intent> stops = Screens.broadcasts(MediaPlaybackService.ACTION_PLAYER_STOP);
		assertEquals(1, stops.size());
		assertEquals(first.filePath, stops.get(0).getStringExtra("path"));
		assertSame(second, service.getCurrentRing());
		await(() -> service.getCurrentRing() == null);
		// the first ring stopped after its held write; the second played whole
		assertTrue(pcm.bytes.get() < 2 * PCM_BYTES_PER_SECOND);
		assertTrue(pcm.bytes.get() >= PCM_BYTES_PER_SECOND);
	}

	// ---- helpers

	/** What a "listen" button does. */
	private void listen(RingWrapper ring) throws Exception {
		service.stop();
		service.setRing(ring);
		service.play();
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

	private List<Intent> states(String state) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : Screens.broadcasts(MediaPlaybackService.ACTION_UPDATE_PLAY_STATE)) {
			if (state.equals(intent.getStringExtra("state"))) {
				found.add(intent);
			}
		}
		return found;
	}
}
