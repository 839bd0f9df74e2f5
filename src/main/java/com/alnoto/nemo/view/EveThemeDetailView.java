/*
 * Builds a theme detail screen: a header with the title, an optional quoted description and a
 * cover image, then three entries (incoming call, SMS, alarm) that preview their ringtone when
 * tapped. A tap hands the ring to the shared playback service, and updateProgress then reschedules
 * itself on uiHandler every 500 ms to redraw the entry's circular progress and buffering bar until
 * another song is playing. The set-theme button applies three ringtones directly when built from
 * RingWrappers. When built from catalog entries, it applies a locally stored theme or starts a
 * DownloadJob. That job's listener posts to uiHandler, so the progress dialog and the finish
 * broadcast run on the view's own thread.
 */
package com.alnoto.nemo.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.EveBaseActivity;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.database.RingDatabase;
import com.alnoto.nemo.dialog.AlertDialogBase;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.media.ThemeWrapper;
import com.alnoto.nemo.service.MediaPlaybackService2;
import com.alnoto.nemo.stats.StatEvents;
import com.alnoto.nemo.util.BitmapCache;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.download.DownloadJob;
import com.alnoto.nemo.download.DownloadJobListener;
import com.alnoto.nemo.widget.CircularProgressBar;
import com.alnoto.nemo.widget.CustomToast;

public class EveThemeDetailView extends LinearLayout {
    /** The string which is used for Logger */
    private static String logTag = "EveThemeDetailView";
    /**
     * Cast from the constructing Context, so both full constructors require that context to be an
     * EveBaseActivity.
     */
    private EveBaseActivity  activity;
    
    /**
     * What codes handled by uiHandler; PROGRESS_INTERVAL_MS is the delay between two play-progress
     * redraws.
     */
    private static final int MSG_UPDATE_PROGRESS = 1;
    private static final int MSG_REFRESH_DIALOG  = 2;
    private static final int MSG_DOWNLOAD_FINISHED = 3;
    private static final int PROGRESS_INTERVAL_MS = 500;
    
    /**
     * Created only by setThemeOnline; refreshDialog, onDownloadFinished and cancelDownload
     * dereference it, so they rely on a download having been started.
     */
    private DownloadJob downloader = null;
    
    private String title;
    private String imagePath;
    private String description = null;
    private LinearLayout headContainer;
    
    /**
     * Holder of the entry whose preview is showing; a new tap resets the previous one first, so
     * only one entry shows playback progress at a time.
     */
    private ThemeEntryHolder currentEntry = null;
    private DownloadProgressDialog progressDialog = null;
    
    private TextView setThemeButton;
    
    /**
     * Uses the looper of the thread that built the view, so listener callbacks from the download
     * job are marshalled back here before touching views.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_UPDATE_PROGRESS:
                // Drops any queued duplicate so that at most one poll cycle is pending after this
                // redraw.
                removeMessages(MSG_UPDATE_PROGRESS);
                updateProgress();
                break;
                
            case MSG_REFRESH_DIALOG:
                refreshDialog();
                break;
                
            case MSG_DOWNLOAD_FINISHED:
                onDownloadFinished();
                break;
            }
        }
    };
    
    private DownloadJobListener downloadListener = new DownloadJobListener() {
        @Override
        public void onUpdated(DownloadJob job) {
        }

        @Override
        public void onProgress(int percent, DownloadJob job) {
            // Coalesces bursts of progress callbacks into a single pending dialog refresh.
            uiHandler.removeMessages(MSG_REFRESH_DIALOG);
            uiHandler.sendEmptyMessage(MSG_REFRESH_DIALOG); 
        }

        @Override
        public void onFinished(DownloadJob job) {
            // Removing first keeps a repeated finish callback from dismissing the dialog and
            // broadcasting twice.
            uiHandler.removeMessages(MSG_DOWNLOAD_FINISHED);
            uiHandler.sendEmptyMessage(MSG_DOWNLOAD_FINISHED);
        }

        @Override
        public void onFailed() {
        }
    };
    
    /**
     * Cached child views of one entry row, stored as the row layout's tag and reused by the click
     * handler and the progress poll.
     */
    public class ThemeEntryHolder {
        ImageView  icon;
        TextView   titleView;
        TextView   subtitleView;
        CircularProgressBar playProgress;
        ProgressBar loadingView;
    }
    
    /**
     * Cancelable download dialog with a hint line, a percent label, a byte counter and a progress
     * bar; its only button cancels the dialog, which fires the cancel listener set in
     * setThemeOnline.
     */
    public class DownloadProgressDialog extends AlertDialogBase {
        private TextView        progressTextView;
        private TextView        hintView;
        private TextView        bytesView;
        private ProgressBar     progressBar;
        private Activity        activity;
        private String          message;
        private String          title3;

        public DownloadProgressDialog(Activity activity, String title,
                String message) {
            super(activity);
            this.activity = activity;
            this.message = message;
            this.title3 = title;
            // The content view is inflated and wired before the dialog is shown, so updateProgress
            // may be called right after show().
            initWindow();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        private void initWindow() {
            this.setTitle(title3);
            View rootView = View.inflate(activity,
                    R.layout.dialog_downloading, null);
            setView(rootView);
            hintView = (TextView) rootView.findViewById(R.id.textHint);
            bytesView = (TextView) rootView.findViewById(R.id.textBytes);
            bytesView.setVisibility(View.GONE);
            progressTextView = (TextView) rootView
                    .findViewById(R.id.textProgress);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

            hintView.setText(message);
            setButton(activity.getResources().getString(
                    R.string.dialog_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DownloadProgressDialog.this.cancel();
                        }
                    });
        }

        /**
         * A total of zero or less means the size is unknown: the bar is reset to 0 of 100 and the
         * labels show placeholders. Otherwise, with total 2048 and bytes 512, the label reads
         * "25%" and the bar gets max 2048, progress 512.
         */
        public void updateProgress(int total, int bytes) {
            if (total > 0) {
                bytesView.setText(String.format("%s/%s", Helper.formatFileSize(bytes),
                        Helper.formatFileSize(total)));
                progressTextView.setText(String.format("%d%%", bytes * 100
                        / total));
                progressBar.setMax(total);
                progressBar.setProgress(bytes);
            } else {
                bytesView.setText("-/-");
                progressTextView.setText("0%");
                progressBar.setMax(100);
                progressBar.setProgress(0);
            }
        }
    }
    
    
    /**
     * One worker thread shared by every instance of this view, started once when the class loads;
     * cancelDownload's database cleanup runs on it.
     */
    private static final HandlerThread workerThread = new HandlerThread("listMediator-database");
    static {
        workerThread.start();
    }
    private static final Handler workerHandler = new Handler(workerThread.getLooper());
    /**
     * Serializes cleanup runnables of this instance on the worker thread.
     */
    private Object                 lock        = new Object();
    
    public EveThemeDetailView(Context context) {
        super(context);
    }
    
    /**
     * Variant for catalog themes: each EveCategoryEntry is wrapped for display, and the button
     * goes through setThemeOnline, which may download the theme first.
     */
    public EveThemeDetailView(Context context, AttributeSet attrs, String name, String image, 
            String desc, EveCategoryEntry ring, EveCategoryEntry notify, EveCategoryEntry alarm) {
        super(context, attrs);
        activity = (EveBaseActivity) context;
        title = name;
        imagePath = image;
        description = desc;
        
        View rootview = inflate(context, R.layout.eve_theme_detail_view, this);
        headContainer = (LinearLayout) rootview.findViewById(R.id.head_contanier);
        
        View entry = rootview.findViewById(R.id.itemPhoneRing);
        RingWrapper rw = new RingWrapper(ring);
        // The last argument picks the icon and subtitle in addEntry: 1 call, 2 SMS, 4 alarm.
        addEntry((LinearLayout)entry, rw, 1);
        
        entry = rootview.findViewById(R.id.itemSMSRing);
        rw = new RingWrapper(notify);
        addEntry((LinearLayout) entry, rw, 2);
        
        entry = rootview.findViewById(R.id.itemAlarmRing);
        rw = new RingWrapper(alarm);
        addEntry((LinearLayout) entry, rw, 4);
        
        setThemeButton = (TextView) rootview.findViewById(R.id.setThemeBtn);
        setThemeButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // Uses the captured constructor arguments, not the fields, so later changes to
                // title or imagePath do not affect what is downloaded.
                setThemeOnline(title, image, ring, notify, alarm);
                StatEvents.trackEnableTheme(getContext());
            }
        });
        
        // Built last so the header is appended to headContainer after the layout has been
        // inflated.
        getHeaderView();
    }
    
    /**
     * Variant for themes already on the device: the button sets the three ringtones straight from
     * the wrappers' media store ids, with no download.
     */
    public EveThemeDetailView(Context context, AttributeSet attrs, String name, String image, 
            String desc, RingWrapper ring, RingWrapper notify, RingWrapper alarm) {
        super(context, attrs);
        activity = (EveBaseActivity) context;
        title = name;
        imagePath = image;
        description = desc;
        
        View rootview = inflate(context, R.layout.eve_theme_detail_view, this);
        headContainer = (LinearLayout) rootview.findViewById(R.id.head_contanier);
        
        View entry = rootview.findViewById(R.id.itemPhoneRing);
        addEntry((LinearLayout)entry, ring, 1);
        
        entry = rootview.findViewById(R.id.itemSMSRing);
        addEntry((LinearLayout) entry, notify, 2);
        
        entry = rootview.findViewById(R.id.itemAlarmRing);
        addEntry((LinearLayout) entry, alarm, 4);
        
        setThemeButton = (TextView)rootview.findViewById(R.id.setThemeBtn);
        setThemeButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0) {
                MusicUtils.setAllRingtones(activity, ring.mediaStoreId, true, RingtoneManager.TYPE_RINGTONE, false);
                
                MusicUtils.setAllRingtones(activity, notify.mediaStoreId, true, RingtoneManager.TYPE_NOTIFICATION, false);

                
                // Only this last of the three calls passes true as the final flag.
                MusicUtils.setAllRingtones(activity, alarm.mediaStoreId, true, RingtoneManager.TYPE_ALARM, true);
                
                StatEvents.trackEnableTheme(getContext());
            }
        });
        
        getHeaderView();
    }
    
    // Play the ringtone associated with the entry. It will stop any previously
    // started play.
    private void applyRingtone(final RingWrapper rw) {
        if (rw == null) {
            return;
        }

        // Tapping the ring that is already loaded just resumes it, without a restart or storage
        // check.
        if (MusicUtils.getCurrentSongId() == rw.rowId) {
            try {
                MusicUtils.playbackService.play();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }

        // Playback of a new ring needs external storage; without it an alert is shown and nothing
        // plays.
        if (!Helper.isSdCardMounted()) {
            activity.showAlert("SD卡不存在", "请检查SD卡是否已插入!", "确定");
            return;
        }
        
        // When no local file can be resolved, an audition event is tracked with the ring's online
        // id before playback starts.
        if (!rw.resolveFilePath()) {
            StatEvents.trackAudition(activity, rw != null ? rw.onlineSongId : "", "nemo_theme", AppContext.sourceChannel);
        }
        
        // Binding is requested when there is no service yet; if playbackService is still null
        // right after, the ring is not played on this tap.
        if (MusicUtils.playbackService == null) {
            MusicUtils.bindToService(activity);
        }
        if (MusicUtils.playbackService != null) {
            try {
                // Stopping first ensures the previous ring does not keep playing while the new one
                // is loaded.
                MusicUtils.playbackService.stop();
                MusicUtils.playbackService.setRing(rw);
                MusicUtils.playbackService.play();

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Appends the header view to headContainer; runs once, at the end of each full constructor.
     */
    private void getHeaderView() {
        Context context = this.getContext();
        View headerView = View.inflate(context, R.layout.weekly_content_infotitle, null);
        TextView article_title = (TextView) headerView.findViewById(R.id.info_title);
        article_title.setText(title);
        
        TextView article_detail = (TextView) headerView.findViewById(R.id.title_detail);
        // An empty or null description hides the text and both quote marks instead of showing
        // empty quotes.
        if (description == null || description.length() == 0) {
            article_detail.setVisibility(View.GONE);
            ((ImageView)headerView.findViewById(R.id.quote_start)).setVisibility(View.GONE);
            ((ImageView)headerView.findViewById(R.id.quote_end)).setVisibility(View.GONE);
        } else {    
            article_detail.setText(description);
        }
        
        ViewGroup container = (ViewGroup)headerView.findViewById(R.id.image_container);
        Bitmap bmp = null;
        
        BitmapCache mImageCache = AppContext.getBitmapCache();
        // The image is read only if the path exists; on a cache hit the cached bitmap is reused,
        // on a miss the file is decoded and handed to the cache under that path.
        if (imagePath != null && Helper.fileExists(imagePath)) {
            if (mImageCache.isCached(imagePath)) {
                bmp = (Bitmap) mImageCache.get(imagePath);
            } else {
                bmp = BitmapFactory.decodeFile(imagePath);
                mImageCache.bitmapSize(imagePath, bmp);
            }
        }
   
        BitmapDrawable d = null;
        if (bmp != null){
            d = new BitmapDrawable(bmp);
        }
        int count = container.getChildCount();
        // Every child of the image container must be an ImageView; each gets weight 1 and a height
        // of a third of the screen width, e.g. 1080 px gives 360 px, and all share one drawable.
        int height = AppContext.screenWidth / 3;
        for(int i = 0;i < count;i++){
            ImageView img = (ImageView) container.getChildAt(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(img.getLayoutParams());
            params.height = height;
            params.weight = 1;
            img.setLayoutParams(params);
            if (d != null)
                img.setBackgroundDrawable(d);
        }
        
        // The header is added after the rows from the layout, so it appears below any views
        // already in headContainer.
        headContainer.addView(headerView);
    }
    
    /**
     * Inflates one entry row into the given layout; a type other than 1, 2 or 4 keeps the layout's
     * default icon and subtitle.
     */
    private void addEntry(LinearLayout layout, RingWrapper rw, int type) {
        final ThemeEntryHolder holder = new ThemeEntryHolder();
        final RingWrapper ringWrapper = rw;
        View entryView = inflate(getContext(), R.layout.eve_online_theme_entry, null);
        holder.icon = (ImageView) entryView.findViewById(R.id.imageIcon);
        holder.titleView = (TextView) entryView.findViewById(R.id.titleView);
        holder.subtitleView = (TextView) entryView.findViewById(R.id.subTitleView); 
        holder.playProgress = (CircularProgressBar) entryView.findViewById(R.id.play_progress);
        holder.loadingView = (ProgressBar)entryView.findViewById(R.id.loadingView);
        
        if (type == 1) {
            holder.icon.setImageResource(R.drawable.callicon);
            holder.subtitleView.setText(R.string.incoming_ringtone);
        } else if (type == 2) {
            holder.icon.setImageResource(R.drawable.noticeicon);
            holder.subtitleView.setText(R.string.sms_ringtone);
        } else if (type == 4) {
            holder.icon.setImageResource(R.drawable.alarmicon);
            holder.subtitleView.setText(R.string.alarm_ringtone);
        }
        
        holder.titleView.setText(ringWrapper.title);
        // The progress widget carries its ring as a tag so updateProgress can check whether this
        // entry is the one now playing.
        holder.playProgress.setTag(ringWrapper);
        holder.playProgress.setVisibility(View.GONE);
        holder.loadingView.setVisibility(View.GONE);
        
        layout.setTag(holder);
        layout.addView(entryView);
        
        entryView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the previously tapped entry to its idle look before this one takes
                // over.
                if (currentEntry != null) {
                    currentEntry.icon.setVisibility(View.VISIBLE);
                    currentEntry.playProgress.setVisibility(View.GONE);
                    currentEntry.loadingView.setVisibility(View.GONE);
                }
                
                applyRingtone(ringWrapper);
                currentEntry = holder;
                currentEntry.icon.setVisibility(View.INVISIBLE);
                currentEntry.playProgress.setVisibility(View.VISIBLE);
                // Starts the poll cycle; each run reschedules itself only while this entry's ring
                // is the current song.
                updateProgress();
            }
        });
    }
    
    private void updateProgress() {
        uiHandler.removeMessages(PROGRESS_INTERVAL_MS);
        
        // Nothing has been tapped yet, so there is nothing to redraw and no poll is rescheduled.
        if(currentEntry == null) {
            return;
        }
        
        CircularProgressBar progress = currentEntry.playProgress;
        ProgressBar loading = currentEntry.loadingView;
        RingWrapper currentRing = (RingWrapper) progress.getTag();
        RingWrapper nowRing = MusicUtils.getCurrentSong();
        // Comparison is by rowId. When playback has moved to another ring, the entry returns to
        // idle and polling stops, because nothing is rescheduled.
        if (currentRing == null || nowRing == null || currentRing.rowId != nowRing.rowId) {
            currentEntry.icon.setVisibility(View.VISIBLE);
            currentEntry.loadingView.setVisibility(View.GONE);
            currentEntry.playProgress.setVisibility(View.GONE);
            return;
        }
        
        // Without a bound service the poll ends here and only starts again on the next tap.
        MediaPlaybackService2 svc = MusicUtils.playbackService;
        if (svc == null) {
            return;
        }
        try {
            long duration = svc.getDuration();
            int progressPercent = 0;
            // A zero duration leaves the progress at 0 rather than dividing by zero; position 30
            // 000 of 120 000 gives 25.
            if (duration > 0L) {
                float percent = svc.getPosition() / ((float) duration);
                progressPercent = (int) (percent * 100.0F);
            }

            progress.setProgress(progressPercent);
            int state = 0;
            boolean showState = false;
            // Only an online ring with position 1 sets widget state 3; every other case uses state
            // 0.
            if (nowRing != null && nowRing.onlineFlag == 1) {
                if (nowRing.position == 1) {
                    showState = true;
                }
            }
            if (showState) {
                state = 3;
            }
            progress.setState(state);

            // The buffering bar shows for an online ring while skipCount differs from playCount
            // and buffering is enabled; e.g. 30 and 120 give 25 percent.
            if (nowRing != null && nowRing.onlineFlag == 1 && nowRing.skipCount != nowRing.playCount && AppContext.bufferingEnabled) {
                if (!loading.isShown()) {
                    loading.setVisibility(View.VISIBLE);
                }
                float downloadPercent = (float) nowRing.skipCount / (float) nowRing.playCount;
                loading.setProgress((int) (downloadPercent * 100f));
            } else {
                if (loading != null) loading.setVisibility(View.GONE);
            }
            
            // Reschedules the next redraw, which keeps the poll running while this ring plays.
            uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, PROGRESS_INTERVAL_MS);
        }  catch (RemoteException ex) {
            ex.printStackTrace();
        }  
    }
    
    /**
     * The first argument is the theme title. A missing title or any missing entry shows a toast
     * and aborts; a theme already stored locally is applied at once; otherwise a download starts.
     */
    private void setThemeOnline(String entry, String image, EveCategoryEntry ring, EveCategoryEntry noti, EveCategoryEntry ala) {
        if (entry == null || noti == null || ring == null || ala == null) {
            Logger.error(logTag, "oneKeySetOnline entry="+entry+" ring="+ring + " notify="+noti+" alarm="+ala);
            CustomToast.makeToast(activity, "主题铃声数量不对，请尝试其它主题！",Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The lookup is by title, so a theme downloaded earlier is applied without fetching it
        // again.
        ThemeWrapper twLocal = AppContext.getInstance().findTheme(entry);
        
        if (twLocal != null) {
            setTheme(twLocal);
        } else {
            if (!Helper.isSdCardMounted()) {
                CustomToast.makeToast(AppContext.getApplication(),
                        R.string.playback_miss_sd_card, Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            // At least 15 MB of free storage is required before a download is attempted.
            if (Helper.getAvailableStorageMb() < 15) {
                CustomToast.makeToast(AppContext.getApplication(),
                        R.string.message_storage_is_full, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            
            downloader = new DownloadJob();
            // A failed job setup returns silently, with no dialog and no toast.
            boolean retVal = downloader.initThemeJob(entry, image, this.description, ring, noti, ala);
            if (!retVal) {
                return;
            }
            String hint = String.format(
                    activity.getResources().getString(
                            R.string.one_key_set_theme_hint), entry);
            progressDialog = new DownloadProgressDialog(activity, entry, hint);
            progressDialog.setCancelable(true);
            progressDialog.show();
            // Starts with the unknown-size placeholders until the first progress callback arrives.
            progressDialog.updateProgress(0, 0);
            // Cancelling the dialog, whether by back key or its button, cancels the job and cleans
            // up its files.
            progressDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelDownload();
                        }
                    });
            downloader.setListener(downloadListener);
            // The job is pointed at its first entry before start.
            downloader.switchToEntry(0);
            downloader.start();
        }
    }
    
    /**
     * Runs on uiHandler. While the job reports state 1 the dialog shows its byte counts; any other
     * state closes the dialog.
     */
    private void refreshDialog() {
        if (progressDialog != null) {
            if (downloader.getState() == 1) {
                progressDialog.updateProgress(downloader.getTotalBytes(),
                        downloader.getDownloadedBytes());
            } else {
                progressDialog.dismiss();
            }
        }
    }
    
    /**
     * Closes the dialog and broadcasts "download_theme_finished" with the job's group name as
     * "theme_title".
     */
    private void onDownloadFinished() {
        DownloadProgressDialog dialog = progressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        Intent onlineIntent = new Intent();
        onlineIntent.setAction("download_theme_finished");
        onlineIntent.putExtra("theme_title",
                downloader.groupName);
        AppContext.getApplication().sendBroadcast(onlineIntent);
    }
    
    /**
     * Applies a stored theme's three rings as call, notification and alarm sounds, in that order.
     */
    private void setTheme(ThemeWrapper tw) {
        MusicUtils.setAllRingtones(activity, tw.ringtone.mediaStoreId, true,
                RingtoneManager.TYPE_RINGTONE, false);

        MusicUtils.setAllRingtones(activity, tw.notification.mediaStoreId,
                true, RingtoneManager.TYPE_NOTIFICATION, false);

        MusicUtils.setAllRingtones(activity, tw.alarm.mediaStoreId, true,
                RingtoneManager.TYPE_ALARM, true);
    }
    
    /**
     * Stops the job, then queues a worker task that clears the ring flags of its three entries and
     * deletes the theme's files under the shared lock.
     */
    private void cancelDownload() {
        downloader.cancel();

        final RingDatabase db = AppContext.getInstance().getThemeDatabase();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // The entries are read from downloader when the task runs on the worker
                    // thread, not when it is posted.
                    RingWrapper rw1 = new RingWrapper(downloader.firstEntry); 
                    RingWrapper rw2 = new RingWrapper(downloader.secondEntry); 
                    RingWrapper rw3 = new RingWrapper(downloader.thirdEntry); 
                    
                    if (db != null) {
                        db.updateRingFlag(rw1, false);
                        db.updateRingFlag(rw2, false);
                        db.updateRingFlag(rw3, false);
                    }

                    Helper.deleteTheme(downloader.groupName);
                }
            }
        });

        // Also runs on the calling thread right away, before the worker task, so files are removed
        // even while that task waits in the queue.
        Helper.deleteTheme(downloader.groupName);

        CustomToast.makeToast(AppContext.getApplication(),
                R.string.download_theme_cancel, Toast.LENGTH_SHORT).show();
    }
}
