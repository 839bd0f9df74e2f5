/*
 * Shows ringtones in three expandable groups (downloaded "my" rings, system ringtones and favorite
 * "local" rings) and previews a tapped ring through the music playback service. The constructor
 * inflates the layout, loads the lists and registers receivers for app exit, finished downloads
 * and storage eject/mount. When the ring database is empty and background scanning is allowed, a
 * cancelable dialog is shown and the handler polls every 200 ms until the database fills or the
 * user cancels, then loads again. Before the groups go to the adapter, entries matching rings the
 * database lists as downloading are removed. release() unregisters the receivers and drops pending
 * messages.
 */
package com.alnoto.nemo.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alnoto.nemo.R;
import com.alnoto.nemo.adapter.RingtoneSelectAdapter;
import com.alnoto.nemo.activity.EveBaseActivity;
import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.database.RingDatabase;
import com.alnoto.nemo.dialog.LoadingDialog;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.widget.PinnedHeaderExpandableListView;
import com.alnoto.nemo.widget.CustomToast;

import java.util.ArrayList;

public class EveRingToneSelectView extends LinearLayout {
	private static final String TAG = "EveRingToneSelectView";
	private EveBaseActivity activity;

	/** handler messages */
	private static final int MSG_POLL_SCAN = 0;
	private static final int MSG_REFRESH_STORAGE = 1;

	/** group index */
	private int myGroupIndex = 0;
	/**
	 * getGroupTitle and getGroupList map these indices to lists, and loops run from 0 to
	 * groupCount - 1, so groupCount must match the number of indices.
	 */
	private int systemGroupIndex = 1;
	private int localGroupIndex = 2;
	private int groupCount = 3;

	/** group songs */
	private ArrayList<RingWrapper> myRingtones = null;
	private ArrayList<RingWrapper> systemRingtones = null;
	private ArrayList<RingWrapper> localRingtones = null;

	/** rings handed to the adapter as selected */
	public ArrayList<RingWrapper> allRingtones = new ArrayList<RingWrapper>();

	private PinnedHeaderExpandableListView listView = null;
	private RingtoneSelectAdapter adapter = null;

	/**
	 * Cleared when the user cancels the scanning dialog, which stops polling and leaves the my and
	 * local groups empty.
	 */
	private boolean backgroundScanAllowed = true;

	private RingDatabase ringtoneManager = AppContext
			.getInstance().getThemeDatabase();
	private boolean initialized = false;

	private BroadcastReceiver externalStorageReceiver = null;
	/**
	 * Set once the my and local groups have been emptied after an eject; this class only sets it.
	 */
	public boolean needsRefresh = false;

	/**
	 * Created without a Looper argument, so messages run on the thread that builds the view.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_POLL_SCAN:
				// Dropping queued polls keeps at most one poll pending.
				removeMessages(MSG_POLL_SCAN);
				// If a scan fills the database after about one second, this reschedules about five
				// times before loading.
				if (ringtoneManager.isEmpty() && backgroundScanAllowed) {
					sendEmptyMessageDelayed(MSG_POLL_SCAN, 200);
					return;
				}
				loadRingtones();
				// By now the database has rings or scanning was cancelled, so loadRingtones builds
				// the groups instead of polling again, and the dialog it opened is closed here.
				activity.showProcessingDialog(false);
				break;
			case MSG_REFRESH_STORAGE:
				// Lists are cleared in place rather than replaced, so the list objects passed to
				// adapter.addGroup stay the same; the system group is kept.
				if (myRingtones != null)
					myRingtones.clear();
				if (localRingtones != null)
					localRingtones.clear();
				adapter.notifyDataSetChanged();
				needsRefresh = true;
				break;
			default:
				break;
			}
		}
	};

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.info(TAG, "onReceive:" + action);
			// An app-wide exit broadcast releases this view even if the host never calls
			// release().
			if (action.equals("com.alnoto.nemo.ExitApp")) {
				release();
			} else if (action.equals("download_finished")) {
				// My tone changes, update the UI
				if (myRingtones != null) {
					// The my group is refilled in place from the database, then filtered again
					// because the new list may hold rings that are still downloading.
					myRingtones.clear();
					myRingtones.addAll(ringtoneManager.getDownloadedRings());
				}
				removeDuplicateRingtones();
				adapter.notifyDataSetChanged();
			}
		}
	};

	ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			// getChild returns a plain object, which can be null for a position with no ring.
			RingWrapper song = (RingWrapper) adapter.getChild(groupPosition,
					childPosition);

			Logger.info(TAG, "onChildClick groupPosition:" + groupPosition
					+ " childPosition:" + childPosition + " song:" + song);
			if (song == null)
				return false;
			adapter.setHighlight(groupPosition, childPosition);
			adapter.notifyDataSetChanged();
			playSong(song);
			// Returning false reports the click as not consumed.
			return false;
		}
	};

	public EveRingToneSelectView(Context context) {
		this(context, null);
	}

	public EveRingToneSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The context must be an EveBaseActivity; any other context throws ClassCastException
		// here.
		this.activity = (EveBaseActivity) context;
		activity.setTitle(R.string.sub_tab_ringbox);

		View layout = View.inflate(context, R.layout.eve_ringtone_activity,
				this);
		adapter = new RingtoneSelectAdapter(activity);
		listView = (PinnedHeaderExpandableListView) layout
				.findViewById(R.id.expandablelist);
		listView.setOnChildClickListener(childClickListener);

		// init lists
		loadRingtones();
		adapter.setSelectedRings(allRingtones);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.alnoto.nemo.ExitApp");
		filter.addAction("download_finished");
		activity.registerReceiver(downloadReceiver, filter);
		registerStorageListener();
	}

	private void registerStorageListener() {
		// Guards against registering a second storage receiver.
		if (externalStorageReceiver != null) {
			return;
		}
		externalStorageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				Logger.info(TAG,
						"registerExternalStorageListener.onReceive,action="
								+ action);
				// An eject schedules the refresh 200 ms later, and a mount inside that window
				// cancels it, so a quick remount leaves the groups intact.
				if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
					// SD card removed
					handler.removeMessages(MSG_REFRESH_STORAGE);
					handler.sendEmptyMessageDelayed(MSG_REFRESH_STORAGE, 200);
				} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
					// SDCard inserted
					handler.removeMessages(MSG_REFRESH_STORAGE);
				}
			}
		};
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media broadcasts carry a file: URI, so the filter needs this scheme to match them.
		iFilter.addDataScheme("file");
		activity.registerReceiver(externalStorageReceiver, iFilter);
	}

	private void loadRingtones() {
		// If the system is not ready, a scan is requested, but loading still goes on.
		if (!AppContext.systemReady) {
			int toastResId = R.string.scan_system_not_ready;
			CustomToast.makeToast(activity, toastResId, Toast.LENGTH_LONG)
					.show();
			AppContext.getInstance().scanMedia();
		}

		// With no rings and scanning allowed, this shows the dialog and schedules a poll, then
		// returns without building any groups.
		if (ringtoneManager.isEmpty() && backgroundScanAllowed) {
			LoadingDialog mProcessingDiglog = activity.showProcessing(true, true);
			mProcessingDiglog.setMessage(activity
					.getString(R.string.prompt_background_scanning));
			mProcessingDiglog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					backgroundScanAllowed = false;
				}
			});
			handler.sendEmptyMessageDelayed(MSG_POLL_SCAN, 200);
			return;
		}

		// When mNeedProgressDialog is set, the my and local groups are emptied instead of being
		// read from the database.
		boolean mNeedProgressDialog = false;
		boolean isExternalStorageReady = Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
		if (!isExternalStorageReady) {
			mNeedProgressDialog = true;
			CustomToast.makeToast(activity, R.string.playback_miss_sd_card,
					Toast.LENGTH_LONG).show();
		}
		if (ringtoneManager.isEmpty() && !backgroundScanAllowed) {
			mNeedProgressDialog = true;
		}

		// System ringtones are reloaded whatever the storage state.
		systemRingtones = MusicUtils.getRingtoneList(activity);
		if (!mNeedProgressDialog) {
			myRingtones = ringtoneManager.getDownloadedRings();
			localRingtones = ringtoneManager.getFavoriteRings();
		} else {
			if (myRingtones != null) {
				myRingtones.clear();
			} else {
				myRingtones = new ArrayList<RingWrapper>();
			}

			if (localRingtones != null) {
				localRingtones.clear();
			} else {
				localRingtones = new ArrayList<RingWrapper>();
			}
		}
		removeDuplicateRingtones();
		addAllRingtones();
		// Groups are expanded after every load, not only in the first-time branch of
		// addAllRingtones.
		for (int i = 0; i < groupCount; i++) {
			listView.expandGroup(i);
		}
	}

	/**
	 * Builds a title with a count, e.g. the title text followed by "(3)"; a null list counts as 0,
	 * and an unknown index gives "".
	 */
	private String getGroupTitle(int groupIndex) {
		Resources res = getResources();
		if (groupIndex == myGroupIndex) {
			return res.getString(R.string.group_title_myringtone) + "("
					+ (myRingtones == null ? 0 : myRingtones.size()) + ")";
		} else if (groupIndex == systemGroupIndex) {
			return res.getString(R.string.group_title_system) + "("
					+ (systemRingtones == null ? 0 : systemRingtones.size())
					+ ")";
		} else if (groupIndex == localGroupIndex) {
			return res.getString(R.string.group_title_local) + "("
					+ (localRingtones == null ? 0 : localRingtones.size())
					+ ")";
		} else {
			return "";
		}

	}

	private void bindAdapter() {
		listView.setAdapter(adapter);
	}

	private void removeDuplicateRingtones() {
		// The database's downloading rings are the reference list, even though the variable is
		// named favoriteRingList.
		ArrayList<RingWrapper> favoriteRingList = AppContext.ringDatabase
				.getDownloadingRings();
		if (favoriteRingList == null || favoriteRingList.size() == 0) {
			return;
		}
		// Filtering waits until all three groups are loaded.
		if (myRingtones == null || systemRingtones == null
				|| localRingtones == null) {
			return;
		}
		// For each reference ring, at most one entry is removed, from the first group that has it,
		// searched in the order my, system, local. Breaking right after remove(k) keeps the index
		// valid.
		for (int i = 0; i < favoriteRingList.size(); i++) {
			boolean duplicate = false;
			RingWrapper favoriteSong = favoriteRingList.get(i);
			/* If a content uri is set, compare the uri */
			if (favoriteSong.contentUri != null) {
				for (int k = 0; k < myRingtones.size(); k++) {
					RingWrapper localSong = myRingtones.get(k);
					if (localSong.contentUri != null
							&& localSong.contentUri
									.equals(favoriteSong.contentUri)) {
						myRingtones.remove(k);
						duplicate = true;
						break;
					}
				}
				if (duplicate)
					continue;
				for (int k = 0; k < systemRingtones.size(); k++) {
					RingWrapper oSong = systemRingtones.get(k);
					if (oSong.contentUri != null
							&& oSong.contentUri.equals(favoriteSong.contentUri)) {
						systemRingtones.remove(k);
						duplicate = true;
						break;
					}
				}
				if (duplicate)
					continue;
				for (int k = 0; k < localRingtones.size(); k++) {
					RingWrapper oSong = localRingtones.get(k);
					if (oSong.contentUri != null
							&& oSong.contentUri.equals(favoriteSong.contentUri)) {
						localRingtones.remove(k);
						duplicate = true;
						break;
					}
				}
			}
			/* Otherwise compare with the media store id */
			else if (favoriteSong.mediaStoreId > 0) {
				for (int k = 0; k < myRingtones.size(); k++) {
					RingWrapper oSong = myRingtones.get(k);
					if (oSong.mediaStoreId == favoriteSong.mediaStoreId) {
						myRingtones.remove(k);
						duplicate = true;
						break;
					}
				}
				if (duplicate)
					continue;

				for (int k = 0; k < localRingtones.size(); k++) {
					RingWrapper oSong = localRingtones.get(k);
					if (oSong.mediaStoreId == favoriteSong.mediaStoreId) {
						localRingtones.remove(k);
						duplicate = true;
						break;
					}
				}
			}
		}

	}

	/**
	 * While the service is unbound, this click only starts binding and plays nothing; a later tap
	 * will play.
	 */
	private void playSong(RingWrapper tone) {
		if (MusicUtils.playbackService == null) {
			Logger.error(TAG, "playSong the Service is null");
			MusicUtils.bindToService(activity);
			return;
		}

		try {
			RingWrapper currentSong = MusicUtils.playbackService
					.getCurrentRing();
			// A ring counts as current only if both rowId and mediaStoreId match. For the current
			// ring, a tap toggles pause and play; for any other ring, playback pauses, the ring is
			// switched and play starts.
			if (currentSong == null
					|| !(currentSong.rowId == tone.rowId && currentSong.mediaStoreId == tone.mediaStoreId)) {
				MusicUtils.playbackService
						.pause();
				MusicUtils.playbackService.setRing(tone);
				MusicUtils.playbackService
						.play();
			} else {
				if (MusicUtils.playbackService.isPlaying()) {
					MusicUtils.playbackService
							.pause();
				} else {
					MusicUtils.playbackService.play();
				}
			}
			// The rows are redrawn so they reflect the new playback state.
			adapter.notifyDataSetChanged();
		} catch (RemoteException ex) {
			Logger.error(TAG, "mItemClickListener RemoteException e:" + ex.getLocalizedMessage());
		}
	}

	public void release() {
		// Each unregister has its own try block, so a failure on one receiver does not skip the
		// other.
		try {
			activity.unregisterReceiver(externalStorageReceiver);
		} catch (Exception e) {

		}

		try {
			activity.unregisterReceiver(downloadReceiver);
		} catch (Exception e) {
			// do nothing
		}
		adapter.unregisterExitReceiver();
		handler.removeMessages(MSG_POLL_SCAN);
		handler.removeMessages(MSG_REFRESH_STORAGE);
		System.gc();
	}

	/**
	 * Rebuilds every group: the adapter is cleared, the highlight is reset to -1, -1 (no row), the
	 * groups are added in index order and the adapter is bound again.
	 */
	private void addAllRingtones() {
		if (adapter == null) {
			return;
		}
		adapter.clearGroups();
		adapter.setHighlight(-1, -1);
		for (int i = 0; i < groupCount; i++) {
			addGroup(i);
		}
		bindAdapter();
		// The first-time expansion runs only on the first rebuild.
		if (!initialized) {
			initialized = true;
			for (int i = 0; i < groupCount; i++) {
				listView.expandGroup(i);
			}
			Logger.info(TAG, "addAllRingtoneList mInit");
		}

	}

	private void addGroup(int groupIndex) {
		adapter.addGroup(getGroupTitle(groupIndex), getGroupList(groupIndex));
	}

	/**
	 * Returns null for an index outside the three groups.
	 */
	private ArrayList<RingWrapper> getGroupList(int groupIndex) {
		if (groupIndex == myGroupIndex) {
			return myRingtones;
		} else if (groupIndex == systemGroupIndex) {
			return systemRingtones;
		} else if (groupIndex == localGroupIndex) {
			return localRingtones;
		} else {
			return null;
		}
	}

}
