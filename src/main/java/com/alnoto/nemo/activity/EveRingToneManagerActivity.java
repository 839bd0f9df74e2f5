package com.alnoto.nemo.activity;

import android.content.ContentUris;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.view.EveRingToneManagerView;

/**
 * 铃声管理: the current ringtones (each opens the picker), downloads in progress and my rings.
 */
public class EveRingToneManagerActivity extends EveBaseActivity {

	private EveRingToneManagerView managerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		managerView = new EveRingToneManagerView(this);
		setContentView(managerView);
	}

	/** The picker (EveRingToneActivity) was started with the ringtone type as request code. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		int flag = toRingFlag(requestCode);
		if (uri == null || flag == 0) {
			return;
		}
		boolean external = !uri.toString().startsWith(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString());
		MusicUtils.setAllRingtones(this, ContentUris.parseId(uri), external, flag);
	}

	/** Maps a RingtoneManager type (or a vendor type of MusicUtils) to the MusicUtils.FLAG_* bit. */
	static int toRingFlag(int type) {
		if (type == MusicUtils.ringtoneType2) {
			return MusicUtils.FLAG_RINGTONE2;
		} else if (type == MusicUtils.notificationType2) {
			return MusicUtils.FLAG_NOTIFICATION2;
		} else if (type == MusicUtils.smsType) {
			return MusicUtils.FLAG_SMS;
		} else if (type == RingtoneManager.TYPE_RINGTONE) {
			return MusicUtils.FLAG_RINGTONE;
		} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
			return MusicUtils.FLAG_NOTIFICATION;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			return MusicUtils.FLAG_ALARM;
		}
		return 0;
	}

	@Override
	protected void onDestroy() {
		managerView.release();
		super.onDestroy();
	}
}
