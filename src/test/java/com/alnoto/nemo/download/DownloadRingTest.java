package com.alnoto.nemo.download;

import static com.alnoto.nemo.activity.Screens.await;
import static com.alnoto.nemo.activity.Screens.broadcasts;
import static com.alnoto.nemo.activity.Screens.rowAction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.AppTest;
import com.alnoto.nemo.activity.Screens;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.service.EveDownloadService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.List;

/** The online list's download and set-as-ringtone buttons, through EveDownloadService and the database. */
public class DownloadRingTest extends AppTest {

	private ServiceController<EveDownloadService> service;
	private ListView list;
	private JSONObject ring; // the first ring of the online tab's first category

	@Before
	public void setUp() throws Exception {
		list = firstCategoryList(onlineTab());
		ring = ring(category("key", "nemo_remen").getJSONArray("items").getString(0));
	}

	/** Hands the intents started so far for the download service to it, as the system would. */
	private void deliverServiceIntents() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (!EveDownloadService.class.getName().equals(intent.getComponent().getClassName())) {
				continue;
			}
			if (service == null) {
				service = Robolectric.buildService(EveDownloadService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, 1);
		}
	}

	/** Presses the row's button, lets the service take what it was sent and waits for its download to end. */
	private RingWrapper press(int button) throws Exception {
		rowAction(list, ring.getString("name"), button);
		return awaitDownload();
	}

	private RingWrapper awaitDownload() throws Exception {
		deliverServiceIntents();
		await(() -> {
			for (DownloadJob job : AppContext.getInstance().getDownloadList()) {
				if (job.getState() == DownloadJob.STATE_DOWNLOADING) {
					return false;
				}
			}
			return true;
		});
		for (RingWrapper downloaded : AppContext.getInstance().getThemeDatabase().getDownloadedRings()) {
			if (ring.getString("id").equals(downloaded.onlineSongId)) {
				return downloaded;
			}
		}
		return null;
	}

	@Test
	public void downloadSavesTheRingListsItAndBroadcasts() throws Exception {
		RingWrapper downloaded = press(R.id.btnDownRing);

		assertNotNull(downloaded);
		assertTrue(downloaded.filePath.startsWith(StorageConfig.downloadDir));
		assertEquals(new File("stubs/server/data/nemo/files", ring.getString("file")).length(),
				new File(downloaded.filePath).length());
		assertTrue(downloaded.mediaStoreId > 0);
		List<Intent> finished = broadcasts(EveDownloadService.ACTION_DOWNLOAD_FINISHED);
		assertEquals(1, finished.size());
		assertEquals(ring.getString("id"), finished.get(0).getStringExtra("download_finished"));
		assertTrue(AppContext.getInstance().getDownloadList().isEmpty());
	}

	@Test
	public void secondRequestForTheSameRingDoesNotDownloadAgain() throws Exception {
		// pressed twice before the service takes the first
		rowAction(list, ring.getString("name"), R.id.btnDownRing);
		RingWrapper downloaded = press(R.id.btnDownRing);
		assertNotNull(downloaded);
		assertEquals(1, broadcasts(EveDownloadService.ACTION_DOWNLOAD_STARTED).size());

		// pressed once it is downloaded, with the server gone
		nemo.stop();
		press(R.id.btnDownRing);
		assertEquals(1, broadcasts(EveDownloadService.ACTION_DOWNLOAD_STARTED).size());
		assertEquals(1, new File(StorageConfig.downloadDir).listFiles().length);
		assertTrue(AppContext.getInstance().getDownloadList().isEmpty());
	}

	@Test
	public void failedDownloadLeavesNoFinishedFile() throws Exception {
		nemo.stop();

		assertNull(press(R.id.btnDownRing));

		assertTrue(broadcasts(EveDownloadService.ACTION_DOWNLOAD_FINISHED).isEmpty());
		DownloadJob job = AppContext.getInstance().getDownloadList().get(0);
		assertFalse(job.getState() == DownloadJob.STATE_FINISHED);
		File[] left = new File(StorageConfig.downloadDir).listFiles();
		assertEquals(0, left == null ? 0 : left.length);
	}

	@Test
	public void ringSetAsRingtoneNotificationAndAlarmReadsBack() throws Exception {
		rowAction(list, ring.getString("name"), R.id.btnToRingtone);
		Dialog choices = Screens.dialog();
		for (int box : new int[] {R.id.ringtoneCheckBox, R.id.notificationCheckBox, R.id.alarmCheckBox}) {
			choices.findViewById(box).performClick();
		}
		choices.findViewById(R.id.button2).performClick(); // 确定
		Screens.idle();
		RingWrapper downloaded = awaitDownload();

		Uri expected = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, downloaded.mediaStoreId);
		assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertEquals(downloaded.filePath, AppContext.getCurrentRingtonePath());
	}
}
