/*
 * Holds three in-memory contact lists: the set returned by getContacts, loaded from the app's
 * theme database and kept sorted, the device's contacts, and recent callers. It keeps these lists
 * consistent as ringtones are set, reset or found missing. One instance is built on the first
 * getInstance call, and its constructor loads the three lists in turn. Each change writes the
 * ringtone through MusicUtils, reloads the contact, copies its ringtone fields into every list or
 * removes it by id, and then calls each registered ContactsListener. A broadcast receiver, active
 * between registerReceiver and unregisterReceiver, moves contacts whose ringtone file was deleted
 * back to the default ringtone.
 */
package com.alnoto.nemo.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.api.EveContacts;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.widget.CustomToast;

import java.util.ArrayList;
import java.util.Collections;

//联系人中心
public class ContactsManager {
    /**
     * Created lazily by getInstance; the Context from the first call is kept, and Context
     * arguments on later calls are ignored.
     */
    private static ContactsManager instance;
    private Context context;
    private ArrayList<EveContacts> contactList;
    private ArrayList<EveContacts> localContacts;
    private ArrayList<EveContacts> secondaryContacts;
    
    /**
     * Callbacks run in registration order, and a listener added twice is called twice.
     */
    private ArrayList<ContactsListener> listeners = new ArrayList<ContactsManager.ContactsListener>();
    
    /**
     * onDeleted carries only an id because the contact could not be loaded. onChanged receives
     * null after the recent-call list loads.
     */
    public static interface ContactsListener {
    	void onAdded(ContactsManager manager, EveContacts contact);
    	void onRemoved(ContactsManager manager, EveContacts contact);
    	void onDeleted(ContactsManager manager, long contactId);
    	void onChanged(ContactsManager manager, EveContacts contact);
    }
    
	public static ContactsManager getInstance(Context context) {
        if (instance == null) {
            instance = new ContactsManager(context);
        }
        return instance;
    }

    /**
     * The listener list is still empty here, so the notifyChanged(null) in loadSecondaryContacts
     * reaches no one during construction.
     */
    private ContactsManager(Context context) {
    	this.context = context;
    	Logger.info("Contacts", "Contacts init start.");
    	loadContactList();
    	loadLocalContacts();
    	loadSecondaryContacts();
    	Logger.info("Contacts", "Contacts init complete.");
    }
    
    private void loadContactList() {
		contactList = AppContext.getInstance().getThemeDatabase().getContacts();
	}
    
    private void loadLocalContacts() {
		// A failed load leaves an empty list rather than null, so the loops below can always
		// iterate.
		try {
			localContacts = EveContacts.loadContacts(context);
		} catch(Exception e) {
			localContacts = new ArrayList<EveContacts>();
		}
	}
    
    private void loadSecondaryContacts() {
		try {
			secondaryContacts = EveContacts.loadRecentCalls(context);
		} catch(Exception e) {
			secondaryContacts = new ArrayList<EveContacts>();
		}
		notifyChanged(null);
	}
    
    public void addListener(ContactsListener listener) {
    	listeners.add(listener);
    }
    
    public void removeListener(ContactsListener listener) {
    	listeners.remove(listener);
    }
    
    private void notifyAdded(EveContacts contact) {
    	for(ContactsListener listener : listeners) {
			listener.onAdded(this, contact);
		}
    }
    
    private void notifyRemoved(EveContacts contact) {
    	for(ContactsListener listener : listeners) {
			listener.onRemoved(this, contact);
		}
    }
    
    private void notifyChanged(EveContacts contact) {
    	for(ContactsListener listener : listeners) {
			listener.onChanged(this, contact);
		}
    }
    
    private void notifyDeleted(long contactId) {
    	for(ContactsListener listener : listeners) {
			listener.onDeleted(this, contactId);
		}
    }
    
    //获取已设置铃声的联系人列表
	public ArrayList<EveContacts> getContacts() {
		return contactList;
	}
	
	//是否包含联系人Id
	public boolean containsContact(long contactId) {
		// Linear scan by id; an empty contactList gives false.
		for(EveContacts contact : contactList) {
			if(contact.contactId == contactId) return true;
		}
		return false;
	}
	
	//添加联系人
	public boolean addContact(long contactId) {
		// An id already present returns true without reloading or notifying.
		if(containsContact(contactId)) return true;
		AppContext.getInstance().getThemeDatabase().deleteDownloadById(contactId);
		EveContacts contact = EveContacts.loadContactById(context, contactId);
		// The contact no longer loads. It cannot be in contactList, since containsContact was
		// false, so only the other two lists are purged.
		if(contact == null) {
			showNotFound(contactId);
			removeById(contactId, secondaryContacts);
			removeById(contactId, localContacts);
			notifyDeleted(contactId);
			return false;
		}
			
		contactList.add(contact);
		// Keeps contactList ordered by EveContacts.COMPARATOR after each insertion.
		Collections.sort(contactList, EveContacts.COMPARATOR);
		notifyAdded(contact);
		return true;
	}
	
	//恢复铃声到默认
	public void resetRingtone(long contactId) {
		AppContext.getInstance().getThemeDatabase().removeRingById(contactId);
		for(EveContacts contact : contactList) {
			if(contact.contactId == contactId) {
				Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				// The default is written back, with a toast, only when a ringtone URI exists and
				// differs from the system default. Either way the contact leaves contactList.
				if(contact.ringtoneUri != null && !contact.ringtoneUri.equals(uri.toString())) {
					contact.ringtoneUri = uri.toString();
					updateAll(contact);
					MusicUtils.setContactRingtoneFromUri(AppContext.getApplication(), uri, contactId);
					CustomToast.makeToast(AppContext.getApplication(), "\"" + contact.displayName + "\"" + "的铃声已恢复为默认铃声", Toast.LENGTH_SHORT).show();
				}
				// Removing inside the for-each is safe only because break follows immediately.
				contactList.remove(contact);
				notifyRemoved(contact);
				break;
			}
		}
	}
	
	//通过URI设置铃声
	public boolean setRingtoneUri(long contactId, Uri uri) {
		// The system ringtone is written first, then the contact is reloaded to read back the
		// stored values. A contact absent from contactList is not added here.
		MusicUtils.setContactRingtoneFromUri(context, uri, contactId);
		EveContacts contact = EveContacts.loadContactById(context, contactId);
		if(contact == null) {
			showNotFound(contactId);
			removeFromAll(contactId);
			notifyDeleted(contactId);
			return false;
		}
		updateAll(contact);
		notifyChanged(contact);
		return true;
	}
	
	//通过铃声Id设置铃声
	public boolean setRingtoneId(long contactId, long ringtoneId) {
		MusicUtils.setContactRingtone(context, ringtoneId, contactId);
		EveContacts contact = EveContacts.loadContactById(context, contactId);
		if(contact == null) {
			showNotFound(contactId);
			removeFromAll(contactId);
			notifyDeleted(contactId);
			return false;
		}
		updateAll(contact);
		notifyChanged(contact);
		return true;
	}
	
	//从集合删除联系人
	private void removeFromAll(long contactId) {
		removeById(contactId, secondaryContacts);
		removeById(contactId, localContacts);
		removeById(contactId, contactList);
	}
	
	private void updateAll(EveContacts contact) {
		updateInList(contact, contactList);
		updateInList(contact, secondaryContacts);
		updateInList(contact, localContacts);
	}
	
	/**
	 * Only the first entry with the same id is updated, and only its three ringtone fields change.
	 */
	private void updateInList(EveContacts contact, ArrayList<EveContacts> list) {
		for(EveContacts item : list) {
			if(item.contactId == contact.contactId ) {
				item.ringtonePath = contact.ringtonePath;
				item.ringtoneName = contact.ringtoneName;
				item.ringtoneUri = contact.ringtoneUri;
				break;
			}
		}
	}
	
	
	private void removeAllFrom(ArrayList<EveContacts> contacts, ArrayList<EveContacts> list) {
		for(EveContacts contact : contacts) {
			removeFromList(contact, list);
		}
	}
	
	private void removeFromList(EveContacts contact, ArrayList<EveContacts> list) {
		removeById(contact.contactId, list);
	}
	
	
	/**
	 * Removes at most one entry. The break avoids continuing the iteration after the list was
	 * modified.
	 */
	private void removeById(long contactId, ArrayList<EveContacts> list) {
		for(EveContacts contact : list) {
			if(contactId == contact.contactId) {
				list.remove(contact);
				break;
			}
		}
	}
	
	//返回本地联系人，可排除已设置铃声的联系人
	public ArrayList<EveContacts> getLocalList(boolean hasName) {
		// Returns a copy, so callers can change it. With hasName false, ids in contactList are
		// dropped: local ids {1,2,3} with contactList {2} give {1,3}.
		ArrayList<EveContacts> result = new ArrayList<EveContacts>(localContacts);
		if(!hasName) {
			removeAllFrom(getContacts(), result);
		}
		return result;
	}
	
	
	//返回第二组联系人，可排除已设置铃声的联系人
	public ArrayList<EveContacts> getSecondaryList(boolean hasName) {
		// Same filtering as getLocalList, applied to a copy of the recent-call list.
		ArrayList<EveContacts> result = new ArrayList<EveContacts>(secondaryContacts);
		if(!hasName) {
			removeAllFrom(getContacts(), result);
		}
		return result;
	}
	
	
	//从所有列表删除联系人
	public void removeContact(long contactId, boolean showMessage) {
		// Purges the id from every list, even when it is in none, and still sends onDeleted.
		if(showMessage)  showNotFound(contactId);
		removeById(contactId, secondaryContacts);
		removeById(contactId, localContacts);
		removeById(contactId, contactList);
		notifyDeleted(contactId);
	}
	
	/**
	 * The display name comes from localContacts. If the id is not there, a generic message is
	 * shown.
	 */
	private void showNotFound(long contactId) {
		for(EveContacts local : localContacts) {
			if(local.contactId == contactId) {
				CustomToast.makeToast(context, "联系人\"" + local.displayName + "\"不存在", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		CustomToast.makeToast(context, "联系人不存在", Toast.LENGTH_SHORT).show();
	}
	
	/** 本地删除铃声广播 */
	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.alnoto.nemo.deletefile")) {
				RingWrapper item = intent.getParcelableExtra("song");
				if (item != null) {
					// iterate over a copy, entries may be removed inside the loop
					for (EveContacts contact : new ArrayList<EveContacts>(contactList)) {
						if (contact.ringtonePath != null
								&& contact.ringtonePath.equals(item.filePath)) {
							// Sets the contact to the system default ringtone, then reloads it to
							// pick up the values actually stored.
							MusicUtils.setContactRingtoneFromUri(ContactsManager.this.context, Settings.System.DEFAULT_RINGTONE_URI, contact.contactId);
							EveContacts mainItem = EveContacts.loadContactById(ContactsManager.this.context, contact.contactId);
							if(mainItem == null) {
								// removeContact changes contactList, which is why the loop
								// iterates over a copy.
								removeContact(contact.contactId, false);
								continue;
							}
							// Updates only the contactList entry; the local and recent-call
							// entries keep their old ringtone fields.
							contact.ringtonePath = mainItem.ringtonePath;
							contact.ringtoneName = mainItem.ringtoneName;
							contact.ringtoneUri = mainItem.ringtoneUri;
							notifyChanged(contact);
						}
					}
				}
			}
		}
	};

	/**
	 * Must be paired with unregisterReceiver on the same context. Registering twice without
	 * unregistering registers the receiver again.
	 */
	public void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.alnoto.nemo.deletefile");
		context.registerReceiver(deleteReceiver, filter);
	}

	public void unregisterReceiver() {
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException. It
			// is ignored so this can be called unconditionally.
			context.unregisterReceiver(deleteReceiver);
		} catch (Exception e) {
		}
	}
}
