/*
 * Implements a ringtone picker as a LinearLayout hosted inside an EveBaseActivity. It reads the
 * standard RingtoneManager picker extras from that activity's intent, shows an expandable list of
 * rings, and lets the user preview a ring (tap the row) or set it (row action). The constructor
 * fixes the group indices, registers the broadcast receivers and starts the online category query.
 * The host fills the list through loadRingtones or setDurationType; both go through
 * setListDuraction, which gathers the group lists and then calls refreshList. The chosen ring
 * lives in existingUri, ringtonePath and currentSong, which getRingtonePathByUri keeps in step,
 * and returnResult reports it to the activity and finishes it. A Handler polls while a media scan
 * runs and resets the first group after storage is ejected; release unregisters the receivers and
 * drops those messages.
 */
package com.alnoto.nemo.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.EveBaseActivity;
import com.alnoto.nemo.activity.MainActivity;
import com.alnoto.nemo.adapter.RingtoneListAdapter;
import com.alnoto.nemo.api.ColorRingOrder;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.MusicApi;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.database.RingDatabase;
import com.alnoto.nemo.dialog.LoadingDialog;
import com.alnoto.nemo.stats.StatEvents;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.ringbox.RingBoxManager;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.widget.CustomToast;
import com.alnoto.nemo.widget.PinnedHeaderExpandableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class EveRingTonePlugView extends LinearLayout {
	private static final String LOG_TAG = "EveRingTonePlugView";
	/**
	 * Internal picker type codes kept in ringtoneType. They differ from the RingtoneManager
	 * constants and are mapped by setType. TYPE_SMS and TYPE_MESSAGE share the value 3.
	 */
	public static final int NO_TYPE = -1;
	public static final int TYPE_RINGTONE = 0;
	public static final int TYPE_NOTIFICATION = 1;
	public static final int TYPE_ALARM = 2;
	public static final int TYPE_SMS = 3;
	public static final int TYPE_MESSAGE = 3;
	/**
	 * Intent extras read in the constructor: the online group defaults to on, the local group to
	 * off.
	 */
	public static final String ONLINE_PLUG_EXTRA = "com.alnoto.ringtoneplug.online";
	public static final String LOCAL_PLUG_EXTRA = "com.alnoto.ringtoneplug.local";

	/**
	 * Duration codes turned into a maximum length in seconds by loadRingtones and setDurationType:
	 * 0 gives 5, 1 gives 10, 2 gives 20, and 3 gives -1, which means no limit.
	 */
	public static int DURATION_5_SECONDS = 0x00;
	public static int DURATION_10_SECONDS = 0x01;
	public static int DURATION_20_SECONDS = 0x02;
	public static int DURATION_ALL = 0x03;
	
	/**
	 * FLAG_ONE is the default media type for a setringtone broadcast without a "type" extra. It
	 * equals the ringtone flag returned by toMediaFlag.
	 */
	private static final int FLAG_ZERO = 0;
	private static final int FLAG_ONE = 1;
	
	/**
	 * Group indices are reassigned in the constructor according to the online and local extras;
	 * loops elsewhere visit only the indices below GROUP_COUNT.
	 */
	private int GROUP_MY_RINGTONES = 0;

	private int GROUP_ONLINE = 1;

	private int GROUP_SYSTEM = 2;

	private int GROUP_LOCAL = 3;

	private int GROUP_COUNT = 4;

	/**
	 * myRingtones is rebuilt in place by addCurrentRingtone, with scannedRingtones appended to it.
	 * systemRingtones and localRingtones are replaced on each setListDuraction.
	 */
	private ArrayList<RingWrapper> myRingtones = null;
	private ArrayList<RingWrapper> scannedRingtones = null;
	private ArrayList<RingWrapper> systemRingtones = null;
	private ArrayList<RingWrapper> localRingtones = null;
	/**
	 * Created up front because addMoreItem and setOnlineList clear it without a null check, and
	 * the adapter holds this same list object for the online group.
	 */
	private ArrayList<RingWrapper> onlineRingtones = new ArrayList<RingWrapper>();
	private ArrayList<EveCategoryEntry> onlineCategories = null;
	private PinnedHeaderExpandableListView listView = null;
	private RingtoneListAdapter adapter = null;
	public int ringtoneType = NO_TYPE;
	private String ringtonePath = null;
	private RingWrapper currentSong = null;
	private RingWrapper silentItem = null;
	private RingWrapper defaultItem = null;
	private RingWrapper ringboxItem = null;
	private RingWrapper moreItem = null;
	private boolean continueScanning = true;
	private boolean showSilent = true;
	private boolean showDefault = true;
	private boolean showRingbox = true;
	/**
	 * Uri.parse("empty") marks "no existing ringtone"; returnResult refuses to report that marker,
	 * while null means silent.
	 */
	private Uri existingUri = null;
	private Uri defaultUri = null;
	/**
	 * Set only after a ring was actually set; returnResult puts RESULT_OK only when this is true.
	 */
	private boolean hadSet = false;
	private RingDatabase songStore = AppContext.getInstance().getThemeDatabase();
	private boolean initialized = false;
	private boolean onlineEnabled = true;
	private String categoryName = null;
	private boolean onlineLoaded = false;
	private ColorRingOrder onlineDownloader = null;
	private BroadcastReceiver storageReceiver = null;
	/**
	 * Set by handler message 1 after storage ejection; checkSdCard reads it.
	 */
	public boolean listLoaded = false;
	public boolean ready = true;
    public int durationType;
    private EveCategoryEntry category;
    private EveBaseActivity activity;

	public EveRingTonePlugView(Context context) {
		this(context, null);
	}

	public EveRingTonePlugView(Context context, AttributeSet aSet) {
		super(context, aSet);
		// The cast requires the hosting context to be an EveBaseActivity, because its intent,
		// dialogs and alerts are used throughout.
		activity = (EveBaseActivity) context;
		View view = View.inflate(context, R.layout.eve_ringtone_activity, this);
		Intent intent = activity.getIntent();
		int type = intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
				NO_TYPE);
		showSilent = intent.getBooleanExtra(
				RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
		showDefault = intent.getBooleanExtra(
				RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		existingUri = intent
				.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
		defaultUri = intent
				.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI);
		if(AppContext.debugEnabled)
			Logger.debug(LOG_TAG, LOG_TAG + " intent = " + intent.getExtras());
		// Without the extra, existingUri becomes the "empty" marker rather than null, so the
		// picker cannot report silent unless the user picks it.
		if (!intent.hasExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI)) {
			existingUri = Uri.parse("empty");
			Logger.debug(
							LOG_TAG,
							"onCreate don't have RingtoneManager.EXTRA_RINGTONE_EXISTING_URI mExistingUri:"
									+ existingUri);
		}
		onlineEnabled = intent.getBooleanExtra(ONLINE_PLUG_EXTRA, true);
		boolean localEnabled = intent.getBooleanExtra(LOCAL_PLUG_EXTRA, false);
		// Worked example: online and local both off gives MY_RINGTONES 0, SYSTEM 1, COUNT 2 and
		// ONLINE 3, while LOCAL keeps its field value 3. Both lie outside 0..1, so loadGroup never
		// builds them. With local on, LOCAL is 2, COUNT 3 and ONLINE 4.
		if(!onlineEnabled) {
			// without the online group its index is pushed past the group count
			GROUP_MY_RINGTONES = 0;
			GROUP_SYSTEM = 1;
			if(localEnabled) {
				GROUP_LOCAL = 2;
				GROUP_COUNT = 3;	
			} else {
				GROUP_COUNT = 2;
			}
			GROUP_ONLINE = GROUP_COUNT + 1;
		} else {
			GROUP_MY_RINGTONES = 0;
			GROUP_ONLINE = 1;
			GROUP_SYSTEM = 2;
			GROUP_LOCAL = 3;
			GROUP_COUNT = 4;
		}
		if(AppContext.debugEnabled)
			Logger.debug(LOG_TAG,
				RingtoneManager.EXTRA_RINGTONE_TYPE + ": " + type
						+ " has SilentSong:" + showSilent + " mHasDefaultItem = " + showDefault);
		// An absent type falls back to RingtoneManager.TYPE_RINGTONE. setType also picks the
		// online category name and fills defaultUri when the intent gave none.
		if (type != NO_TYPE)
			setType(type);
		else
			setType(RingtoneManager.TYPE_RINGTONE);
		// After this line, the showRingbox guards in setRingtone, addCurrentRingtone and playSong
		// are false. Choosing the ring box item by id in setRingtone still enables RingBoxManager.
		showRingbox = false;
		adapter = new RingtoneListAdapter(activity);
		
		listView = (PinnedHeaderExpandableListView) view.findViewById(R.id.expandablelist);
		listView.setOnChildClickListener(childClickListener);
		listView.setPinHeaderCanClick(onlineEnabled);
		// Sentinel rows. Silent and ring box are recognised by their fixed ids (-1000 and -2000);
		// the default item is recognised by identity. playSong never plays any of the three.
		silentItem = new RingWrapper();
		silentItem.title = getResources().getString(R.string.song_silence);
		silentItem.mediaStoreId = -1000;
		defaultItem = new RingWrapper();
		defaultItem.title = getResources().getString(R.string.default_ringtone);
		defaultItem.filePath = RingtoneListAdapter.defaultRingPath;
		ringboxItem = new RingWrapper();
		ringboxItem.title = getResources().getString(R.string.sub_tab_ringbox);
		ringboxItem.mediaStoreId = -2000;
		// Resolves existingUri into ringtonePath and currentSong before the adapter receives the
		// selected path on the next lines.
		getRingtonePathByUri();
	
		adapter.setUseIconTitles(onlineEnabled);
		adapter.setSelectedPath(ringtonePath);
		adapter.setSelectedRing(silentItem);
		adapter.setExcludedRing(defaultItem);
		adapter.setItemActionListener(itemClickListener);
		adapter.setOnlyInRingBox(showRingbox);
		
		updateTitle();		
        // Notification and SMS pickers start filtered to rings of 5 seconds or less; the others
        // start unfiltered. The list itself is loaded later by loadRingtones.
        if (ringtoneType == TYPE_NOTIFICATION
                || ringtoneType == TYPE_SMS) {
            // duration 5
            durationType = DURATION_5_SECONDS;
        } else {
            // default use duration all
            durationType = DURATION_ALL;
        }
        
        // Group expansion normally happens in refreshList, which is what sets initialized.
        if (initialized) {
            for (int i = 0; i < GROUP_COUNT; i++) {
                listView.expandGroup(i);
            }
        }
        // These actions are dispatched in actionReceiver. From API 33 registration needs an export
        // flag, and RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.alnoto.nemo.ExitApp");
        iFilter.addAction("com.alnoto.nemo.setringtone");
        iFilter.addAction("com.alnoto.nemo.deletefile");
        iFilter.addAction("download_finished");
        iFilter.addAction("com.alnoto.nemo.SET_RINGTONE_SUCCESS");
        iFilter.addAction("com.alnoto.nemo.theme.delete");
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(actionReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(actionReceiver, iFilter);
        }
        registerStorageListener();
        // GROUP_ONLINE is below GROUP_COUNT only when the online extra is on, so the category
        // query runs only when the online group is shown.
        if (GROUP_ONLINE < GROUP_COUNT) {
            loadOnline();
        }
		
	}
	
	/**
	 * Builds a group header, appending a count for some groups. For example, 12 rings in
	 * myRingtones give the my-ringtones title followed by "(12)". The system count appears only
	 * when online is enabled, and the online group never shows a count.
	 */
	private String getGroupTitle(int position) {
		String title = "";
		Resources resources = getResources();
		if (position == GROUP_MY_RINGTONES) {
			title = resources.getString(R.string.group_title_myringtone) 
					+ "(" + (myRingtones != null ? myRingtones.size() : 0) + ")";
		} else if (position == GROUP_SYSTEM) {
			title = resources.getString(R.string.group_title_system);
			if(onlineEnabled)
				title += "(" + (systemRingtones != null ? systemRingtones.size() : 0) + ")";
		} else if (position == GROUP_LOCAL) {
			title = resources.getString(R.string.group_title_local) 
					+ "(" + (localRingtones != null ? localRingtones.size() : 0) + ")";
		} else if(position == GROUP_ONLINE) {
			title = resources.getString(R.string.group_title_online);			
		}
		return title;
	}

	private void bindAdapter() {

		// Rebinding on every refresh makes the list pick up the groups that refreshList has just
		// rebuilt.
		listView.setAdapter(adapter);
	}

	// load local ringtones
	public void loadRingtones() {
		// min always stays -1. For DURATION_ALL max also stays -1, and both negative select the
		// unfiltered path in setListDuraction.
		int min = -1, max = -1;
		if (durationType == DURATION_5_SECONDS) {
			max = 5;
		} else if (durationType == DURATION_10_SECONDS) {
			max = 10;
		} else if (durationType == DURATION_20_SECONDS) {
			max = 20;
		}

		setListDuraction(min, max);
	}

	/**
	 * Sets the host activity's title from ringtoneType; NO_TYPE and any other value fall back to
	 * the generic title.
	 */
	private void updateTitle() {
		if(AppContext.debugEnabled)
			Logger.info(LOG_TAG, "setTitle mType:" + ringtoneType);
		if(ringtoneType == TYPE_RINGTONE) {
			activity.setTitle(R.string.option_item_tophonering);
		} else if(ringtoneType == TYPE_NOTIFICATION) {
			activity.setTitle(R.string.option_item_tonotification);
		} else if(ringtoneType == TYPE_ALARM) {
			activity.setTitle(R.string.option_item_toalarmring);
		} else if(ringtoneType == TYPE_SMS) {
			activity.setTitle(R.string.option_item_tosmsringtone);
		} else {
			activity.setTitle(R.string.option_item_ringtoneset);
		}
	}
	
	/**
	 * Handles the action button on a row, which sets a ring rather than previewing it. An online
	 * ring whose file resolves goes to setRingtone; a cached one only has its cached flag cleared;
	 * any other online ring is downloaded with result code 0.
	 */
	private RingtoneListAdapter.OnItemActionListener itemClickListener = new RingtoneListAdapter.OnItemActionListener() {
		
		@Override
		@TargetApi(23)
		public void onItemAction(int groupPosition, int childPosition, RingWrapper song) {
			if (song == null)
				return;
			if (song.onlineFlag == 1) {
				if (song.resolveFilePath()) {
					setRingtone(song);
				} else {
                    if (song.isCached()) {
                        resetWrapperState(song);
                    } else {
                        downloadRingtone(song, 0);
                    }
				}
			} else {
			    // From API 23, writing the system ringtone requires the WRITE_SETTINGS grant.
			    // Without it the user is sent to the settings screen (request 5000) and nothing is
			    // set on this tap.
			    if (Build.VERSION.SDK_INT >= 23) {
			        if (!Settings.System.canWrite(activity)) {
			            Intent selfIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
			            selfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            activity.startActivityForResult(selfIntent, 5000);
			            return;
			        }
			    }
                // On success the new selection is shown and a toast appears. returnResult then
                // reports the pick and finishes the activity, so this is the last step for a local
                // ring.
                if (setRingtone(song)) {
                    adapter.setSelectedPath(ringtonePath);
                    adapter.notifyDataSetInvalidated();                    
                    String msg = activity.getString(R.string.playback_setringtone_success);
                    CustomToast.makeToast(activity, msg, 0).show();
                    hadSet = true;
                    returnResult();
                } else {
                    String failed = activity.getString(R.string.playback_setringtone_failed);
                    CustomToast.makeToast(activity, failed, 0).show();
                }
				
			}
		}
	};
	
	/**
	 * Order matters. Online rings go to the downloader with code 32, the default item is matched
	 * by identity, silent and ring box are matched by id, and any other ring becomes a media store
	 * uri. The method returns whether that uri resolves back to a song.
	 */
	private boolean setRingtone(RingWrapper song) {
		long id = song.mediaStoreId;
		if(song.onlineFlag == 1) {
			downloadRingtone(song, 32);
			if(showRingbox) RingBoxManager.getInstance(activity).setEnabled(false);
			return true;
		}
		if(song == defaultItem) {
			existingUri = defaultUri;
			ringtonePath = RingtoneListAdapter.defaultRingPath;
			AppContext.setSavedPath(ringtonePath);
			if(showRingbox) RingBoxManager.getInstance(activity).setEnabled(false);
			return true;
		} else {
			// Silent clears both the uri and the path. returnResult counts a null uri as a valid
			// pick, so silent is reported as a null picked uri.
			if(id == silentItem.mediaStoreId) {
				existingUri = null;
				ringtonePath = null;
				AppContext.setSavedPath(ringtonePath);
				if(showRingbox) RingBoxManager.getInstance(activity).setEnabled(false);
				return true;
			} else if(id == ringboxItem.mediaStoreId) {
				RingBoxManager.getInstance(activity).setEnabled(true);
				// The ring box row carries no real media id, so the id is replaced with the ring
				// box's default ring before the uri is built.
				id = RingBoxManager.getInstance(activity).getDefaultRingId();
			} else {
				if(showRingbox) RingBoxManager.getInstance(activity).setEnabled(false);				
			}
		}
		
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		
		// Rings found in the system list use the internal media table; all others use external
		// storage.
		if(isInSystemList(song)) {
			uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
		}
		// Rows without a media id are looked up by file path in the theme database. If nothing is
		// found, the id stays non-positive and the uri below will not resolve.
		if(id <= 0 && song.filePath != null && song.filePath.length() != 0) {
			RingWrapper ringWrapper = AppContext.getInstance().getThemeDatabase().findRingByName(song.filePath);
			if(ringWrapper != null) {
				id = ringWrapper.mediaStoreId;
			}
		}
		
		Uri ringtoneUri = ContentUris.withAppendedId(uri, id);
		existingUri = ringtoneUri;
		return getRingtonePathByUri();
	}
	
	/**
	 * Matches by file path, not identity or id. It relies on systemRingtones having been filled by
	 * setListDuraction.
	 */
	private boolean isInSystemList(RingWrapper song) {
		if(song == null || song.filePath == null) return false;

		Iterator<RingWrapper> iterator = systemRingtones.iterator();
		while(iterator.hasNext()) {
			RingWrapper item = iterator.next();

			if(item.filePath != null && item.filePath.equals(song.filePath))
				return true;
		}
		
		return false;
	}

	/**
	 * A row tap previews the ring and marks the row selected. The online "more" row uses its
	 * artist field as a state. "failed" retries the query and shows "loading"; "more" opens
	 * MainActivity; "loading" does nothing. Returning false leaves the click unconsumed.
	 */
	ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener(){

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {

			RingWrapper song = (RingWrapper) adapter.getChild(groupPosition, childPosition);
			if (song == null)
				return false;
			adapter.setSelectedPosition(groupPosition, childPosition);
			adapter.notifyDataSetChanged();

			if (song.onlineFlag == 1) {
				if (song.onlineSongId == null && null != song.title && song.title.equalsIgnoreCase("more")) {
					if (song.artist.equalsIgnoreCase("failed")){
						moreItem.artist = "loading";
						adapter.notifyDataSetChanged();
						queryCategory();
					} else if (song.artist.equalsIgnoreCase("more")){
						MainActivity.startWithTag(activity, "start_from_plugin");
					}
				} else {
					playOnline(song);
				}
			} else {
			    playSong(song);
			}
			return false;
		}
	};

	/**
	 * Works as a toggle. A different ring, compared by rowId and mediaStoreId, stops playback and
	 * then plays the new one, except for the sentinel rows. The ring already loaded flips between
	 * play and stop.
	 */
	private void playSong(RingWrapper song) {
        // When the playback service is not bound yet, the tap only starts binding and plays
        // nothing; a later tap plays.
        if (MusicUtils.playbackService == null) {
            Logger.error(LOG_TAG, "playSong the Service is null");
            MusicUtils.bindToService(activity);
            return;
        }
        try {
            RingWrapper current = MusicUtils.playbackService.getCurrentRing();
            if (current == null || current.rowId != song.rowId || current.mediaStoreId != song.mediaStoreId) {
                MusicUtils.playbackService.stop();
                if (song != silentItem && song.mediaStoreId != -2000L && song != defaultItem) {
					MusicUtils.playbackService.setRing(song);
					MusicUtils.playbackService.play();
				}
            } else {
                if (MusicUtils.playbackService.isPlaying()) {
					MusicUtils.playbackService.stop();
				} else {
					MusicUtils.playbackService.play();
				}
            }
            adapter.notifyDataSetChanged();
        } catch (RemoteException e) {
            Logger.error(LOG_TAG, "mItemClickListener RemoteException e:" + e.getLocalizedMessage());
        }
	}
	
	public void playOnline(RingWrapper song) {
		// The ColorRingOrder is kept only for the same online song id, compared without case, so
		// state is shared between preview and download of that song.
		if (onlineDownloader != null
				&& !song.onlineSongId.equalsIgnoreCase(onlineDownloader.songId)) {
			onlineDownloader = null;
		}
		if (onlineDownloader == null) {
			onlineDownloader = new ColorRingOrder(song);
		}

		// onlineSongId must be a numeric string, because it is parsed here. Tapping the ring that
		// is already current stops it instead of replaying it.
		if (MusicUtils.getCurrentSongId() == Integer
				.parseInt(song.onlineSongId)) {
			try {
				MusicUtils.playbackService.stop();
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
		} else {
		    // The empty branches act as guards. Preview needs a local file or a connection, a
		    // mounted SD card, and, when nothing is cached, free storage. Each failure shows an
		    // alert and returns.
		    if (song.resolveFilePath() || Helper.isNetworkConnectingOrConnected()) {
                
            } else {
                activity.showAlert("网络未连接", "请先连接网络后再重新点击试听!", "确定");
                return;
            }
		    
		    if (Helper.isSdCardMounted()) {
                
            } else {
                activity.showAlert("SD卡不存在", "请检查SD卡是否已插入!", "确定");
                return;
            }
		    if (!song.resolveFilePath()) {
		        if (Helper.isStorageLow()) {
		            activity.showAlert("存储卡空间已满", "手机的存储卡空间已满，请清理空间后再重新点击试听!", "确定");
	                return;
                }
            }
			StatEvents.trackAudition(activity, song != null ? song.onlineSongId : "", categoryName, AppContext.statSource);
			
			// Playback starts only if the service is available right after the bind call;
			// otherwise this tap ends after the stat event.
			if (MusicUtils.playbackService == null) {
			    MusicUtils.bindToService(activity);
            }
            if (MusicUtils.playbackService != null) {
                try {
                    MusicUtils.playbackService.stop();
                    MusicUtils.playbackService.setRing(song);
                    MusicUtils.playbackService.play();
                    adapter.notifyDataSetChanged();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
		}
	}
	
	/**
	 * Uses the same reuse rule as playOnline. resultCode is passed to downloadAndSetRing
	 * unchanged: 0 from the row action and 32 from setRingtone.
	 */
	public void downloadRingtone(RingWrapper song, int resultCode) {
		if (onlineDownloader != null && !song.onlineSongId.equalsIgnoreCase(onlineDownloader.songId)) {
			onlineDownloader = null;
		}
		if (onlineDownloader == null) {
			onlineDownloader = new ColorRingOrder(song);
		}
		onlineDownloader.downloadAndSetRing(activity, resultCode);
	}

	 /**
	  * Clears the cached flag only; no download starts on this tap.
	  */
	 public void resetWrapperState(RingWrapper song) {
	        song.cached = false;
	    }
	
	/**
	 * Each unregister is wrapped separately because release can run twice: once on the ExitApp
	 * broadcast and again from returnResult. A second unregister throws IllegalArgumentException.
	 * Removing messages 0 and 1 stops the scan polling and any pending eject reset.
	 */
	public void release() {
		try {
            activity.unregisterReceiver(storageReceiver);
        } catch (Exception e) {
        }
		try {
            activity.unregisterReceiver(actionReceiver);
        } catch (Exception e) {
        }
		adapter.unregisterExitReceiver();
		handler.removeMessages(0);
        handler.removeMessages(1);
		System.gc();
	}

	/**
	 * If the song store is still empty while a scan runs, this shows a cancellable wait dialog and
	 * returns. Handler message 0 polls every 200 ms and calls loadRingtones again, so this method
	 * runs a second time with the same duration.
	 */
	public void setListDuraction(long minLength, long maxLength){
        if (!AppContext.scanReady) {
			CustomToast.makeToast(activity, R.string.scan_system_not_ready, 1).show();
			AppContext.getInstance().scanMedia();
		}
        if (songStore.isEmpty() && continueScanning) {
            LoadingDialog waitDialog = activity.showProcessing(true, true);
            waitDialog.setMessage(activity.getString(R.string.prompt_background_scanning));
            waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling ends the polling; the next pass treats the empty store as missing
                    // storage.
                    continueScanning = false;

                }
            });
            handler.sendEmptyMessageDelayed(0, 200);
            return;
        }
        boolean sdIsMissing = false;
		String storageState = android.os.Environment.getExternalStorageState();
		if (!storageState.equals(android.os.Environment.MEDIA_MOUNTED)) {
			CustomToast.makeToast(activity, R.string.playback_miss_sd_card, 1).show();
			sdIsMissing = true;
		}
		// An empty store after cancelling is handled like a missing SD card: the scanned and local
		// groups are emptied instead of queried.
		if (songStore.isEmpty() && !continueScanning) {
			sdIsMissing = true;
			
		}
		// Both bounds negative means unfiltered. In that case system rings, downloaded rings and
		// favorites are loaded in full.
		if (minLength < 0 && maxLength < 0) {
	        systemRingtones = MusicUtils.getRingtoneList(activity);
		    if (sdIsMissing) {
	            if (scannedRingtones != null)
	                scannedRingtones.clear();
	            else
	                scannedRingtones = new ArrayList<RingWrapper>();
	            if (localRingtones != null)
	                localRingtones.clear();
	            else
	                localRingtones = new ArrayList<RingWrapper>();
	        } else {
	        	  scannedRingtones = songStore.getDownloadedRings();
	              localRingtones = songStore.getFavoriteRings();
	        }
        } else {
        	  systemRingtones = MusicUtils.getRingtonesByDuration(activity, minLength, maxLength);
              if (sdIsMissing) {
                  if (scannedRingtones != null)
                      scannedRingtones.clear();
                  else
                      scannedRingtones = new ArrayList<RingWrapper>();
                  if (localRingtones != null)
                      localRingtones.clear();
                  else
                      localRingtones = new ArrayList<RingWrapper>();
              } else {
                  scannedRingtones = songStore.getRingsByIdRange(minLength, maxLength); 
                  String sb = "";
                  
                  // Bounds are in seconds and the column in milliseconds. Example: min -1 and max
                  // 5 give "duration > -1000 AND duration < 5000". Only a positive min with a
                  // negative max drops the upper bound.
                  if(minLength > 0 && maxLength < 0){
                    sb = "duration > " + minLength * 1000;
                  }else{
                    sb = "duration > " + minLength * 1000 + " AND " + "duration < " + maxLength * 1000;
                  }
                  
                  localRingtones = songStore.getRingsWhere(sb, null, null);
                  Collections.sort(localRingtones, RingWrapper.TITLE_ORDER);
              }
        }
		
		
		// The expanded groups are recorded first because refreshList clears and rebinds the
		// adapter. They are expanded again afterwards so the user's open groups survive a reload.
		ArrayList<Integer> expendedGroupIndexList = new ArrayList<Integer>();
		if (null != adapter) {
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				if (listView.isGroupExpanded(i))
					expendedGroupIndexList.add(i);
			}
		}
		refreshList();
		if (null != adapter) {
    		    for (Integer i : expendedGroupIndexList) {
    			int position = i;
    			listView.expandGroup(position);
    		    }
		}
	}
			
	
	/**
	 * Dispatches the app's broadcasts. Several branches change the selection and refresh the
	 * adapter, and SET_RINGTONE_SUCCESS finishes the activity through returnResult.
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.info(LOG_TAG, "onReceive:" + action);
			if (action.equals("com.alnoto.nemo.ExitApp")) {
				release();
			} else if (action.equals("com.alnoto.nemo.setringtone")) {
				int mediaType = intent.getIntExtra("type", FLAG_ONE);
				Logger.info(LOG_TAG, "onReceive MusicUtils.SET_RINGTONE_SUCCESS type=" + mediaType);
				// The broadcast type is a bit mask. Example: 3 (1|2) updates a ringtone picker
				// (flag 1) and a notification picker (flag 2) but not an alarm picker (flag 4). A
				// flag of 0 matches every mask.
				int flag = toMediaFlag(ringtoneType);
				if ((mediaType & flag) == flag) {
					existingUri = intent.getParcelableExtra("uri");
					getRingtonePathByUri();
					adapter.setSelectedPath(ringtonePath);
					adapter.notifyDataSetChanged();
				}
			} else if (action.equals("com.alnoto.nemo.deletefile")
					|| "com.alnoto.nemo.theme.delete".equals(action)) {
				// If the selected file is gone, the selection falls back to the default path and
				// the "empty" marker, and the first group is rebuilt without a current song.
				if (!Helper.fileExists(ringtonePath)) {
                    ringtonePath = RingtoneListAdapter.defaultRingPath;
                    existingUri = Uri.parse("empty");
                    adapter.setSelectedPath(ringtonePath);
                    currentSong = null;
                    addCurrentRingtone();
                    adapter.notifyDataSetChanged();
				}
			} else if (action.equals("download_finished")) {
				adapter.notifyDataSetChanged();
				int duration = -1;
				if (durationType == DURATION_5_SECONDS) {
					duration = 5;
				} else if (durationType == DURATION_10_SECONDS) {
					duration = 10;
				} else if (durationType == DURATION_20_SECONDS) {
					duration = 20;
				}
				// Re-reads the downloaded rings with the current maximum length (-1 when
				// unlimited) and rebuilds the first group. The other groups are not reloaded.
				scannedRingtones = songStore.getRingsByIdRange(-1, duration);
				addCurrentRingtone();
			} else if (action.equals("com.alnoto.nemo.SET_RINGTONE_SUCCESS")) {
				// Takes the path and uri stored in AppContext by the code that set the ring, then
				// reports them and closes the picker.
				ringtonePath = AppContext.getSavedPath();
				adapter.setSelectedPath(ringtonePath);
				existingUri = AppContext.getRingtoneUri();
				adapter.notifyDataSetChanged();
				hadSet = true;
				returnResult();
			}
		}
	};

    /**
     * Registers only once. An eject schedules message 1 after 200 ms, replacing any pending one; a
     * mount inside that window cancels the reset.
     */
    private void registerStorageListener() {
        if (storageReceiver == null) {
            storageReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Logger.info(LOG_TAG, "registerExternalStorageListener.onReceive,action=" + action);
                    if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 200);

                    } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                        handler.removeMessages(1);

                    }
                }
            };
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Media mount and eject broadcasts carry a file uri, so the filter needs the "file"
            // scheme to match them.
            iFilter.addDataScheme("file");
            activity.registerReceiver(storageReceiver, iFilter);
        }
    }

    /**
     * Rebuilds the first group in place. Items are inserted at index 0, so they end up in reverse
     * order of insertion. Example: a regular current song with silent and default shown gives
     * [current, silent, default, scanned...]. With no current song the result is [silent, default,
     * scanned...], and when current is the default item it is [default, scanned...].
     */
    private void addCurrentRingtone() {
        if (myRingtones == null)
            myRingtones = new ArrayList<RingWrapper>();
        myRingtones.clear();
        if(showRingbox) RingBoxManager.getInstance(activity).disableIfSystemRingChanged();
        Logger.error(LOG_TAG, "addCurrentRingtone mCurrentSong:" + currentSong);

        if (currentSong != null && currentSong != silentItem && currentSong != defaultItem) {
            for (RingWrapper localSong : scannedRingtones) {
                if (localSong != null 
                        && localSong.filePath != null
                        && localSong.filePath.trim().length() != 0
                        && localSong.filePath.equals(currentSong.filePath)
                        && !(showRingbox && RingBoxManager.getInstance(activity).isEnabled())) {
                    // Removes the current song from the scanned list so it is not listed twice.
                    // The break right after removal keeps the for-each loop from stepping its
                    // iterator over the changed list.
                    scannedRingtones.remove(localSong);
                    break;
                }
            }
            if(showRingbox && !RingBoxManager.getInstance(activity).isEnabled())
                myRingtones.add(0, ringboxItem);
            if(showDefault)
                myRingtones.add(0, defaultItem);
            if(showSilent)
                myRingtones.add(0, silentItem);
        }

        if (currentSong != null) {
            if (showRingbox && RingBoxManager.getInstance(activity).isEnabled())
                myRingtones.add(0, ringboxItem);
            else
                myRingtones.add(0, currentSong);
        } else {
            if(showRingbox)
                myRingtones.add(0, ringboxItem);
            if(showDefault && currentSong != defaultItem)
                myRingtones.add(0, defaultItem);
            if(showSilent && currentSong != silentItem)
                myRingtones.add(0, silentItem);
        }
        if (scannedRingtones != null)
            myRingtones.addAll(scannedRingtones);
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Maps existingUri to ringtonePath and currentSong, and saves the path in AppContext except
     * when the uri is null. The default uri maps to the default path. Any other uri is looked up,
     * and an unknown song gives an empty path and false. currentSong is set only if still null, so
     * the first resolved song stays current.
     */
    private boolean getRingtonePathByUri() {
        if (existingUri == null) {
            ringtonePath = null;
            return false;
        }
        Logger.info(
                LOG_TAG,
                "getRingtonePathByUri uri:" + existingUri
                        + " defultUri = " + defaultUri);
        if (existingUri.equals(defaultUri)) {
            ringtonePath = RingtoneListAdapter.defaultRingPath;
            currentSong = defaultItem;
            AppContext.setSavedPath(ringtonePath);
            return true;
        }else{        	
        	RingWrapper song = MusicUtils.getRingWrapperFromUri(activity, existingUri);
            if (song != null) {
                ringtonePath = song.filePath;
                if (currentSong == null) {
                    currentSong = song;
                }
                Logger.info(LOG_TAG,
                                "getRingtonePath song:" + song.title
                                        + " path:" + song.filePath);
                AppContext.setSavedPath(ringtonePath);
                return true;
            } else {
                    ringtonePath = "";
                    Logger.info(LOG_TAG, "getRingtonePath can not find the song");
                    AppContext.setSavedPath(ringtonePath);
                    return false;
            }
        }
    }
    
    /**
     * Translates RingtoneManager types (ringtone 1, notification 2, alarm 4) into this class's
     * codes. The SMS type is recognised only when MusicUtils.smsType matches. Unknown types leave
     * ringtoneType unchanged. The category name chosen here drives the online query.
     */
    private void setType(int type) {
        if (type == RingtoneManager.TYPE_RINGTONE) {
            ringtoneType = TYPE_RINGTONE;
            setShortName("nemo_hot");
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            ringtoneType = TYPE_NOTIFICATION;
            setShortName("sms");
        } else if (MusicUtils.smsType != -1 && MusicUtils.smsType == type) {
            ringtoneType = TYPE_SMS;
            setShortName("sms");
        } else if (type == RingtoneManager.TYPE_ALARM) {
            ringtoneType = TYPE_ALARM;
            setShortName("nemo_hot");
        } else {
            setShortName("nemo_hot");
        }

        // A default uri passed in the intent is kept; only when none was given is it taken from
        // RingtoneManager for this type.
        if (defaultUri == null) {
            defaultUri = RingtoneManager.getDefaultUri(type);
        }
    }

	public void returnResult() {
        // result is false only for the "empty" marker. A null uri (silent) counts as a pick.
        // Either way the view is released and the activity finished.
        boolean result = existingUri == null || !existingUri.equals(Uri.parse("empty"));
        if (result && hadSet) {
            Intent resultData = new Intent();
            resultData.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI,
                    existingUri);
            activity.setResult(Activity.RESULT_OK, resultData);
        }
        Logger.info(LOG_TAG, "onBack returnResult=" + result
                + " mHadSet=" + hadSet + " mExistingUri=" + existingUri);
        release();
        activity.finish();
    }

	 // maps the picker type to the media type flag sent with the set-ringtone broadcast
	 private int toMediaFlag(int type) {
	        // Bits match the mask in the setringtone broadcast. Example: an alarm picker gets 4,
	        // so a broadcast with type 5 (1|4) updates it.
	        if (type == TYPE_RINGTONE)
	            return 1;
	        if (type == TYPE_NOTIFICATION)
	            return 2;
	        if (type == TYPE_ALARM)
	            return 4;
	        if (type == TYPE_SMS)
	            return 512;
	        return 0;
	    }
	 
		/**
		 * Message 0 is the scan poll. It removes other queued 0 messages first, so only one poll
		 * is pending at a time. Message 1 is the eject reset: the first group shrinks to silent
		 * and default, the local group is cleared, and listLoaded is set for checkSdCard.
		 */
		private Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				case 0:
					removeMessages(0);
					if (songStore.isEmpty() && continueScanning) {
						sendEmptyMessageDelayed(0, 200);
					} else {
						activity.showProcessingDialog(false);
					    loadRingtones();
					}
					break;
				case 1:
		            if (myRingtones == null)
		                myRingtones = new ArrayList<RingWrapper>();
		            myRingtones.clear();
		            if(showSilent)
		                myRingtones.add(silentItem);
		            if(showDefault)
		                myRingtones.add(defaultItem);
		            if (localRingtones != null)
		                localRingtones.clear();
		            adapter.notifyDataSetChanged();
		            listLoaded = true;
		            break;
				}
			}
		};
		
		/**
		 * Rebuilds every group from the current lists and rebinds the adapter. All groups are
		 * expanded only on the first call; later expansion is restored by setListDuraction.
		 */
		private void refreshList() {
		    if (adapter == null) return;
			adapter.clearGroups();
			adapter.setSelectedPosition(-1, -1);
			if (myRingtones == null) {
				myRingtones = new ArrayList<RingWrapper>();
			}
			
			addCurrentRingtone();
				
			for (int i = 0; i < GROUP_COUNT; i++) {
				loadGroup(i);
			}
			bindAdapter();
			if (!initialized) {
				initialized = true;
				for (int i = 0; i < GROUP_COUNT; i++) {
					listView.expandGroup(i);
				}
				Logger.info(LOG_TAG, "addAllRingtoneList mInit");
			}
		}
		
		private void loadGroup(int groupIndex) {
			// The adapter receives the list objects themselves. myRingtones and onlineRingtones
			// are later refilled in place, so notifyDataSetChanged shows their changes without
			// another refreshList.
			adapter.addGroup(getGroupTitle(groupIndex), getGroupList(groupIndex));
		}
		
		/**
		 * Returns null for an index that matches no group.
		 */
		private ArrayList<RingWrapper> getGroupList(int groupIndex) {
			if (groupIndex == GROUP_MY_RINGTONES)
				return myRingtones;
			else if (groupIndex == GROUP_SYSTEM)
				return systemRingtones;
			else if (groupIndex == GROUP_LOCAL)
				return localRingtones;
			else if (groupIndex == GROUP_ONLINE)
				return onlineRingtones;
			return null;
		}

		/**
		 * Placeholder row shown while the online query runs. Its artist goes from "loading" to
		 * "more" on success or to "failed" on failure, and childClickListener reads that state.
		 */
		public void addMoreItem() {
			moreItem = new RingWrapper();
			moreItem.onlineFlag = 1;
			moreItem.rowId = 0;
			moreItem.onlineSongId = null;
			moreItem.title = "more";
			moreItem.artist = "loading";
			onlineRingtones.clear();
			onlineRingtones.add(moreItem);
			adapter.notifyDataSetChanged();
		}
		
		public void loadOnline(){
			// onlineLoaded makes this run once per view; retries go through queryCategory from the
			// "more" row.
			if (!onlineLoaded) {
				onlineLoaded = true;
				addMoreItem();
				queryCategory();
			}
		}
		
		/**
		 * Reuses one category entry with the current category name. Each call starts a new
		 * AsyncTask.
		 */
		public void queryCategory() {
		    if (categoryName == null)
		        return;
			Logger.info(LOG_TAG, "QueryCategory");
			if (category == null)
				category = new EveCategoryEntry();
			category.setShortName(categoryName);
			category.setType("category");
		    
			 QueryCategoryTask task = new QueryCategoryTask();
				task.execute();
		}
		
		/**
		 * Keeps at most three entries whose file does not yet resolve locally, then adds the
		 * "more" row at the end. Example: with five entries where the second is on disk, the list
		 * becomes entries 1, 3, 4 and "more". It relies on moreItem from addMoreItem.
		 */
		public void setOnlineList(ArrayList<EveCategoryEntry> categories) {
			
			onlineRingtones.clear();
			int count = 0;
			for (EveCategoryEntry entry : categories) {
				RingWrapper wrapper = new RingWrapper(entry);
                if(!wrapper.resolveFilePath()){
                	onlineRingtones.add(wrapper);
                	count ++;
                }
            	
                if (count >= 3) {
                    break;
                }
            }
			moreItem.artist = "more"; // already success
			onlineRingtones.add(moreItem);
			adapter.notifyDataSetChanged();
		}
		
		/**
		 * Returns false with a toast when external storage is not mounted, or when the eject reset
		 * has already emptied the list; otherwise returns true.
		 */
		public boolean checkSdCard() {
			String storageState = android.os.Environment.getExternalStorageState();
			if (!storageState.equals(android.os.Environment.MEDIA_MOUNTED)) {
				CustomToast.makeToast(activity, R.string.playback_miss_sd_card, 0).show();
				Logger.error(LOG_TAG, "onOptionsItemSelected no sdcard");
				return false;
			}
			if(listLoaded) {
				CustomToast.makeToast(activity, R.string.playback_had_sd_card, 0).show();
				return false;
			} else {
				return true;
			}
		}
		
		/**
		 * Stores the code and reloads the list with a maximum of 5, 10, 20 or unlimited seconds.
		 * Any other code is stored but triggers no reload.
		 */
		public void setDurationType(int durationType) {
			this.durationType = durationType;
			if(this.durationType == DURATION_5_SECONDS) {
				setListDuraction(-1, 5);
			}else if(this.durationType == DURATION_10_SECONDS) {
				setListDuraction(-1, 10);
			}else if(this.durationType == DURATION_20_SECONDS) {
				setListDuraction(-1, 20);
			}else if(this.durationType == DURATION_ALL) {
				setListDuraction(-1, -1);
			}
        }
		
		private void setShortName(String name){
		    categoryName = name;
		}
		
		/**
		 * doInBackground runs the network query on a worker thread into a fresh onlineCategories
		 * list. onPostExecute runs on the UI thread and either fills the online group or marks the
		 * "more" row as failed.
		 */
		private class QueryCategoryTask extends AsyncTask<Void,Void, Boolean> {

	    	@Override
	    	protected Boolean doInBackground(Void... params) {
	    		onlineCategories = new ArrayList<EveCategoryEntry>();
	    		MusicApi api = new EveOnlineApiImpl();
	    		if (category.getShortName() != null) {
	    			return api.insertCategoryItemFull(
	    					category.getShortName(), category.getPage(),false,
	    					onlineCategories,category);
        	} else {
	    			return api.updateTrackFull(category.getType(),category.getFileKey(), category.getId(), category.getPage(),false,
	    					onlineCategories, category);
	    		}
	    	}
	    	
	    	@Override
	    	protected void onPostExecute(Boolean result) {
	    		onQueryResult(result);
	    		super.onPostExecute(result);
	    	}
	    	
	    	protected void onQueryResult(Boolean result) {
	    		if (result && onlineCategories.size() > 0) {
	    			setOnlineList(onlineCategories);
	    		}else{
	    		    if (moreItem != null) {
	    		        moreItem.artist = "failed";
	    		        adapter.notifyDataSetChanged();
                    }
	    		}
	    	}
	    }
		
}
