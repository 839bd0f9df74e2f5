/*
 * Runs the app's download queue as a started service, working on the job list that AppContext
 * holds and shares. Intents to onStartCommand add music or theme jobs, or start, stop or remove a
 * job found by its createdTime. startJob keeps at most one job in state 1 by queueing or
 * cancelling others. The listener broadcasts progress and chains to the next state-0 job. A
 * receiver resumes or pauses the queue when storage or connectivity changes.
 */
package com.alnoto.nemo.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.widget.Toast;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.contacts.ContactsManager;
import com.alnoto.nemo.database.RingDatabase;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.download.DownloadJob;
import com.alnoto.nemo.download.DownloadJobListener;
import com.alnoto.nemo.widget.CustomToast;

import java.util.ArrayList;

public class EveDownloadService extends Service{

	private static final String TAG = "EveDownloadService";
	
	/**
	 * Last network type stored by checkCanDownload (0, 1 or 2); the connectivity handler compares
	 * the new type with it to act only on a change.
	 */
	private int bCanDownload = 0;
	
	public static final int MAX_COUNT = 10;
	
	/**
	 * Job type codes passed to DownloadJob and showToast; any type other than TYPE_THEME keeps the
	 * default toast prefix.
	 */
	public static final int TYPE_MUSIC = 0;
	public static final int TYPE_THEME = 1;
	public static final int TYPE_OTHER = 2;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		Logger.debug(TAG, "EveDownloadService.onCreate");

		registerReceivers();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.debug(TAG, "EveDownloadService.onDestroy");
		
		// Only the job in state 1 is cancelled; queued jobs stay in the shared list owned by
		// AppContext.
		DownloadJob downloading = getDownloadingJob();
		if (downloading != null)
		{
			downloading.cancel();
		}
		
		// One call removes mediaReceiver for both filters it was registered with in
		// registerReceivers.
		unregisterReceiver(mediaReceiver);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent skips all queue handling and goes straight to the base class.
		if (intent == null) 
			return super.onStartCommand(intent, flags, startId);
		
		String action = intent.getAction();
		Logger.info(TAG, "EveDownloadService.onStartCommand - " + action);
		
		// patch jobs with listener
		attachListeners();
		if (action.equals(ACTION_DOWNLOAD_MUSIC))
		{
			EveCategoryEntry entry = (EveCategoryEntry) intent.getParcelableExtra(EXTRA_ENTRY);
			addToDownloadQueue(entry);
		}
		
		else if (action.equals(ACTION_START_DOWNLOAD))
		{
			// The long extra is matched against each job's createdTime by findJobById; an id
			// matching no job does nothing.
			long id = intent.getLongExtra(EXTRA_ENTRY, 0L);
			DownloadJob job = findJobById(id);
			if (job != null)
			{
				startJob(job);
			}
		}
		
		else if (action.equals(ACTION_STOP_DOWNLOAD))
		{
			long id = intent.getLongExtra(EXTRA_ENTRY, 0L);
			DownloadJob job = findJobById(id);
			if (job != null)
			{
				stopJob(job);
			}
		}
		
		else if (action.equals(ACTION_REMOVE_DOWNLOAD))
		{
			long id = intent.getLongExtra(EXTRA_ENTRY, 0L);
			DownloadJob job = findJobById(id);
			if (job != null)
			{
				removeJob(job);
			}
		}
		
		else if (action.equals(ACTION_STOP_ALL))
		{
			// Only the running job is cancelled before stopSelf; onDestroy then looks for a
			// state-1 job again.
			DownloadJob downloading = getDownloadingJob();
			if (downloading != null)
			{
				downloading.cancel();
			}
			stopSelf();
		}
		else if (action.equals(ACTION_DOWNLOAD_THEME)) {
			String title = (String) intent.getCharSequenceExtra(EXTRA_THEME_TITLE);
			String image = (String) intent.getCharSequenceExtra(EXTRA_THEME_IMAGE);
			String desc = (String) intent.getCharSequenceExtra(EXTRA_THEME_DESC);
			Logger.info(TAG, "onStartCommand themeTitle="+title+" image = "+image);
			
			EveCategoryEntry entryRing = (EveCategoryEntry) intent.getParcelableExtra(EXTRA_ENTRY_RING);
			EveCategoryEntry entryNotify = (EveCategoryEntry) intent.getParcelableExtra(EXTRA_ENTRY_NOTIFY);
			EveCategoryEntry entryAlarm = (EveCategoryEntry) intent.getParcelableExtra(EXTRA_ENTRY_ALARM);
			
			// Null checks on the title and the three entries happen inside
			// addThemeToDownloadQueue.
			addThemeToDownloadQueue(title, image, desc, entryRing, entryNotify, entryAlarm);
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	public static String getDownloadDirectory()
	{
		return StorageConfig.downloadDir;
	}
	
	/**
	 * Gives every job in the shared list this instance's listener, so jobs created earlier report
	 * to the current service.
	 */
	public void attachListeners()
	{
		ArrayList<DownloadJob> list = getJobList();
		for (int i =0; i<list.size(); ++i)
		{
			DownloadJob job = list.get(i);
			job.setListener(downloadListener);
		}
	}
	
	/**
	 * Compares by reference, so an equal but distinct job object is not found.
	 */
	public boolean containsJob(DownloadJob job)
	{
		ArrayList list = getJobList();
		for (int i =0; i<list.size(); ++i)
		{
			if (job == list.get(i))
				return true;
		}
		return false;
	}
	
	/**
	 * Matches entryId against id among jobs of the given type; the first match in list order wins
	 * and jobs with a null entryId are skipped.
	 */
	public DownloadJob findJobByTypeAndPath(int nType, String id)
	{
		ArrayList<DownloadJob> list = getJobList();
		for (int i =0; i<list.size(); ++i)
		{
			DownloadJob job = list.get(i);
			if (job.getJobType() == nType)
			{
				if (job.entryId != null && job.entryId.equals(id))
					return job;
			}
		}
		return null;
	}
	
	/**
	 * Compares groupName, but only on jobs whose entryId is set; groupName is read without a null
	 * check.
	 */
	public DownloadJob findJobByTypeAndName(int nType, String name)
	{
		ArrayList<DownloadJob> list = getJobList();
		for (int i =0; i<list.size(); ++i)
		{
			DownloadJob job = list.get(i);
			if (job.getJobType() == nType)
			{
				if (job.entryId != null && job.groupName.equals(name))
					return job;
			}
		}
		return null;
	}
	
	public DownloadJob findJobById(long id)
	{
		ArrayList<DownloadJob> list = getJobList();
		for (int i =0; i<list.size(); ++i)
		{
			DownloadJob job = list.get(i);
			if (job.createdTime == id)
				return job;
		}
		return null;
	}
	
	/**
	 * Message is a type prefix, the quoted name, then str; shown through CustomToast with duration
	 * 0.
	 */
	public void showToast(int type, String name, String str)
	{
		String szToast = "铃声";
		if (type == TYPE_MUSIC) 
			szToast = "铃声";
		else if (type == TYPE_THEME)
			szToast = "铃声主题";
		
		szToast += "\"" + name + "\"";
		szToast += str;
		Context appContext = getApplicationContext();
		Toast toast = CustomToast.makeToast(appContext, szToast, 0);
		toast.show();
	}
	
	/**
	 * An existing job gets updated flags and is restarted; a song already in the ring database is
	 * applied directly without downloading; otherwise a new job is added, announced and started.
	 */
	public void addToDownloadQueue(EveCategoryEntry entry)
	{
		Logger.debug(TAG, "addToDownloadQueue");
		
		String szSinger = entry.getSinger();
		if (szSinger == null)
			szSinger = "";
		
		String mediaId = entry.getId();
		DownloadJob job = findJobByTypeAndPath(TYPE_MUSIC, mediaId);
		if (job != null)
		{
			showToast(TYPE_MUSIC, entry.getName(), "已加入下载队列");
			// A zero sourceType leaves the existing job's pending flags and ringtone ids as they
			// were.
			if (entry.sourceType != 0) {
				job.pendingFlags = entry.sourceType;
				job.ringtoneIds = entry.idList;
			}
			
			// state 1 means the job is downloading right now
			if (job.getState() != 1)
			{
				// change status only when waiting to start
				if (entry.sourceType == 0)
					job.setState(2);
				else
					job.setState(0);
				
				// Picks its startJob branch the same way as a new job below.
				startJob(job);
			}
			return;
		}

		DownloadJob newJob = new DownloadJob(TYPE_MUSIC, entry);
		
		AppContext app = AppContext.getInstance();
		RingDatabase ringDb = app.getThemeDatabase();
		
		newJob.pendingFlags = entry.sourceType;
		newJob.ringtoneIds = entry.idList;
		
		if (ringDb != null)
		{
			// The file is looked up by name and singer; a positive mediaStoreId means it can be
			// used without a download.
			String filePath = Helper.findSongPathAnyFormat(entry.getName(), szSinger);
			RingWrapper rw = ringDb.findRingByName(filePath);
			if (rw != null && rw.mediaStoreId > 0)
			{
				if (entry.sourceType == 0)
				{
					showToast(TYPE_MUSIC, entry.getName(), "已经下载成功");
				}
				else
				{
					// 0x100: ringtone still has to be assigned to contacts
					if ((entry.sourceType & 0x100) != 0)
					{
						// The bit is cleared first so only the remaining flags reach
						// setAllRingtones; e.g. sourceType 0x100 becomes 0, contacts are set and
						// the success toast is shown.
						entry.sourceType &= ~0x100;
						
						// Every contact id in idList gets the ringtone, so idList must be non-null
						// when bit 0x100 is set.
						for (int i = 0; i < entry.idList.length; ++i) {
							ContactsManager.getInstance(getApplicationContext()).setRingtoneId(entry.idList[i], rw.mediaStoreId);	
						}
						if (entry.sourceType == 0)
						{
							Toast.makeText(getApplicationContext(), "铃声设置成功", Toast.LENGTH_LONG).show();
						}
					}
					MusicUtils.setAllRingtones(getApplicationContext(), rw.mediaStoreId, true, entry.sourceType);
				}
				return;
			}
			
			// When addDownloadJob returns true the job is neither added to the list nor started
			// here.
			if (ringDb.addDownloadJob(newJob))
			{
				showToast(TYPE_MUSIC, entry.getName(), "已在下载队列中");
				return;
			}
		}
				
		newJob.setListener(downloadListener);
		getJobList().add(newJob);
		
		Intent intent = new Intent();
		intent.setAction(ACTION_ADD_DOWNLOAD_LIST);
		sendBroadcast(intent);
		
		// Example: pendingFlags 0 gives state 2, so startJob only queues it behind a running
		// download; any other value gives state 0, and startJob cancels the running job and starts
		// this one.
		if (newJob.pendingFlags == 0)
			newJob.setState(2);
		else
			newJob.setState(0);
		startJob(newJob);
	}
	
	public void addThemeToDownloadQueue(String szThemeTitle, String szImage, String szDesc, 
			EveCategoryEntry entryRing, EveCategoryEntry entryNotify, EveCategoryEntry entryAlarm)
	{
		Logger.debug(TAG, "addToDownloadQueueTheme ");
		
		// Image and description may be null; title and all three entries are required.
		if (szThemeTitle == null || entryNotify == null || entryRing == null || entryAlarm == null) 
		{
			Logger.error(TAG, "addToDownloadQueueTheme entry=" + szThemeTitle + " ring=" + 
					entryRing + " notify=" + entryNotify +" alarm="+entryAlarm );
			return;
		}
		
		DownloadJob job = findJobByTypeAndName(TYPE_THEME, szThemeTitle);
		if (job != null)
		{
			showToast(TYPE_THEME, szThemeTitle, "已加入下载队列");
			// State 0 makes startJob cancel any running download and start this theme at once.
			job.pendingFlags = 128;
			job.setState(0);
			startJob(job);
			return;
		}

		DownloadJob newJob = new DownloadJob();
		// If initThemeJob returns false the theme is dropped without a toast or broadcast.
		if (!newJob.initThemeJob(szThemeTitle, szImage, szDesc, entryRing, entryNotify, entryAlarm))
			return;
		AppContext app = AppContext.getInstance();
		RingDatabase ringDb = app.getThemeDatabase();
		if (ringDb == null || !ringDb.addDownloadJobTheme(newJob))
		{
			newJob.setListener(downloadListener);
			getJobList().add(newJob);
			
			Intent intent = new Intent();
			intent.setAction(ACTION_ADD_DOWNLOAD_LIST);
			sendBroadcast(intent);
			
			// A new record starts from entry 0; the database-backed path below starts without
			// calling switchToEntry.
			newJob.switchToEntry(0);
			newJob.setState(0);
			startJob(newJob);
        }
		else
		{
			 // we already have the record in database, just start it
			 showToast(TYPE_THEME, szThemeTitle, "已在下载队列中");
			 newJob.setListener(downloadListener);
			 getJobList().add(newJob);
			 newJob.setState(0);
			 startJob(newJob);
		}
	}

    /**
     * Returns the first job in state 1 and reattaches this service's listener to it on each call.
     */
    public DownloadJob getDownloadingJob()
    {
    	Logger.debug(TAG, "getDownloadingJob");
    	ArrayList<DownloadJob> list = getJobList();
		for (int i =0; i<list.size(); ++i)
		{
			Logger.debug(TAG, "getDownloadingJob status = " + list.get(i).getState());
			if (list.get(i).getState() == 1)
			{
				list.get(i).setListener(downloadListener);
				return list.get(i);
			}
		}
		
		return null;
    }
    
    /**
     * List order decides, so the earliest added state-0 job runs first.
     */
    public DownloadJob getPendingJob()
    {
    	ArrayList<DownloadJob> list = getJobList();
		for (int i =0; i<list.size(); ++i)
		{
			if (list.get(i).getState() == 0)
				return list.get(i);
		}
		
		return null;
    }
    
    public DownloadJob getPausedJob()
    {
    	ArrayList<DownloadJob> list = getJobList();
		for (int i =0; i<list.size(); ++i)
		{
			if (list.get(i).getState() == 2)
				return list.get(i);
		}
		
		return null;
    }
    
    /**
     * Job states 2 and 4 are only queued, while states 0 and 3 take over from any running
     * download; other states are ignored.
     */
    public void startJob(DownloadJob job)
    {
    	int state = job.getState();

    	switch (state)
    	{
    	case 2:
    	case 4:
    		// The job is moved to state 0 before any check, so it is picked up later by
    		// getPendingJob if it cannot start now.
    		job.setState(0);
    		
    		if (getDownloadingJob() != null)
    			return;    // another task is downloading, we add to queue only

        	if (checkCanDownload()) 
			{
        		job.start();
			}
        	else
        		job.notifyListener();
    		break;

    	case 0:
    	case 3:
    		// If this job is already the running one nothing happens, so repeated starts don't
    		// restart it.
    		DownloadJob downloading = getDownloadingJob();
    		if (downloading != job)
    		{
	    		if (downloading != null)
	    		{
	    			downloading.cancel();
	    			// The cancelled job goes back to state 0 so it resumes later as a pending job;
	    			// this branch skips the network check.
	    			downloading.setState(0);
	    			downloading.notifyListener();
	    		}
	    		
        		job.start();
    		}
    		break;
    	}
    }
    
    public void stopJob(DownloadJob job)
    {
		job.cancel();
		
		// After cancelling, the next pending job may start if the network allows.
		startNextJob();
    }
    
    /**
     * Cancels, saves the job to the database, drops it from the list, then deletes its temporary
     * file.
     */
    public void removeJob(DownloadJob job)
    {
		job.cancel();
		
		AppContext app = AppContext.getInstance();
		RingDatabase ringDb = app.getThemeDatabase();
		if (ringDb != null)
			ringDb.saveItem(job);
		
		getJobList().remove(job);
		// Sends a progress event with 0 only to broadcast a refresh; the listener ignores the
		// number.
		downloadListener.onProgress(0, job);
		
		Helper.deleteFile(job.destinationFile + ".tmp");
		showToast(job.getJobType(), job.groupName, "下载任务已被删除");
		
		startNextJob();
    }
    
    /**
     * Starts nothing while a job is running or when there is no network; a state-0 job takes the
     * takeover branch of startJob.
     */
    public void startNextJob()
    {
    	DownloadJob next = getPendingJob();
		if (getDownloadingJob() == null && next != null) {
			if (checkCanDownload()) {
				startJob(next);
			}
		}
    }
    
    /**
     * Only pauses when bPause is true; with false the running job is left as it is.
     */
    public void onMediaStateChanged(boolean bPause)
    {
    	DownloadJob currentJob = getDownloadingJob();
		if (currentJob != null)
		{			
			if (bPause)
				currentJob.pause();
		}
    }
    
    /**
     * Shared by all jobs through setListener; each callback turns job events into broadcasts for
     * other components.
     */
    private DownloadJobListener downloadListener = new DownloadJobListener() {

		@Override
		public void onFinished(DownloadJob job) {
			Logger.debug(TAG, "download end");
			// The finished job leaves the list before the next pending job is picked, so it cannot
			// be chosen again.
			getJobList().remove(job);

			Intent intent = new Intent();
			if (job.jobType == TYPE_THEME)
			{
				intent.setAction(ACTION_DOWNLOAD_THEME_FINISHED);
				intent.putExtra(EXTRA_THEME_TITLE, job.groupName);
			}
			else
			{
				intent.setAction(ACTION_DOWNLOAD_FINISHED);
				// The entry id is stored under the action string as key, so receivers must read it
				// with ACTION_DOWNLOAD_FINISHED.
				intent.putExtra(ACTION_DOWNLOAD_FINISHED, job.entryId);
			}
			sendBroadcast(intent);
			
			// continue with the next job automatically
			DownloadJob next = getPendingJob();
			if (next  != null) {
				if (checkCanDownload()) {
					// Calls start directly rather than startJob, so the next job begins without
					// being moved through the state switch.
					next.setListener(downloadListener);
					next.start();
				}
			}
		}

		@Override
		public void onUpdated(DownloadJob job) {
			Logger.debug(TAG, "download started");
			Intent intent = new Intent();
			intent.setAction(ACTION_DOWNLOAD_STARTED);
			sendBroadcast(intent);
		}

		@Override
		public void onProgress(int progress, DownloadJob job) {
			Intent intent = new Intent();
			intent.setAction(ACTION_DOWNLOAD_DOWNLOADING);
			sendBroadcast(intent);
		}

		@Override
		public void onFailed() {
			// After a failure the same next-job rule as in onFinished applies; the failed job
			// stays in the list.
			DownloadJob next = getPendingJob();
			
			if (next  != null) {
				if (checkCanDownload()) {
					next.setListener(downloadListener);
					next.start();
				}
			}

		}
	};

	/**
	 * The list lives in the AppContext singleton, so every method here and other components see
	 * the same jobs.
	 */
	public ArrayList<DownloadJob> getJobList()
	{
		AppContext app = AppContext.getInstance();
		return app.getDownloadList();
	}

    public static final String ACTION_DOWNLOAD_MUSIC       = "download_music";
    public static final String ACTION_DOWNLOAD_IMAGE       = "download_image";
    public static final String ACTION_DOWNLOAD_SKIN        = "download_skin";
	public static final String ACTION_DOWNLOAD_THEME       = "download_theme";
	
	public static final String ACTION_REMOVE_DOWNLOAD = "remove_download";
	public static final String ACTION_STOP_DOWNLOAD       = "stop_download";
	public static final String ACTION_STOP_ALL            = "stopall";
	public static final String ACTION_START_DOWNLOAD      = "start_download";
	
	public static final String ACTION_DOWNLOAD_STARTED = "download_started";
    public static final String ACTION_DOWNLOAD_FINISHED = "download_finished";
    public static final String ACTION_DOWNLOAD_DOWNLOADING = "download_downloading";
    public static final String ACTION_DOWNLOAD_UPGRADED = "download_upgraded";
    /**
     * Same string as the system connectivity broadcast.
     */
    public static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String ACTION_ADD_DOWNLOAD_LIST    = "add_donwload_list";
    public static final String ACTION_DOWNLOAD_THEME_FINISHED = "download_theme_finished";
    
    public static final String EXTRA_ENTRY = "entry";
    public static final String EXTRA_THEME_TITLE = "theme_title";
    public static final String EXTRA_THEME_IMAGE = "theme_image";
	public static final String EXTRA_THEME_DESC = "theme_desc";
	public static final String EXTRA_ENTRY_RING = "entry_ring";
	public static final String EXTRA_ENTRY_NOTIFY = "entry_notify";
	public static final String EXTRA_ENTRY_ALARM = "entry_alarm";
	public static final String EXTRA_THEME_ONLINE_FLAG = "theme_online_flag";
	

	private void registerReceivers()
	{
		IntentFilter media_filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		media_filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		media_filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		media_filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		media_filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media intents carry a file URI, so this filter needs the scheme; connectivity and time
		// intents carry no data and would not match it, hence the second filter.
		media_filter.addDataScheme("file");
		registerReceiver(mediaReceiver, media_filter);
		
		IntentFilter filter_wifi=new IntentFilter();
		filter_wifi.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter_wifi.addAction(Intent.ACTION_TIME_CHANGED);
		registerReceiver(mediaReceiver, filter_wifi);
	}

	private final BroadcastReceiver mediaReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.debug(TAG, "EveDownloadService action=" + action);
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED))
			{
				// A newly mounted volume lets the queue resume when nothing is running.
				if (getDownloadingJob() == null)
					startNextJob();
			}		
			else if (action.equals(Intent.ACTION_MEDIA_REMOVED)
					|| action.equals(Intent.ACTION_MEDIA_EJECT)
					|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
					|| action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) 
			{
				onMediaStateChanged(true);
			}
			else if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) 
			{
				// Example: wifi (1) switching to another connection (2) differs from the stored
				// value, so state-4 jobs become pending and the next one starts if none is
				// running.
				if (getNetworkType() != bCanDownload) {
					ArrayList<DownloadJob> list = getJobList();
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).getState() == 4) {
							list.get(i).setState(0);
						}
					}
					
					// checkCanDownload also stores the new type, so the same network type on the
					// next broadcast is ignored.
					if (checkCanDownload())
					{
						if (getDownloadingJob() == null)
							startNextJob();
					}
					else
						onMediaStateChanged(false);
				}
			}
		}
	};
    
    /**
     * Returns null when the connectivity service is unavailable or no network is active.
     */
    public static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(null == cm)
        {
            return null;
        }
        return cm.getActiveNetworkInfo();
    }
	
	// 0: no network, 1: wifi, 2: other connection
	public static int getNetworkType() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        if(null == networkInfo)
        {   
            return 0;
        }
        
        // A network still connecting counts as available, so it yields 1 or 2.
        if(false == networkInfo.isConnectedOrConnecting())
        {
            return 0;
        }
        
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }else{
            return 2;
        }
    }

	public boolean canDownloadFile(String destination)
	{
		return false;
	}
	
	/**
	 * Any connected network, wifi or not, allows downloads; only type 0 blocks them.
	 */
	private boolean checkCanDownload()
	{
		int result = getNetworkType();
        
        bCanDownload = result;
        if(0 == bCanDownload)
        {
        	Logger.info(TAG, "bCanDownload = false");
            return false;
        }else{
            return true;
        }
	}

	/**
	 * Clients reach this service only through start intents; binding returns no interface.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
