/*
 * Shows the device's contacts as a checkable list, grouped under first-letter section headers.
 * Each reload pulls a list from the ContactsManager singleton, rebuilds the display list with
 * header rows, and binds it to one ContactsAdapter that is created once and then reused. In
 * default mode there is a search box and an alphabet index. Ringtone mode loads a different list
 * and shows neither. Selection changes come from the adapter's checked-id list and are passed to
 * an optional SelectionListener. Reloads are triggered by manager deletions and by broadcasts that
 * the host must register and unregister.
 */
package com.alnoto.nemo.view;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.alnoto.nemo.R;
import com.alnoto.nemo.adapter.ContactsAdapter;
import com.alnoto.nemo.activity.EveBaseActivity;
import com.alnoto.nemo.api.EveContacts;
import com.alnoto.nemo.contacts.ContactsManager;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.widget.EveListView;
import com.alnoto.nemo.widget.FastScrollerIndex;

import java.util.ArrayList;

public class EveContactsListView extends LinearLayout
{
	/**
	 * Mode is read only in initView, reloadContacts, buildSections and the search watcher.
	 * MODE_RINGTONE loads the secondary list and drops header rows, the search box and the index.
	 */
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_RINGTONE = 1;
	private static final String TAG = "EveContactsListView";
	private EveBaseActivity activity;
	private EveListView listView;
	private EditText searchText;
	private ImageView searchButton;
	private ContactsAdapter adapter;
	private ViewFlipper viewFlipper;
	private ArrayList<EveContacts> contacts;
	private ArrayList<EveContacts> displayedContacts;
	private ArrayList<EveContacts> sectionHeaders;
	private View rootView;
	private ContactsManager.ContactsListener contactsListener;

	private boolean showCheckBox = true;
	private boolean filterFlag = false;
	private int mode = MODE_DEFAULT;

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			boolean checkable = showCheckBox;
		}
	};
	
	/**
	 * Null means selection changes go nowhere. notifySelectionChanged checks for it.
	 */
	private SelectionListener selectListener = null; 
	
	/**
	 * Receives the adapter's live checked-id list, not a snapshot, each time the checked set
	 * changes.
	 */
	public static interface SelectionListener
	{
		public void onSelectionChanged(ArrayList<Long> checkedIds);
	}
	
	/**
	 * Field initializers run before this body, so mode and filterFlag are set before initView
	 * reads them.
	 */
	public EveContactsListView(Context context, int mode, boolean filterFlag)
	{
		super(context);
		this.mode = mode;
		this.filterFlag = filterFlag;
		initView(context);
	}

	/**
	 * This layout-inflation path never sets mode, so it always builds the default mode with the
	 * search header.
	 */
	public EveContactsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	private void initView(Context context)
	{
		// The context must be an EveBaseActivity, or this cast throws ClassCastException.
		activity = (EveBaseActivity) context;
		
		rootView = View.inflate(context, R.layout.eve_ringtone_listview, this);
		
		listView = (EveListView) rootView.findViewById(R.id.ringtoneListView);
		listView.setOnItemClickListener(itemClickListener);
		
		
		if (mode == MODE_DEFAULT)
		{
			addSearchHeader(getSearchView());
			FastScrollerIndex fastScroll = (FastScrollerIndex) rootView.findViewById(R.id.alphabet_index);
			if (fastScroll != null)
				listView.setScrollIndex(fastScroll);
		} else
		{
			FastScrollerIndex fastScroll = (FastScrollerIndex) rootView.findViewById(R.id.alphabet_index);
			if (fastScroll != null)
				fastScroll.setVisibility(View.GONE);
		}
		viewFlipper = (ViewFlipper) rootView.findViewById(R.id.viewFlipper);
		// The adapter is created here through bindAdapter. Every public method that touches
		// adapter depends on this step having run.
		reloadContacts();
		contactsListener = new ContactsManager.ContactsListener()
		{
			@Override
			public void onAdded(ContactsManager manager, EveContacts contacts)
			{
				
			}

			@Override
			public void onRemoved(ContactsManager manager, EveContacts contacts)
			{
				
			}

			@Override
			public void onChanged(ContactsManager manager, EveContacts contacts)
			{
				
			}

			@Override
			public void onDeleted(ContactsManager manager, long id)
			{
				// Long.valueOf makes remove call remove(Object), deleting the id itself rather
				// than the element at index id.
				if (getSelectedContacts().contains(id))
				{
					getSelectedContacts().remove(Long.valueOf(id));
					notifySelectionChanged();
				}
				adapter.resetExpanded();
				reloadContacts();
			}
		};
		// Registered once per view. The matching removal is in onDetachedFromWindow.
		ContactsManager.getInstance(activity).addListener(contactsListener);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Without this, the manager would keep calling back into, and holding, a view that is no
		// longer attached.
		ContactsManager.getInstance(activity).removeListener(contactsListener);
	}

	/**
	 * Replaces contacts, displayedContacts and sectionHeaders wholesale, then rebinds, so any
	 * filter typed into the search box is not reapplied to the new items.
	 */
	public void reloadContacts()
	{
		if (mode == MODE_RINGTONE)
			contacts = ContactsManager.getInstance(activity).getSecondaryList(filterFlag);
		else
			contacts = ContactsManager.getInstance(activity).getLocalList(filterFlag);
		

		Logger.info(TAG, "initList mContactsList:" + contacts.size());
		// ViewFlipper child 1 is shown when there are contacts and child 0 when the list is empty.
		if (contacts.size() > 0)
			viewFlipper.setDisplayedChild(1);
		else
			viewFlipper.setDisplayedChild(0);
		
		buildSections();
		bindAdapter();
		
		if (mode != MODE_RINGTONE)
			setFastScroll(true);
	}
	
	/**
	 * Entries with empty initials are added without a header. An example: initials "alice", "Bob",
	 * "bea", "9lives" give [A, alice, B, Bob, bea, #, 9lives]. A header is added only when the
	 * letter differs from the previous one, so each letter appears once only if the input is
	 * already grouped by letter.
	 */
	private void buildSections()
	{
		displayedContacts = new ArrayList<EveContacts>();
		sectionHeaders = new ArrayList<EveContacts>();
		String lastHeader = "";
		for (EveContacts c : contacts)
		{
			if (TextUtils.isEmpty(c.initials))
			{
				displayedContacts.add(c);
				continue;
			}
			String curHeader = c.initials.substring(0, 1).toUpperCase();
			if(isNonLetter(curHeader))
				curHeader = "#";
			if (!curHeader.equals(lastHeader))
			{
				EveContacts header = new EveContacts();
				header.displayName = curHeader;
				header.initials = curHeader;

				// In ringtone mode headers still go into sectionHeaders but never into the
				// displayed list.
				if (mode != MODE_RINGTONE)
					displayedContacts.add(header);
				displayedContacts.add(c);
				sectionHeaders.add(header);
				lastHeader = curHeader;
			} else
			{
				displayedContacts.add(c);
			}
		}
	}
	
	private boolean isNonLetter(String string)
	{
		// Anything outside uppercase ASCII A to Z counts, such as digits or accented letters, so
		// these are grouped under "#".
		return string.charAt(0) > 'Z' || string.charAt(0) < 'A';
	}

	/**
	 * adapter must already exist, which both constructors guarantee through initView.
	 */
	public void setShowCheckBox(boolean showCheckBox)
	{
		this.showCheckBox = showCheckBox;
		adapter.setCheckable(showCheckBox);
	}

	public void setCurrentRing(long ringtoneId)
	{
		// Compares each contact's ringtone string with the external-audio content URI for this id.
		// Matching contacts are added straight to the adapter's checked list.
		Uri curUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ringtoneId);
		for (EveContacts contacts : contacts)
		{
			if (contacts.ringtoneUri != null && contacts.ringtoneUri.equals(curUri.toString()))
			{
				adapter.getCheckedIds().add(contacts.contactId);
			}
		}
	}

	private void bindAdapter()
	{
		// The adapter is kept across reloads so its checked ids survive. Header entries are passed
		// as excluded items.
		if (adapter == null)
		{
			adapter = new ContactsAdapter(activity);
			adapter.setCheckedListListener(new ContactsAdapter.CheckedListListener()
			{
				@Override
				public void onCheckedListChanged(ArrayList<Long> checkedIds)
				{
					notifySelectionChanged();
				}
			});
		}
		adapter.setItems(displayedContacts);
		adapter.setExcludedItems(sectionHeaders);
		listView.setAdapter(adapter);

	}

	private View addSearchHeader(View v)
	{
		LinearLayout header = (LinearLayout)rootView.findViewById(R.id.header);
		header.addView(v);
		return v;
	}

	/**
	 * Called only in default mode, so searchText and searchButton stay null in ringtone mode.
	 */
	private View getSearchView()
	{
		View headerView;
		headerView = activity.getLayoutInflater().inflate(R.layout.list_header_search_view, null);
		searchText = (EditText) headerView.findViewById(R.id.text);
		searchButton = (ImageView) headerView.findViewById(R.id.search_button);
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clearing the text fires afterTextChanged with an empty string, which restores
				// the search icon and fast scroll.
				searchText.setText("");
			}
		});

		searchText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				// Whitespace-only input counts as empty. Fast scroll is turned off while a filter
				// is active, because index positions would not match the filtered rows.
				String text = s.toString().trim();
				adapter.getFilter().filter(text);

				if (text.equals(""))
				{
					if (mode != MODE_RINGTONE)
						listView.setFastScrollEnabled(true);
					searchButton.setImageResource(R.drawable.search);
				} else
				{
					listView.setFastScrollEnabled(false);
					searchButton.setImageResource(R.drawable.list_search_editbox_delete);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}
		});

		return headerView;
	}

	public ArrayList<Long> getSelectedContacts()
	{
		return adapter.getCheckedIds();
	}
	
	/**
	 * Returns 0 when the adapter reports no list.
	 */
	public int getSelectedContactsCount()
	{
		ArrayList<Long> ids = getSelectedContacts();
		
		if (ids != null)
			return ids.size();
		else
			return 0;
	}

	public void setOnSelectChangeListener(SelectionListener selectListener)
	{
		this.selectListener = selectListener;
	}
	
	private void notifySelectionChanged()
	{
		if (selectListener != null)
		{
			selectListener.onSelectionChanged(getSelectedContacts());
		}
	}
	
	public void setFastScroll(boolean fastScroll)
	{
		listView.setFastScrollEnabled(fastScroll);
		// The plain scrollbar is shown only while fast scroll is off, so only one scroll indicator
		// is visible.
		listView.setVerticalScrollBarEnabled(!fastScroll);
	}
	
	/**
	 * The host must pair this with unregisterReceiver. The receiver is a single instance, so there
	 * is one registration at a time.
	 */
	public void registerReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.alnoto.nemo.ExitApp");
		filter.addAction("com.alnoto.ringexpert.contact.update");
		filter.addAction("com.alnoto.nemo.deletefile");
		activity.registerReceiver(receiver, filter);
	}
	
	/**
	 * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
	 * registered, and that includes after the exit action has already unregistered it.
	 */
	public void unregisterReceiver()
	{
		activity.unregisterReceiver(receiver);
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Logger.info(TAG, "mReceiver action:" + action);
			// The exit action unregisters the receiver. The other two actions reload the list from
			// the manager.
			if (action.equals("com.alnoto.nemo.ExitApp")) {
				EveContactsListView.this.unregisterReceiver();
			} else if(action.equals("com.alnoto.ringexpert.contact.update") || action.equals("com.alnoto.nemo.deletefile")) {
				EveContactsListView.this.reloadContacts();
			}
		}
	};
}
