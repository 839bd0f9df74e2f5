/*
 * Shows the contacts held by the shared ContactsManager in a list, with one placeholder entry
 * appended at the end, and lets each entry open a ringtone picker, reset its ringtone or open the
 * add-contact screen. If the manager is not available yet at construction, a handler re-checks
 * every 200 ms until it is, then dismisses the activity's processing dialog and loads. Loading
 * replaces any listener registered earlier with one whose callbacks collapse the expanded item and
 * rebuild the list. The hosting activity hands the picked ringtone back through setContactRing,
 * which applies it to the entry the adapter reports as expanded.
 */
package com.alnoto.nemo.view;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.EveBaseActivity;
import com.alnoto.nemo.activity.EveContactsAddActivity;
import com.alnoto.nemo.activity.EveRingToneActivity;
import com.alnoto.nemo.adapter.ContactEntryAdapter;
import com.alnoto.nemo.api.EveContacts;
import com.alnoto.nemo.contacts.ContactsManager;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.widget.EveListView;

import java.util.ArrayList;

public class EveContactsMgrView extends LinearLayout {
	/**
	 * Passed to startActivityForResult for the ringtone picker, so the activity's result handling
	 * can recognise the picker's reply.
	 */
	public static final int RINGTONE_REQUEST_CODE = 100;
	private static final int MSG_CHECK_CONTACTS = 0;
	private EveListView listView;
	private EveBaseActivity activity;
	private ContactEntryAdapter adapter;
	private EveContacts addContact;
	private boolean loadingShown = false;
	private ArrayList<EveContacts> contacts;
	private ContactsManager.ContactsListener contactsListener;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final int what = msg.what;
			switch (what) {
			case MSG_CHECK_CONTACTS:
				// Clears any other queued check so that only one polling message is pending at a
				// time.
				removeMessages(MSG_CHECK_CONTACTS);
				if (AppContext.contactsManager == null) {
					sendEmptyMessageDelayed(MSG_CHECK_CONTACTS, 200);
				} else {
					// Dismisses the dialog that showLoadingDialog may have opened while the
					// manager was unavailable.
					activity.showProcessingDialog(false);
					loadContacts();
				}
				break;
			}
		}

	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
	};

	public EveContactsMgrView(Context context) {
		this(context, null);
	}

	public EveContactsMgrView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be an EveBaseActivity, or this cast throws ClassCastException.
		activity = (EveBaseActivity) context;
		View view = inflate(context, R.layout.eve_contacts_mgr_view, this);
		this.listView = (EveListView) view.findViewById(R.id.favoriteListView);
		listView.setOnItemClickListener(itemClickListener);
		// This entry is appended to every rebuilt list and passed to the adapter as its selected
		// contact.
		addContact = new EveContacts();
		addContact.displayName = "添加联系人";

		if (AppContext.contactsManager == null) {
			handler.sendEmptyMessageDelayed(MSG_CHECK_CONTACTS, 200);
		} else {
			loadContacts();
		}

	}

	/**
	 * Stops the 200 ms polling; otherwise the handler keeps re-posting until the manager appears.
	 */
	public void cancelPendingCheck() {
		handler.removeMessages(MSG_CHECK_CONTACTS);
	}

	public void showLoadingDialog() {
		if (loadingShown) {
			return;
		}
		// The flag is never cleared, so the dialog is requested at most once for each view.
		loadingShown = true;
		if (AppContext.contactsManager == null) {
			activity.showProcessing(true, true).setMessage("联系人列表正在初始化中...");
		}
	}

	public void loadContacts() {
		if (AppContext.contactsManager == null) {
			Logger.info("EveContactsMgrView", "initList mContacts not ready");
			return;
		}
		// Unregisters the previous listener so that repeated loads do not stack duplicate
		// callbacks.
		AppContext.contactsManager.removeListener(contactsListener);
		contactsListener = new ContactsManager.ContactsListener() {

			@Override
			public void onChanged(ContactsManager cm, EveContacts contact) {
				// Expansion is reset before rebuilding because positions can shift, and a kept
				// index could then point at a different contact.
				adapter.resetExpanded();
				refreshList();

			}

			@Override
			public void onRemoved(ContactsManager cm, EveContacts contact) {
				adapter.resetExpanded();
				refreshList();

			}

			@Override
			public void onAdded(ContactsManager cm, EveContacts contact) {
				adapter.resetExpanded();
				refreshList();

			}

			@Override
			public void onDeleted(ContactsManager cm, long contactId) {

				adapter.resetExpanded();
				refreshList();

			}
		};
		AppContext.contactsManager.addListener(contactsListener);
		refreshList();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unregisters so the manager no longer calls into a view that has left the window.
		if (AppContext.contactsManager != null)
			AppContext.contactsManager.removeListener(contactsListener);
	}

	public void refreshList() {
		if (AppContext.contactsManager == null) {
			Logger.info("EveContactsMgrView", "initList mContacts not ready");
			return;
		}
		final String TAG = "EveContactsMgrView";
		Logger.info(TAG, "initList");
		// Copies the list so the placeholder is not added to the manager's own list; three
		// contacts give four items, with the placeholder at index 3.
		contacts = new ArrayList<EveContacts>(
				AppContext.contactsManager.getContacts());
		contacts.add(addContact);
		setupAdapter();
	}

	private void setupAdapter() {
		// The adapter is built only once; later refreshes only replace its items and action
		// listener.
		if (adapter == null) {
			adapter = new ContactEntryAdapter(activity);
			adapter.attachListView(listView);
			adapter.setSelectedContact(addContact);
		}
		adapter.setItems(contacts);
		ContactEntryAdapter.EntryActionListener actionListener = new ContactEntryAdapter.EntryActionListener() {
			@Override
			public void onEntryAction(int position, int action) {
				EveContacts contact = adapter.getItem(position);
				// actions: 1 = set ringtone, 2 = reset to default ringtone, 3 = add contact
				if (3 != action) {
					// Expanding the touched item is what lets setContactRing find this contact
					// once the picker returns.
					adapter.expandItem(position);
				}
				switch (action) {
				case 1:
					// When the contact can no longer be loaded, it is removed from the manager and
					// no picker is opened.
					if (EveContacts.loadContactById(activity,
							contact.contactId) == null) {
						ContactsManager cm = ContactsManager
								.getInstance(activity);
						cm.removeContact(contact.contactId, true);
						return;
					}

					Intent intent = new Intent();
					intent.setClass(activity, EveRingToneActivity.class);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
							RingtoneManager.TYPE_RINGTONE);
					// Preselects the contact's own ringtone, or the system default when it has
					// none.
					if (contact.ringtoneUri != null) {
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
								Uri.parse(contact.ringtoneUri));
					} else {
						intent.putExtra(
								RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
								Settings.System.DEFAULT_RINGTONE_URI);
					}
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,
							false);
					// These app-specific extras switch off the picker's online options.
					intent.putExtra("com.alnoto.nemo.showonline", false);
					intent.putExtra("com.alnoto.ringtoneplug.online", false);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
							Settings.System.DEFAULT_RINGTONE_URI);
					activity.startActivityForResult(intent,
							EveContactsMgrView.RINGTONE_REQUEST_CODE);
					break;
				case 2:
					ContactsManager cm = ContactsManager.getInstance(activity);
					cm.resetRingtone(contact.contactId);
					break;
				case 3:
					Intent intent2 = new Intent(AppContext.getApplication(),
							EveContactsAddActivity.class);
					activity.startActivity(intent2);
					break;
				}
			}
		};
		adapter.setActionListener(actionListener);
		listView.setAdapter(adapter);

	}

	public void setContactRing(Uri ringtoneUri) {
		// Relies on the item expanded by action 1; a list change in the meantime resets expansion
		// through the listener callbacks.
		int position = adapter.getExpandedIndex();
		EveContacts contact = adapter.getItem(position);
		ContactsManager cm = ContactsManager.getInstance(activity);
		cm.setRingtoneUri(contact.contactId, ringtoneUri);
	}
}
