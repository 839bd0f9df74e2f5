/*
 * Feeds a pinned-header expandable list of ringtones, where groups are added through addGroup or
 * insertGroup and each group holds a list of RingWrapper rows. Local rows show a title, a
 * duration, a selection mark and an action button. Online rows show a download or select button,
 * or a "more"/loading placeholder. Selection state (path, ring, or group/child position) is set
 * from outside and read on every bind. The row of the song now playing registers its circular bar
 * in currentProgressBar, and updateProgress then refreshes it on a self-rescheduling Handler loop.
 * The loop ends when that song stops, or when an exit broadcast arrives and unregisters the
 * receiver.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alnoto.nemo.R;
import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.ringbox.RingBoxManager;
import com.alnoto.nemo.service.MediaPlaybackService2;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.widget.CircularProgressBar;
import com.alnoto.nemo.widget.PinnedHeaderExpandableListView;

import java.util.ArrayList;

public class RingtoneListAdapter extends PinnedHeaderExpandableListView.PinnedHeaderAdapter {

	/**
	 * Filled by casting the constructor's Context, so the adapter must be built with an Activity;
	 * it is used for inflation, theme attributes and receiver registration.
	 */
	Activity activity = null;
	/**
	 * Parallel to childRings: index i of both lists describes group i. Both are created lazily,
	 * and only getGroupCount and getGroupChildCount tolerate them being null.
	 */
	private ArrayList<String> groupTitles = null;
	private ArrayList<ArrayList<RingWrapper>> childRings = null;
	public static String defaultRingPath = "com.alnoto.ringtone.defult.path";
	/**
	 * When non-null, rows are marked selected by comparing file paths; when null, the mark goes to
	 * the row whose RingWrapper is the same object as selectedRing.
	 */
	private String selectedPath = null;
	private RingWrapper selectedRing = null;
	/**
	 * Its only effect in this adapter is hiding the duration text of that exact object.
	 */
	private RingWrapper excludedRing = null;

	/**
	 * A value of -1 for selectedGroup and selectedChild means no row is selected, so no local
	 * action button or online download button is shown.
	 */
	private int selectedGroup = -1;
	private int selectedChild = -1;

	private OnItemActionListener itemActionListener;
	/**
	 * Holds the bar of the row bound most recently for the playing song, and it is read by
	 * updateProgress. It is set back to null when that song is no longer current.
	 */
	private CircularProgressBar currentProgressBar;
	private ProgressBar downloadProgressBar;
	private boolean useIconTitles = true;
	/**
	 * When true and the ring box is enabled, the selection mark goes to ring box entries instead
	 * of the row matching selectedPath.
	 */
	private boolean onlyInRingBox = false;

	public static interface OnItemActionListener {
		public void onItemAction(int groupPosition, int childPosition, RingWrapper ringWrapper);
	}

	private static final int progressMessage = 1;
	/**
	 * Base refresh delay. updateProgress scales it by the song's length against maxDurationMs: a
	 * 90 s song gives 500*90000/180000 = 250 ms, and a 180 s song gives 500 ms.
	 */
	private static final int updateIntervalMs = 500;
	private static final int maxDurationMs = 180 * 1000;

	/**
	 * Caches the child and group row views in the row's tag so a recycled row skips findViewById.
	 * Group rows fill only titleView.
	 */
	public class RowViewHolder {
		CircularProgressBar progressView;
		ProgressBar loadingView;
		TextView titleView;
		TextView timeView;
		ImageView radioView;
		Button actionButton;
	}	

	/**
	 * Each tick calls updateProgress, which schedules the next tick itself. Removing pending
	 * messages first keeps only one tick queued.
	 */
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == progressMessage) {
				removeMessages(progressMessage);
				updateProgress();
			}
		}
	};

	/**
	 * The receiver is registered on the activity, so it must be unregistered through
	 * unregisterExitReceiver or through the exit broadcast itself.
	 */
	public RingtoneListAdapter(Context context) {
		activity = (Activity)context;

		//
		// register directly at the activity
		//
		IntentFilter f = new IntentFilter();
		f.addAction("com.alnoto.nemo.ExitApp");
		activity.registerReceiver(exitReceiver, f);
	}

	@SuppressLint("HandlerLeak")
	public void stopProgressUpdates() {
		progressHandler.removeMessages(progressMessage);
	}


	public void setSelectedRing(RingWrapper ringtone) {
		selectedRing = ringtone;
	}

	public void setExcludedRing(RingWrapper ringtone) {
		excludedRing = ringtone;
	}

	/**
	 * On the exit broadcast it stops the progress loop and unregisters itself.
	 */
	protected BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopProgressUpdates();
			unregisterExitReceiver();
		}
	};


	public void setOnlyInRingBox(boolean onlyInRingBox) {
		this.onlyInRingBox = onlyInRingBox;
	}

	/**
	 * A null list becomes an empty group, and both lists are appended together so titles and
	 * children keep the same index.
	 */
	public void addGroup(String name, ArrayList<RingWrapper> rings) {
		if (rings == null) {
			rings = new ArrayList<RingWrapper>();
		}
		if (childRings == null) {
			childRings = new ArrayList<ArrayList<RingWrapper>>();
		}
		childRings.add(rings);

		if (groupTitles == null) {
			groupTitles = new ArrayList<String>();
		}
		groupTitles.add(name);
	}

	/**
	 * Empties the lists but keeps them allocated, so getGroupCount returns 0 rather than relying
	 * on the null check.
	 */
	public void clearGroups() {
		if (childRings != null) {
			childRings.clear();
		}
		if (groupTitles != null) {
			groupTitles.clear();
		}
	}

	/**
	 * Assumes a group was added before. The group's list is cleared in place, so any caller still
	 * holding that list sees it emptied.
	 */
	public void removeGroup(int groupIndex) {
		if (groupIndex >= childRings.size()) {
			return;
		}
		ArrayList<RingWrapper> rings = childRings.get(groupIndex);
		rings.clear();
		childRings.remove(groupIndex);
		if (groupTitles != null && groupIndex < groupTitles.size()) {
			groupTitles.remove(groupIndex);
		}
	}


	/**
	 * The index may equal the current size, which appends. An empty title is inserted, and
	 * Math.min keeps the title insert in range if groupTitles is shorter than childRings.
	 */
	public void insertGroup(int groupIndex, ArrayList<RingWrapper> rings) {
		if (childRings == null) {
			childRings = new ArrayList<ArrayList<RingWrapper>>();
		}
		if (groupIndex > childRings.size()) {
			return;
		}
		childRings.add(groupIndex, rings);
		if (groupTitles == null) {
			groupTitles = new ArrayList<String>();
		}
		groupTitles.add(Math.min(groupIndex, groupTitles.size()), "");
	}

	public void setSelectedPath(String path) {
		selectedPath = path;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	//                                        Child View
	// ////////////////////////////////////////////////////////////////////////////////////////


	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childRings.get(groupPosition).get(childPosition);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are the child's position within its group.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		RowViewHolder holder = null;
		final RingWrapper ring = childRings.get(groupPosition).get(childPosition);

		// online rings.
		if (ring.onlineFlag == 1) {
			return getOnlineChildView(groupPosition, childPosition, isLastChild, convertView, parent, ring);
		}

		// is local rings.
		boolean shouldInflate = false;
		// A recycled view is reused only if it contains btnSet. Online and "more" rows come from
		// layouts without it, so they get inflated afresh.
		if (convertView == null) {
			shouldInflate = true;
		} else {
			View v = convertView.findViewById(R.id.btnSet);
			if (v == null) {
				shouldInflate = true;
			} else {
				holder = (RowViewHolder)convertView.getTag();
			}
		}

		if (shouldInflate) {
			holder = new RowViewHolder();
			LayoutInflater li = activity.getLayoutInflater();
			convertView = li.inflate(R.layout.eve_ringtone_list_row, null);
			holder.titleView = (TextView)convertView.findViewById(R.id.titleView);
			holder.timeView = (TextView)convertView.findViewById(R.id.timeView);
			holder.radioView = (ImageView)convertView.findViewById(R.id.radioBtn);

			// The radio drawable comes from the Theme styleable, and the TypedArray is recycled
			// once the drawable is read.
			TypedArray ta = activity.obtainStyledAttributes(R.styleable.Theme);
			Drawable d = ta.getDrawable(43);
			ta.recycle();
			holder.radioView.setImageDrawable(d);

			holder.progressView = (CircularProgressBar)convertView.findViewById(R.id.play_progress);
			holder.actionButton = (Button)convertView.findViewById(R.id.btnSet);

			convertView.setTag(holder);
		}

		holder.titleView.setText(ring.title);

		holder.actionButton.setClickable(true);
		holder.actionButton.setFocusable(false);

		// A new listener is set on every bind so a recycled row reports its current positions and
		// ring, not those of the row it last showed.
		holder.actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemActionListener != null) {
					itemActionListener.onItemAction(groupPosition, childPosition, ring);
				}
			}
		});

		// Durations are in milliseconds and converted to seconds for formatting: 95000 becomes 95.
		holder.timeView.setText(MusicUtils.makeTimeString(activity, ring.duration / 1000));

		if (selectedPath != null) {
			// In ring-box mode the path comparison is skipped entirely.
			if (onlyInRingBox && RingBoxManager.getInstance(activity).isEnabled()) {
				// -2000 identifies the ring box entry
				if (ring.categoryId == -2000L) {
					holder.radioView.setVisibility(View.VISIBLE);
				} else {
					holder.radioView.setVisibility(View.GONE);
				}
			} else {
				if (selectedPath.equals(ring.filePath)) {
					holder.radioView.setVisibility(View.VISIBLE);
				} else {
					holder.radioView.setVisibility(View.GONE);
				}
			}
		} else {
			if (selectedRing == ring) {
				holder.radioView.setVisibility(View.VISIBLE);
			} else {
				holder.radioView.setVisibility(View.GONE);
			}			
		}

		// The do/while(false) acts as a block with early exit. The button appears only on the
		// tapped row when that row is not already marked selected; otherwise it is INVISIBLE,
		// which keeps its layout space.
		do {
			if (selectedGroup == groupPosition
					&& selectedChild == childPosition 
					&& holder.radioView.getVisibility() != View.VISIBLE) {

				holder.actionButton.setVisibility(View.VISIBLE);

				// The ring box entry's button is disabled while the ring box holds no rings.
				if (ring.categoryId == -2000L
						&& RingBoxManager.getInstance(activity).getRings().size() == 0) {
					holder.actionButton.setEnabled(false);
				} else {
					holder.actionButton.setEnabled(true);
				}
				break;
			}
			holder.actionButton.setVisibility(View.INVISIBLE);

		} while (false);

		if (selectedRing == ring 
				|| ring.categoryId == -2000L
						|| excludedRing == ring) {
			holder.timeView.setVisibility(View.GONE);
		} else {
			holder.timeView.setVisibility(View.VISIBLE);
		}

		// The tag lets updateProgress know which ring the bar belongs to.
		holder.progressView.setTag(ring);
		do {
			RingWrapper c = MusicUtils.getCurrentSong();
			// The playing song matches on both rowId and categoryId. The first matching bind takes
			// over currentProgressBar, and updateProgress starts or continues the loop.
			if (c != null && c.rowId == ring.rowId && c.categoryId == ring.categoryId) {
				currentProgressBar = holder.progressView;
				downloadProgressBar = holder.loadingView;
				updateProgress();
				holder.progressView.setVisibility(View.VISIBLE);
				break;
			}

			holder.progressView.setVisibility(View.GONE);
		} while (false);

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childRings.get(groupPosition).size();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	//                                        Group View
	// ////////////////////////////////////////////////////////////////////////////////////////


	@Override
	public Object getGroup(int groupPosition) {		
		return childRings.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		// A null list means no group was ever added.
		if (childRings == null) {
			return 0;
		}
		return childRings.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		RowViewHolder holder = null;
		LayoutInflater li = activity.getLayoutInflater();

		// Group 0 always gets the empty-title layout and is never pinned (see shouldPinGroup). Its
		// view is inflated on every call.
		if (groupPosition == 0) {
			convertView = li.inflate(R.layout.eve_ringtone_group_empty_title, null);
			return convertView;
		}

		boolean shouldInflate = false;
		if (convertView == null) {
			shouldInflate = true;
		} else {
			// Reuse requires titleView, so a recycled group-0 view gets replaced.
			View v = convertView.findViewById(R.id.titleView);
			if (v == null) {
				shouldInflate = true;
			} else {
				holder = (RowViewHolder)convertView.getTag();
			}
		}

		if (shouldInflate) {
			holder = new RowViewHolder();
			convertView = li.inflate(R.layout.eve_ringtone_group_title, null);
			holder.titleView = (TextView)convertView.findViewById(R.id.titleView);
			convertView.setTag(holder);

			// Styling is applied only when the view is inflated. mutate() gives this view its own
			// drawable state, so changing it does not affect other users of the same theme
			// drawable.
			if (useIconTitles) {
				TypedArray ta = activity.obtainStyledAttributes(R.styleable.Theme);
				Drawable d1 = ta.getDrawable(19);
				d1.mutate();
				holder.titleView.setCompoundDrawablesWithIntrinsicBounds(d1, null, null, null);
				ta.recycle();
			} else {
				Drawable dp = activity.getResources().getDrawable(R.drawable.label_point);
				holder.titleView.setCompoundDrawablePadding((int) AppContext.dpToPx(5));
				holder.titleView.setCompoundDrawablesWithIntrinsicBounds(dp, null, null, null);
			}
		}

		// A title must exist for every group; rows added by insertGroup show "".
		holder.titleView.setText(groupTitles.get(groupPosition));
		if (!useIconTitles) {
			// Applied on every bind: 10 dp left and 5 dp right text padding, with a transparent
			// background.
			holder.titleView.setPadding((int) AppContext.dpToPx(10), 0, (int) AppContext.dpToPx(5), 0);
			holder.titleView.setTextColor(activity.getResources().getColor(R.color.list_item_title));
			convertView.setPadding(0, 0, 0, 0);
			convertView.setClickable(true);
			convertView.setBackgroundResource(R.color.transparent);
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {		
		return true;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	//                                        Download Rows
	// ////////////////////////////////////////////////////////////////////////////////////////

	public View getOnlineChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent, final RingWrapper ring) {

		// A "more" placeholder is an online ring with no URL whose title is "more", compared
		// without regard to case.
		if (ring.onlineFlag == 1 && ring.url == null && ring.title.equalsIgnoreCase("more")) {
			return getMoreEntryView(groupPosition, childPosition, isLastChild, convertView, parent, ring);
		}

		LayoutInflater li = activity.getLayoutInflater();
		convertView = li.inflate(R.layout.eve_ringtone_row_online, null);

		TextView title = (TextView)convertView.findViewById(R.id.titleView);
		TextView subTitle = (TextView)convertView.findViewById(R.id.subTitleView);
		CircularProgressBar progressView = (CircularProgressBar)convertView.findViewById(R.id.play_progress);
		ProgressBar loadingView = (ProgressBar)convertView.findViewById(R.id.loadingView);
		final Button downloadButton = (Button)convertView.findViewById(R.id.btnDownload);
		final ProgressBar downloadProgressView = (ProgressBar)convertView.findViewById(R.id.progressBar);
		ImageView selectedImage = (ImageView)convertView.findViewById(R.id.imageSelected);
		downloadButton.setClickable(true);
		downloadButton.setFocusable(false);


		downloadProgressView.setVisibility(View.GONE);
		downloadProgressView.setFocusable(false);
		title.setText(ring.title);
		subTitle.setText(ring.artist);

		// The mark needs resolveFilePath() to succeed and the resolved path to equal selectedPath.
		// On the tapped row, the button reads "select" when the file path resolves and "download"
		// otherwise.
		if (ring.resolveFilePath() && selectedPath != null && selectedPath.equals(ring.filePath)) {
			selectedImage.setVisibility(View.VISIBLE);
			downloadButton.setVisibility(View.GONE);
		} else {
			if (selectedGroup == groupPosition && selectedChild == childPosition) {
				selectedImage.setVisibility(View.GONE);
				downloadButton.setVisibility(View.VISIBLE);
				if (ring.resolveFilePath()) {
					downloadButton.setText(R.string.button_select);
				} else {
					downloadButton.setText(R.string.button_download);
				}
			} else {
				selectedImage.setVisibility(View.GONE);
				downloadButton.setVisibility(View.GONE);				
			}
		}

		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemActionListener != null) {
					itemActionListener.onItemAction(groupPosition, childPosition, ring);
				}
			}
		});

		progressView.setTag(ring);
		do {
			RingWrapper c = MusicUtils.getCurrentSong();
			if (c != null && c.rowId == ring.rowId && c.categoryId == ring.categoryId) {
				currentProgressBar = progressView;
				downloadProgressBar = loadingView;
				updateProgress();
				progressView.setVisibility(View.VISIBLE);
				break;
			}

			// This row is not playing but still owns the current bar. Dropping it makes the next
			// updateProgress refresh the list and stop its loop.
			if (currentProgressBar != null && currentProgressBar.getTag() == ring) {
				currentProgressBar = null;
			}
			progressView.setVisibility(View.GONE);
		} while (false);

		return convertView;
	}

	public View getMoreEntryView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent, RingWrapper ring) {
		LayoutInflater li = activity.getLayoutInflater();
		convertView = li.inflate(R.layout.eve_online_more_entry, null);
		ViewFlipper vf = (ViewFlipper)convertView.findViewById(R.id.viewFlipper);
		// The artist field picks the flipper page: "more" gives 0, "loading" gives 1, and anything
		// else gives 2.
		if (ring.artist.equalsIgnoreCase("more")) {
			vf.setDisplayedChild(0);
		} else {
			if (ring.artist.equalsIgnoreCase("loading")) {
				vf.setDisplayedChild(1);
			} else {
				vf.setDisplayedChild(2);
			}
		}

		return convertView;
	}

	/**
	 * Only stored here; rows pick it up on their next bind.
	 */
	public void setSelectedPosition(int groupPosition, int childPosition) {
		selectedGroup = groupPosition;
		selectedChild = childPosition;
	}

	public void setItemActionListener(OnItemActionListener l) {
		itemActionListener = l;
	}

	/**
	 * Exceptions are swallowed, so a call made after the receiver is already gone (such as after
	 * the exit broadcast) has no effect.
	 */
	public void unregisterExitReceiver() {
		try {
			activity.unregisterReceiver(exitReceiver);			
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Refreshes the playing row's bar and reschedules itself. If no bar is current, it refreshes
	 * the list once and stops the loop.
	 */
	private void updateProgress() {
		progressHandler.removeMessages(progressMessage);

		CircularProgressBar pv = currentProgressBar;
		if (pv == null) {
			notifyDataSetChanged();
			return;
		}

		RingWrapper r = (RingWrapper)pv.getTag();
		do {
			// The song counts as stopped when the tagged ring's rowId differs from the current
			// song id or there is no current song; the code then drops the bar and refreshes the
			// list below.
			if (r == null || (MusicUtils.getCurrentSongId() != r.rowId) || MusicUtils.getCurrentSong() == null) {
				break;
			}

			MediaPlaybackService2 s = MusicUtils.playbackService;
			// With no playback service it returns without rescheduling, which ends the loop.
			if (s == null) {
				return;
			}

			try {
				long position = 0;
				long duration = 0;
				int remaining = updateIntervalMs;
				int progress = 0;			

				duration = s.getDuration();
				// When the duration is unknown or zero, progress stays 0 and the delay stays 500
				// ms. Otherwise, 30000 ms played of 120000 ms gives 25 percent.
				if (duration > 0) {
					position = s.getPosition();
					progress = (int)((float)position / duration * 100);
					remaining = (int)((float)(updateIntervalMs * duration) / maxDurationMs);
				}
				pv.setProgress(progress);

				int state = 0;
				RingWrapper ring = s.getCurrentRing();
				// An online ring whose position field is 1 puts the bar in state 3; every other
				// case uses state 0.
				if (ring != null && ring.onlineFlag == 1 && ring.position == 1) {
					state = 3;
				}
				pv.setState(state);

				// skipCount and playCount serve as downloaded and total amounts here, so 40 of 160
				// shows 25 percent.
				if (ring != null && ring.onlineFlag == 1 && ring.skipCount != ring.playCount && AppContext.showDownloadProgress) {
					if (downloadProgressBar.isShown() == false) {
						downloadProgressBar.setVisibility(View.VISIBLE);
					}

					float dPos = ring.skipCount;
					float dDur = ring.playCount;
					int dProgress = (int)(dPos / dDur * 100);
					downloadProgressBar.setProgress(dProgress);
				} else {
					if (downloadProgressBar != null) {
						downloadProgressBar.setVisibility(View.GONE);
					}
				}

				progressHandler.sendEmptyMessageDelayed(progressMessage, remaining);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return;

		} while (false);

		// Clearing the tag and the field means the finished row gets no further ticks until a bind
		// finds a playing song again.
		currentProgressBar.setTag(null);
		currentProgressBar = null;

		notifyDataSetChanged();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	//                                        Pinned Adapter
	// ////////////////////////////////////////////////////////////////////////////////////////


	@Override
	public int getGroupChildCount(int groupPosition) {
		// Guards the pinned-header code against positions past the end, returning 0 children.
		if (groupPosition >= getGroupCount()) {
			return 0;
		}

		return childRings.get(groupPosition).size();
	}

	@Override
	public int getGroupFlatPosition(int groupPosition) {
		// Reports the group index unchanged as the flat position.
		return groupPosition;
	}

	@Override
	public View getHeaderView(int groupPosition, View convertView, ViewGroup parent) {

		// Icon styling happens only on first inflation, while the title text is set on every call.
		if (convertView == null) {
			LayoutInflater li = activity.getLayoutInflater();
			convertView = li.inflate(R.layout.eve_ringtone_group_title, null);

			if (useIconTitles) {
				TypedArray ta = activity.obtainStyledAttributes(R.styleable.Theme);
				Drawable d1 = ta.getDrawable(19);
				TextView iconView = (TextView)convertView.findViewById(R.id.titleView);
				iconView.setCompoundDrawablesWithIntrinsicBounds(d1, null, null, null);
				ta.recycle();
			} else {
				TextView iconView = (TextView)convertView.findViewById(R.id.titleView);
				Drawable dp = activity.getResources().getDrawable(R.drawable.label_point);
				iconView.setCompoundDrawablePadding((int) AppContext.dpToPx(5));
				iconView.setCompoundDrawablesWithIntrinsicBounds(dp, null, null, null);
			}
		}

		TextView view = (TextView)convertView.findViewById(R.id.titleView);
		view.setText(groupTitles.get(groupPosition));

		if (!useIconTitles) {
			convertView.setPadding(0, 0, 0, 0);
			view.setPadding((int) AppContext.dpToPx(10), 0, (int) AppContext.dpToPx(5), 0);
			convertView.setBackgroundResource(R.color.transparent);
			view.setTextColor(activity.getResources().getColor(R.color.list_item_title));
		}

		return convertView;
	}

	@Override
	public void attachListView(ListView view) {
		// Only delegates to the superclass.
		super.attachListView(view);
	}

	@Override
	public Drawable getIndicatorDrawable(View convertView) {
		// Returns the title's left compound drawable, which is index 0 of getCompoundDrawables(),
		// or null when the view has no titleView.
		TextView view = (TextView)convertView.findViewById(R.id.titleView);
		if (view != null) {
			Drawable[] ors = view.getCompoundDrawables();
			return ors[0];
		}
		return null;
	}

	public void setUseIconTitles(boolean value) {
		useIconTitles = value;
	}

	@Override
	public boolean shouldPinGroup(int groupPosition) {
		// Group 0 is never pinned, which matches its empty title row in getGroupView.
		if (groupPosition != 0) {
			return true;
		}

		return false;
	}
}
