/*
 * Adapts lists of rows for a pinned-header expandable list of ringtones, where each group is drawn
 * according to its role. The selected group shows download-job rows with stop/continue and delete
 * controls. The active group shows assignment slots (call, notification, SMS, alarm) naming the
 * ring each holds. Other groups show playable ring rows with an expandable action strip. Callers
 * build the groups with addGroup, insertGroup and the other group methods, which keep titles and
 * child lists at matching indexes, and receive user choices through ActionListener. While a bound
 * row matches the song in the playback service, a Handler loop redraws its circular progress; a
 * receiver registered in the constructor refreshes rows on download updates and calls release on
 * app exit.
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
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.api.UserInfo;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.ringbox.RingBoxManager;
import com.alnoto.nemo.service.MediaPlaybackService2;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.download.DownloadJob;
import com.alnoto.nemo.download.DownloadJobRegistry;
import com.alnoto.nemo.widget.CircularProgressBar;
import com.alnoto.nemo.widget.PinnedHeaderExpandableListView;

import java.util.ArrayList;

public class RingtoneListAdapter2 extends PinnedHeaderExpandableListView.PinnedHeaderAdapter
{
	/**
	 * Action codes passed to ActionListener.onAction. ACTION_PLAY comes from a tap on a ring row
	 * and ACTION_DELETE_DOWNLOAD from a download row's delete button. The set, ring-box and delete
	 * codes come from the pending row's action strip.
	 */
	public static final int ACTION_PLAY = 0;
	public static final int ACTION_SET_RING = 1;
	public static final int ACTION_SET_NOTIFY = 2;
	public static final int ACTION_SET_ALARM = 3;
	public static final int ACTION_SET_CONTACT = 4;
	public static final int ACTION_DELETE = 5;
	public static final int ACTION_TO_RING_BOX = 6;
	public static final int ACTION_DELETE_DOWNLOAD = 7;

	/**
	 * Receives user choices; for action-strip taps the indexes are the pending child's, not those
	 * of the view that was tapped.
	 */
	public interface ActionListener
	{
		void onAction(int groupIndex, int childIndex, int action);
	}

	public static final int STATE_IDLE = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_LOADING = 2;
	public static final int STATE_ERROR = 3;

	/**
	 * The constructor's Context cast to Activity; used for inflation, resources and receiver
	 * registration.
	 */
	Activity activity = null;
	private boolean useThemeStyle = false;
	/**
	 * Ring whose row is drawn as flipper child 2 with nothing bound; matched by identity.
	 */
	private RingWrapper selectedRing = null;
	private ArrayList<String> groupTitles = null;
	/**
	 * Parallel to groupTitles: index i holds the children of group i, RingWrapper for ring and
	 * action groups and DownloadJob for the selected group. Lists are stored by reference, so
	 * clearGroups and removeGroup empty the caller's own lists.
	 */
	private ArrayList<ArrayList<?>> childLists = null;
	private ActionListener listener;
	/**
	 * -1 means no group has this role, since group positions start at 0; activeGroup's rows render
	 * as assignment slots and selectedGroup's as download jobs.
	 */
	private int activeGroup = -1;
	private int selectedGroup = -1;

	/**
	 * Progress view of the row currently bound to the playing song, or null when no such row is on
	 * screen; updateProgress reads it and clears it once the song no longer matches.
	 */
	private CircularProgressBar playingBar;
	private static final int PROGRESS_INTERVAL_MS = 500;
	/**
	 * Track length at which the refresh interval equals PROGRESS_INTERVAL_MS.
	 */
	private static final int MAX_PROGRESS_MS = 180 * 1000;
	private static final int MSG_UPDATE_PROGRESS = 1;

	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread
	 * creating the adapter; each MSG_UPDATE_PROGRESS runs one updateProgress step, which posts the
	 * next.
	 */
	private Handler progressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			switch (msg.what)
			{
				case MSG_UPDATE_PROGRESS:
				{
					// Drops duplicates queued by overlapping calls so only one update chain stays
					// alive.
					removeMessages(MSG_UPDATE_PROGRESS);
					updateProgress();
				}
				break;
			}
		}
	};

	/**
	 * The context must be an Activity or the cast throws. The receiver stays registered until
	 * release or unregisterExitReceiver, so the owner must call one of them.
	 */
	public RingtoneListAdapter2(Context context)
	{
		activity = (Activity) context;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.alnoto.nemo.ExitApp");
		intentFilter.addAction("download_downloading");
		activity.registerReceiver(exitReceiver, intentFilter);
	}

	@SuppressLint("HandlerLeak")
	public void release()
	{
		// Stops the progress loop so no update runs against a screen that is going away.
		progressHandler.removeMessages(MSG_UPDATE_PROGRESS);
		unregisterExitReceiver();
	}

	/**
	 * A null list becomes an empty one so later counts never see null for this group; title and
	 * list are appended together so their indexes stay aligned.
	 */
	public void addGroup(String name, ArrayList<?> list)
	{
		if (list == null)
			list = new ArrayList<RingWrapper>();

		if (childLists == null)
			childLists = new ArrayList<ArrayList<?>>();
		childLists.add(list);

		if (groupTitles == null)
			groupTitles = new ArrayList<String>();

		groupTitles.add(name);
	}

	/**
	 * Clears each child list as well as the outer lists, so every list the caller passed in is
	 * left empty.
	 */
	public void clearGroups()
	{
		if (childLists == null)
			return;
		for (ArrayList<?> list : childLists)
			list.clear();
		childLists.clear();
		groupTitles.clear();
	}

	/**
	 * Empties the group's list before dropping it; an index at or past the end is ignored.
	 */
	public void removeGroup(int group)
	{
		if (group >= childLists.size())
			return;
		ArrayList<?> ringWrappers = childLists.get(group);
		ringWrappers.clear();
		childLists.remove(group);
		if (groupTitles != null && group < groupTitles.size())
			groupTitles.remove(group);
	}
	
	public void setActiveGroup(int groupIndex)
	{
		activeGroup = groupIndex;
	}

	public void setSelectedGroup(int selectedGroup)
	{
		this.selectedGroup = selectedGroup;
	}

	/**
	 * An index equal to the group count appends and a larger one is ignored. The title goes in as
	 * an empty string at the same index (clamped to the title count), to be set later with
	 * renameGroup; e.g. with two groups, insertGroup(1, list) puts the list and "" at index 1 and
	 * shifts the old second group to 2.
	 */
	public void insertGroup(int group, ArrayList<RingWrapper> list)
	{
		if (childLists == null)
			childLists = new ArrayList<ArrayList<?>>();
		if (group > childLists.size())
			return;

		childLists.add(group, list);
		if (groupTitles == null)
			groupTitles = new ArrayList<String>();
		groupTitles.add(Math.min(group, groupTitles.size()), "");
	}

	public void renameGroup(int groupIndex, String name)
	{
		if (groupTitles == null || groupIndex >= groupTitles.size())
			return;

		groupTitles.set(groupIndex, name);
	}

	public void replaceGroup(String name, ArrayList<?> list, int group)
	{
		// The bound check uses groupTitles, which addGroup and insertGroup keep the same length as
		// childLists.
		if (groupTitles == null || group >= groupTitles.size())
			return;

		groupTitles.set(group, name);
		childLists.set(group, list);
	}

	public void unregisterExitReceiver()
	{
		// Exceptions are swallowed because Android throws when unregistering a receiver that is
		// not registered, which happens when release runs twice, e.g. after the exit broadcast and
		// again from the owner.
		try
		{
			activity.unregisterReceiver(exitReceiver);
		} catch (Exception e)
		{
		}
	}

	protected BroadcastReceiver exitReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action == null)
				return;

			if (action.equals("com.alnoto.nemo.ExitApp"))
			{
				// release unregisters this receiver from inside its own onReceive.
				release();
			}else if (action.equals("download_downloading")){
				// Rebinding redraws download rows with fresh byte counts and state.
				notifyDataSetChanged();
			}
		}
	};

	/**
	 * One step of the progress loop: validate the bar, set its percentage, then schedule the next
	 * step with a delay scaled to the track length.
	 */
	private void updateProgress()
	{
		progressHandler.removeMessages(MSG_UPDATE_PROGRESS);

		CircularProgressBar progressBar = playingBar;
		if (progressBar == null)
			return;

		// The tag is the ring bound to this bar in getChildView. If the view was recycled for
		// another ring, or playback moved on or stopped, the bar is released and a rebind lets
		// getChildView find the right row and restart the loop.
		RingWrapper ring = (RingWrapper) progressBar.getTag();
		if (ring == null || MusicUtils.getCurrentSongId() != ring.rowId || MusicUtils.getCurrentSong() == null)
		{
			progressBar.setTag(null);
			playingBar = null;
			notifyDataSetChanged();
			return;
		}

		MediaPlaybackService2 playbackService = MusicUtils.playbackService;
		// Without a service the loop ends here with no next message; a later bind of the playing
		// row starts it again.
		if (playbackService == null)
			return;

		try
		{
			int progress = 0;
			int interval = PROGRESS_INTERVAL_MS;

			long duration = playbackService.getDuration();
			// Worked example: position 15000 of duration 30000 gives 50 percent and an interval of
			// 500 * 30000 / 180000 = 83; a duration of 180000 refreshes every 500 and 360000 every
			// 1000. With no duration the bar shows 0 and retries after 500.
			if (duration > 0)
			{
				float totalInterval = playbackService.getPosition() / (float) duration * 100f;
				progress = (int) totalInterval;

				// refresh interval scales with the track length
				totalInterval = PROGRESS_INTERVAL_MS * (float) duration / MAX_PROGRESS_MS;
				interval = (int) totalInterval;
			}

			progressBar.setProgress(progress);
			progressBar.setState(0);
			progressHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, interval);
		} catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		// Returns null instead of throwing when the group index is out of range, the group's list
		// is null or childPosition is not below its size; getActionView relies on this to show the
		// default-ringtone label.
		return (childLists != null && groupPosition < childLists.size() && groupPosition >= 0 && childLists.get(groupPosition) != null && childLists.get(groupPosition).size() > childPosition) ? childLists.get(groupPosition).get(childPosition) : null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		// All kinds of child row share one inflated ViewFlipper layout, so recycled views can be
		// reused across groups; each branch below picks the flipper child it needs.
		if (convertView == null)
		{
			convertView = activity.getLayoutInflater().inflate(R.layout.ringtone_manager_row, null);
		}

		// selectedGroup is checked before activeGroup, so a group holding both roles draws
		// download rows.
		if (selectedGroup == groupPosition)
		{
			ViewFlipper viewFlipper = (ViewFlipper) convertView;
			viewFlipper.setDisplayedChild(1);
			View itemView = viewFlipper.getCurrentView();
			getDownloadView(groupPosition, childPosition, isLastChild, itemView, parent);
		} else if (activeGroup == groupPosition)
		{
			ViewFlipper viewFlipper = (ViewFlipper) convertView;
			viewFlipper.setDisplayedChild(3);
			View itemView = viewFlipper.getCurrentView();

			getActionView(groupPosition, childPosition, isLastChild, itemView, parent);
		} else
		{
			final RingWrapper ringWrapper = (RingWrapper) childLists.get(groupPosition).get(childPosition);
			// The playing-row check further down shows progress only when the current song's user
			// data is this adapter.
			ringWrapper.setUserData(this);

			// The selected ring's row only flips to child 2 and binds nothing, including no
			// progress bar.
			if (ringWrapper == selectedRing)
			{
				ViewFlipper viewFlipper = (ViewFlipper) convertView;
				viewFlipper.setDisplayedChild(2);
				return convertView;
			}

			ViewFlipper viewFlipper = (ViewFlipper) convertView;
			viewFlipper.setDisplayedChild(0);
			View itemView = viewFlipper.getCurrentView();

			// The holder is cached on the flipper's first child so the view lookups run once per
			// inflated row.
			ItemViewHolder holder = (ItemViewHolder) itemView.getTag();
			if (holder == null)
			{
				holder = new ItemViewHolder();

				holder.titleView = (TextView) itemView.findViewById(R.id.titleView);
				holder.subTitleView = (TextView) itemView.findViewById(R.id.subTitleView);
				holder.timeView = (TextView) itemView.findViewById(R.id.timeView);
				holder.ringText = (TextView) itemView.findViewById(R.id.ringText);
				holder.operateLayout = (LinearLayout) itemView.findViewById(R.id.operate_layout);
				holder.notifyText = (TextView) itemView.findViewById(R.id.notifyText);
				holder.alarmText = (TextView) itemView.findViewById(R.id.alarmText);
				holder.contactText = (TextView) itemView.findViewById(R.id.contectText);
				holder.toRingBoxText = (TextView) itemView.findViewById(R.id.ToRingBox);
				holder.deleteText = (TextView) itemView.findViewById(R.id.deleteText);
				holder.radioButton = (ImageView) itemView.findViewById(R.id.radioBtn);
				holder.playProgress = (CircularProgressBar) itemView.findViewById(R.id.play_progress);
				holder.ringtoneIcon = (ImageView) itemView.findViewById(R.id.ringtoneImg);
				holder.notifyIcon = (ImageView) itemView.findViewById(R.id.notifyImg);
				holder.smsIcon = (ImageView) itemView.findViewById(R.id.smsImg);
				holder.alarmIcon = (ImageView) itemView.findViewById(R.id.alarmImg);

				itemView.setTag(holder);
			}

			View mainLayout = itemView.findViewById(R.id.viewItem);
			mainLayout.setFocusable(true);
			// Listeners are recreated on each bind because they capture this bind's positions; a
			// recycled view would otherwise report the old row.
			mainLayout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (listener != null)
					{
						listener.onAction(groupPosition, childPosition, ACTION_PLAY);
					}
				}
			});

			holder.titleView.setText(ringWrapper.title);
			// An artist that is missing or equals MediaStore's unknown placeholder hides the
			// subtitle.
			if (ringWrapper.artist == null || MediaStore.UNKNOWN_STRING.equals(ringWrapper.artist))
				holder.subTitleView.setVisibility(View.GONE);
			else
			{
				holder.subTitleView.setVisibility(View.VISIBLE);
				holder.subTitleView.setText(ringWrapper.artist);
			}

			// duration is divided by 1000 before formatting, e.g. 95000 gives 95.
			holder.timeView.setText(MusicUtils.makeTimeString(activity, ringWrapper.duration / 1000L));
			// This tag is what updateProgress checks against the current song id.
			holder.playProgress.setTag(ringWrapper);

			// All six strip buttons share one listener that maps the view id to an action.
			holder.ringText.setOnClickListener(itemClickListener);
			holder.notifyText.setOnClickListener(itemClickListener);
			holder.alarmText.setOnClickListener(itemClickListener);
			holder.contactText.setOnClickListener(itemClickListener);
			holder.toRingBoxText.setOnClickListener(itemClickListener);
			holder.deleteText.setOnClickListener(itemClickListener);

			// Toggles the action strip: tapping the pending row's button clears it, any other
			// row's button makes that row pending, and the rebind redraws both rows.
			holder.radioButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (groupPosition == pendingGroup && childPosition == pendingChild)
					{
						clearPendingChild(groupPosition, childPosition);
						notifyDataSetChanged();
					} else
					{
						setPendingChild(groupPosition, childPosition);
						notifyDataSetChanged();
					}
				}
			});

			if (groupPosition == activeGroup)
			{
				holder.deleteText.setVisibility(View.GONE);
			} else
			{
				holder.deleteText.setVisibility(View.VISIBLE);
			}

			// Call-ring mark: matches the first ringtone only while the ring box is off, and the
			// second ringtone regardless of it. Matching is by file path, so a ring without a path
			// never gets a mark.
			if ((ringWrapper.filePath != null && MusicUtils.currentRingtone != null && ringWrapper.filePath.equals(MusicUtils.currentRingtone.filePath) && !RingBoxManager.getInstance(activity).isEnabled())
					|| (ringWrapper.filePath != null && MusicUtils.currentRingtone2 != null && ringWrapper.filePath.equals(MusicUtils.currentRingtone2.filePath)))
			{
				holder.ringtoneIcon.setVisibility(View.VISIBLE);
			} else
			{
				holder.ringtoneIcon.setVisibility(View.GONE);
			}

			// Notification has two slots like the call ring; the SMS and alarm checks below have
			// one each.
			if ((ringWrapper.filePath != null && MusicUtils.currentNotification != null && ringWrapper.filePath.equals(MusicUtils.currentNotification.filePath))
					|| (ringWrapper.filePath != null && MusicUtils.currentNotification2 != null && ringWrapper.filePath.equals(MusicUtils.currentNotification2.filePath)))
			{
				holder.notifyIcon.setVisibility(View.VISIBLE);
			} else
			{
				holder.notifyIcon.setVisibility(View.GONE);
			}

			if (ringWrapper.filePath != null && MusicUtils.currentSms != null && ringWrapper.filePath.equals(MusicUtils.currentSms.filePath))
			{
				holder.smsIcon.setVisibility(View.VISIBLE);
			} else
			{
				holder.smsIcon.setVisibility(View.GONE);
			}
			if (ringWrapper.filePath != null && MusicUtils.currentAlarm != null && ringWrapper.filePath.equals(MusicUtils.currentAlarm.filePath))
			{
				holder.alarmIcon.setVisibility(View.VISIBLE);
			} else
			{
				holder.alarmIcon.setVisibility(View.GONE);
			}

			// Only the pending row shows the action strip and the up arrow, and its contact button
			// is hidden.
			if (groupPosition == pendingGroup && childPosition == pendingChild)
			{
				holder.operateLayout.setVisibility(View.VISIBLE);
				holder.radioButton.setImageResource(R.drawable.listup);

				holder.contactText.setVisibility(View.GONE);
			} else
			{
				holder.operateLayout.setVisibility(View.GONE);
				holder.radioButton.setImageResource(R.drawable.listdown);
			}

			// A row counts as playing when row id, media store id and user data all match.
			// playingBar is set before updateProgress because that method reads it, and later
			// matching binds overwrite it.
			RingWrapper currentSong = MusicUtils.getCurrentSong();
			if (currentSong != null && currentSong.rowId == ringWrapper.rowId && currentSong.mediaStoreId == ringWrapper.mediaStoreId && currentSong.getUserData() == this)
			{
				playingBar = holder.playProgress;
				updateProgress();
				holder.playProgress.setVisibility(View.VISIBLE);
			} else
			{
				holder.playProgress.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * Reports the inherited pending position, not the tapped view's row, which holds because the
	 * strip is visible only on the pending row; an unknown view id falls back to ACTION_SET_RING.
	 */
	private OnClickListener itemClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			if (listener == null)
				return;

			int action = ACTION_SET_RING;
			switch (v.getId())
			{
				case R.id.ringText:
					action = ACTION_SET_RING;
					break;
				case R.id.notifyText:
					action = ACTION_SET_NOTIFY;
					break;
				case R.id.alarmText:
					action = ACTION_SET_ALARM;
					break;
				case R.id.contectText:
					action = ACTION_SET_CONTACT;
					break;
				case R.id.ToRingBox:
					action = ACTION_TO_RING_BOX;
					break;
				case R.id.deleteText:
					action = ACTION_DELETE;
					break;
			}

			listener.onAction(pendingGroup, pendingChild, action);
		}
	};

	/**
	 * Draws one assignment slot: childPosition picks the slot label and icon from the SIM count
	 * and the MusicUtils type fields, and the child ring supplies the name shown. An out-of-range
	 * position returns the view unchanged.
	 */
	public View getActionView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		if (groupPosition >= childLists.size() || childPosition >= childLists.get(groupPosition).size())
		{
			return convertView;
		}

		TextView ringtoneTitleText = (TextView) convertView.findViewById(R.id.ringtoneTitleView);
		TextView ringtoneText = (TextView) convertView.findViewById(R.id.ringtoneView);
		ringtoneText.setSelected(true);
		String title = activity.getString(R.string.option_item_tophonering);
		;
		Drawable titleDrawable = activity.getResources().getDrawable(R.drawable.callicon);
		String ringtoneName = activity.getString(R.string.default_ringtone);
		int backgroundResId = 0;

		RingWrapper data = (RingWrapper) getChild(groupPosition, childPosition);
		// Worked example with UserInfo.insertSim 1 and ringtoneType2, notificationType2 and
		// smsType all other than -1: positions 0 to 5 become SIM-one call ring, SIM-two call ring,
		// notification, second notification, SMS and alarm. With insertSim not 1 and smsType -1,
		// position 1 is notification and position 2 alarm.
		if (childPosition == 0)
		{
			// Name and colour for the first slot come from UserInfo only when needSimRefresh is
			// set; an empty display name falls back to the string resource.
			if (UserInfo.insertSim == 1 && UserInfo.needSimRefresh)
			{
				title = (UserInfo.displayName0 == null || UserInfo.displayName0.length() == 0) ? activity.getString(R.string.option_item_tophonering1) : UserInfo.displayName0;
				backgroundResId = UserInfo.color0;
			} else
			{
				title = activity.getString(R.string.option_item_tophonering);
				backgroundResId = 0;
			}
			titleDrawable = activity.getResources().getDrawable(R.drawable.callicon);
		} else if (childPosition == 1)
		{
			if (MusicUtils.ringtoneType2 != -1 && UserInfo.insertSim == 1)
			{
				title = (UserInfo.displayName1 == null || UserInfo.displayName1.length() == 0) ? activity.getString(R.string.option_item_tophonering2) : UserInfo.displayName1;
				titleDrawable = activity.getResources().getDrawable(R.drawable.callicon);
				backgroundResId = UserInfo.color1;
			} else
			{
				title = activity.getString(R.string.option_item_tonotification);
				titleDrawable = activity.getResources().getDrawable(R.drawable.noticeicon);
				backgroundResId = 0;
			}
		} else if (childPosition == 2)
		{
			if (MusicUtils.ringtoneType2 != -1 && UserInfo.insertSim == 1)
			{
				title = MusicUtils.notificationType2 == -1 ? activity.getString(R.string.option_item_tonotification) : activity.getString(R.string.option_item_tonotification1);
				titleDrawable = activity.getResources().getDrawable(R.drawable.noticeicon);
				backgroundResId = 0;
			} else
			{
				if (MusicUtils.smsType == -1)
				{
					title = activity.getString(R.string.option_item_toalarmring);
					titleDrawable = activity.getResources().getDrawable(R.drawable.alarmicon);
					backgroundResId = 0;
				} else
				{
					title = activity.getString(R.string.option_item_tosmsringtone);
					titleDrawable = activity.getResources().getDrawable(R.drawable.smsicon);
					backgroundResId = 0;
				}
			}
		} else if (childPosition == 3)
		{
			if (MusicUtils.notificationType2 == -1)
			{
				if (MusicUtils.smsType == -1 || MusicUtils.ringtoneType2 == -1 || UserInfo.insertSim != 1)
				{
					title = activity.getString(R.string.option_item_toalarmring);
					titleDrawable = activity.getResources().getDrawable(R.drawable.alarmicon);
					backgroundResId = 0;
				} else
				{
					title = activity.getString(R.string.option_item_tosmsringtone);
					titleDrawable = activity.getResources().getDrawable(R.drawable.smsicon);
					backgroundResId = 0;
				}
			} else
			{
				title = activity.getString(R.string.option_item_tonotification2);
				titleDrawable = activity.getResources().getDrawable(R.drawable.noticeicon);
				backgroundResId = 0;
			}
		} else if (childPosition == 4)
		{
			if (MusicUtils.smsType == -1 || MusicUtils.ringtoneType2 == -1 || MusicUtils.notificationType2 == -1 || UserInfo.insertSim != 1)
			{
				title = activity.getString(R.string.option_item_toalarmring);
				titleDrawable = activity.getResources().getDrawable(R.drawable.alarmicon);
				backgroundResId = 0;
			} else
			{
				title = activity.getString(R.string.option_item_tosmsringtone);
				titleDrawable = activity.getResources().getDrawable(R.drawable.smsicon);
				backgroundResId = 0;
			}
		} else if (childPosition == 5)
		{
			title = activity.getString(R.string.option_item_toalarmring);
			titleDrawable = activity.getResources().getDrawable(R.drawable.alarmicon);
			backgroundResId = 0;
		}

		// null (no ring stored or position out of range) shows the default ringtone; the shared
		// EMPTY_RING instance, matched by identity, shows the silence label.
		if (data == null)
		{
			ringtoneName = activity.getString(R.string.default_ringtone);
		} else
		{
			if (data == MusicUtils.EMPTY_RING)
			{
				ringtoneName = activity.getString(R.string.song_silence);
			} else
			{
				ringtoneName = data.title;
			}
		}

		// When the ring box is on, the call slot shows the ring box label whatever ring is stored.
		if (childPosition == 0 && RingBoxManager.getInstance(activity).isEnabled())
		{
			ringtoneName = activity.getString(R.string.sub_tab_ringbox);
		}

		ringtoneTitleText.setText(title);
		ringtoneTitleText.setCompoundDrawablesWithIntrinsicBounds(titleDrawable, null, null, null);
		// Only a positive resource id is applied; 0 leaves the current background.
		if (backgroundResId > 0)
		{
			ringtoneTitleText.setBackgroundResource(backgroundResId);
		}
		ringtoneText.setText(ringtoneName);

		return convertView;
	}

	/**
	 * Binds one download-job row: a state of 1 labels the status text with the stop string, any
	 * other state with the continue string, and delete goes to the listener with
	 * ACTION_DELETE_DOWNLOAD.
	 */
	public View getDownloadView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		boolean isInvalid = groupPosition >= childLists.size() || childPosition >= childLists.get(groupPosition).size();

		TextView titleText = (TextView) convertView.findViewById(R.id.titleView);
		TextView subTitleText = (TextView) convertView.findViewById(R.id.subTitleView);

		TextView downloadStatus = (TextView) convertView.findViewById(R.id.downloadStatus);
		ImageView deleteBtn = (ImageView) convertView.findViewById(R.id.deleteBtn);
		ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

		if (isInvalid)
		{
			return convertView;
		}

		final DownloadJob job = (DownloadJob) childLists.get(groupPosition).get(childPosition);

		titleText.setText(job.groupName);

		if (job.getState() == 1)
		{
			downloadStatus.setText(activity.getResources().getString(R.string.button_stop_download));
		} else
		{
			downloadStatus.setText(activity.getResources().getString(R.string.button_continue_download));
		}

		// Keeping these clickable children unfocusable lets the list row keep receiving focus and
		// item clicks.
		downloadStatus.setClickable(true);
		downloadStatus.setFocusable(false);
		downloadStatus.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final DownloadJobRegistry jobs = AppContext.getInstance().getDownloadJobs();
				// The state is read at tap time, so a tap calls removeJob for state 1 and
				// updateJob otherwise even if the row has not been rebound since the state
				// changed.
				if (job.getState() == 1)
				{
					jobs.removeJob(job);
				} else
				{
					jobs.updateJob(job);
				}
			}
		});
		deleteBtn.setClickable(true);
		deleteBtn.setFocusable(false);
		deleteBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listener != null)
				{
					listener.onAction(groupPosition, childPosition, ACTION_DELETE_DOWNLOAD);
				}
			}
		});
		String progressStr = "   -/-";
		// With a known total, e.g. 500000 of 2000000 bytes, the bar max becomes 2000000 and its
		// progress 500000, a quarter filled; with no total the text ends in "-/-" and the bar is
		// reset to 0 of 100. setMax is skipped when the max is unchanged.
		if (job.getTotalBytes() > 0)
		{
			progressStr = String.format("   %s/%s", Helper.formatFileSize(job.getDownloadedBytes()), Helper.formatFileSize(job.getTotalBytes()));
			if (progressBar.getMax() != job.getTotalBytes())
				progressBar.setMax(job.getTotalBytes());
			progressBar.setProgress(job.getDownloadedBytes());
		} else
		{
			progressBar.setMax(100);
			progressBar.setProgress(0);
		}

		subTitleText.setText(job.getStatusText() + progressStr);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// No bounds or null check here, unlike getGroupChildCount.
		return childLists.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return childLists.get(groupPosition);
	}

	@Override
	public int getGroupCount()
	{
		return childLists == null ? 0 : childLists.size();
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	/**
	 * Group rows keep only titleView in their holder; the left drawable is chosen once at
	 * inflation, so setThemeStyle affects only rows inflated afterwards.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		ItemViewHolder holder = null;
		if (convertView == null)
		{
			holder = new ItemViewHolder();

			convertView = activity.getLayoutInflater().inflate(R.layout.eve_ringtone_group_title, null);

			holder.titleView = (TextView) convertView.findViewById(R.id.titleView);
			convertView.setTag(holder);

			if (useThemeStyle)
			{
				TypedArray a = activity.obtainStyledAttributes(R.styleable.Theme);
				Drawable divider = a.getDrawable(19);
				holder.titleView.setCompoundDrawablesWithIntrinsicBounds(divider, null, null, null);
				a.recycle();
			} else
			{
				Drawable divider = activity.getResources().getDrawable(R.drawable.label_point);
				holder.titleView.setCompoundDrawablePadding((int) AppContext.dpToPx(5));
				holder.titleView.setCompoundDrawablesWithIntrinsicBounds(divider, null, null, null);
			}
		} else
		{
			holder = (ItemViewHolder) convertView.getTag();
		}

		holder.titleView.setText(groupTitles.get(groupPosition));

		if (!useThemeStyle)
		{
			holder.titleView.setPadding((int) AppContext.dpToPx(10), 0, (int) AppContext.dpToPx(5), 0);
			holder.titleView.setTextColor(activity.getResources().getColor(R.color.list_item_title));
			convertView.setPadding(0, 0, 0, 0);
			convertView.setClickable(true);
			convertView.setBackgroundResource(R.color.transparent);
			ImageView divider = (ImageView) convertView.findViewById(R.id.group_divider);

			// An empty download group collapses its header to nothing; the else branch restores
			// height and visibility because the view may be recycled from such a header.
			if (groupPosition == selectedGroup && (childLists.get(selectedGroup) == null || childLists.get(selectedGroup).size() == 0))
			{
				convertView.setMinimumHeight(0);
				convertView.setVisibility(View.GONE);
				holder.titleView.setVisibility(View.GONE);
				divider.setVisibility(View.GONE);
			} else
			{
				convertView.setMinimumHeight((int) AppContext.dpToPx(40));
				convertView.setVisibility(View.VISIBLE);
				holder.titleView.setVisibility(View.VISIBLE);
				divider.setVisibility(View.VISIBLE);
			}

		}

		return convertView;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		// Download rows can't be selected; every other row can.
		return selectedGroup != groupPosition;
	}

	public void setActionListener(ActionListener l)
	{
		listener = l;
	}

	public class ItemViewHolder
	{
		TextView titleView;
		TextView subTitleView;
		TextView timeView;
		LinearLayout operateLayout;
		TextView ringText;
		TextView notifyText;
		TextView alarmText;
		TextView contactText;
		TextView toRingBoxText;
		TextView deleteText;
		ImageView radioButton;
		ImageView ringtoneIcon;
		ImageView notifyIcon;
		ImageView smsIcon;
		ImageView alarmIcon;
		CircularProgressBar playProgress;
	}

	@Override
	public int getGroupFlatPosition(int groupPosition)
	{
		return 0;
	}

	@Override
	public int getGroupChildCount(int group)
	{
		// Positions at or past the group count give 0 instead of throwing.
		if (group >= getGroupCount())
			return 0;
		return childLists.get(group).size();
	}

	@Override
	public View getHeaderView(int group, View convertView, ViewGroup parent)
	{
		// Pinned header: same layout and styling as getGroupView, but with no holder and without
		// hiding empty download groups.
		if (convertView == null)
		{
			convertView = activity.getLayoutInflater().inflate(R.layout.eve_ringtone_group_title, null);

			if (useThemeStyle)
			{
				TypedArray a = activity.obtainStyledAttributes(R.styleable.Theme);
				Drawable divider = a.getDrawable(19);

				TextView title = (TextView) convertView.findViewById(R.id.titleView);
				title.setCompoundDrawablesWithIntrinsicBounds(divider, null, null, null);

				a.recycle();
			} else
			{
				convertView.setPadding(0, 0, 0, 0);

				TextView titleView = (TextView) convertView.findViewById(R.id.titleView);

				Drawable divider = activity.getResources().getDrawable(R.drawable.label_point);
				titleView.setCompoundDrawablePadding((int) AppContext.dpToPx(5));
				titleView.setCompoundDrawablesWithIntrinsicBounds(divider, null, null, null);
			}
		}

		TextView title = (TextView) convertView.findViewById(R.id.titleView);
		title.setText(groupTitles.get(group));

		if (!useThemeStyle)
		{
			title.setPadding((int) AppContext.dpToPx(10), 0, (int) AppContext.dpToPx(5), 0);

			convertView.setBackgroundResource(R.color.transparent);
			title.setTextColor(activity.getResources().getColor(R.color.list_item_title));
		}

		return convertView;
	}

	@Override
	public boolean shouldPinGroup(int group)
	{
		return true;
	}

	@Override
	public void attachListView(ListView listView)
	{
		super.attachListView(listView);
	}

	/**
	 * This view and the one from getCollapseChildView are the row's main area and its action
	 * strip, which getChildView shows only for the pending child.
	 */
	@Override
	public View getExpandChildView(View view, int group)
	{
		return view.findViewById(R.id.viewItem);
	}

	@Override
	public View getCollapseChildView(View view, int group)
	{
		return view.findViewById(R.id.operate_layout);
	}

	@Override
	public Drawable getIndicatorDrawable(View headerView)
	{
		// Index 0 of getCompoundDrawables is the left drawable, the one set by getGroupView or
		// getHeaderView; null when the header has no title view.
		TextView title = (TextView) headerView.findViewById(R.id.titleView);
		return title != null ? title.getCompoundDrawables()[0] : null;
	}

	/**
	 * Read on every group and header bind for colour and padding, but the drawable only at
	 * inflation.
	 */
	public void setThemeStyle(boolean flag)
	{
		useThemeStyle = flag;
	}

	/**
	 * Matched by identity in getChildView, which then shows flipper child 2 for that row.
	 */
	public void setSelectedRing(RingWrapper ring)
	{
		selectedRing = ring;
	}
}
