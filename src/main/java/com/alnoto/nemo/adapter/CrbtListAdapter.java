/*
 * Binds EveCategoryEntry rows into a numbered list with a collapsible option panel, a playback
 * progress ring for the song MusicUtils reports as current, and a download bar for the active
 * download job. getView inflates or reuses row views through ViewHolder. When a row holds the
 * playing song, getView records that row's ring and loading bar in fields and calls
 * updateProgress, which reposts itself through progressHandler every half second until the current
 * song no longer matches that row. A broadcast receiver registered in the constructor rebinds rows
 * on download broadcasts and unregisters on the exit broadcast through release, which the owner
 * should also call when the list goes away. Option-panel clicks are turned into ACTION_ codes and
 * reported to the listener given to setSelectionListener.
 */
package com.alnoto.nemo.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.service.MediaPlaybackService2;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.download.DownloadJob;
import com.alnoto.nemo.download.DownloadJobRegistry;
import com.alnoto.nemo.widget.CircularProgressBar;

import java.util.ArrayList;

public class CrbtListAdapter extends SectionedListAdapter<EveCategoryEntry> {
	/**
	 * Action codes passed as the second argument of ItemActionListener.onItemAction; they run 0
	 * through 6 in declaration order, and a plain row tap reports 0.
	 */
	public static final int ACTION_ROW_CLICK = 0;
	public static final int ACTION_CAILING = ACTION_ROW_CLICK + 1;
	public static final int ACTION_DOWNLOAD_RING = ACTION_ROW_CLICK + 2;
	public static final int ACTION_TO_RINGTONE = ACTION_ROW_CLICK + 3;
	public static final int ACTION_DOWNLOAD_FULL_SONG = ACTION_ROW_CLICK + 4;
	public static final int ACTION_SET_DEFAULT = ACTION_ROW_CLICK + 5;
	public static final int ACTION_DELETE = ACTION_ROW_CLICK + 6;
	
	/**
	 * Delay between progress polls: 1000 / 2 = 500 ms, so the ring refreshes twice a second.
	 */
	private static final int PROGRESS_INTERVAL_MS = 1000 / 2;
	private static final int MSG_UPDATE_PROGRESS = 1;

	/**
	 * Receives row taps and option actions; while it is null, clicks are ignored. It is set only
	 * through setSelectionListener, not by the constructor's SelectionListener.
	 */
	private EveOnlineListAdapter.ItemActionListener optionClickListener;
	/**
	 * Ring and loading bar of the row now bound to the playing song; updateProgress writes to
	 * these between list rebinds, and a null playingProgress ends the polling loop.
	 */
	private CircularProgressBar playingProgress;
	private ProgressBar downloadProgress;
	Activity activity = null;
	
	/**
	 * Built with the no-argument Handler constructor, so it posts to the looper of the thread
	 * creating the adapter, which must be the UI thread because updateProgress touches views.
	 */
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what != MSG_UPDATE_PROGRESS) {
				return;
			}
			// Drops any other queued poll so only one update chain runs, even if several getView
			// calls started one.
			removeMessages(MSG_UPDATE_PROGRESS);
			updateProgress();
		}
	};
	
	
	public CrbtListAdapter(Context context, SelectionListener listener, ArrayList<EveCategoryEntry> items) {
		super(context, listener, items);
		// The context must be an Activity or this cast throws; the layout inflater and receiver
		// registration both go through it.
		activity  = (Activity)context;
		// Registers at once, so every adapter must later reach release, directly or through the
		// exit broadcast, to unregister.
		registerReceivers();
	}

	public void stopProgressUpdates() {
		progressHandler.removeMessages(MSG_UPDATE_PROGRESS);
	}
	
	public CrbtListAdapter(Context context, ArrayList<EveCategoryEntry> items) {
		this(context, null, items);
	}

	/**
	 * Stops polling and unregisters the receiver; the exception is swallowed so a second call,
	 * such as the exit broadcast followed by the owner's own release, has no further effect.
	 */
	public void release(){
		stopProgressUpdates();
		try {
			activity.unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}
	public void registerReceivers() {  
	     IntentFilter filter = new IntentFilter();  
	     filter.addAction("com.alnoto.nemo.ExitApp");  
	     filter.addAction("download_downloading");
	     filter.addAction("download_finished");
	     activity.registerReceiver(receiver, filter);  
	}
	
	protected BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    if(action==null){
		        return;
		    }
			if(action.equals("com.alnoto.nemo.ExitApp"))
			{
				release();
			}
			else if(action.equals("download_downloading")||action.equals("download_finished"))
			{
				// Rebinding all rows lets getView redraw the progress bar from the download job's
				// current byte counts.
				notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Cached child views of one row, stored as the row view's tag so a reused row skips the
	 * findViewById lookups.
	 */
	public class ViewHolder {
		TextView numberView;
		TextView titleView;
		TextView subTitleView;
		TextView durationView;
		ProgressBar progressBar;
		ProgressBar loadingView;
		CircularProgressBar playProgress;	
		ImageButton optionButton;
		TextView setDefaultView;
		TextView deleteView;
	}
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup container) {
		EveCategoryEntry categoryEntry = items.get(position);
		ViewHolder holder;
		// rows that contain a "more" view are never reused
		if ((convertView != null) && ((convertView.findViewById(AppContext.getIdRes("more"))) == null)) {
			holder = (ViewHolder) convertView.getTag();
			// A reused row may still carry an animation from its earlier item; it is cancelled so
			// it does not play over the new content.
			Animation anim = convertView.getAnimation();
			if (anim != null) {
				anim.cancel();
				convertView.setAnimation(null);
			}
		} else {
			LayoutInflater layoutInflater = activity.getLayoutInflater();
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(AppContext.getLayoutRes("eve_crbt_row"), null);
			holder.numberView = (TextView) convertView.findViewById(AppContext.getIdRes("numberView")); 
			holder.titleView = (TextView) convertView.findViewById(AppContext.getIdRes("titleView")); 
			holder.subTitleView = (TextView) convertView.findViewById(AppContext.getIdRes("subTitleView"));
			holder.durationView = (TextView) convertView.findViewById(AppContext.getIdRes("textDuration"));
			holder.playProgress = (CircularProgressBar) convertView.findViewById(AppContext.getIdRes("play_progress"));
			holder.loadingView = (ProgressBar) convertView.findViewById(AppContext.getIdRes("loadingView"));
			holder.optionButton = (ImageButton) convertView.findViewById(AppContext.getIdRes("btnOption")); 
			// Kept unfocusable so the button does not take focus away from the list row, while
			// still getting its own clicks.
			holder.optionButton.setClickable(true);
			holder.optionButton.setFocusable(false);
			holder.setDefaultView = (TextView) convertView.findViewById(AppContext.getIdRes("btnSetDefault")); 
			holder.deleteView = (TextView) convertView.findViewById(AppContext.getIdRes("btnDelete"));
			holder.progressBar = (ProgressBar) convertView.findViewById(AppContext.getIdRes("progressBar"));
			convertView.setTag(holder);  
		}	
		
		final ImageButton optionButton = holder.optionButton;
		View viewItem = convertView.findViewById(AppContext.getIdRes("viewItem"));
		final View viewOption  = convertView.findViewById(AppContext.getIdRes("viewOption"));

		// Listeners are reattached on every bind because a reused row's old listeners captured
		// another position.
		holder.setDefaultView.setOnClickListener(optionClickHandler);
		holder.deleteView.setOnClickListener(optionClickHandler);

		// The panel opens only on the row at getExpandedIndex() and only while the inherited
		// expanded flag is false; every other row is collapsed and shows the down arrow.
		if (getExpandedIndex() == position && !expanded) {
			holder.optionButton.setImageResource(AppContext.getDrawableRes("listup"));
			viewOption.setVisibility(View.VISIBLE);
			viewOption.setFocusable(false);
		} else {
			holder.optionButton.setImageResource(AppContext.getDrawableRes("listdown"));
			viewOption.setVisibility(View.GONE);
		}
		
		// A tap on the row body reports ACTION_ROW_CLICK (0) with this row's position.
		viewItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.info("EveCrbtListAdapter", "setOnClickListener onClick mOnOptionButtonClickListener = "+optionClickListener);
				if (optionClickListener != null) {
					optionClickListener.onItemAction(position,0);
				}

			}
		});
		
		holder.optionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Panel visibility decides the toggle. After expanding, a non-negative expanded
				// index means all rows are rebound, so any previously open row closes and this one
				// opens through the check above; with -1 only the arrow is swapped here.
				if(viewOption.getVisibility() == View.VISIBLE)
				{
					CrbtListAdapter.this.collapseItem(position);
					optionButton.setImageResource(AppContext.getDrawableRes("listdown"));
				}else
				{
					CrbtListAdapter.this.expandItem(position);
                    viewOption.setFocusable(false);
                    if(CrbtListAdapter.this.getExpandedIndex()!=-1)
                    {
                    	CrbtListAdapter.this.notifyDataSetChanged();
                    }else
                    {
                        optionButton.setImageResource(AppContext.getDrawableRes("listup"));
                    }
				}
			}
		});

		holder.numberView.setVisibility(View.VISIBLE);
		// Shows a 1-based rank: position 0 displays "1", and positions 0 to 2 get the top-three
		// colour.
		holder.numberView.setText(String.format("%d", position + 1));
		
		int color = 0;
		if (position < 3) {
			color = activity.getResources().getColor(AppContext.getColorRes("list_number_top3_text"));
		} else {
			color = activity.getResources().getColor(AppContext.getColorRes("list_number_text"));
		}
		holder.numberView.setTextColor(color);

		String name = categoryEntry.getName();
		String subName = categoryEntry.getDesc();
		// The description is appended in parentheses when it is non-null, non-empty and not the
		// singer again: name "Song", desc "Live", singer "A" gives "Song(Live)".
		if(subName!=null&&!subName.equals(categoryEntry.getSinger())&& !subName.isEmpty())
		{
			subName = "(" + subName + ")";
			name = name + subName;
		}
		
		
		holder.titleView.setText(name); 
		if(categoryEntry.getSinger()!=null)
		{
			holder.subTitleView.setText(categoryEntry.getSinger());
			holder.subTitleView.setVisibility(View.VISIBLE);
		}else
		{
			holder.subTitleView.setVisibility(View.GONE);
		}
		
		int duration = categoryEntry.duration;
		if(duration>0)
		{
			// Duration is in seconds: 125 becomes "02:05"; zero or less hides the label.
			holder.durationView.setText(String.format("%02d:%02d", duration/60,duration%60));
			holder.durationView.setVisibility(View.VISIBLE);
		}else
		{
			holder.durationView.setVisibility(View.GONE);
		}

		// The entry is stored on the ring so updateProgress can later check that the row still
		// holds the playing song.
		holder.playProgress.setTag(categoryEntry);
		
		RingWrapper playingSong = MusicUtils.getCurrentSong();
		// Matched by entry id against the current song's online id; the matching row hides its
		// number and its views become the targets of the polling loop.
		if (playingSong != null && categoryEntry.getId().equals(playingSong.onlineSongId)) {
			playingProgress = holder.playProgress;
			downloadProgress = holder.loadingView;
			updateProgress();
			holder.playProgress.setVisibility(View.VISIBLE);
			holder.numberView.setVisibility(View.INVISIBLE);
		} else {
			holder.playProgress.setVisibility(View.GONE);
			// Non-playing rows hide both the ring and the loading bar, since a reused row may have
			// shown them for an earlier item.
			holder.loadingView.setVisibility(View.GONE);
			holder.numberView.setVisibility(View.VISIBLE);
		}
		
		
		// Only the first running job is checked; the bar shows only when that job has jobType 0
		// and its entryId matches this row.
		final DownloadJob task = findActiveTask();
		if(task!=null&&task.jobType==0)
		{
			if(task.entryId!=null&&task.entryId.equals(categoryEntry.getId()))
			{
				holder.progressBar.setVisibility(View.VISIBLE);
				// With an unknown total (0 or less) the bar shows 0 of 100 rather than using a
				// zero maximum.
				if(task.getTotalBytes()>0)
				{
					holder.progressBar.setMax(task.getTotalBytes());
					holder.progressBar.setProgress(task.getDownloadedBytes());
				}else
				{
					holder.progressBar.setMax(100);
					holder.progressBar.setProgress(0);
				}
				
			}else
			{
				holder.progressBar.setVisibility(View.GONE);
			}
				
		}else
		{
			holder.progressBar.setVisibility(View.GONE);
		}
		
		return convertView;	
	}
	
	/**
	 * Returns the first job in registry order whose state is 1, or null when there is none or the
	 * registry is null.
	 */
	public DownloadJob findActiveTask() {
		DownloadJobRegistry jobManager = AppContext.getInstance().getDownloadJobs();
		if(jobManager!=null)
		{
			ArrayList<DownloadJob> tasks = jobManager.getJobs();			
			for(int i=0;i<tasks.size();++i)
			{
				if (tasks.get(i).getState() == 1)
				{
					return tasks.get(i);
				}
			}
		}
		return null;
	}
	
	private void updateProgress() {
		progressHandler.removeMessages(PROGRESS_INTERVAL_MS);
		// No row is bound to the playing song, so there is nothing to poll and no next message is
		// posted.
		if (playingProgress == null) {
			return;
		}

		EveCategoryEntry target = (EveCategoryEntry) playingProgress.getTag();
		RingWrapper wraper = MusicUtils.getCurrentSong();
		// The row still shows the current song only if its tagged entry's id equals the playing
		// id; otherwise the else branch drops the reference and rebinds so getView can pick the
		// new playing row.
		if ((target != null) && (wraper != null) && target.getId().equals(wraper.onlineSongId)) {
			MediaPlaybackService2 service = MusicUtils.playbackService;
			// With no playback service the loop ends without reposting; the next getView on the
			// playing row starts it again.
			if (service == null) {
				return;
			}

			try {
				long duration = service.getDuration();
				int progress = 0;
				if (duration > 0) {
					// Percent of the track played: position 30000 of duration 120000 gives 25; a
					// zero duration leaves 0.
					progress = (int) (((float) service.getPosition()) / duration * 100);
				}
				playingProgress.setProgress(progress);

				// State is 3 only for an online song whose position field is 1, otherwise 0.
				int state = 0;
				if ((wraper != null) && (wraper.onlineFlag == 1)) {
					if (wraper.position == 1) {
						state = 3;
					}
				}
				playingProgress.setState(state);
				
				// Only for online songs whose skipCount and playCount differ, and only with
				// AppContext.showDownloadProgress on, the loading bar shows skipCount over
				// playCount as a percent, e.g. 3 of 4 gives 75.
				if((wraper != null) && (wraper.onlineFlag == 1) && wraper.skipCount!=wraper.playCount && AppContext.showDownloadProgress)
				{
					if(!downloadProgress.isShown()){
						downloadProgress.setVisibility(View.VISIBLE);
					}
					int downProgress = (int)(((float)(wraper.skipCount))/wraper.playCount*100);
					downloadProgress.setProgress(downProgress);   
				}else{
					if(downloadProgress!=null){
						downloadProgress.setVisibility(View.GONE);
                    }
				}
				// Reposting here keeps the loop alive; any early return or exception above ends
				// it.
				progressHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, PROGRESS_INTERVAL_MS);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			playingProgress.setTag(null);
			playingProgress = null;
			// Rebinding lets getView find whichever row now holds the current song and start
			// polling there.
			notifyDataSetChanged();
		}
	}
	
	public void setSelectionListener(EveOnlineListAdapter.ItemActionListener listener) {
		optionClickListener = listener;
	}
	
	/**
	 * Shared by the panel buttons; it reports the expanded row's index rather than the tapped
	 * view's row, since actions apply to the row whose panel is open.
	 */
	private View.OnClickListener optionClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (optionClickListener != null) {
				// An id that matches none of the buttons falls back to ACTION_CAILING, as does
				// btnPresent.
				int action = ACTION_CAILING;
				int id = v.getId();
				if (id == AppContext.getIdRes("btnCailing")) {
					action = ACTION_CAILING;
				} else if (id == AppContext.getIdRes("btnDownRing")) {
					action = ACTION_DOWNLOAD_RING;
				} else if (id == AppContext.getIdRes("btnToRingtone")) {
					action = ACTION_TO_RINGTONE;
				} else if (id == AppContext.getIdRes("btnDownFullSong")) {
					action = ACTION_DOWNLOAD_FULL_SONG;
				} else if (id == AppContext.getIdRes("btnPresent")) {
					action = ACTION_CAILING;
				}else if (id == AppContext.getIdRes("btnSetDefault")) {
					action = ACTION_SET_DEFAULT;
				}else if (id == AppContext.getIdRes("btnDelete")) {
					action = ACTION_DELETE;
				}
				optionClickListener.onItemAction(getExpandedIndex(), action);
			}
			
		}
	};

}
