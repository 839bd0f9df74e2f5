/*
 * A list view of ring entries whose row buttons, reported by the adapter as a position and a
 * button id 0 to 6, lead to preview playback, opening a music session, two download variants, a
 * ringtone dialog, setting the default ring, or deletion. setCrbtList must run first, because it
 * builds the adapter and installs the button callback that the other methods rely on. Deletion
 * work runs on a static background thread while a UI-thread handler shows and hides the processing
 * dialog around it. Setting the default runs through a LoadingTask. Playback goes through the
 * shared MusicUtils playback service.
 */
package com.alnoto.nemo.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.DialogUtils;
import com.alnoto.nemo.activity.EveBaseActivity;
import com.alnoto.nemo.adapter.CrbtListAdapter;
import com.alnoto.nemo.adapter.EveOnlineListAdapter;
import com.alnoto.nemo.api.ColorRingOrder;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.cmmusic.MusicApiBase;
import com.alnoto.nemo.cmmusic.MusicApiWrapper;
import com.alnoto.nemo.dialog.AlertDialogBase;
import com.alnoto.nemo.dialog.LoadingTask;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.util.PrefStore;
import com.alnoto.nemo.download.DownloadJob;
import com.alnoto.nemo.download.MediaScanner;
import com.alnoto.nemo.widget.CustomToast;
import com.alnoto.nemo.widget.EveListView;
import com.alnoto.nemo.widget.EveScrollScreen;

import java.util.ArrayList;

/**
 * 设置彩铃页列表
 */
public class EveCRBTListView extends EveListView{

	/**
	 * Also used by the inner task's cancel log.
	 */
	private String TAG = "EveCRBTListView";

	/**
	 * Same list the adapter shows; callback positions index into it directly, so both must stay in
	 * the same order.
	 */
	private ArrayList<EveCategoryEntry> entries = null;

	private CrbtListAdapter adapter;

	private EveBaseActivity activity = null;

	/**
	 * Latest ring handed to the playback service by playEntry.
	 */
	private RingWrapper pendingRing = null;

	/**
	 * Order object reused by downloadEntry and playEntry while the same ring id is chosen. It is
	 * replaced when an entry whose id differs, compared ignoring case, arrives.
	 */
	private ColorRingOrder currentRequest = null;

	/**
	 * Taken only around the playback-service check in the delete runnable.
	 */
	private Object lock = new Object();
	
	private EveScrollScreen scrollScreen;
	
	private PrefStore preferences;
	/**
	 * Read from preferences at construction. The delete runnable re-reads it while it is still
	 * null, and SetDefaultTask passes it as it is.
	 */
	private String accessToken;

	private static final int MSG_SHOW_LOADING = 1;
	private static final int MSG_HIDE_LOADING = 2;
	
	/**
	 * One thread shared by every instance, started once in the static block and not quit in this
	 * class. Runnables posted to it run one at a time in posting order.
	 */
	private static final HandlerThread databaseThread = new HandlerThread("listMediator-database");
	private static final Handler databaseHandler;
	  
	static {
		//start db thread
		databaseThread.start();
		//db handler
	    databaseHandler = new Handler(databaseThread.getLooper());
	}
	/**
	 * The no-argument Handler binds to the constructing thread's looper, so this view must be
	 * created on the UI thread.
	 */
	private Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_LOADING:
				activity.showProcessingDialog(true);
				break;

			case MSG_HIDE_LOADING:
				// Dropping a still-pending delayed show means work that ends within the 500 ms
				// delay never makes the dialog appear.
				removeMessages(MSG_SHOW_LOADING);
				activity.showProcessingDialog(false);
				break;

			default:
				break;
			}
		}
	};
	
	public EveCRBTListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EveCRBTListView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);

		// Same cast precondition as the about view: the context must be an EveBaseActivity.
		activity = (EveBaseActivity) context;

		preferences = new PrefStore(activity);
		accessToken = preferences.getString("cuAccess_token", null);
	}

	/**
	 * Builds a fresh adapter around the current entries on each call and links it back to this
	 * list before attaching it.
	 */
	public void setAdapter() {
		adapter = new CrbtListAdapter(activity, entries);
		adapter.attachListView(this);
		setAdapter(adapter);
	}

	public CrbtListAdapter getEveAdapter() {
		return adapter;
	}

	/**
	 * parent is unused. entries and the adapter's items are replaced together, and the adapter
	 * must already exist.
	 */
	public void setOnlineList(ArrayList<EveCategoryEntry> entryList,
			EveCategoryEntry parent) {

		Logger.debug(TAG, "setOnlineList");
		entries = entryList;
		adapter.setItems(entries);

		Logger.debug(TAG, "leave setOnlineList");

	}
	
	

	public void setOnOptionButtonClickListener(
			EveOnlineListAdapter.ItemActionListener listener) {
		adapter.setSelectionListener(listener);
	}

	/**
	 * Touches above the bottom edge of the visible scroll screen are not intercepted, leaving them
	 * to that screen. Example: scroll screen bottom 200, its window y 100, this view's screen y
	 * 150, giving a threshold of 150, so a touch at y 120 returns false and one at 170 goes to the
	 * default handling.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){
		int[] mLoc = new int[2];
		int[] mLoc2 = new int[2];		
		if(scrollScreen != null && scrollScreen.isShown()){	
			scrollScreen.getLocationInWindow(mLoc);
			getLocationOnScreen(mLoc2);	
			if(ev.getY()<(scrollScreen.getBottom()+mLoc[1]-mLoc2[1]))
				return false;
			else
				return super.onInterceptTouchEvent(ev);
		} else {
			return super.onInterceptTouchEvent(ev);
		}
	}
	
	public void setEveScrollScreen(EveScrollScreen color){
		this.scrollScreen = color;
	}

	/**
	 * Order matters: entries first, so the adapter is built over them, then the callback that
	 * reads them.
	 */
	public void setCrbtList(ArrayList<EveCategoryEntry> entryList) {
		this.entries = entryList;
		setFooterDividersEnabled(false);
		setAdapter();
		setCallback();
	}
	
	public void setCallback()
    {

		if(adapter == null)
		{
			adapter = this.getEveAdapter();
		}
		setOnOptionButtonClickListener(new EveOnlineListAdapter.ItemActionListener()
		{
			@Override
			public void onItemAction(int position, int buttonId)
			{
				// Every button uses the entry at this position, so position must be within
				// entries.
				EveCategoryEntry entry = entries.get(position);
				switch (buttonId)
				{
					case 0:
						applyOption(entry, position);
						break;
						
					case 1:
						new MusicApiBase(activity).openSession(entry.opMusicId, null);
						break;
						
					case 2:
						// When a local copy resolves, a toast names the entry. A MediaScanner scan
						// with a type-0 job starts only if the download manager has no job for
						// that path, so repeated taps do not queue duplicates.
						if (entry.resolveLocalPath())						
						{
				    		
				    		CustomToast.makeToast(activity, activity.getString(AppContext.getStringId("downloading_already"),entry.name), 
				    				Toast.LENGTH_SHORT).show();
				    		
				    		if (AppContext.getInstance().getDownloadManager().findJob(entry.localPath) == null)
				    		{
				    			DownloadJob job = new DownloadJob(entry);
				    			job.jobType = 0;
				    			new MediaScanner(entry.localPath, job).scanAsync();
				    		}
						}
						else {
							// With no local copy, the entry is reset to source 0 and sequence 0.
							// It is then downloaded through a ColorRingOrder URL query when it has
							// a non-empty music id and the music API is on, or else added straight
							// to the download jobs.
							entry.sourceType = 0;
							entry.sequenceNum = 0;
							if (entry.opMusicId != null && AppContext.useMusicApi == true && entry.opMusicId.length() > 0) 
							{
								new ColorRingOrder(entry).queryDownloadUrl(activity, entry);
				    		}
							else {
								AppContext.getInstance().getDownloadJobs().addEntry(entry);
							}
						}
						
						break;
					
					case 3:
						downloadEntry(entry);
						break;
					// Same flow as button 2, but with the alternate local path, a "(全曲)" suffix on
					// the toast, job type 3 and sequence 1.
					case 4:
						if (entry.resolveLocalPathAlt())						
						{
				    		
				    		CustomToast.makeToast(activity, activity.getString(AppContext.getStringId("downloading_already"),entry.name + "(全曲)"), 
				    				Toast.LENGTH_SHORT).show();
				    		
				    		if (AppContext.getInstance().getDownloadManager().findJob(entry.localPath) == null)
				    		{
				    			DownloadJob job = new DownloadJob(entry);
				    			job.jobType = 3;
				    			new MediaScanner(entry.localPath, job).scanAsync();
				    		}
						}
						else {
							entry.sourceType = 0;
							entry.sequenceNum = 1;
							if (entry.opMusicId != null && AppContext.useMusicApi == true && entry.opMusicId.length() > 0) 
							{
								new ColorRingOrder(entry).queryDownloadUrl(activity, entry);
				    		}
							else {
								AppContext.getInstance().getDownloadJobs().addEntry(entry);
							}
						}
						break;
					case 5:
						setDefault(entry);
						break;
					case 6:
						confirmDelete(entry);
						break;
					default:
						break;
			}
		}
		});
	}
    
	
	protected void setDefault(EveCategoryEntry entry) {
		
		// The network is needed only when no local copy resolves.
		if (!entry.resolveLocalPath() && !Helper.isNetworkConnectingOrConnected())
        {
			DialogUtils.showAlert(activity, "网络未连接", "请先连接网络后再重新点击试听!", "确定");

        	return;
        }
		
		SetDefaultTask task = new SetDefaultTask(activity,activity.getStringResId("setting_loading"),0);
        task.execute(entry);
		
	}
	
	private void applyOption(EveCategoryEntry entry, int position)
	{
		// Only kind 4 entries react: the row is marked selected, the list redrawn, and the entry
		// played.
		int type = entry.getKind();
		
		if (type == 4 )
		{
			adapter.setSelectedPosition(position);
			adapter.notifyDataSetChanged();
			
			playEntry(entry);
		}
	}
	
	private void downloadEntry(EveCategoryEntry entry) {
		// Keeps the existing order only when its ring id matches this entry.
		if (currentRequest != null && !entry.getId().equalsIgnoreCase( currentRequest.ringId )) currentRequest = null;
		if (currentRequest == null)
			currentRequest = new ColorRingOrder(entry);
		
		currentRequest.showSetRingtoneDialog(activity);
	}
    public void playEntry(EveCategoryEntry entry)
    {
    	if (currentRequest != null && !entry.getId().equalsIgnoreCase( currentRequest.ringId )) currentRequest = null;
		if (currentRequest == null)
				currentRequest = new ColorRingOrder(entry);
    	// Acts as a toggle: if the service's current song id equals the entry id, playback stops.
    	// parseInt throws NumberFormatException for ids that are not numbers.
    	if (MusicUtils.getCurrentSongId() == Integer.parseInt(entry.getId()))
        {
        	try {
				MusicUtils.playbackService.stop();
			} catch (RemoteException e) 
			{
				e.printStackTrace();
			}
        }
        else 
        {
        	
        	// Checks run in order: network only when not cached locally, then SD card presence,
        	// then free space only when not cached. Each failure shows an alert and returns
        	// without playing.
        	if (!entry.resolveLocalPath() && !Helper.isNetworkConnectingOrConnected())
	        {
				DialogUtils.showAlert(activity, "网络未连接", "请先连接网络后再重新点击试听!", "确定");

	        	return;
	        }
    		
        	//判断SD卡状态
    		if (!Helper.isSdCardMounted())
    		{
    			DialogUtils.showAlert(activity, "SD卡不存在", "请检查SD卡是否已插入!", "确定");

    			return;
    		}
    		
    		//判断存储卡内存空间
    		if (!entry.resolveLocalPath() && Helper.isStorageLow())
    		{
    			DialogUtils.showAlert(activity, "存储卡空间已满", "手机的存储卡空间已满，请清理空间后再重新点击试听!", "确定");

				return;	    		
    		}
			
			// If the service is still null after the bind call, nothing plays on this tap.
			if (MusicUtils.playbackService == null) {
				MusicUtils.bindToService(activity);
			}
			if (MusicUtils.playbackService != null ) {
				
				pendingRing = new RingWrapper(entry);
				 try {			    	 
					// Stop before setRing so the old ring ends before the new one loads. The
					// redraw lets rows reflect the new playing state.
					MusicUtils.playbackService.stop();
					MusicUtils.playbackService.setRing(pendingRing);
					MusicUtils.playbackService.play();
					adapter.notifyDataSetChanged();
	         	} catch (RemoteException e) 
	         	{
	         		e.printStackTrace();
	         	}
			}
        }
    }
    
	
    /**
     * On OK, the loading dialog is scheduled for 500 ms later and the work is posted to the shared
     * thread. There it calls isOrderable or orderRing, depending on which API flag is set,
     * ignoring the result. It then stops playback if the current ring's row id matches the entry,
     * hides the dialog and broadcasts ORDER_PACKAGE.
     */
    protected void confirmDelete(final EveCategoryEntry entry)
    {
    	
		View view = activity.getLayoutInflater().inflate(AppContext.getLayoutId("confirm_delete_file"),
				                                        null);
		TextView tv = (TextView)view.findViewById(AppContext.getViewId("confirm_message"));
		final String message = activity.getString(AppContext.getStringId("message_delete_crbt_confirm"), entry.getName());
		final String title = activity.getString(AppContext.getStringId("title_delete_crbt"));
		tv.setText(message);
		
		final MusicApiBase helper = new MusicApiBase(activity);
		final MusicApiWrapper crbtHelper = new MusicApiWrapper();
		showDialog(
				 title,
				 null, 
				 view, 
				 new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	dialog.dismiss();
			
			        	uiHandler.sendEmptyMessageDelayed(MSG_SHOW_LOADING, 500);
			
			        	databaseHandler.post(new Runnable(){
					        public void run() {
					        	if (AppContext.useMusicApi){
					        		helper.isOrderable(entry.opMusicId);
						    	} else if (AppContext.useWrapperApi) {
						    		if(accessToken == null){
						    			accessToken = preferences.getString("cuAccess_token", null);
						    		}
						    		crbtHelper.orderRing(entry.opMusicId, accessToken);
						    	}
					        	
					        	// A non-null service check and its use happen under the lock, so
					        	// they are not split by other code taking the same lock.
					        	synchronized (lock) {
					        		if(MusicUtils.playbackService != null){
										try {
											RingWrapper ring = MusicUtils.playbackService.getCurrentRing();
											if(ring!=null && ring.rowId==Integer.parseInt(entry.getId())){
												if (MusicUtils.playbackService.isPlaying()) {
													MusicUtils.playbackService.stop();
												}	
											}
											
										} catch (RemoteException e) {
											e.printStackTrace();
										}
									}
								}
					    		// Sent from the background thread, so the dialog change runs on
					    		// the UI thread.
					    		uiHandler.sendEmptyMessage(MSG_HIDE_LOADING);
					    		
					    		Intent intent = new Intent(MusicApiBase.ORDER_PACKAGE);
								activity.sendBroadcast(intent);
					        }
					    });
			        }
			    });
    }

	/**
	 * message may be null, as the delete dialog passes. The cancel button has no listener and only
	 * closes the dialog, while OK runs l.
	 */
	private void showDialog(String title, String message, View view, DialogInterface.OnClickListener l)
    {
		Resources 	res = this.getResources();		

		AlertDialogBase ald = new AlertDialogBase(activity);
		ald.setTitle(title);
		ald.setMessage(message);

		if (view != null)
		{
			ald.setView(view);
		}		

		ald.setButton(res.getString(AppContext.getStringId("dialog_cancel")), (DialogInterface.OnClickListener) null);
		
		ald.setButton2(res.getString(AppContext.getStringId("dialog_ok")), l);
		
		ald.show();    	
    }
	
	/**
	 * Call when discarding the view so queued show and hide messages do not reach the activity.
	 * The shared background thread keeps running.
	 */
	public void release() 
	{
		if (adapter != null) {
			adapter.release();
		} 
		uiHandler.removeMessages(MSG_SHOW_LOADING);
		uiHandler.removeMessages(MSG_HIDE_LOADING);
	}
	
	/**
	 * Runs the default-ring request off the UI thread with a loading dialog from the given string
	 * id. onSuccess casts the background result to Boolean.
	 */
	private class SetDefaultTask extends LoadingTask 
	{      

        EveCategoryEntry    entry;
        MusicApiBase 	helper = null;
        private MusicApiWrapper crbtHelper = new MusicApiWrapper();
        private Activity activity;
	  	
	  	public SetDefaultTask(Activity act, int prepareResId, int progressResId) {
			super(act, prepareResId, progressResId);
			activity = act;
		}
	  	
	  	
	  	@Override
        public void onSuccess(Object obj) {
	  		onSetDefaultResult((Boolean) obj);
        }
	  	
	  	@Override
        public Object doInBackground(Object[] params) {
            return setDefaultInBackground((EveCategoryEntry) params[0]);
        }
	  	
        /**
         * Returns false without any network call when neither API flag is set.
         */
        public Boolean  setDefaultInBackground(EveCategoryEntry... param)
        {
        	helper = new MusicApiBase(activity);
        	entry = param[0];
			if (AppContext.useMusicApi) {
				return helper.isValidProduct(entry.opMusicId);
			} else if (AppContext.useWrapperApi) {
				return crbtHelper.unsubscribe(entry.opMusicId, accessToken);
			} else {
				return false;
			}
        }
        
        @Override
        public void onCancelled()
        {
        	Logger.info(TAG, "SetDefaultDialog,onCancelled");
        }
        
        
        public void  onSetDefaultResult(Boolean result)
        {
        	// Unboxing requires a non-null result, which doInBackground always returns as a
        	// Boolean.
        	if (result == true)
        	{
        		CustomToast.makeToast(activity, "设置默认彩铃成功", Toast.LENGTH_SHORT).show();
        	}
        	else {
        		// no toast when the api reported an order id
        		if (helper == null || helper.getOrderId() == null || helper.getOrderId().length() <= 0) {
        			if(AppContext.useWrapperApi){
        				CustomToast.makeToast(activity, MusicApiWrapper.resultMessage, Toast.LENGTH_SHORT).show();
        				
        			} else {
        				CustomToast.makeToast(activity, "设置默认彩铃失败", Toast.LENGTH_SHORT).show();
        			}
        		}
        	}
        }
	}

}
