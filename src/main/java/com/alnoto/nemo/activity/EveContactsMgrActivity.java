package com.alnoto.nemo.activity;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.alnoto.nemo.view.EveContactsMgrView;

/**
 * 联系人铃声: the contacts with their own rings; a ring picked in EveRingToneActivity goes to the
 * contact whose row is open.
 */
public class EveContactsMgrActivity extends EveBaseActivity {

	private EveContactsMgrView contactsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contactsView = new EveContactsMgrView(this);
		setContentView(contactsView);
		setTitle("联系人铃声");
		contactsView.showLoadingDialog();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == EveContactsMgrView.RINGTONE_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				contactsView.setContactRing(uri);
			}
		}
	}

	@Override
	protected void onDestroy() {
		contactsView.cancelPendingCheck();
		super.onDestroy();
	}
}
