/*
 * Holds one download request, with special handling for three-entry themes, together with its
 * progress, lifecycle state and the ringtone settings to apply when it finishes. start checks
 * storage and runs a DownloadTask, which reports bytes back through setTotalBytes, updateProgress
 * and notifyListener and ends in onDownloadFinished or onDownloadFailed. A theme is fetched one
 * entry at a time: switchToEntry copies the chosen entry into the job's own fields, and
 * onDownloadFinished moves to the next entry and calls start again until entry 2 is done. Theme
 * progress is scaled so the three files share one 0–100 percent range.
 */
package com.alnoto.nemo.download;

import android.widget.Toast;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.contacts.ContactsManager;
import com.alnoto.nemo.database.RingDatabase;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.stats.StatEvents;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.widget.CustomToast;

import java.io.Serializable;

public class DownloadJob  implements Serializable {

	public String entryId;
	public String groupName;
	public String entryTitle;
	/**
	 * Lifecycle value: one of the STATE_ constants, or 4, which start and onDownloadFailed set on
	 * failure.
	 */
	private int state;
	public int jobType;
	public boolean enabled;
	public String entryLabel;
	public long createdTime;
	public String entryAlbum;

	// download related data
	public String destinationFile;
	public int entryDuration;

	public String entryFileUrl;
	public String remoteUrl;
	/**
	 * The running DownloadTask; replaced by each start or resume, cleared by cancel and
	 * onDownloadFinished.
	 */
	private DownloadTask task;
	private int percent;
	public String entryCode;
	
	public static final int TYPE_SONG = 0;
	public static final int TYPE_THEME = 1;
	public static final int TYPE_CONFIG = 2;

	/**
	 * For a theme this is three times the current file's size, so each file fills a third of the
	 * progress range.
	 */
	private int totalBytes;
	/**
	 * Bytes counted across the whole job; for a theme it includes segmentOffset for the entries
	 * before the current one.
	 */
	private int downloadedBytes;

	public String firstEntryId;
	public String secondEntryId;
	public String thirdEntryId;
	public EveCategoryEntry firstEntry;
	public EveCategoryEntry secondEntry;
	public EveCategoryEntry thirdEntry;
	/**
	 * Bytes credited to earlier theme entries; reset only when switching to entry 0, otherwise
	 * recomputed in updateProgress.
	 */
	public int segmentOffset = 0;

	public String songName = null;
	public String folderName = null;
	private DownloadJobListener listener;
	/**
	 * Index 0–2 of the theme entry being fetched; DownloadTask and MediaScanner also read it to
	 * pick names and paths.
	 */
	public int themeIndex = 0;
	
	/**
	 * Bit flags consumed in onDownloadFinished once a song is in the ring database; any value
	 * above 0 triggers ringtone setup there, and cancel resets it to 0.
	 */
	public int pendingFlags = 0;
	/**
	 * Contact ids handled under flag 0x100 in onDownloadFinished.
	 */
	public long[] ringtoneIds = null;
	/**
	 * Percent and byte count at the last onProgress call, used by notifyListener to throttle
	 * callbacks.
	 */
	private int lastNotifiedPercent = 0;
	private int lastNotifiedBytes = 0;
	
	public static final int STATE_WAITING = 0;
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_PAUSED=2;
	public static final int STATE_FINISHED=3;

	public static final int STAGE_IDLE = 0;
	public static final int STAGE_SCANNING = 1;
	public static final int STAGE_DOWNLOADING = 2;
	public static final int STAGE_SAVING = 3;
	public static final int STAGE_PLAYING = 4;
	public static final int STAGE_DONE = 5;
	private static final String LOG_TAG = "EveDownloadJob";
	private static final long serialVersionUID = 10803L;
	
	public DownloadJob(){
		
	}
	
	public DownloadJob(int aJobType, EveCategoryEntry aEntry){
		createdTime = System.currentTimeMillis();
		this.entryId = aEntry.id;
		this.groupName = aEntry.name;
		this.entryCode = aEntry.singer;
		this.entryTitle = aEntry.opMusicId;
		this.jobType = aJobType;
		this.entryFileUrl = aEntry.parentId;
		this.entryDuration = aEntry.provider;
		this.remoteUrl = aEntry.ringFileUrl;
	}
	
	/**
	 * Leaves jobType at 0 (TYPE_SONG), remoteUrl null and createdTime 0, so a task for it must
	 * request a URL unless the file is already on disk.
	 */
	public DownloadJob(EveCategoryEntry aEntry){
		this.entryId = aEntry.id;
		this.groupName = aEntry.name;
		this.entryCode = aEntry.singer;
		this.entryTitle = aEntry.opMusicId;
		this.entryFileUrl = aEntry.parentId;
		this.entryDuration = aEntry.provider;
	}

	/**
	 * Rebuilds a job from stored values, including the three theme entry ids; the entry objects
	 * stay null, so a theme task fails at the current entry until setEntry fills it in.
	 */
	public DownloadJob(String entryId,String aContactName, String aContactNumber,
			String aArtistName, String aAlbumName, int aDuration,
			boolean aEnabled, int aJobType, String aLabel, String aRingTone,
			String mp3, String firsetId, String secondId, String thirdId,
			int mThemeIndex) {
		createdTime = System.currentTimeMillis();
		this.entryId = entryId;
		this.groupName = aContactName;
		this.entryCode = aContactNumber;
		this.entryTitle = aArtistName;
		this.entryAlbum = aAlbumName;
		this.entryDuration = aDuration;
		this.enabled = aEnabled;
		this.jobType = aJobType;
		this.entryLabel = aLabel;
		this.remoteUrl = aRingTone;
		this.destinationFile = mp3;
		this.firstEntryId = firsetId;
		this.secondEntryId = secondId;
		this.thirdEntryId = thirdId;
		this.themeIndex = mThemeIndex;
	
	}

	/**
	 * Copies entry index 0–2 into the job's own fields and marks the job TYPE_THEME. remoteUrl is
	 * cleared so DownloadTask fetches a fresh URL for that entry. Returns false and changes
	 * nothing when the index is out of range or that entry is null.
	 */
	public boolean switchToEntry(int index) {
		EveCategoryEntry entry = null;
		if (index == 0) {
			// Only a restart from entry 0 clears the offset; for entries 1 and 2 updateProgress
			// derives it.
			segmentOffset = 0;
			entry = firstEntry;
		} else if (index == 1) {
			entry = secondEntry;
		} else if (index == 2) {
			entry = thirdEntry;
		}
		if (entry == null) {
			return false;
		}
		entryId = entry.id;
		entryCode = entry.singer;
		entryTitle = entry.opMusicId;
		entryDuration = entry.provider;
		jobType = TYPE_THEME;
		themeIndex = index;
		remoteUrl = null;
		return true;
	}

	/**
	 * Sets up a theme job and returns whether anything must be downloaded. Entries are looked up
	 * in order; each one found is applied through setAllRingtones and the first missing one
	 * becomes the current entry. All three entries must be non-null. Example: entries 1 and 2
	 * found, 3 missing gives switchToEntry(2) and true; all found gives false; no database starts
	 * at entry 0.
	 */
	public boolean initThemeJob(String groupName,String songName,String folderName,EveCategoryEntry entry1,EveCategoryEntry entry2,
			EveCategoryEntry entry3){
		this.groupName=groupName;
		this.songName = songName;
		firstEntry = entry1;
		firstEntryId = entry1.id;
		secondEntry = entry2;
		secondEntryId = entry2.id;
		thirdEntry = entry3;
		thirdEntryId = entry3.id;
		this.folderName = folderName;
		// Starting at entry 0 keeps the job's fields valid even when the database check below is
		// skipped.
		switchToEntry(0);
		boolean isNeedDownload = true;
		RingDatabase dbHelper = AppContext.getInstance().getThemeDatabase();
		pendingFlags = 128;
		// entries already in the database are applied directly and skipped
		if (dbHelper != null) {
			String path = Helper.findSongPath(this.groupName, entry1.name, entry1.singer);
			RingWrapper ring = dbHelper.findRingByName(path);
			if (ring != null) {
				MusicUtils.setAllRingtones(AppContext.getApplication(), ring.mediaStoreId, true, 1, false);
				path = Helper.findSongPath(this.groupName, entry2.name, entry2.singer);
				ring = dbHelper.findRingByName(path);
				if (ring != null) {
					MusicUtils
							.setAllRingtones(AppContext.getApplication(), ring.mediaStoreId, true, 2, false);
					path = Helper.findSongPath(this.groupName, entry3.name, entry3.singer);
					ring = dbHelper.findRingByName(path);
					if (ring != null) {
						MusicUtils
								.setAllRingtones(AppContext.getApplication(), ring.mediaStoreId, true, 4);
						isNeedDownload = false;
					} else {
						switchToEntry(2);
					}
				} else {
					switchToEntry(1);
				}
			}
		}
		return isNeedDownload;
	}
	
	
	public int getState(){
		return this.state;
	}
	
	public int getJobType(){
		return this.jobType;
	}
	
	/**
	 * Returns a fixed label for states 0, 1, 2 and 4, and an empty string for any other value,
	 * including STATE_FINISHED.
	 */
	public String getStatusText() {
		String status = "";
		switch (getState()) {
		case DownloadJob.STATE_WAITING:
			status = "等待下载";
			break;
		case DownloadJob.STATE_DOWNLOADING:
			status = "正在下载";
			break;
		case 4:
			status="下载失败";
			break;
		case DownloadJob.STATE_PAUSED:
			status = "暂停下载";
			break;
		}
		return status;
	}

	public void setState(int aState) {
		this.state = aState;
	}

	public void setDestinationFile(String path) {
		this.destinationFile = path;
	}

	public void setRemoteUrl(String downloadUrl) {
		this.remoteUrl = downloadUrl;
	}

	/**
	 * Takes the byte count of the current file only. Theme example: a 300-byte file gives
	 * totalBytes 900; at themeIndex 1 the offset is 300, so 150 bytes read give 450 and 50
	 * percent. The offset assumes earlier entries had the current file's size.
	 */
	public void updateProgress(int downloadedBytes) {
		// a theme job downloads three files, each one taking a third of the total
		if (this.jobType == TYPE_THEME) {
			if (totalBytes != 0) {
				if (themeIndex == 1) {
					segmentOffset = totalBytes / 3;
				} else if (themeIndex == 2) {
					segmentOffset = 2 * (totalBytes / 3);
				}
			}
			this.downloadedBytes = segmentOffset + downloadedBytes;
		} else {
			this.downloadedBytes = downloadedBytes;
		}
		// A zero total (size not yet reported) gives 0 percent instead of a division by zero.
		if (totalBytes != 0) {
			percent = this.downloadedBytes * 100 / totalBytes;
		} else {
			percent = 0;
		}
	}

	public int getDownloadedBytes() {
		return this.downloadedBytes;
	}

	public int getPercent() {
		return this.percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	/**
	 * Called with every progress report's file size, so the total follows the current file.
	 */
	public void setTotalBytes(int totalBytes) {
		if (jobType == TYPE_THEME) {
			this.totalBytes = totalBytes * 3;
		} else {
			this.totalBytes = totalBytes;
		}
	}

	public int getTotalBytes() {
		return totalBytes;
	}

	public void setListener(DownloadJobListener aListener) {
		listener = aListener;
	}

	/**
	 * Without a mounted card it only shows a toast and leaves the state unchanged. The free-space
	 * threshold in MB is 10 for a song and 15/(themeIndex+1) in integer division for a theme: 15,
	 * 7 and 5 for entries 0, 1 and 2. Below it the job gets state 4 without a listener call.
	 */
	public void start() {
		Logger.debug(LOG_TAG, "start");

		boolean isCardMounted = Helper.isSdCardMounted();
		if (!isCardMounted) {
			CustomToast.makeToast(AppContext.getApplication(), R.string.playback_miss_sd_card,
					Toast.LENGTH_SHORT).show();
			return;
		}
		long available = Helper.getAvailableStorageMb();
		if ((available < 10L && this.jobType == TYPE_SONG)
				|| (this.jobType == TYPE_THEME && available < (15 / (themeIndex + 1)))) {
			CustomToast.makeToast(AppContext.getApplication(), R.string.message_storage_is_full,
					Toast.LENGTH_SHORT).show();
			setState(4);
			return;
		}
		task = new DownloadTask(this);
		task.execute();
		setState(STATE_DOWNLOADING);
	}

	/**
	 * Sets STATE_WAITING and cancels the task; the listener is always told because the state is no
	 * longer downloading.
	 */
	public void pause() {
		Logger.debug(LOG_TAG, "pause");
		setState(STATE_WAITING);
		if (task != null) {
			task.cancel(true);
		}
		notifyListener();
	}

	/**
	 * Starts a new DownloadTask without the storage checks that start makes.
	 */
	public void resume() {
		Logger.debug(LOG_TAG, "start");
		task = new DownloadTask(this);
		task.execute();
		setState(STATE_DOWNLOADING);
		notifyListener();
	}

	public void cancel() {
		Logger.debug(LOG_TAG, "cancel");
		setState(STATE_PAUSED);
		if (task != null) {
			task.cancel(true);
			task = null;
		}
		// Resetting the flags stops ringtone setup from running for this job later.
		pendingFlags = 0;
		notifyListener();
	}

	/**
	 * Recomputes percent from the stored counts and calls onUpdated without throttling;
	 * DownloadTask calls it before each run.
	 */
	public void refreshProgress() {
		if (totalBytes != 0) {
			percent = downloadedBytes * 100 / totalBytes;
		} else {
			percent = 0;
		}
		if (listener != null) {
			listener.onUpdated(this);
		}
	}

	/**
	 * For a theme at entry 0 or 1 this moves to the next entry and calls start again; if that
	 * entry is null the job fails instead. Only theme entry 2 or a non-theme job reaches the
	 * completion steps below.
	 */
	public void onDownloadFinished() {
		boolean isNeedNext = true;
		if (jobType == TYPE_THEME) {
			if (this.themeIndex != 2) {
				if (themeIndex == 0) {
					isNeedNext = switchToEntry(1);
				} else if (themeIndex == 1) {
					isNeedNext = switchToEntry(2);
				}
				if (isNeedNext) {
					start();
					return;
				}
				Logger.info(LOG_TAG, "notifyDownloadEnded mThemeTypeDownloading="
						+ themeIndex + " isSuccess=" + isNeedNext);
				onDownloadFailed();
				return;
			}
		}
		StatEvents.trackDownloadRingtone(AppContext.getApplication(), entryId, entryFileUrl, AppContext.downloadSource, "0", "success");
		setState(STATE_FINISHED);
		task = null;
		percent = 100;
		if (jobType == TYPE_THEME) {
			AppContext.getInstance().findTheme(groupName); // its three rings downloaded, it joins the local themes
		}
		if (listener != null) {
			listener.onFinished(this);
		}
		// Settings are applied only when the song's file is found in the ring database.
		if (jobType == TYPE_SONG && pendingFlags > 0) {
			RingDatabase ringDatabase = AppContext.getInstance().getThemeDatabase();
			RingWrapper ringWrapper = ringDatabase.findRingByName(destinationFile);
			if (ringWrapper != null) {
				// flag 0x100: apply the ringtone to the selected contacts
				if ((pendingFlags & 0x100) != 0) {
					// Clearing the bit first means the success toast shows only when no other flag
					// remains; setAllRingtones below then runs with the remaining flags, possibly
					// 0.
					pendingFlags &= ~0x100;
					for (int i = 0; i < ringtoneIds.length; i++) {
						ContactsManager contactsManager = ContactsManager.getInstance(AppContext.getApplication());
						contactsManager.setRingtoneId(ringtoneIds[i], ringWrapper.mediaStoreId);
					}
					if (pendingFlags == 0) {
						Toast.makeText(AppContext.getApplication(), "铃声设置成功",
								Toast.LENGTH_LONG).show();
					}
				}
				MusicUtils.setAllRingtones(AppContext.getApplication(), ringWrapper.mediaStoreId, true, pendingFlags);
			}
		}
	}

	/**
	 * Fires onProgress when percent rose by at least 10, bytes by at least 51200, or the state is
	 * not STATE_DOWNLOADING, so pauses and failures always get through. Example: last call at 20
	 * percent, now 27 percent and 40 KB later, so no call.
	 */
	public void notifyListener() {
		if (listener != null) {
			if (percent - lastNotifiedPercent >= 10
					|| downloadedBytes - lastNotifiedBytes >= 50 * 1024
					|| state != STATE_DOWNLOADING) {
				lastNotifiedPercent = percent;
				lastNotifiedBytes = downloadedBytes;
				listener.onProgress(state, this);
			}
		}
	}

	/**
	 * Reports through notifyListener, which is not throttled here since the state is 4, and then
	 * through onFailed.
	 */
	public void onDownloadFailed() {
		StatEvents.trackDownloadRingtone(AppContext.getApplication(), entryId, entryFileUrl, AppContext.downloadSource, "0", "failed");
		setState(4);
		CustomToast.makeToast(
				AppContext.getApplication(),
				AppContext.getApplication().getString(R.string.downloading_failed, groupName),
				Toast.LENGTH_SHORT).show();
		notifyListener();
		if (listener != null) {
			listener.onFailed();
		}
	}

	public boolean isDownloading() {
		return (this.state == STATE_DOWNLOADING);
	}
	
	/**
	 * Stores a theme entry and its id at index 0–2; returns false for another index or a null
	 * entry. It does not change the current entry.
	 */
	public boolean setEntry(int index, EveCategoryEntry entry) {
		if ((index < 0) || (index > 2) || (entry == null))
			return false;
		if (index == 0) {
			this.firstEntry = entry;
			this.firstEntryId = entry.getId();
		} else if (index == 1) {
			this.secondEntry = entry;
			this.secondEntryId = entry.getId();
		} else if (index == 2) {
			this.thirdEntry = entry;
			this.thirdEntryId = entry.getId();
		}
		return true;
	}
	
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	public void setPendingFlags(int flags){
		this.pendingFlags = flags;
	}
	
}
