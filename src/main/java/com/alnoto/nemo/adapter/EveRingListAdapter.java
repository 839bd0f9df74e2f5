/*
 * Shows a numbered list of category entries and tracks playback progress on the row whose entry is
 * the current song. getView binds each row's title and rank, and records that row's progress view
 * in the shared playingView field. That starts updateProgress, which reads position and duration
 * from the playback service and reposts itself through the handler every half second. When the
 * current song no longer matches the tagged entry, the loop clears playingView and rebinds the
 * list so getView can find the new row.
 */
package com.alnoto.nemo.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.service.MediaPlaybackService2;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.widget.CircularProgressBar;

import java.util.ArrayList;

public class EveRingListAdapter extends SectionedListAdapter<EveCategoryEntry> {
    Activity activity = null;
    private static final int REFRESH_DELAY_MS = 500;
    private static final int MSG_REFRESH = 1;
    private ProgressBar progressBar;
    /**
     * Only one row is tracked at a time; the last matching row bound by getView wins.
     */
    private CircularProgressBar playingView;

    public EveRingListAdapter(Context context, ArrayList<EveCategoryEntry> items) {
        super(context, items);
        activity = (Activity) context;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        RingHolder holder = null;
        final EveCategoryEntry entry = items.get(position);
        // Rows are recycled: a new row caches its views in a RingHolder tag, and a reused row
        // reads them back.
        if (v == null) {
            LayoutInflater mInflater = activity.getLayoutInflater();
            holder = new RingHolder();
            v = mInflater.inflate(AppContext.getLayoutId("eve_ringbox_cu_mouth"), null);
            holder.titleView = (TextView) v.findViewById(AppContext.getViewId("titleView"));
            holder.progressView = (CircularProgressBar) v.findViewById(AppContext.getViewId("play_progress"));
            holder.loadingView = (ProgressBar) v.findViewById(AppContext.getViewId("loadingView"));
            holder.numberView = (TextView) v.findViewById(AppContext.getViewId("numberView"));
            v.setTag(holder);
        } else {
            holder = (RingHolder) v.getTag();
        }
        holder.titleView.setText(entry.name);
        // The entry is tagged on the progress view so updateProgress can tell whether a recycled
        // view still shows the playing entry.
        holder.progressView.setTag(entry);
        // 更新播放进度
        RingWrapper current = MusicUtils.getCurrentSong();
        // Matching is by entry id against the current song's onlineSongId; calling updateProgress
        // here starts the polling loop.
        if (current != null && entry.getId().equals(current.onlineSongId)) {
            this.playingView = holder.progressView;
            updateProgress();
            holder.progressView.setVisibility(View.VISIBLE);
        } else
            holder.progressView.setVisibility(View.GONE);
        holder.numberView.setVisibility(View.VISIBLE);
        // Rank is one-based, so position 0 shows "1".
        holder.numberView.setText(String.format("%d", position + 1));
        int numberColor;
        // Positions 0, 1 and 2 get the top-three colour.
        if (position < 3)
            numberColor = activity.getResources().getColor(AppContext.getColorId("list_number_top3_text"));
        else
            numberColor = activity.getResources().getColor(AppContext.getColorId("list_number_text"));
        holder.numberView.setTextColor(numberColor);
        return v;
    }

    @SuppressLint("HandlerLeak")
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_REFRESH) {
                // Clears any other pending refresh so only one polling chain continues.
                removeMessages(MSG_REFRESH);
                updateProgress();
            }
        }
    };

    private void updateProgress() {
        refreshHandler.removeMessages(500);
        // Returning without reposting ends the polling loop.
        if (playingView == null || activity.isDestroyed()) {
            return;
        }
        final CircularProgressBar view = playingView;
        EveCategoryEntry entry = (EveCategoryEntry) view.getTag();
        RingWrapper current = MusicUtils.getCurrentSong();
        if (entry != null && current != null && entry.getId().equals(current.onlineSongId)) {
            MediaPlaybackService2 service = MusicUtils.playbackService;

            // With no service bound the loop stops until getView starts it again.
            if (service == null) {
                return;
            }
            try {
                long duration = service.getDuration();
                int prog = 0;
                // The guard avoids dividing by zero; for example, position 30000 of duration
                // 120000 gives 0.25, so progress is 25.
                if (duration > 0) {
                    long position = service.getPosition();
                    float percent = (float) position / duration;

                    prog = (int) (100 * percent);
                }
                view.setProgress(prog);

                boolean playing = current != null && current.onlineFlag == 1 && current.position == 1;

                // State 3 is used when the song has onlineFlag 1 and position 1; otherwise state 0
                // is used.
                view.setState(playing ? 3 : 0);
                /** 显示下载进度的标识 */
                if (current != null && current.onlineFlag == 1 && current.skipCount != current.playCount
                        && AppContext.showDownloadProgress && progressBar != null) {
                    if (!progressBar.isShown()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    // For example, skipCount 40 of playCount 80 gives 50.
                    progressBar.setProgress((int) (100 * ((float) current.skipCount / current.playCount)));

                } else {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
                // Reposting only on success keeps the loop alive while the entry still matches.
                refreshHandler.sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_DELAY_MS);

            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        } else {
            // Clearing the tag and the reference, then notifying, makes getView rebind the rows
            // and pick the current playing row again.
            playingView.setTag(null);
            playingView = null;
            notifyDataSetChanged();
        }

    }

    public class RingHolder {
        TextView titleView;
        TextView numberView;
        CircularProgressBar progressView;
        ProgressBar loadingView;
    }
}
