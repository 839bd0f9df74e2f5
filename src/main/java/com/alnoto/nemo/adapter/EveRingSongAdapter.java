/*
 * Shows a list of songs wrapped in RingWrapper. Row taps and remove-button taps go to an
 * OnSongActionListener as ACTION_PLAY or ACTION_REMOVE along with the position. Each bind marks
 * its wrapper as owned by this adapter. The row whose wrapper is the current song and owned here
 * has its progress view and loading bar recorded and refreshed by updateProgress, which reposts
 * itself through refreshHandler every 500ms. The row matching currentRing hides its details and
 * shows only the add view.
 */
package com.alnoto.nemo.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.service.MediaPlaybackService2;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.widget.CircularProgressBar;

public class EveRingSongAdapter extends SectionedListAdapter<RingWrapper> {
    Activity activity = null;
    /**
     * The action codes passed to onSongAction: 0 for a tap on the row body, 1 for the remove
     * button.
     */
    public static final int ACTION_PLAY = 0;
    public static final int ACTION_REMOVE = 1;
    /**
     * Compared by identity in getView; only the row holding this exact wrapper shows the add view
     * in place of its details.
     */
    private RingWrapper currentRing = null;
    /**
     * Set together with loadingBar in getView, and cleared by updateProgress when its tagged
     * wrapper is no longer the current song.
     */
    private CircularProgressBar playingProgressView;
    private ProgressBar loadingBar;
    private static final int REFRESH_DELAY_MS = 500;
    private static final int MSG_REFRESH = 1;
    private OnSongActionListener songActionListener;
    public boolean highlighted = false;

    public EveRingSongAdapter(Context context) {
        super(context, null);
        activity = (Activity) context;
    }

    /**
     * The tracked view counts only while its tagged wrapper is the very same object as the current
     * song, not merely an equal one.
     */
    private void updateProgress() {
        refreshHandler.removeMessages(REFRESH_DELAY_MS);
        if (playingProgressView == null) {
            return;
        }
        RingWrapper tag = (RingWrapper) playingProgressView.getTag();
        RingWrapper current = MusicUtils.getCurrentSong();
        if (tag != null && current == tag) {
            MediaPlaybackService2 service = MusicUtils.playbackService;
            if (service == null) {
                return;
            }
            try {
                long duration = service.getDuration();
                int prog = 0;
                if (duration > 0) {
                    long position = service.getPosition();
                    float percent = (float) position / duration;
                    // For example, a position of 45000 in a duration of 90000 gives 0.5, so the
                    // progress is 50.
                    prog = (int) (100 * percent);
                }
                playingProgressView.setProgress(prog);
                boolean playing = current != null && current.onlineFlag == 1 && current.position == 1;
                playingProgressView.setState(playing ? 3 : 0);

                /** 显示下载进度的标识 */
                if (current != null && current.onlineFlag == 1 && current.skipCount != current.playCount
                        && AppContext.showDownloadProgress) {
                    if (!loadingBar.isShown()) {
                        loadingBar.setVisibility(View.VISIBLE);
                    }
                    // For example, skipCount 30 and playCount 120 give 0.25, so the bar shows 25.
                    loadingBar.setProgress((int) (100 * ((float) current.skipCount / current.playCount)));
                } else {
                    if (loadingBar != null) {
                        loadingBar.setVisibility(View.GONE);
                    }
                }

                // This reschedules only after a successful update, so a RemoteException or a
                // missing service stops the refresh chain.
                refreshHandler.sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_DELAY_MS);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        } else {
            // Dropping the tag and the reference ends tracking, and notifyDataSetChanged rebinds
            // the rows so a newly current song's row can take over.
            playingProgressView.setTag(null);
            playingProgressView = null;
            notifyDataSetChanged();
        }

    }

    /**
     * It removes queued refresh messages before each update so that only one timed chain keeps
     * running.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_REFRESH) {
                removeMessages(MSG_REFRESH);
                updateProgress();

            }
        }
    };

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        SongHolder holder = null;
        RingWrapper wrapper = getItem(position);
        if (v == null) {
            holder = new SongHolder();
            LayoutInflater inflater = activity.getLayoutInflater();
            v = inflater.inflate(R.layout.eve_ringbox_song_entry, null);
            holder.titleView = (TextView) v.findViewById(R.id.titleView);
            holder.subTitleView = (TextView) v.findViewById(R.id.subTitleView);
            holder.durationView = (TextView) v.findViewById(R.id.textDuration);
            holder.progressView = (CircularProgressBar) v.findViewById(R.id.play_progress);
            holder.loadingView = (ProgressBar) v.findViewById(R.id.loadingView);
            holder.removeButton = (Button) v.findViewById(R.id.btnRemove);
            holder.addView = (TextView) v.findViewById(R.id.addView);
            v.setTag(holder);
        } else {
            holder = (SongHolder) v.getTag();
        }
        // Marks the wrapper as belonging to this adapter. The check in the current-song branch
        // below requires that mark, so when several adapters bind the same wrapper, the last one
        // to bind it is the one that tracks it.
        wrapper.setUserData(this);
        // The row body is looked up on every bind instead of being cached in the holder.
        View viewItem = v.findViewById(R.id.viewItem);
        viewItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (songActionListener != null) {
                    songActionListener.onSongAction(position, ACTION_PLAY);
                }
            }
        });

        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (songActionListener != null) {
                    songActionListener.onSongAction(position, ACTION_REMOVE);
                }
            }
        });

        // Visibility is reset in both branches because recycled rows keep whatever state their
        // previous bind left.
        if (wrapper == currentRing) {
            holder.titleView.setVisibility(View.GONE);
            holder.subTitleView.setVisibility(View.GONE);
            holder.durationView.setVisibility(View.GONE);
            holder.removeButton.setVisibility(View.GONE);
            holder.addView.setVisibility(View.VISIBLE);
        } else {
            holder.titleView.setVisibility(View.VISIBLE);
            holder.subTitleView.setVisibility(View.VISIBLE);
            holder.durationView.setVisibility(View.VISIBLE);
            holder.removeButton.setVisibility(View.VISIBLE);
            holder.addView.setVisibility(View.GONE);
        }

        if (wrapper.title != null) {
            holder.titleView.setText(wrapper.title);
        } else
            holder.titleView.setText("");
        // A missing artist hides the subtitle. The visibility set above is applied first, so this
        // decides the subtitle for non-current rows.
        if (wrapper.artist != null) {
            holder.subTitleView.setText(wrapper.artist);
        } else
            holder.subTitleView.setVisibility(View.GONE);
        // The duration is in milliseconds and is passed on as seconds; for example, 185000 becomes
        // 185.
        holder.durationView.setText(MusicUtils.makeTimeString(activity, wrapper.duration / 1000));
        holder.progressView.setTag(wrapper);

        // 更新播放进度
        RingWrapper current = MusicUtils.getCurrentSong();
        if (current == wrapper && current.getUserData() == this) {
            this.playingProgressView = holder.progressView;
            this.loadingBar = holder.loadingView;
            updateProgress();

            holder.progressView.setVisibility(View.VISIBLE);
            // The playing row drops the 15dp left padding that the other rows use, since its
            // progress view is shown there.
            holder.titleView.setPadding(0, 0, 0, 0);
            holder.subTitleView.setPadding(0, 0, 0, 0);
        } else {
            holder.progressView.setVisibility(View.GONE);
            holder.loadingView.setVisibility(View.GONE);
            holder.titleView.setPadding((int) AppContext.dpToPx(15), 0, 0, 0);
            holder.subTitleView.setPadding((int) AppContext.dpToPx(15), 0, 0, 0);
        }
        return v;
    }

    public class SongHolder {
        TextView titleView;
        TextView subTitleView;
        TextView durationView;
        CircularProgressBar progressView;
        ProgressBar loadingView;
        Button removeButton;
        TextView addView;
    }

    public interface OnSongActionListener {
        public void onSongAction(int position, int action);
    }

    public void setOnSongActionListener(OnSongActionListener listener) {
        songActionListener = listener;
    }

    /**
     * Takes effect only at the next getView; this method does not trigger a redraw itself.
     */
    public void setCurrentRing(RingWrapper ring) {
        currentRing = ring;
    }

}
