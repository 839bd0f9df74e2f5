package com.alnoto.nemo.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.service.EveDownloadService;
import com.alnoto.nemo.standin.MediaStoreProvider;
import com.alnoto.nemo.standin.NemoServer;
import com.alnoto.nemo.util.MusicUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;

/** Downloading an online ring through the download queue and EveDownloadService, then using it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRingTest {

	private static final String RING_ID = "1002"; // a ring of the catalogue (stubs/server/data/nemo)

	private Application app;
	private NemoServer server;
	private ServiceController<EveDownloadService> service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE");
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		StorageConfig.setupDirectories(app);
		server = new NemoServer(0);
		server.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("nemo_server_url", server.url()).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// a ring as the online list holds it; the download asks the server for the file's url
	private EveCategoryEntry entry(int sourceType) {
		EveCategoryEntry entry = new EveCategoryEntry();
		entry.id = RING_ID;
		entry.name = "海边的风";
		entry.singer = "周屿";
		entry.sourceType = sourceType;
		return entry;
	}

	/** Hands the intents started so far to the download service, as the system would. */
	private void deliverServiceIntents() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(EveDownloadService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, 1);
		}
	}

	private Intent broadcast(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (Intent intent : sent) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	private void awaitJobEnd() throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean running = false;
			for (DownloadJob job : AppContext.getInstance().getDownloadList()) {
				running |= job.getState() == DownloadJob.STATE_DOWNLOADING;
			}
			if (!running) {
				return;
			}
			Thread.sleep(50);
		}
	}

	private RingWrapper download(int sourceType) throws InterruptedException {
		AppContext.getInstance().getDatabase().addEntry(entry(sourceType));
		deliverServiceIntents();
		awaitJobEnd();
		for (RingWrapper ring : AppContext.getInstance().getThemeDatabase().getDownloadedRings()) {
			if (RING_ID.equals(ring.onlineSongId)) {
				return ring;
			}
		}
		return null;
	}

	@Test
	public void downloadSavesTheRingListsItAndBroadcasts() throws Exception {
		RingWrapper ring = download(0);

		assertNotNull(ring);
		assertTrue(ring.filePath.startsWith(StorageConfig.downloadDir));
		assertEquals(new File("stubs/server/data/nemo/files/ring.wav").length(), new File(ring.filePath).length());
		assertTrue(ring.mediaStoreId > 0);
		Intent finished = broadcast(EveDownloadService.ACTION_DOWNLOAD_FINISHED);
		assertNotNull(finished);
		assertEquals(RING_ID, finished.getStringExtra("download_finished"));
		assertTrue(AppContext.getInstance().getDownloadList().isEmpty());
	}

	@Test
	public void secondRequestForTheSameRingDoesNotDownloadAgain() throws Exception {
		download(0);
		shadowOf(app).clearBroadcastIntents();
		server.stop(); // a second download would now fail and stay in the list

		RingWrapper ring = download(0);

		assertNotNull(ring);
		assertNull(broadcast(EveDownloadService.ACTION_DOWNLOAD_FINISHED));
		assertTrue(AppContext.getInstance().getDownloadList().isEmpty());
	}

	@Test
	public void failedDownloadLeavesNoFinishedFile() throws Exception {
		server.stop();

		RingWrapper ring = download(0);

		assertNull(ring);
		assertNull(broadcast(EveDownloadService.ACTION_DOWNLOAD_FINISHED));
		DownloadJob job = AppContext.getInstance().getDownloadList().get(0);
		assertFalse(job.getState() == DownloadJob.STATE_FINISHED);
		File[] left = new File(StorageConfig.downloadDir).listFiles();
		assertEquals(0, left == null ? 0 : left.length);
	}

	@Test
	public void ringSetAsRingtoneNotificationAndAlarmReadsBack() throws Exception {
		int flags = MusicUtils.FLAG_RINGTONE | MusicUtils.FLAG_NOTIFICATION | MusicUtils.FLAG_ALARM;

		RingWrapper ring = download(flags);

		Uri expected = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ring.mediaStoreId);
		assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertEquals(ring.filePath, AppContext.getCurrentRingtonePath());
	}
}
