/*
 * Shows ringtone rows and marks the one that is currently playing with a circular progress
 * indicator. The first three positions get fixed icons and subtitles for incoming call, SMS and
 * alarm. `getView` stores each row's `RingWrapper` as the tag of its progress bar and keeps the
 * bar whose rowId matches `MusicUtils.getCurrentSong()`. `refreshProgress` then reposts itself
 * through `handler2` every 500 ms. The loop ends once the tagged ring no longer matches the
 * current song, at which point the reference is dropped and the list redrawn.
 */
package com.alnoto.nemo.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.service.MediaPlaybackService2;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.widget.CircularProgressBar;

public class OnlineRingtoneAdapter extends SectionedListAdapter<RingWrapper> {

	private final static int REFRESH_INTERVAL_MS = 500;
	
	private final static int MSG_REFRESH = 1;
	
	Activity activity = null;
		
	/**
	 * The one progress bar being refreshed; null when no visible row matches the current song.
	 */
	private CircularProgressBar playingProgress;
	
	private ProgressBar loadingBar;
	
	private Handler handler2 = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_REFRESH:
				// Pending refresh messages are dropped first so only the one reposted by
				// `refreshProgress` stays queued.
				removeMessages(MSG_REFRESH);
				refreshProgress();
				break;
			}
		}

	};
	
	public OnlineRingtoneAdapter(Activity activity) {
		super(activity, null);
		this.activity = activity;
	}
	
	private void refreshProgress() {
		handler2.removeMessages(REFRESH_INTERVAL_MS);
		
		// With no tracked row nothing is reposted, so the refresh loop stops here until `getView`
		// binds the playing row again.
		if(playingProgress == null) {
			return;
		}
		RingWrapper currentEntry = (RingWrapper) playingProgress.getTag();
		RingWrapper current = MusicUtils.getCurrentSong();

		// Playback moved to another ring or stopped: tracking ends and the redraw lets `getView`
		// hide this indicator and pick up a newly playing row.
		if (currentEntry == null || current == null || currentEntry.rowId != current.rowId) {
			playingProgress.setTag(null);
			playingProgress = null;
			notifyDataSetChanged();
			return;
		}

		MediaPlaybackService2 service = MusicUtils.playbackService;
		if (service == null) {
			return;
		}

		try {
			long duration = service.getDuration();
			int progress = 0;

			// Example: position 30000 of duration 120000 gives 25. A duration of 0 or less leaves
			// progress at 0 and avoids dividing by zero.
			if (duration > 0) {
				// percentage played
				progress = (int) ((float) service
						.getPosition() / duration * 100);
			}
			playingProgress.setProgress(progress);

			// State 3 is chosen only for an online ring (`onlineFlag` 1) whose position field is
			// 1; every other case gets state 0.
			boolean needRetry = current != null && current.onlineFlag == 1 && current.position == 1 ;
			playingProgress
					.setState(needRetry ? 3 : 0);
			// The loading bar appears for an online ring whose `skipCount` differs from
			// `playCount` while `AppContext.enableProgressDisplay` is on. It is filled to
			// `skipCount`/`playCount` as a percentage, e.g. 30 of 120 gives 25.
			if(loadingBar != null && current != null && current.onlineFlag == 1 && current.skipCount != current.playCount && AppContext.enableProgressDisplay) {
				if(!loadingBar.isShown())
					loadingBar.setVisibility(View.VISIBLE);
				loadingBar.setProgress((int)(current.skipCount/((float)current.playCount) * 100));
			} else {
				if(loadingBar != null)
					loadingBar.setVisibility(View.GONE);
			}
			// Reposting keeps the loop alive; an early return or a `RemoteException` ends it.
			handler2.sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_INTERVAL_MS);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		final RingWrapper item = getItem(position);
		RingtoneViewHolder holder = null;
		View re = convertView;
		if (convertView == null) {
			holder = new RingtoneViewHolder();
			convertView = activity.getLayoutInflater().inflate(
					R.layout.eve_online_theme_entry, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.imageIcon);
			holder.titleView = (TextView) convertView.findViewById(R.id.titleView);
			holder.subTitleView = (TextView) convertView.findViewById(R.id.subTitleView);
			holder.playProgress = (CircularProgressBar) convertView.findViewById(R.id.play_progress);
			holder.loadingBar = (ProgressBar) convertView.findViewById(R.id.loadingView);
			convertView.setTag(holder);
			re = convertView;
		} else {
			holder = (RingtoneViewHolder) convertView.getTag();
		}
		
		if (position == 0) {
			holder.icon.setImageResource(R.drawable.callicon);
			holder.subTitleView.setText(R.string.incoming_ringtone);
		} else if (position == 1) {
			holder.icon.setImageResource(R.drawable.noticeicon);
			holder.subTitleView.setText(R.string.sms_ringtone);
		} else if (position == 2) {
			holder.icon.setImageResource(R.drawable.alarmicon);
			holder.subTitleView.setText(R.string.alarm_ringtone);
		}
		
		holder.titleView.setText(item.title);
		holder.playProgress.setTag(item);
		holder.loadingBar.setVisibility(View.GONE);

		RingWrapper currentItem = MusicUtils.getCurrentSong();
		// A row matching the current song becomes the tracked one, and `refreshProgress` runs at
		// once to start the periodic loop.
		if (currentItem != null && item.rowId == currentItem.rowId) {
			playingProgress = holder.playProgress;
			refreshProgress();
			holder.playProgress.setVisibility(View.VISIBLE);
		} else {
			holder.playProgress.setVisibility(View.GONE);
		}
		return re;
	}
	
	public interface RingtoneActionListener {
		public void onAction(int position, int action);
	}
	
	@Override
	public View getExpandChildView(View buttonContainer, int expandPosition) {
		return buttonContainer.findViewById(R.id.viewItem);
	}

	@Override
	public View getCollapseChildView(View buttonContainer, int expandPosition) {
		return buttonContainer.findViewById(R.id.viewOption);
	}
	
	public class RingtoneViewHolder {
		ImageView icon;
		TextView titleView;
		TextView subTitleView;
		CircularProgressBar playProgress;
		ProgressBar loadingBar;
	}
}
