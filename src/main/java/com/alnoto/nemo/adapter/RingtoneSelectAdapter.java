/*
 * Backs a pinned-header expandable list of rings grouped under titles, with a checkbox on each
 * ring that adds or removes it from a caller-supplied selection list, capped against the rings
 * already in the ring box. When getChildView binds the row of the ring now playing, it stores that
 * row's progress views and starts a Handler loop in updatePlaybackProgress. The loop redraws
 * playback and loading progress until another ring plays, then refreshes the list so the rows
 * rebind. Group 0 is special: it draws an empty title view and is never pinned. An exit broadcast
 * stops the loop and unregisters the receiver.
 */
package com.alnoto.nemo.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.service.MediaPlaybackService2;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.widget.CircularProgressBar;
import com.alnoto.nemo.widget.CustomToast;
import com.alnoto.nemo.widget.PinnedHeaderExpandableListView;

import java.util.ArrayList;

public class RingtoneSelectAdapter extends PinnedHeaderExpandableListView.PinnedHeaderAdapter {
	
	/**
	 * Reference length for the refresh delay: a ring this long is refreshed every
	 * PROGRESS_INTERVAL_MS, and shorter rings proportionally more often.
	 */
	private final static int MAX_DURATION_MS = 180 * 1000;

	private final static int PROGRESS_INTERVAL_MS = 500;
	
	private final static int MSG_UPDATE_PROGRESS = 1;
	
	/**
	 * Cast from the constructor's Context, so the adapter must be built with an Activity; it is
	 * used for inflating rows, registering the receiver and showing toasts.
	 */
	Activity activity = null;
	
	private ArrayList<String> groupTitles = null;
	
	private ArrayList<ArrayList<RingWrapper>> groups = null;
	
	/**
	 * Held by reference from setSelectedRings, so the checkbox listeners change the caller's own
	 * list in place.
	 */
	private ArrayList<RingWrapper> selectedRings = null;
	 
	/**
	 * Views of the row whose ring is playing, set in getChildView and read on each tick; the
	 * progress bar's tag holds the RingWrapper it was bound to.
	 */
	private CircularProgressBar playingProgress;
	
	private ProgressBar loadingBar;
	
	private int highlightGroup = -1, highlightChild = -1;
	private boolean useThemeDrawable = true;
	
	/**
	 * Runs the progress loop on the thread that created the adapter; each tick refreshes once, and
	 * updatePlaybackProgress queues the next tick.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_UPDATE_PROGRESS:
				// Drops any other queued ticks so that only one refresh chain is pending.
				removeMessages(MSG_UPDATE_PROGRESS);
				updatePlaybackProgress();
				break;
			}
		}

	};
	
	/**
	 * Registering here means the exit broadcast can end the progress loop even if the screen never
	 * stops it.
	 */
	public RingtoneSelectAdapter(Context c) {
		activity = (Activity)c;
		IntentFilter f = new IntentFilter();
		f.addAction("com.alnoto.nemo.ExitApp");
		activity.registerReceiver(exitReceiver, f);
	}
	
	/**
	 * A null child list becomes an empty group, so that groups and groupTitles keep the same
	 * length and index.
	 */
	public void addGroup(String title, ArrayList<RingWrapper> children) {
		if (children == null) {
			children = new ArrayList<RingWrapper>();
		}
		if (groups == null) {
			groups = new ArrayList<ArrayList<RingWrapper>>();
		}
		groups.add(children);
		
		if (groupTitles == null) {
			groupTitles = new ArrayList<String>();
		}
		groupTitles.add(title);
	}
	
	public void clearGroups() {
		if (groups != null) {
			groups.clear();
		}
		if (groupTitles != null) {
			groupTitles.clear();
		}
	}
	
	public void removeGroup(int index) {
		if (index >= groups.size()) {
			return;
		}
		// Clears the child list itself before detaching it, so a list the caller passed to
		// addGroup is emptied too.
		groups.get(index).clear();
		groups.remove(index);
		if (groupTitles != null && index < groupTitles.size()) {
			groupTitles.remove(index);
		}
	}
	
	/**
	 * An index equal to the group count appends; the new group gets an empty title, and only if
	 * titles already exist.
	 */
	public void insertGroup(int index, ArrayList<RingWrapper> children) {
		if (groups == null) {
			groups = new ArrayList<ArrayList<RingWrapper>>();
		}
		if (index > groups.size()) {
			return;
		}
		groups.add(index, children);
		if (groupTitles != null && index <= groupTitles.size()) {
			groupTitles.add(index, "");
		}
	}
	
	/**
	 * Stops the loop and unregisters itself, so one exit broadcast is handled once.
	 */
	protected BroadcastReceiver exitReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			stopUpdates();
			unregisterExitReceiver();
		}
	};
	
	/**
	 * Swallows the failure Android raises when the receiver is already unregistered, so this may
	 * be called more than once.
	 */
	public void unregisterExitReceiver() {
		try {
			activity.unregisterReceiver(exitReceiver);
		} catch (Exception e) {
		}
	}
	
	@SuppressLint("HandlerLeak")
	public void stopUpdates() {
		handler.removeMessages(MSG_UPDATE_PROGRESS);
	}
	
	/**
	 * With no bound progress view, the list is redrawn so getChildView can rebind the playing row.
	 * A tick that finds the service missing, or that gets a RemoteException, ends the loop without
	 * queueing another.
	 */
	private void updatePlaybackProgress() {
		handler.removeMessages(MSG_UPDATE_PROGRESS);

		if(playingProgress == null) {
			notifyDataSetChanged();
			return;
		}

		RingWrapper currentItem = (RingWrapper) playingProgress.getTag();
		// Playback has moved to another ring: the stored view is dropped and the list redrawn,
		// which hides its progress and ends the loop.
		if (currentItem == null || MusicUtils.getCurrentSongId() != currentItem.rowId
				|| MusicUtils.getCurrentSong() == null) {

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
			long delay = PROGRESS_INTERVAL_MS;
			int progress = 0;
			if (duration > 0) {
				// percentage played; longer rings are refreshed less often
				progress = (int) ((float) service
						.getPosition() / duration * 100);
				// For example, at 45,000 of 90,000 ms the progress is 50 and the next tick comes
				// after 500 × 90,000 / 180,000 = 250 ms; with an unknown duration the delay stays
				// 500 ms.
				delay = (long) ((float) PROGRESS_INTERVAL_MS * duration / MAX_DURATION_MS);
			}
			playingProgress.setProgress(progress);

			RingWrapper wrapper = service.getCurrentRing();

			boolean needRetry = wrapper != null && wrapper.onlineFlag == 1 && wrapper.position == 1;
			playingProgress
					.setState(needRetry ? 3 : 0);
			if(loadingBar != null && wrapper != null && wrapper.onlineFlag == 1 && wrapper.skipCount != wrapper.playCount && AppContext.enableProgressDisplay) {
				if(!loadingBar.isShown())
					loadingBar.setVisibility(View.VISIBLE);
				// For example, skipCount 3 of playCount 4 shows 75 percent.
				loadingBar.setProgress((int)(wrapper.skipCount/(float)wrapper.playCount * 100));
			} else {
				if(loadingBar != null)
					loadingBar.setVisibility(View.GONE);
			}
			handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, delay);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Each bind ties the row's progress view to its ring through the tag. If the ring matches the
	 * one now playing, that row's views become the shared playingProgress and loadingBar.
	 */
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		final RingWrapper ring = groups.get(groupPosition)
				.get(childPosition);
		ChildViewHolder holder = null;
		View ret = convertView;
		// A recycled view that lacks R.id.btnSet is not reused; a new row is inflated and its
		// holder built.
		if (convertView == null || convertView.findViewById(R.id.btnSet) == null) {
			holder = new ChildViewHolder();
			convertView = activity.getLayoutInflater().inflate(
					R.layout.eve_ringtone_select_row, null);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.titleView);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.timeView);
			holder.playProgress = (CircularProgressBar) convertView
					.findViewById(R.id.play_progress);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.selectCheckbox);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			
			convertView.setTag(holder);
			ret = convertView;
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		holder.titleView.setText(ring.title);
		holder.checkBox.setClickable(true);
		holder.checkBox.setFocusable(false);
		// The old listener is removed before setChecked, so restoring a recycled row's state does
		// not add or remove the ring it showed before.
		holder.checkBox.setOnCheckedChangeListener(null);
		if (selectedRings != null && selectedRings.contains(ring)) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					// For example, 45 rings in the box plus 4 selected gives 49, so the ring is
					// added; with 46 the sum is 50, so a toast is shown and the box unchecked.
					if (AppContext.ringBox.getRings().size() + selectedRings.size() < 50) {
						if (!selectedRings.contains(ring)) {
							selectedRings.add(ring);						
						}
					} else {
						CustomToast.makeToast(activity, "铃声盒最多只能增加50首铃声", Toast.LENGTH_SHORT).show();
						// Unchecking fires this listener again with false; the ring is not in the
						// list, so nothing is removed.
						buttonView.setChecked(false);
					}
				} else {
					if (selectedRings.contains(ring)) {
						selectedRings.remove(ring);
					}
				}
			}
		});
		holder.timeView.setText(MusicUtils.makeTimeString(activity,
				ring.duration / 1000));
		holder.playProgress.setTag(ring);
		
		RingWrapper currentItem = MusicUtils.getCurrentSong();
		// A row counts as playing only when both rowId and mediaStoreId match.
		if (currentItem != null && currentItem.rowId == ring.rowId
				&& currentItem.mediaStoreId == ring.mediaStoreId) {

			playingProgress = holder.playProgress;
			loadingBar = holder.progressBar;
			// Starts or restarts the loop at once; the removeMessages call inside keeps rebinding
			// from stacking ticks.
			updatePlaybackProgress();
			holder.playProgress.setVisibility(View.VISIBLE);
		} else {
			holder.playProgress.setVisibility(View.GONE);
		}
		return ret;
	}

	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).size();
	}

	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public int getGroupCount() {
		if (groups == null) {
			return 0;
		}
		return groups.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		LayoutInflater inflater = activity.getLayoutInflater();
		// Group 0 always gets a fresh empty-title view, and convertView is ignored.
		if (groupPosition == 0) {
			View view = inflater.inflate(R.layout.eve_ringtone_group_empty_title, null);
			return view;
		}

		ChildViewHolder holder = null;
		if (convertView == null || convertView.findViewById(R.id.titleView) == null) {
			holder = new ChildViewHolder();

			convertView = inflater.inflate(R.layout.eve_ringtone_group_title, null);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.titleView);
			convertView.setTag(holder);
			
			if (useThemeDrawable) {
				TypedArray ta = activity
						.obtainStyledAttributes(R.styleable.Theme);
				// Takes the drawable at index 19 of the Theme styleable as the left icon of the
				// title.
				Drawable da = ta.getDrawable(19);
				// mutate gives this row its own drawable state, so later changes do not reach
				// other users of the same drawable.
				da.mutate();
				
				holder.titleView.setCompoundDrawablesWithIntrinsicBounds(da, null, null, null);
				
				ta.recycle();
			} else {
				Drawable da = activity.getResources().getDrawable(R.drawable.label_point);
				holder.titleView.setCompoundDrawablePadding((int) AppContext.dpToPx(5));
				holder.titleView.setCompoundDrawablesWithIntrinsicBounds(da, null, null, null);
			}
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		holder.titleView.setText(groupTitles.get(groupPosition));
		
		
		// Non-theme styling is applied on every bind, not only when the view is inflated, so
		// reused views also get it.
		if (!useThemeDrawable)  {
			holder.titleView.setPadding((int)AppContext.dpToPx(10), 0,
					(int)AppContext.dpToPx(5), 0);
			holder.titleView.setTextColor(activity.getResources().getColor(R.color.list_item_title));
			
			convertView.setPadding(0, 0, 0, 0);
			convertView.setClickable(true);
			convertView.setBackgroundResource(R.color.transparent);
		}

		return convertView;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Inflates a new view on each call. It picks the flipper page from the ring's artist, compared
	 * without regard to case: "more" shows page 0, "loading" page 1, and anything else page 2.
	 */
	public View getMoreEntryView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent, RingWrapper ring) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.eve_online_more_entry, null);
		
		ViewFlipper viewFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);
		if (ring.artist.equalsIgnoreCase("more")) {
			viewFlipper.setDisplayedChild(0);
		} else if (ring.artist.equalsIgnoreCase("loading")) {
			viewFlipper.setDisplayedChild(1);
		} else {
			viewFlipper.setDisplayedChild(2);
		}
		
		return view;
	}
	
	public void setHighlight(int group, int child) {
		highlightGroup = group;
		highlightChild = child;
	}
	
	public class ChildViewHolder {
		TextView titleView;
		TextView timeView;
		CircularProgressBar playProgress;
		CheckBox checkBox;
		ProgressBar progressBar;
	}

	@Override
	public int getGroupFlatPosition(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean shouldPinGroup(int groupPosition) {
		// Group 0 has the empty title, so it never shows as the pinned header.
		return !(groupPosition == 0);
	}

	@Override
	public int getGroupChildCount(int groupPosition) {
		// Guards positions past the end, including the case where groups was never created and
		// getGroupCount returns 0.
		if (groupPosition >= getGroupCount()) {
			return 0;
		}
		return groups.get(groupPosition).size();
	}

	@Override
	public View getHeaderView(int groupPosition, View convertView,
			ViewGroup parent) {
		// The icon and padding are set up only when the header view is inflated; the title text is
		// set on each call.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.eve_ringtone_group_title, null);
			
			if(useThemeDrawable) {
				TypedArray ta = activity
						.obtainStyledAttributes(R.styleable.Theme);
				Drawable da = ta.getDrawable(19);
				TextView titleTextView = (TextView) convertView
						.findViewById(R.id.titleView);
				titleTextView.setCompoundDrawablesWithIntrinsicBounds(da, null, null, null);
				ta.recycle();
			} else {
				TextView titleTextView = (TextView) convertView
						.findViewById(R.id.titleView);
				Drawable da = activity.getResources().getDrawable(R.drawable.label_point);
				titleTextView.setCompoundDrawablePadding((int) AppContext.dpToPx(5));
				titleTextView.setCompoundDrawablesWithIntrinsicBounds(da, null, null, null);
			}
		}
		TextView titleTextView = (TextView) convertView
				.findViewById(R.id.titleView);
		titleTextView.setText(groupTitles.get(groupPosition));
		
		if (!useThemeDrawable)  {
			convertView.setPadding(0, 0, 0, 0);
			titleTextView.setPadding((int)AppContext.dpToPx(10), 0,
					(int)AppContext.dpToPx(5), 0);
			convertView.setBackgroundResource(R.color.transparent);
			titleTextView.setTextColor(activity.getResources().getColor(R.color.list_item_title));
		}
		
		return convertView;
	}
	
	@Override
	public void attachListView(ListView listView) {
		super.attachListView(listView);
	}

	@Override
	public Drawable getIndicatorDrawable(View groupView) {
		TextView titleTextView = (TextView) groupView.findViewById(R.id.titleView);
		if (titleTextView != null) {
			// Index 0 of getCompoundDrawables is the left drawable, the icon set by getGroupView
			// and getHeaderView.
			return titleTextView.getCompoundDrawables()[0];
		}
		return null;
	}

	public void setUseThemeDrawable(boolean useThemeDrawable) {
		this.useThemeDrawable = useThemeDrawable;
	}
	
	/**
	 * Must be called before any checkbox is toggled, since the listeners use this list directly.
	 */
	public void setSelectedRings(ArrayList<RingWrapper> selectedRings) {
		this.selectedRings = selectedRings;
	}
}
