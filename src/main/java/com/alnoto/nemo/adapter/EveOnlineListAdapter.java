/*
 * Turns EveCategoryEntry items into list rows. getView picks one bind method per row from the
 * entry's type, its resolveKind() result, the displayMode bit flags and simpleMode. Every row that
 * shows the song MusicUtils reports as current takes over the shared playingProgress and
 * loadingBar fields. updateProgress then polls the playback service through progressHandler every
 * PROGRESS_DELAY_MS until that row no longer matches. Option panels open and close through the
 * base class's expandItem, collapseItem, getExpandedIndex and expanded state, and their buttons
 * report ACTION_ codes to ItemActionListener. The constructor registers a broadcast receiver,
 * which unregisterExitReceiver or the exit broadcast removes again.
 */
package com.alnoto.nemo.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.squareup.picasso.Picasso;
import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.EveUserInfoActivity;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.service.MediaPlaybackService2;
import com.alnoto.nemo.util.AppConfig;
import com.alnoto.nemo.util.BitmapCache;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.util.PrefStore;
import com.alnoto.nemo.download.DownloadJob;
import com.alnoto.nemo.download.DownloadJobRegistry;
import com.alnoto.nemo.view.CircleImageView;
import com.alnoto.nemo.widget.CircularProgressBar;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class EveOnlineListAdapter extends SectionedListAdapter<EveCategoryEntry> {

	/**
	 * Action codes passed as the second argument of ItemActionListener.onItemAction: row clicks
	 * send ACTION_PLAY, theme grid tiles send ACTION_THEME_LEFT or ACTION_THEME_RIGHT, and option
	 * panel buttons are mapped by actionClickListener from their view ids.
	 */
	public static final int ACTION_PLAY = 0;
	public static final int ACTION_SET_CAILING = 1;
	public static final int ACTION_DOWNLOAD_RING = 2;
	public static final int ACTION_SET_RINGTONE = 3;
	public static final int ACTION_SHARE = 4;
	public static final int ACTION_ADD_TO_RINGBOX = 5;
	public static final int ACTION_SELECT = 6;
	public static final int ACTION_THEME_LEFT = 7;
	public static final int ACTION_THEME_RIGHT = 8;
	public static final int ACTION_DOWNLOAD_FULL = 9;
	public static final int ACTION_PRESENT = 10;
	public static final int ACTION_UPLOAD = 11;
	public static final int ACTION_DELETE = 12;
	public static final int ACTION_RING_DETAIL = 13;

	/**
	 * Message id that progressHandler reacts to; PROGRESS_DELAY_MS is the delay in milliseconds
	 * between two progress refreshes.
	 */
	private final static int MSG_UPDATE_PROGRESS = 1;
	private final static int PROGRESS_DELAY_MS = 500;
	/**
	 * Play indicator of the one row that matched the current song at its last bind; its tag holds
	 * that row's entry, which updateProgress checks again on every tick.
	 */
	private CircularProgressBar playingProgress;
	/**
	 * Buffering bar of the same row; bindRingtoneRow sets it to null, so updateProgress skips
	 * buffering display for ringtone rows.
	 */
	private ProgressBar loadingBar;

	/**
	 * Callback for row and button clicks; it receives a list position and one of the ACTION_
	 * codes.
	 */
	public interface ItemActionListener {

		void onItemAction(int position, int action);
	}

	/**
	 * Used to inflate layouts, read resources, register the receiver and start activities, so the
	 * adapter must not outlive it.
	 */
	Activity activity = null;

	// Bit flags: 1 subtitle row, 2 rank numbers, 4/8 icons, 8 magazine layout,
	// 0x40 two-column theme grid, 0x80 weekly layout.
	private int displayMode = 0;
	/**
	 * While this is null, every click handler in the adapter does nothing.
	 */
	private ItemActionListener itemActionListener;
	/**
	 * When true, kind-4 entries use the compact bindRingtoneRow layout and canExpand refuses to
	 * open option panels.
	 */
	public boolean simpleMode = false;
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the adapter. Binders
	 * also call updateProgress directly, and each call queues another delayed tick. Removing
	 * pending MSG_UPDATE_PROGRESS messages before running collapses those into one poll loop.
	 */
	private Handler progressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_UPDATE_PROGRESS) {
				removeMessages(MSG_UPDATE_PROGRESS);
				updateProgress();
			}
		}
	};
	@SuppressLint("HandlerLeak")
	public void cancelProgressUpdates() {
		progressHandler.removeMessages(MSG_UPDATE_PROGRESS);
	}

	/**
	 * Shared by every option-panel button. Its position argument is getExpandedIndex(), not the
	 * row the button sits in, so it relies on only the expanded row showing its buttons. An id
	 * that matches none of the branches, such as the ringtone row's btnDownload, keeps the initial
	 * ACTION_SET_CAILING.
	 */
	private View.OnClickListener actionClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (itemActionListener != null) {
				int action = ACTION_SET_CAILING;
				int id = v.getId();
				if (id == R.id.btnCailing) {
					action = ACTION_SET_CAILING;
				} else if (id == R.id.btnDownRing) {
					action = ACTION_DOWNLOAD_RING;
				} else if (id == R.id.btnToRingtone) {
					action = ACTION_SET_RINGTONE;
				} else if (id == R.id.btnToRingBox) {
					action = ACTION_ADD_TO_RINGBOX;
				} else if (id == R.id.btnToShare) {
					action = ACTION_SHARE;
				} else if (id == R.id.btnDownFullSong) {
					action = ACTION_DOWNLOAD_FULL;
				} else if (id == R.id.btnPresent) {
					action = ACTION_PRESENT;
				} else if (id == R.id.btnUpload) {
					action = ACTION_UPLOAD;
				} else if (id == R.id.btnDeleteRing) {
					action = ACTION_DELETE;
				} else if(id == R.id.btnRingDetail){
					action = ACTION_RING_DETAIL;
				}
				// The index reported is whatever getExpandedIndex returns at click time.
				itemActionListener.onItemAction(getExpandedIndex(), action);
			}
		}
	};

	/**
	 * Bitmaps decoded from files are looked up here by path first and handed to bitmapSize with
	 * that path after a fresh decode, so repeated binds of the same icon avoid decoding again.
	 */
	private BitmapCache imageCache = AppContext.getBitmapCache();
	/**
	 * Loaded in the constructor; if parsing fails they stay null and bindSongRow falls back to
	 * fixed colour ints.
	 */
	private ColorStateList numberTextColor = null;
	private ColorStateList topThreeTextColor = null;
	
	/**
	 * Registers the broadcast receiver with the activity on every construction. Each instance
	 * therefore needs unregisterExitReceiver or the exit broadcast before the activity goes away.
	 */
	public EveOnlineListAdapter(Activity context, SelectionListener listener, ArrayList<EveCategoryEntry> listItems, int displayMode) {
		super(context, listener, listItems);
		activity = context;
		this.displayMode = displayMode;
		selfRef = this;
		// An XmlPullParserException is printed and an IOException is ignored; either way the field
		// stays null.
		XmlResourceParser numberXml = activity.getResources().getXml(R.color.list_item_number_default);
		try {
			numberTextColor = ColorStateList.createFromXml(activity.getResources(), numberXml);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
		}
		
		XmlResourceParser topThreeXml = activity.getResources().getXml(R.color.list_item_number);
		try {
			topThreeTextColor = ColorStateList.createFromXml(activity.getResources(), topThreeXml);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
		}
		registerReceivers();
	}

	/**
	 * No selection listener and displayMode 4, the icon bit.
	 */
	public EveOnlineListAdapter(Activity context, ArrayList<EveCategoryEntry> listItems) {
		this(context, null, listItems, 4);
	}

	/**
	 * Builds a plain category row. A view that contains R.id.more was built by bindMoreEntry and
	 * has no EntryViewHolder for this layout, so it is replaced by a fresh inflation just like a
	 * null view. isVariety picks the two-line layout, and only then is subTitleView looked up.
	 */
	private View bindSongRow(View convertView, EveCategoryEntry entry, int position, boolean isVariety) {
		EntryViewHolder wrapper = null;
		if (convertView == null || convertView.findViewById(R.id.more) != null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			wrapper = new EntryViewHolder();
			if (isVariety) {
				convertView = inflater.inflate(R.layout.eve_online_double_entry, null);
			} else {
				convertView = inflater.inflate(R.layout.eve_online_single_entry, null);
			}
			wrapper.iconView = (ImageView) convertView.findViewById(R.id.iconView);
			wrapper.numberView = (TextView) convertView.findViewById(R.id.numberView);
			wrapper.titleView = (TextView) convertView.findViewById(R.id.titleView);
			if (isVariety) {
				wrapper.subTitleView = (TextView) convertView.findViewById(R.id.subTitleView);
			}
			convertView.setTag(wrapper);
		} else {
			wrapper = (EntryViewHolder) convertView.getTag();
		}

		// A cache hit is used as is; on a miss the file is decoded and the result cached. A file
		// that exists but does not decode is deleted, so later binds do not try it again and fall
		// back to the default drawable.
		String iconPath = entry.getExtraInfo();
		Bitmap icon = null;
		if (imageCache.isCached(iconPath)) {
			icon = (Bitmap) imageCache.getCached(iconPath);
		} else {
			icon = BitmapFactory.decodeFile(iconPath);
			if (icon != null) {
				imageCache.bitmapSize(iconPath, icon);
			} else if (icon == null && Helper.fileExists(iconPath)) {
				Helper.deleteFile(iconPath);
			}
		}
		// Rank mode: the number is position + 1 padded to two digits, so position 0 shows "01" and
		// position 11 shows "12". Positions 0 to 2 use the top-three colours.
		if ((displayMode & 2) == 2) {
			wrapper.numberView.setText(String.format("%02d", position + 1));
			wrapper.iconView.setVisibility(View.GONE);
			wrapper.numberView.setVisibility(View.VISIBLE);
			if (position <= 2) {
				if(topThreeTextColor != null){
					wrapper.numberView.setTextColor(topThreeTextColor);
				} else {
					wrapper.numberView.setTextColor(0x1a1a1a);
				}
			} else {
				if (numberTextColor != null) {
					wrapper.numberView.setTextColor(numberTextColor);
				} else {
					wrapper.numberView.setTextColor(0xec8b2b);
				}
			}
		} else if ((displayMode & 4) == 4 || (displayMode & 8) == 8) {
			if (icon != null) {
				wrapper.iconView.setImageBitmap(icon);
			} else {
				wrapper.iconView.setImageResource(R.drawable.cc_online_music_category_default);
			}
			wrapper.numberView.setVisibility(View.GONE);
		} else {
			wrapper.numberView.setVisibility(View.GONE);
			wrapper.iconView.setVisibility(View.GONE);
		}

		// A null name clears the text, so a recycled row never shows the previous entry's title.
		if (entry.getName() != null) {
			wrapper.titleView.setText(entry.getName());
		} else {
			wrapper.titleView.setText("");
		}
		// The subtitle prefers the description, then the singer, and is hidden when both are null.
		if (isVariety) {
			if (entry.getDesc() != null) {
				wrapper.subTitleView.setText(entry.getDesc());
				wrapper.subTitleView.setVisibility(View.VISIBLE);
			} else if (entry.getSinger() != null) {
				wrapper.subTitleView.setText(entry.getSinger());
				wrapper.subTitleView.setVisibility(View.VISIBLE);
			} else {
				wrapper.subTitleView.setVisibility(View.GONE);
			}
			entry.resolveKind();
		}
		return convertView;
	}
	
	/**
	 * When the tracked row's entry is missing, or its id differs from the current song's
	 * onlineSongId, the row is released and the whole list is rebound; a row that does match can
	 * then claim playingProgress again. Otherwise the ring shows position / duration as a percent,
	 * for example 30000 of 120000 gives 25. The next tick is queued only after the service calls
	 * succeed, so a null service or a RemoteException ends the loop until a later bind.
	 */
	private void updateProgress() {
		progressHandler.removeMessages(PROGRESS_DELAY_MS);
		if (playingProgress == null) {
			return;
		}
		EveCategoryEntry entry = (EveCategoryEntry) playingProgress.getTag();
		RingWrapper rw = MusicUtils.getCurrentSong();
		// A null current song also counts as a mismatch, which stops the loop because nothing is
		// rescheduled on this path.
		if (entry == null || rw == null || !entry.getId().equals(rw.onlineSongId)) {
			playingProgress.setTag(null);
			playingProgress = null;
			notifyDataSetChanged();
		} else {
			MediaPlaybackService2 service = MusicUtils.playbackService;
			if (service == null) {
				return;
			}
			try {
				long duration = service.getDuration();
				int progress = 0;
				// A zero or negative duration leaves the progress at 0 instead of dividing by it.
				if (duration > 0) {
					progress = (int) (((float) service.getPosition() / duration) * 100);
				}
				playingProgress.setProgress(progress);
				// State 3 is chosen only for an online song (onlineFlag 1) whose position field is
				// 1; every other case uses state 0.
				playingProgress.setState((rw != null && rw.onlineFlag == 1 && rw.position == 1) ? 3 : 0);
				// The buffering bar appears only for online songs with skipCount different from
				// playCount, and only while AppContext.showBufferingProgress is set. It shows
				// skipCount / playCount as a percent, for example 40 of 160 gives 25.
				if(rw != null && rw.onlineFlag == 1 && (rw.skipCount != rw.playCount) && AppContext.showBufferingProgress && loadingBar != null){
					if(!loadingBar.isShown()){
						loadingBar.setVisibility(View.VISIBLE);
					}
					loadingBar.setProgress((int)(((float)rw.skipCount / rw.playCount) * 100));
				} else {
					if(loadingBar != null){
						loadingBar.setVisibility(View.GONE);
					}
				}
				progressHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, PROGRESS_DELAY_MS);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Caches the child views of one inflated row in its tag. Each binder fills only the fields its
	 * layout has, so the other fields stay null for that row.
	 */
	public class EntryViewHolder {

		ImageView iconView;
		TextView numberView;
		TextView titleView;
		TextView subTitleView;
		CircleImageView authorImage;
		TextView downloadCountView;
		TextView durationView;
		ViewFlipper viewFlipper;
		CircularProgressBar playProgress;
		ProgressBar loadingView;
		ImageButton optionButton;
		ImageView cailingView;
		TextView downRingView;
		ImageView uploadView;
		ImageView deleteView;
		ImageView ringDetailView;
		ImageView toRingtoneView;
		TextView downFullSongView;
		ImageView presentView;
		TextView toRingBoxView;
		ImageView shareView;
		ImageView crbtIcon;
		ImageView downloadedIcon;
		ProgressBar progressBar;
	}

	/**
	 * Child views of the magazine layout filled by bindMagazineEntry.
	 */
	private static class WeeklyViewHolder {

		ImageView iconView;
		TextView issueView;
		TextView titleView;
		TextView contentView;
		TextView dateView;
	}

	/**
	 * Magazine-style row for display bit 8. The issue and date come straight from weeklyNum and
	 * weeklyYd. The icon follows the same cache, decode and delete steps as bindSongRow. The body
	 * text falls back from description to singer to empty.
	 */
	private View bindMagazineEntry(View convertView, EveCategoryEntry item, int position) {
		WeeklyViewHolder wrapper = null;
		if (convertView == null || convertView.findViewById(R.id.more) != null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.weekly_magazine_entry, null);
			wrapper = new WeeklyViewHolder();
			wrapper.iconView = (ImageView) convertView.findViewById(R.id.iconView);
			wrapper.issueView = (TextView) convertView.findViewById(R.id.issue);
			wrapper.titleView = (TextView) convertView.findViewById(R.id.title);
			wrapper.contentView = (TextView) convertView.findViewById(R.id.content);
			wrapper.dateView = (TextView) convertView.findViewById(R.id.date);
			convertView.setTag(wrapper);
		} else {
			wrapper = (WeeklyViewHolder) convertView.getTag();
		}

		wrapper.issueView.setText(item.weeklyNum);
		wrapper.dateView.setText(item.weeklyYd);
		String iconPath = item.getExtraInfo();
		Bitmap icon = null;
		if (imageCache.isCached(iconPath)) {
			icon = (Bitmap) imageCache.getCached(iconPath);
		} else {
			icon = BitmapFactory.decodeFile(iconPath);
			if (icon != null) {
				imageCache.bitmapSize(iconPath, icon);
			} else if (icon == null && Helper.fileExists(iconPath)) {
				Helper.deleteFile(iconPath);
			}
		}
		if (icon != null) {
			wrapper.iconView.setImageBitmap(icon);
		} else {
			wrapper.iconView.setImageResource(R.drawable.cc_online_music_category_default);
		}

		if (item.getName() != null) {
			wrapper.titleView.setText(item.getName());
		} else {
			wrapper.titleView.setText("");
		}
		if (item.getDesc() != null) {
			wrapper.contentView.setText(item.getDesc());
		} else if (item.getSinger() != null) {
			wrapper.contentView.setText(item.getSinger());
		} else {
			wrapper.contentView.setText("");
		}

		return convertView;
	}

	/**
	 * Weekly mode. Entries with an empty id become section header rows that show only the name;
	 * the others become detail rows with play, option panel and download state. A recycled view
	 * whose root id is entry_content is not reused for a header, and one with entry_type is not
	 * reused for a detail row, so each kind always gets its own layout.
	 */
	private View bindWeeklyEntry(View convertView, EveCategoryEntry item, final int position) {
		final View _convertView;
		if (TextUtils.isEmpty(item.getId())) {
			if (convertView == null || convertView.getId() == R.id.entry_content || convertView.findViewById(R.id.more) != null) {
				convertView = inflater.inflate(R.layout.weekly_content_type, null);
			}
			_convertView = convertView;
			((TextView) _convertView.findViewById(R.id.title)).setText(item.getName());
		} else {
			if (convertView == null || convertView.getId() == R.id.entry_type || convertView.findViewById(R.id.more) != null) {
				convertView = inflater.inflate(R.layout.weekly_content_detail, null);
				// Only runs on a fresh inflation; a reused detail view keeps the disabled state it
				// already has.
				convertView.findViewById(R.id.details).setEnabled(false);
			}
			_convertView = convertView;
			// A new listener is attached on each bind so the captured position always matches the
			// row's current index.
			_convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(itemActionListener != null){
						itemActionListener.onItemAction(position, ACTION_PLAY);
					}
				}
			});
			// The ringback button shows only when the feature is enabled and the entry carries an
			// operator music id.
			View tv = _convertView.findViewById(R.id.btnCailing);
			if (AppContext.crbtEnabled && item.hasOpMusicId()) {
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
			
			_convertView.findViewById(R.id.btnToShare).setVisibility(AppContext.shareEnabled ? View.VISIBLE : View.GONE);
			
			// The toggle reads the panel's visibility at click time. An open panel is collapsed
			// and the arrow flipped down at once. Otherwise the row is expanded and, if an index
			// is now expanded, the whole list rebinds so other rows close their panels and this
			// row redraws through the rule below. The local arrow flip only happens when no index
			// ended up expanded.
			final ImageButton optionButton = (ImageButton) _convertView.findViewById(R.id.btnOption);
			final ViewGroup optionContainer = (ViewGroup)_convertView.findViewById(R.id.viewOption);
			optionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (optionContainer.getVisibility() == View.VISIBLE) {
						collapseItem(position);
						optionButton.setImageResource(R.drawable.listdown);
					} else {
						expandItem(position);
						optionContainer.setFocusable(false);
						if (getExpandedIndex() != -1) {
							notifyDataSetChanged();
						} else {
							optionButton.setImageResource(R.drawable.listup);
						}
					}
				}
			});
			// A panel is open only for the expanded index and only while the base class's expanded
			// flag is false; when that flag is set, every panel is closed.
			if (getExpandedIndex() == position && !expanded) {
				optionButton.setImageResource(R.drawable.listup);
				optionContainer.setVisibility(View.VISIBLE);
				optionContainer.setFocusable(false);
			} else {
				optionButton.setImageResource(R.drawable.listdown);
				optionContainer.setVisibility(View.GONE);
			}
			
			// Every child of the panel reports through actionClickListener, which maps it to an
			// action by view id.
			for(int i = 0; i < optionContainer.getChildCount(); i++){
				optionContainer.getChildAt(i).setOnClickListener(actionClickListener);
			}

			TextView descView = (TextView)_convertView.findViewById(R.id.desc);
			String text = item.getDesc();
			// An empty description falls back to the singer.
			if(TextUtils.isEmpty(text)){
				text = item.singer;
			}
			descView.setText(text);
			TextView tvDuration = (TextView) _convertView.findViewById(R.id.duration);
			int duration = item.duration;
			// Seconds are shown as mm:ss, for example 185 gives "03:05". Minutes are not wrapped
			// into hours, so 3600 gives "60:00". A zero or negative duration hides the field.
			if (duration > 0) {
				tvDuration.setText(String.format("%02d%s%02d", duration / 60, ":", duration % 60));
				tvDuration.setVisibility(View.VISIBLE);
			} else {
				tvDuration.setVisibility(View.GONE);
			}
			((TextView) _convertView.findViewById(R.id.listenCount)).setText(String.format("%d%s", item.downloadTimes, "次"));
			
			TextView tvTitle = (TextView) _convertView.findViewById(R.id.title);
			// The title becomes "singer - name" when a singer is present, otherwise just the name.
			String title = item.name;
			if(!TextUtils.isEmpty(item.singer)){
				title = item.singer + " - " + title;
			}
			tvTitle.setText(title);
			TextView tvDownloaded = (TextView) _convertView.findViewById(R.id.downloadedIcon);
			// resolveLocalPath decides whether the downloaded marker is shown.
			if(item.resolveLocalPath()){
				tvDownloaded.setVisibility(View.VISIBLE);
			} else {
				tvDownloaded.setVisibility(View.GONE);
			}
			
			CircularProgressBar playButton = (CircularProgressBar) _convertView.findViewById(R.id.play_progress);
			ProgressBar loadingView = (ProgressBar) _convertView.findViewById(R.id.loadingView);
			// The tag lets updateProgress check later which entry this ring belongs to.
			playButton.setTag(item);
			RingWrapper rw = MusicUtils.getCurrentSong();
			// The matching row takes over the shared progress fields and refreshes at once, so the
			// ring is correct before the first delayed tick. It also hides the title indicator
			// that non-playing rows show.
			if (rw != null && item.getId().equals(rw.onlineSongId)) {
				playingProgress = playButton;
				loadingBar = loadingView;
				updateProgress();
				playButton.setVisibility(View.VISIBLE);
				_convertView.findViewById(R.id.weekly_title_indi).setVisibility(View.GONE);				
			} else {
				playButton.setVisibility(View.GONE);
				loadingView.setVisibility(View.GONE);
				_convertView.findViewById(R.id.weekly_title_indi).setVisibility(View.VISIBLE);
			}
			// Only the first active job counts. It must have jobType 0 and an entryId equal to
			// this row's id; the bar then shows downloaded bytes out of total bytes. An unknown
			// total (0 or less) shows 0 of 100.
			DownloadJob downloadJob = findActiveDownload();
			ProgressBar progressBar = (ProgressBar) _convertView.findViewById(R.id.progressBar);
			if(downloadJob != null && downloadJob.jobType == 0){
				if(downloadJob.entryId != null && downloadJob.entryId.equals(item.getId())){
					progressBar.setVisibility(View.VISIBLE);
					if(downloadJob.getTotalBytes() > 0){
						progressBar.setMax(downloadJob.getTotalBytes());
						progressBar.setProgress(downloadJob.getDownloadedBytes());
					} else {
						progressBar.setMax(100);
						progressBar.setProgress(0);
					}
				} else {
					progressBar.setVisibility(View.GONE);
				}
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}
		return _convertView;
	}

	/**
	 * The reuse test is the reverse of the other binders: a view is kept only if it already
	 * contains R.id.more. The flipper shows child 1 for locked entries and child 0 otherwise. The
	 * whole row is hidden while the base class's expanded flag is set.
	 */
	private View bindMoreEntry(View convertView, EveCategoryEntry entry) {
		EntryViewHolder wrapper = null;
		if (convertView == null || convertView.findViewById(R.id.more) == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.eve_online_more_entry, null);
			wrapper = new EntryViewHolder();
			wrapper.viewFlipper = (ViewFlipper) convertView.findViewById(R.id.viewFlipper);
			convertView.setTag(wrapper);
		} else {
			wrapper = (EntryViewHolder) convertView.getTag();
		}
		if (entry.isLocked()) {
			wrapper.viewFlipper.setDisplayedChild(1);
		} else {
			wrapper.viewFlipper.setDisplayedChild(0);
		}
		if(expanded){
			convertView.setVisibility(View.GONE);
		} else {
			convertView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	/**
	 * Logs the call and returns the convertView it was given on both paths without binding
	 * anything.
	 */
	private View bindAppwallEntry(View convertView, EveCategoryEntry entry){
		android.util.Log.e("EveOnlineListAdapter", "fillAppwallView");
		if (convertView != null && convertView.getTag() == null) {
			return convertView;
		}
		return convertView;
	}
	/**
	 * Full online song row used for kind 4 when simpleMode is off. A view without a tag is also
	 * re-inflated, because its holder cannot be read back. A reused view has any running animation
	 * cancelled and cleared so it does not carry over into the new position.
	 */
	private View bindOnlineSongEntry(View convertView, EveCategoryEntry entry, final int position) {
		EntryViewHolder wrapper = null;
		if (convertView == null || convertView.findViewById(R.id.more) != null || convertView.getTag() == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			
			wrapper = new EntryViewHolder();
			convertView = inflater.inflate(R.layout.eve_online_song_entry1, null);
			
			{
				wrapper.numberView = (TextView)convertView.findViewById(R.id.numberView);
				wrapper.titleView = (TextView)convertView.findViewById(R.id.titleView);
				wrapper.subTitleView = (TextView)convertView.findViewById(R.id.subTitleView);
				wrapper.authorImage = (CircleImageView)convertView.findViewById(R.id.subAuthorImage);
				wrapper.downloadCountView = (TextView)convertView.findViewById(R.id.downloadCount);
				wrapper.durationView = (TextView)convertView.findViewById(R.id.textDuration);
				wrapper.playProgress = (CircularProgressBar) convertView.findViewById(R.id.play_progress);
				wrapper.loadingView = (ProgressBar)convertView.findViewById(R.id.loadingView);
				
				wrapper.optionButton = (ImageButton)convertView.findViewById(R.id.btnOption);
				wrapper.optionButton.setClickable(true);
				wrapper.optionButton.setFocusable(false);
				wrapper.cailingView = (ImageView)convertView.findViewById(R.id.btnCailing);
				wrapper.downRingView = (TextView)convertView.findViewById(R.id.btnDownRing);
				wrapper.toRingtoneView = (ImageView)convertView.findViewById(R.id.btnToRingtone);
				wrapper.uploadView = (ImageView)convertView.findViewById(R.id.btnUpload);
				wrapper.downFullSongView = (TextView)convertView.findViewById(R.id.btnDownFullSong);
				wrapper.presentView = (ImageView)convertView.findViewById(R.id.btnPresent);
				wrapper.toRingBoxView = (TextView)convertView.findViewById(R.id.btnToRingBox);
				wrapper.shareView = (ImageView)convertView.findViewById(R.id.btnToShare);
				
				wrapper.iconView = (ImageView) convertView.findViewById(R.id.rankIcon);
				wrapper.crbtIcon = (ImageView) convertView.findViewById(R.id.crbtIcon);
				wrapper.downloadedIcon = (ImageView) convertView.findViewById(R.id.downloadedIcon);
				wrapper.progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar);
			}
			
			convertView.setTag(wrapper);
		}  else {
			wrapper = (EntryViewHolder) convertView.getTag();
			Animation anim = convertView.getAnimation();
			if(anim != null){
				anim.cancel();
				convertView.setAnimation(null);
			}
		}
		View itemView = convertView.findViewById(R.id.viewItem);
		View optionView = convertView.findViewById(R.id.viewOption);
		final ImageButton optionButton = wrapper.optionButton;
		final ImageView cailingIcon = wrapper.cailingView;
		// The ringback button needs the feature enabled plus a non-empty opMusicId. The present
		// button additionally needs presentEnabled, and both are hidden when the first condition
		// fails.
		if(AppContext.crbtEnabled && 
				entry.hasOpMusicId() && entry.opMusicId != null  && entry.opMusicId.length() > 0){
			cailingIcon.setVisibility(View.VISIBLE);
			if(AppContext.presentEnabled){
				wrapper.presentView.setVisibility(View.VISIBLE);
			}
		} else {
			cailingIcon.setVisibility(View.GONE);
			wrapper.presentView.setVisibility(View.GONE);
		}
		
		// Shown here but overridden further down by the nemo_host check.
		wrapper.shareView.setVisibility(View.VISIBLE);
		
		// All panel buttons go through the same listener, which reports getExpandedIndex rather
		// than this position.
		wrapper.cailingView.setOnClickListener(actionClickListener);
		wrapper.downRingView.setOnClickListener(actionClickListener);
		wrapper.uploadView.setOnClickListener(actionClickListener);
		wrapper.toRingtoneView.setOnClickListener(actionClickListener);
		wrapper.toRingBoxView.setOnClickListener(actionClickListener);
		wrapper.shareView.setOnClickListener(actionClickListener);
		wrapper.downFullSongView.setOnClickListener(actionClickListener);
		wrapper.presentView.setOnClickListener(actionClickListener);
		
		// Same rule as in weekly mode: open only for the expanded index while expanded is false.
		if (getExpandedIndex() == position && !expanded) {
			wrapper.optionButton.setImageResource(R.drawable.listup);
			optionView.setVisibility(View.VISIBLE);
			optionView.setFocusable(false);
		} else {
			wrapper.optionButton.setImageResource(R.drawable.listdown);
			optionView.setVisibility(View.GONE);
		}
		
		itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(itemActionListener != null){
					itemActionListener.onItemAction(position, ACTION_PLAY);
				}
			}
		});
		
		// Before expanding, the ringback visibility is checked again, so it matches the current
		// crbt setting when the panel opens; the rest follows the weekly toggle.
		wrapper.optionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (optionView.getVisibility() == View.VISIBLE) {
						collapseItem(position);
						optionButton.setImageResource(R.drawable.listdown);
					} else {
						if(AppContext.crbtEnabled && 
								entry.hasOpMusicId() && entry.opMusicId != null  && entry.opMusicId.length() > 0){
							cailingIcon.setVisibility(View.VISIBLE);
						} else {
							cailingIcon.setVisibility(View.GONE);
						}
						
						expandItem(position);
						optionView.setFocusable(false);
						if (getExpandedIndex() != -1) {
							notifyDataSetChanged();
						} else {
							optionButton.setImageResource(R.drawable.listup);
						}
					}
				}
		});
		
		// The avatar is hidden first so a recycled row never keeps the previous author's image.
		// With a non-empty authorUuid it loads authorIcon through Picasso, or the default header
		// when that is empty.
		wrapper.authorImage.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(entry.authorUuid)) {
			wrapper.authorImage.setVisibility(View.VISIBLE);
			if(!TextUtils.isEmpty(entry.authorIcon)){
				Picasso.with(activity).load(entry.authorIcon).into(wrapper.authorImage);
			} else {
				wrapper.authorImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.default_header, null));
			}
			// Opens the user page. If the author's uuid equals the stored member uuid, ignoring
			// case, the extras are "mine"/"check", otherwise "others"/"lookupMemberDetails". Both
			// uuids are passed along.
			wrapper.authorImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PrefStore store = new PrefStore(activity);
					Intent intent = new Intent(activity, EveUserInfoActivity.class);
					if (entry.authorUuid.equalsIgnoreCase(store.getString(AppConfig.MEMBER_UUID_KEY, null))) {
						intent.putExtra("fromWho", "mine");
						intent.putExtra("request_method", "check");
					} else {
						intent.putExtra("fromWho", "others");
						intent.putExtra("request_method", "lookupMemberDetails");
					}
					intent.putExtra(AppConfig.AUTHOR_UUID_KEY, entry.authorUuid);
					intent.putExtra(AppConfig.MEMBER_UUID_KEY, store.getString(AppConfig.MEMBER_UUID_KEY, null));
					activity.startActivity(intent);
				};
			});
		}

		// This layout shows the rank without padding, so position 0 shows "1". numberVisible
		// remembers whether it was shown so the non-playing branch below can restore it.
		boolean numberVisible = false;
		if ((displayMode & 2) == 2) {
			wrapper.numberView.setVisibility(View.VISIBLE);
			wrapper.numberView.setText(String.format("%d", position + 1));
			int textColor;
			if (position < 3) {
				textColor = activity.getResources().getColor(R.color.list_number_top3_text);
			} else {
				textColor = activity.getResources().getColor(R.color.list_number_text);
			}
			wrapper.numberView.setTextColor(textColor);
			numberVisible = true;
		} else {
			wrapper.numberView.setVisibility(View.GONE);
		}
		String type = entry.getShortName();
		// A "nemo_host" short name swaps the share button for the upload button.
		if (type != null && type.equals("nemo_host")) {
			wrapper.shareView.setVisibility(View.GONE);
			wrapper.uploadView.setVisibility(View.VISIBLE);
		} else {
			wrapper.uploadView.setVisibility(View.GONE);
			wrapper.shareView.setVisibility(View.VISIBLE);
		}
		String name = entry.getName();
		String key = entry.getDesc();
		String title;
		// The description is added in brackets unless it is empty or equal to the singer. For name
		// "A" and singer "B", desc "Live" gives "A(Live)" while desc "B" gives "A".
		if (key == null || key.length() == 0 || key.equals(entry.getSinger())) {
			title = name;
		} else {
			title = name + "(" + key + ")";
		}
		
		wrapper.titleView.setText(title);
		if (entry.getSinger() != null) {
			wrapper.subTitleView.setText(entry.getSinger());
			wrapper.subTitleView.setVisibility(View.VISIBLE);
		} else {
			wrapper.subTitleView.setVisibility(View.GONE);
		}
		
		// Counts below 10000 are printed as whole numbers. Counts below 1000000 are divided by
		// 10000 with two decimals, so 25000 gives "2.50". Larger counts are divided by 1000000, so
		// 3500000 gives "3.50". Each band has its own suffix string, and the decimal separator
		// follows the default locale.
		if (entry.downloadTimes > 0) {
			String sum = "";
			if(entry.downloadTimes < 10000){
				sum = String.format("%d%s", entry.downloadTimes, "次");
			} else if(entry.downloadTimes < 1000000){
				sum = String.format("%.2f%s", (float)entry.downloadTimes/10000, "万次");
			} else {
				sum = String.format("%.2f%s", (float)entry.downloadTimes/1000000, "百万次");
			}
			wrapper.downloadCountView.setText(sum);
			wrapper.downloadCountView.setVisibility(View.VISIBLE);
		} else {
			wrapper.downloadCountView.setVisibility(View.GONE);
		}
		int duration = entry.duration;
		if (duration > 0) {
			wrapper.durationView.setText(String.format("%02d%s%02d", duration / 60, ":", duration % 60));
			wrapper.durationView.setVisibility(View.VISIBLE);
		} else {
			wrapper.durationView.setVisibility(View.GONE);
		}
		// The rank icon appears only when iconId is positive and the extra-info path yields a
		// bitmap from the cache or the file; otherwise it is hidden. Unlike bindSongRow, a file
		// that does not decode is left in place.
		wrapper.iconView = (ImageView) convertView.findViewById(R.id.rankIcon);
		if (entry.iconId > 0) {
			wrapper.iconView.setVisibility(View.VISIBLE);
			Bitmap bitmap = BitmapFactory.decodeFile(entry.getExtraInfo());
			String iconPath = entry.getExtraInfo();
			if (imageCache.isCached(iconPath)) {
				bitmap = (Bitmap) imageCache.getCached(iconPath);
			} else {
				bitmap = BitmapFactory.decodeFile(iconPath);
				if (bitmap != null) {
					imageCache.bitmapSize(iconPath, bitmap);
				}
			}
			if (bitmap != null) {
				wrapper.iconView.setImageBitmap(bitmap);
			} else {
				wrapper.iconView.setVisibility(View.GONE);
			}
		} else {
			wrapper.iconView.setVisibility(View.GONE);
		}
		
		if(entry.resolveLocalPath()){
			wrapper.downloadedIcon.setVisibility(View.VISIBLE);
		} else {
			wrapper.downloadedIcon.setVisibility(View.GONE);
		}
		
		if(AppContext.crbtEnabled && entry.hasOpMusicId()){
			wrapper.crbtIcon.setVisibility(View.VISIBLE);
		} else {
			wrapper.crbtIcon.setVisibility(View.GONE);
		}
		
		// The playing row keeps the number INVISIBLE rather than GONE, so the layout keeps its
		// space while the ring takes its place.
		wrapper.playProgress.setTag(entry);
		RingWrapper rw = MusicUtils.getCurrentSong();
		if (rw != null && entry.getId().equals(rw.onlineSongId)) {
			playingProgress = wrapper.playProgress;
			loadingBar = wrapper.loadingView;
			updateProgress();
			wrapper.playProgress.setVisibility(View.VISIBLE);
			wrapper.numberView.setVisibility(View.INVISIBLE);
		} else {
			wrapper.playProgress.setVisibility(View.GONE);
			wrapper.loadingView.setVisibility(View.GONE);
			if(numberVisible) wrapper.numberView.setVisibility(View.VISIBLE);
		}
		
		// Same single-active-download rule as the weekly detail row.
		DownloadJob downloadJob = findActiveDownload();
		if(downloadJob != null && downloadJob.jobType == 0){
			if(downloadJob.entryId != null && downloadJob.entryId.equals(entry.getId())){
				wrapper.progressBar.setVisibility(View.VISIBLE);
				if(downloadJob.getTotalBytes() > 0){
					wrapper.progressBar.setMax(downloadJob.getTotalBytes());
					wrapper.progressBar.setProgress(downloadJob.getDownloadedBytes());
				} else {
					wrapper.progressBar.setMax(100);
					wrapper.progressBar.setProgress(0);
				}
			} else {
				wrapper.progressBar.setVisibility(View.GONE);
			}
		} else {
			wrapper.progressBar.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * Row for uploaded rings (kind 8), with delete, detail and set-ringtone buttons in the option
	 * panel. Holder creation, animation cancelling, panel state and the toggle follow
	 * bindOnlineSongEntry. entry.authorUuid must be non-null, because the author check calls
	 * equalsIgnoreCase on it.
	 */
	private View bindUploadSongEntry(View convertView, EveCategoryEntry entry, final int position){
		EntryViewHolder wrapper = null;
		if (convertView == null || convertView.findViewById(R.id.more) != null || convertView.getTag() == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			
			wrapper = new EntryViewHolder();
			convertView = inflater.inflate(R.layout.eve_online_uploadsong_entry, null);
			{
				wrapper.numberView = (TextView)convertView.findViewById(R.id.numberView);
				wrapper.titleView = (TextView)convertView.findViewById(R.id.titleView);
				wrapper.subTitleView = (TextView)convertView.findViewById(R.id.subTitleView);
				wrapper.downloadCountView = (TextView)convertView.findViewById(R.id.downloadCount);
				wrapper.durationView = (TextView)convertView.findViewById(R.id.textDuration);
				wrapper.playProgress = (CircularProgressBar) convertView.findViewById(R.id.play_progress);
				wrapper.loadingView = (ProgressBar)convertView.findViewById(R.id.loadingView);
				
				wrapper.optionButton = (ImageButton)convertView.findViewById(R.id.btnOption);
				wrapper.optionButton.setClickable(true);
				wrapper.optionButton.setFocusable(false);
				wrapper.deleteView = (ImageView)convertView.findViewById(R.id.btnDeleteRing);
				wrapper.ringDetailView = (ImageView) convertView.findViewById(R.id.btnRingDetail);
				wrapper.toRingtoneView = (ImageView)convertView.findViewById(R.id.btnToRingtone);
				
				wrapper.iconView = (ImageView) convertView.findViewById(R.id.rankIcon);
				wrapper.downloadedIcon = (ImageView) convertView.findViewById(R.id.downloadedIcon);
				wrapper.progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar);
			}
			
			convertView.setTag(wrapper);
		}  else {
			wrapper = (EntryViewHolder) convertView.getTag();
			Animation anim = convertView.getAnimation();
			if(anim != null){
				anim.cancel();
				convertView.setAnimation(null);
			}
		}
		
		View itemView = convertView.findViewById(R.id.viewItem);
		View optionView = convertView.findViewById(R.id.viewOption);
		final ImageButton optionButton = wrapper.optionButton;
		
		wrapper.deleteView.setOnClickListener(actionClickListener);
		wrapper.ringDetailView.setOnClickListener(actionClickListener);
		wrapper.toRingtoneView.setOnClickListener(actionClickListener);
		// delete and detail actions are only offered to the ring's own author
		PrefStore store = new PrefStore(activity);
		if (!entry.authorUuid.equalsIgnoreCase(store.getString(AppConfig.MEMBER_UUID_KEY, null))) {
			wrapper.deleteView.setVisibility(View.GONE);
			wrapper.ringDetailView.setVisibility(View.GONE);
		} else {
			wrapper.deleteView.setVisibility(View.VISIBLE);
			wrapper.ringDetailView.setVisibility(View.VISIBLE);
		}
		if (getExpandedIndex() == position && !expanded) {
			wrapper.optionButton.setImageResource(R.drawable.listup);
			optionView.setVisibility(View.VISIBLE);
			optionView.setFocusable(false);
		} else {
			wrapper.optionButton.setImageResource(R.drawable.listdown);
			optionView.setVisibility(View.GONE);
		}
		
		itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(itemActionListener != null){
					itemActionListener.onItemAction(position, ACTION_PLAY);
				}
			}
		});
		
		wrapper.optionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (optionView.getVisibility() == View.VISIBLE) {
						collapseItem(position);
						optionButton.setImageResource(R.drawable.listdown);
					} else {
						expandItem(position);
						optionView.setFocusable(false);
						if (getExpandedIndex() != -1) {
							notifyDataSetChanged();
						} else {
							optionButton.setImageResource(R.drawable.listup);
						}
					}
				}
		});
		
		// Same unpadded rank numbering and top-three colours as the online song row.
		boolean numberVisible = false;
		if ((displayMode & 2) == 2) {
			wrapper.numberView.setVisibility(View.VISIBLE);
			wrapper.numberView.setText(String.format("%d", position + 1));
			int textColor;
			if (position < 3) {
				textColor = activity.getResources().getColor(R.color.list_number_top3_text);
			} else {
				textColor = activity.getResources().getColor(R.color.list_number_text);
			}
			wrapper.numberView.setTextColor(textColor);
			numberVisible = true;
		} else {
			wrapper.numberView.setVisibility(View.GONE);
		}
          
		String name = entry.getName();
		String key = entry.getDesc();
		String title;
		if (key == null || key.length() == 0 || key.equals(entry.getSinger())) {
			title = name;
		} else {
			title = name + "(" + key + ")";
		}
		wrapper.titleView.setText(title);
		// The subtitle puts entry.status and entry.categoryName after fixed labels, whatever their
		// values, including null.
		wrapper.subTitleView.setText("状态：  " + entry.status + "   栏目：  " + entry.categoryName);
		// A zero count hides both the count and the listen icon next to it.
		if (entry.downloadTimes > 0) {
			wrapper.downloadCountView.setText(String.format("%d%s", entry.downloadTimes, "次"));
			wrapper.downloadCountView.setVisibility(View.VISIBLE);
		} else {
			wrapper.downloadCountView.setVisibility(View.GONE);
			convertView.findViewById(R.id.listenIcon).setVisibility(View.GONE);
		}
		int duration = entry.duration;
		if (duration > 0) {
			wrapper.durationView.setText(String.format("%02d%s%02d", duration / 60, ":", duration % 60));
			wrapper.durationView.setVisibility(View.VISIBLE);
		} else {
			wrapper.durationView.setVisibility(View.GONE);
		}
		// Same icon rule as the online song row: shown only for a positive iconId with a decodable
		// file.
		wrapper.iconView = (ImageView) convertView.findViewById(R.id.rankIcon);
		if (entry.iconId > 0) {
			wrapper.iconView.setVisibility(View.VISIBLE);
			Bitmap bitmap = BitmapFactory.decodeFile(entry.getExtraInfo());
			String iconPath = entry.getExtraInfo();
			if (imageCache.isCached(iconPath)) {
				bitmap = (Bitmap) imageCache.getCached(iconPath);
			} else {
				bitmap = BitmapFactory.decodeFile(iconPath);
				if (bitmap != null) {
					imageCache.bitmapSize(iconPath, bitmap);
				}
			}
			if (bitmap != null) {
				wrapper.iconView.setImageBitmap(bitmap);
			} else {
				wrapper.iconView.setVisibility(View.GONE);
			}
		} else {
			wrapper.iconView.setVisibility(View.GONE);
		}
		
		if(entry.resolveLocalPath()){
			wrapper.downloadedIcon.setVisibility(View.VISIBLE);
		} else {
			wrapper.downloadedIcon.setVisibility(View.GONE);
		}
		// Same playing-row takeover as the other binders.
		wrapper.playProgress.setTag(entry);
		RingWrapper rw = MusicUtils.getCurrentSong();
		if (rw != null && entry.getId().equals(rw.onlineSongId)) {
			playingProgress = wrapper.playProgress;
			loadingBar = wrapper.loadingView;
			updateProgress();
			wrapper.playProgress.setVisibility(View.VISIBLE);
			wrapper.numberView.setVisibility(View.INVISIBLE);
		} else {
			wrapper.playProgress.setVisibility(View.GONE);
			wrapper.loadingView.setVisibility(View.GONE);
			if(numberVisible) wrapper.numberView.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	/**
	 * Stops polling, then unregisters the receiver. Unregistering a receiver that is not
	 * registered throws, and that is swallowed here, so calling this twice does no harm.
	 */
	public void unregisterExitReceiver() {
		cancelProgressUpdates();
		try {
			activity.unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}

	/**
	 * The exit broadcast detaches the adapter. Download progress, download finished and file
	 * deletion broadcasts rebind every row, so progress bars and downloaded markers are redrawn
	 * from current state. An intent without an action is ignored.
	 */
	protected BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			if (action.equals("com.alnoto.nemo.ExitApp")) {
				unregisterExitReceiver();
			} else if (action.equals("download_downloading") || action.equals("download_finished") || "com.alnoto.nemo.deletefile".equals(action)) {
				notifyDataSetChanged();
			}
		}
	};

	/**
	 * Called from the constructor; the four actions listed here are the ones onReceive handles.
	 */
	public void registerReceivers() {
		IntentFilter f = new IntentFilter();
		f.addAction("com.alnoto.nemo.ExitApp");
		f.addAction("download_downloading");
		f.addAction("download_finished");
		f.addAction("com.alnoto.nemo.deletefile");
		activity.registerReceiver(receiver, f);
	}

	/**
	 * Returns the first job in registry order whose state is 1, or null when the registry is null
	 * or has no such job. Rows therefore show progress for this one job only.
	 */
	public DownloadJob findActiveDownload() {
		DownloadJob ret = null;
		DownloadJobRegistry reg = AppContext.getInstance().getDownloadJobs();
		if (reg != null) {
            ArrayList<DownloadJob> jobs = reg.getJobs();
			for (int i = 0; i < jobs.size(); i++) {
				if (jobs.get(i).getState() == 1) {
					ret = jobs.get(i);
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Compact ringtone row for kind 4 in simpleMode. It inflates a new view on every call and
	 * ignores convertView. If the local file is the current ringtone path, it shows the selected
	 * mark. Otherwise, on the expanded index only, it shows a button labelled select when the
	 * entry is already downloaded and download when it is not.
	 */
	public View bindRingtoneRow(View convertView, EveCategoryEntry entry, int position) {
		LayoutInflater inflater = activity.getLayoutInflater();
		convertView = inflater.inflate(R.layout.eve_ringtone_row_online, null);
		TextView titleView = (TextView) convertView.findViewById(R.id.titleView);
		TextView singerView = (TextView) convertView.findViewById(R.id.subTitleView);
		TextView numberView = (TextView) convertView.findViewById(R.id.numberView);
		CircularProgressBar playBtn = (CircularProgressBar) convertView.findViewById(R.id.play_progress);
		Button downloadBtn = (Button) convertView.findViewById(R.id.btnDownload);
		ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
		ImageView selectedIndi = (ImageView)convertView.findViewById(R.id.imageSelected);
		downloadBtn.setClickable(true);
		downloadBtn.setFocusable(false);
		progressBar.setVisibility(View.GONE);
		titleView.setText(entry.name);
		singerView.setText(entry.singer);
		String path = AppContext.getCurrentRingtonePath();
		if(entry.resolveLocalPath() && path != null && path.equals(entry.localPath)){
			selectedIndi.setVisibility(View.VISIBLE);
			downloadBtn.setVisibility(View.GONE);
		} else if (getExpandedIndex() == position) {
			selectedIndi.setVisibility(View.GONE);
			downloadBtn.setVisibility(View.VISIBLE);
			
			if(entry.resolveLocalPath()){
				downloadBtn.setText(R.string.button_select);
			} else {
				downloadBtn.setText(R.string.button_download);
			}
		} else {
			selectedIndi.setVisibility(View.GONE);
			downloadBtn.setVisibility(View.GONE);
		}
		// btnDownload matches none of the ids in actionClickListener, so a click reports
		// ACTION_SET_CAILING with the expanded index.
		downloadBtn.setOnClickListener(actionClickListener);

		playBtn.setTag(entry);
		RingWrapper rw = MusicUtils.getCurrentSong();
		if (rw != null && entry.getId().equals(rw.onlineSongId)) {
			playingProgress = playBtn;
			// No buffering bar in this layout, so updateProgress skips the buffering branch for
			// this row.
			loadingBar = null;
			updateProgress();
			playBtn.setVisibility(View.VISIBLE);
			numberView.setVisibility(View.GONE);
		} else {
			playBtn.setVisibility(View.GONE);
			numberView.setVisibility(View.VISIBLE);
			// Non-playing rows show a two-digit rank: position 2 shows "03" in the top-three
			// colour and position 3 shows "04" in the normal colour.
			numberView.setText(String.format("%02d", position + 1));
			boolean top3 = position < 3;
			if (top3) {
				numberView.setTextColor(activity.getResources().getColor(R.color.list_number_top3_text));
			} else {
				numberView.setTextColor(activity.getResources().getColor(R.color.list_number_text));
			}
		}

		return convertView;
	}
	
	/**
	 * The tile size is computed once when the adapter is created: half the screen width minus the
	 * spacing in pixels. For example, with screenWidth 1080 and dipToPx(24) returning 72, each
	 * image is 540 - 72 = 468 px square.
	 */
	private int gridColumns = 2;
	private int gridSpacingDp = 24;
	private int gridItemSize = AppContext.screenWidth / gridColumns - (int)AppContext.dipToPx(gridSpacingDp);
	/**
	 * Grid row p shows item 2p on the left and item 2p + 1 on the right, matching the halved count
	 * from getCount. Clicks report the row index p with ACTION_THEME_LEFT or ACTION_THEME_RIGHT,
	 * so the listener has to derive 2p or 2p + 1 itself. The spacer views are shown only above row
	 * 0.
	 */
	public View bindThemeGridRow(View convertView, final EveCategoryEntry item, final int position) {
		View rowView = convertView;
		if(rowView == null){
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.eve_online_theme_grid_row, null);
		}
		ImageView image0 = (ImageView)rowView.findViewById(R.id.iconView0);
		ImageView downloaded0 = (ImageView)rowView.findViewById(R.id.iconDownloaded0);
		TextView title0 = (TextView)rowView.findViewById(R.id.titleView0);
		ImageView image1 = (ImageView)rowView.findViewById(R.id.iconView1);
		ImageView downloaded1 = (ImageView)rowView.findViewById(R.id.iconDownloaded1);
		TextView title1 = (TextView)rowView.findViewById(R.id.titleView1);
		RelativeLayout theme1 = (RelativeLayout) rowView.findViewById(R.id.theme1);
		ViewGroup.LayoutParams params = image0.getLayoutParams();
		params.width = params.height = gridItemSize;
		image0.setLayoutParams(params);
		params = image1.getLayoutParams();
		params.width = params.height = gridItemSize;
		image1.setLayoutParams(params);
		
		final int padding = (int)AppContext.dipToPx(8.0f);
		image0.setPadding(padding, padding, padding, padding);
		image1.setPadding(padding, padding, padding, padding);
		image0.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(itemActionListener != null){
					itemActionListener.onItemAction(position, ACTION_THEME_LEFT);
				}
			}
		});
		image1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(itemActionListener != null){
					itemActionListener.onItemAction(position, ACTION_THEME_RIGHT);
				}
			}
		});
		LinearLayout start0 = (LinearLayout)rowView.findViewById(R.id.space0);
		LinearLayout start1 = (LinearLayout)rowView.findViewById(R.id.space1);
		if(position == 0){
			start0.setVisibility(View.VISIBLE);
			start1.setVisibility(View.VISIBLE);
		} else {
			start0.setVisibility(View.GONE);
			start1.setVisibility(View.GONE);
		}
		// Icons use the cache, decode and delete steps; a missing icon falls back to the default
		// drawable decoded from resources. The downloaded badge depends on findLocalTheme finding
		// a theme with the entry's name.
		if(position * 2 < items.size()){
			EveCategoryEntry entry = items.get(position * 2);
			String iconPath = entry.getExtraInfo();
			Bitmap icon = null;
			if(iconPath != null){
				if (imageCache.isCached(iconPath)) {
					icon = (Bitmap) imageCache.getCached(iconPath);
				} else {
					icon = BitmapFactory.decodeFile(iconPath);
					if (icon != null) {
						imageCache.bitmapSize(iconPath, icon);
					} else if (icon == null && Helper.fileExists(iconPath)) {
						Helper.deleteFile(iconPath);
					}
				}
			}
			if(icon == null){
				icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.cc_online_music_category_default);
			} 
			image0.setImageBitmap(icon);
			
			if(entry.getName() != null){
				title0.setText(entry.getName());
				if(AppContext.getInstance().findLocalTheme(entry.getName()) != null){
					downloaded0.setVisibility(View.VISIBLE);
				} else {
					downloaded0.setVisibility(View.GONE);
				}
			} else {
				title0.setText("");
				downloaded0.setVisibility(View.GONE);
			}
		}
		
		// With an odd item count the last row has no right entry. Its tile is made INVISIBLE
		// rather than GONE, so the left tile keeps its width.
		if(position * 2 + 1 < items.size()){
			theme1.setVisibility(View.VISIBLE);
			EveCategoryEntry entry = items.get(position * 2 + 1);
			String iconPath = entry.getExtraInfo();
			Bitmap icon = null;
			if(iconPath != null){
				if (imageCache.isCached(iconPath)) {
					icon = (Bitmap) imageCache.getCached(iconPath);
				} else {
					icon = BitmapFactory.decodeFile(iconPath);
					if (icon != null) {
						imageCache.bitmapSize(iconPath, icon);
					} else if (icon == null && Helper.fileExists(iconPath)) {
						Helper.deleteFile(iconPath);
					}
				}
			}
			if(icon == null){
				icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.cc_online_music_category_default);
			} 
			image1.setImageBitmap(icon);
			if(entry.getName() != null){
				title1.setText(entry.getName());
				if(AppContext.getInstance().findLocalTheme(entry.getName()) != null){
					downloaded1.setVisibility(View.VISIBLE);
				} else {
					downloaded1.setVisibility(View.GONE);
				}
			} else {
				title1.setText("");
				downloaded1.setVisibility(View.GONE);
			}
		} else {
			theme1.setVisibility(View.INVISIBLE);
		}
		return rowView;
	}

	/**
	 * Rows 0, 1 and 2 get the incoming-call, message and alarm icon and subtitle respectively;
	 * other positions get no icon or subtitle set here. Play-state handling is the same as in the
	 * other binders.
	 */
	public View bindThemeEntry(View convertView, EveCategoryEntry entry, final int position) {
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.eve_online_theme_entry, null);
		}
		ImageView iconView = (ImageView) convertView.findViewById(R.id.imageIcon);
		TextView titleView = (TextView) convertView.findViewById(R.id.titleView);
		TextView subTitleView = (TextView) convertView.findViewById(R.id.subTitleView);
		if (position == 0) {
			iconView.setImageResource(R.drawable.callicon);
			subTitleView.setText(R.string.incoming_ringtone);
		} else if (position == 1) {
			iconView.setImageResource(R.drawable.noticeicon);
			subTitleView.setText(R.string.sms_ringtone);
		} else if (position == 2) {
			iconView.setImageResource(R.drawable.alarmicon);
			subTitleView.setText(R.string.alarm_ringtone);
		}
		titleView.setText(entry.name);

		CircularProgressBar playBtn = (CircularProgressBar) convertView.findViewById(R.id.play_progress);
		ProgressBar loadingView = (ProgressBar)convertView.findViewById(R.id.loadingView);
		playBtn.setTag(entry);
		RingWrapper rw = MusicUtils.getCurrentSong();
		if (rw != null && entry.getId().equals(rw.onlineSongId)) {
			playingProgress = playBtn;
			loadingBar = loadingView;
			updateProgress();
			playBtn.setVisibility(View.VISIBLE);
		} else {
			playBtn.setVisibility(View.GONE);
			loadingView.setVisibility(View.GONE);
		}
		return convertView;
	}
	 
	 /**
	  * Takes effect on the next getCount and getView; the caller has to trigger a rebind.
	  */
	 public void setDisplayMode (int mode) {
		 this.displayMode = mode;
	 }
	/**
	 * Sets the ItemActionListener that all click handlers report to.
	 */
	public void setSelectionListener(ItemActionListener listener) {
		this.itemActionListener = listener;
	}
	/**
	 * Set to this in the constructor; notifySelectionChanged reaches the selected id set through
	 * it.
	 */
	private EveOnlineListAdapter selfRef;
	/**
	 * Selects or deselects every index whose entry type is not "more", ignoring case. The (long)
	 * cast boxes the index to a Long, so remove matches by value, not by position. The listener is
	 * then told the resulting size of selectedIds.
	 */
	@Override
	public void notifySelectionChanged(boolean selected) {
		for(int i = 0; i < items.size(); i++){
			EveCategoryEntry item = items.get(i);
			if(item.getType().compareToIgnoreCase("more") != 0){
				if(selected){
					selfRef.getSelectedIds().add((long)i);
				} else {
					selfRef.getSelectedIds().remove((long)i);
				}
			}
		}
		if(selectionListener != null){
			selectionListener.onItemSelectedWithCount(null, selected, selectedIds.size());
		}
	}
	
	/**
	 * The order of tests decides the layout. A "more" entry wins outside grid mode, then kind 7,
	 * then the weekly bit 0x80, then the grid bit 0x40, then kind 4 and kind 8, then the magazine
	 * bit 8. Only after all of these does bindSongRow run, with a subtitle when bit 1 is set. In
	 * grid mode position is a row index, so entry here is only used for these tests;
	 * bindThemeGridRow reads items 2p and 2p + 1 itself.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EveCategoryEntry entry = items.get(position);
		if (entry.getType().compareToIgnoreCase("more") == 0 && (displayMode & 0x40) != 0x40) {
			convertView = bindMoreEntry(convertView, entry);
		} else if(entry.resolveKind() == 7){
			convertView = bindAppwallEntry(convertView, entry);
		} else if((displayMode & 0x80) == 0x80){
			convertView = bindWeeklyEntry(convertView, entry, position);
		} else if ((displayMode & 0x40) == 0x40) {
			convertView = bindThemeGridRow(convertView, entry, position);
		} else if (entry.resolveKind() == 4) {
			if(simpleMode){
				convertView = bindRingtoneRow(convertView, entry, position);
			} else {
				convertView = bindOnlineSongEntry(convertView, entry, position);
			}
		} else if (entry.resolveKind() == 8){
			convertView = bindUploadSongEntry(convertView, entry, position);
		} else if ((displayMode & 8) == 8) {
			convertView = bindMagazineEntry(convertView, entry, position);
		} else {
			convertView = bindSongRow(convertView, entry, position, ((displayMode & 1) == 1));
		}
		return convertView;
	}
	/**
	 * Gives the base class the row part that stays visible.
	 */
	@Override
	public View getExpandChildView(View thisView, int position){
		return thisView.findViewById(R.id.viewItem);
	}
	/**
	 * Gives the option panel to collapse. A null thisView throws inside the try and yields null,
	 * as does a layout without viewOption.
	 */
	@Override
	public View getCollapseChildView(View thisView, int position){
		try {
			return thisView.findViewById(R.id.viewOption);
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Option panels never open in simpleMode.
	 */
	@Override
	public boolean canExpand(int position) {
		return !simpleMode;
	}
	/**
	 * Entries with an empty id that are not "more" rows, such as weekly section headers, cannot be
	 * clicked; all others follow the base class.
	 */
	@Override 
	public boolean isEnabled(int position) {
		EveCategoryEntry item = getItem(position);
		if(TextUtils.isEmpty(item.getId()) && !"more".equalsIgnoreCase(item.getType())){
			return false;
		}
		return super.isEnabled(position);
	}
	@Override
	public int getCount() {
		// in grid mode each row holds two entries
		if((displayMode & 0x40) != 0){
			int count = 0;
			if(isLastItemMore()){
				count = items.size() - 1;
			} else {
				count = items.size();
			}
			if(count % 2 == 0){
				return count / 2;
			} else {
				return count / 2 + 1;
			}
		}
		return super.getCount();
	}
	
	/**
	 * Unlike the tests in getView and notifySelectionChanged, this comparison is case-sensitive.
	 * An empty list returns false.
	 */
	public boolean isLastItemMore(){
		if(items.size() == 0){
			return false;
		}
		EveCategoryEntry lastItem = items.get(items.size() - 1);
		String type = lastItem.getType();
		if(type != null && type.equals("more")){
			return true;
		}
		return false;
	}
}
