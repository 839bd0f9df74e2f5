package com.alnoto.nemo.activity;

import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * On a device the external storage lies under /storage, which MediaStore maps to the external
 * volume; Robolectric's external storage lies elsewhere, so MediaStore.getVolumeName (behind
 * getContentUriForPath) would call its files "internal" while the app scans the external volume.
 * This gives MediaStore the device's answer.
 */
@Implements(MediaStore.class)
public class ShadowMediaStoreVolumes {

	@Implementation
	public static String getVolumeName(File path) {
		return path.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())
				? MediaStore.VOLUME_EXTERNAL : MediaStore.VOLUME_INTERNAL;
	}
}
