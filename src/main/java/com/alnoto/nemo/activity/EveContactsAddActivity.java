package com.alnoto.nemo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.contacts.ContactsManager;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.view.EveContactsListView;
import com.alnoto.nemo.widget.CustomToast;

import java.util.ArrayList;

/**
 * Picks contacts. Without extras they join the contacts with own rings; with "media_store_id" that
 * ring is set for them (and for the ring types in "type"); with "online_category" the online ring is
 * downloaded first and then set for them.
 */
public class EveContactsAddActivity extends EveBaseActivity {

	private EveContactsListView contactsView;
	private int typeFlags;
	private long mediaStoreId;
	private EveCategoryEntry onlineEntry;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		typeFlags = getIntent().getIntExtra("type", 0);
		mediaStoreId = getIntent().getLongExtra("media_store_id", 0);
		onlineEntry = getIntent().getParcelableExtra("online_category");
		boolean forRing = mediaStoreId > 0 || onlineEntry != null;
		contactsView = new EveContactsListView(this, EveContactsListView.MODE_DEFAULT, forRing);
		setContentView(contactsView);
		setTitle("选择联系人");
		if (mediaStoreId > 0) {
			contactsView.setCurrentRing(mediaStoreId);
		}
		setRightButton(getString(R.string.dialog_ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyToSelected();
			}
		});
		contactsView.registerReceiver();
	}

	private void applyToSelected() {
		ArrayList<Long> ids = contactsView.getSelectedContacts();
		if (ids.size() == 0) {
			CustomToast.makeToast(this, "请选择联系人", Toast.LENGTH_SHORT).show();
			return;
		}
		ContactsManager manager = ContactsManager.getInstance(this);
		long[] idList = new long[ids.size()];
		for (int i = 0; i < idList.length; i++) {
			idList[i] = ids.get(i);
			manager.addContact(idList[i]);
			if (mediaStoreId > 0) {
				manager.setRingtoneId(idList[i], mediaStoreId);
			}
		}
		if (onlineEntry != null) {
			onlineEntry.idList = idList;
			AppContext.getInstance().getDownloadJobs().addEntry(onlineEntry);
		} else if (mediaStoreId > 0) {
			MusicUtils.setAllRingtones(this, mediaStoreId, true, typeFlags);
			CustomToast.makeToast(this, "铃声设置成功", Toast.LENGTH_SHORT).show();
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		contactsView.unregisterReceiver();
		super.onDestroy();
	}
}
