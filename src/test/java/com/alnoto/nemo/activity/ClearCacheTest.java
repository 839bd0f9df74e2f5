package com.alnoto.nemo.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.StorageConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** "Clear cache" on the More screen empties the app's cache folders. */
@RunWith(RobolectricTestRunner.class)
public class ClearCacheTest {

	@Test
	public void clearCacheRemovesTheCachedFiles() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE");
		StorageConfig.setupDirectories(app);
		File[] cached = { new File(StorageConfig.cacheFile), new File(StorageConfig.imageDir, "singer_1.jpg"),
				new File(StorageConfig.cacheDir, "list.json") };
		for (File file : cached) {
			assertTrue(file.createNewFile());
		}
		File download = new File(StorageConfig.downloadDir, "Nemo Band - Blue Bells.mp3");
		assertTrue(download.createNewFile());

		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		more.findViewById(R.id.textClearCache).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int id : new int[] { R.id.button1, R.id.button2, R.id.button3 }) {
			Button button = (Button) confirm.findViewById(id);
			if ("确定".contentEquals(button.getText())) {
				button.performClick();
			}
		}
		for (int i = 0; i < 100 && cached[0].exists(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}

		for (File file : cached) {
			assertFalse(file.getPath(), file.exists());
		}
		assertTrue(new File(StorageConfig.musicCacheDir).isDirectory());
		assertTrue(download.exists());
	}
}
