/*
 * Shows one ring entry passed in the launch intent, lets the user preview it through the bound
 * playback service, and orders or sets it as a ring through a ColorRingOrder. onCreate fills the
 * views from the entry, may fetch a cover image on a background task, and may auto-start a
 * preview. The play button toggles playback, and refreshPlayState then polls the service every 500
 * ms through refreshHandler until this entry stops being the current song or the service is
 * unavailable. All ring actions share one ringOrder, which is rebuilt when the entry id differs. A
 * receiver registered in onResume finishes the screen on the app's exit broadcast.
 */
package com.alnoto.nemo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.DialogUtils;
import com.alnoto.nemo.R;
import com.alnoto.nemo.api.ColorRingOrder;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.api.UserInfo;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.service.MediaPlaybackService2;
import com.alnoto.nemo.stats.StatEvents;
import com.alnoto.nemo.util.CryptoHelper;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.widget.CircularProgressBar;

public class SingleRingActivity extends EveBaseActivity {

    private static final String TAG = "SingleRingActivity";

    /**
     * Set once in onCreate from the "ring" extra; read by the play and ring buttons and by the
     * refresh loop.
     */
    private EveCategoryEntry currentEntry = null;
    /**
     * Each caller replaces this when its ringId does not match the entry, so a previous ring's
     * order is not reused.
     */
    private ColorRingOrder ringOrder = null;
    private RingWrapper ringWrapper = null;
    private CircularProgressBar playProgress;
    private ProgressBar loadingView;
    private Button playButton;

    /**
     * Message code and delay in ms of the self-repeating refresh; the same delay also defers
     * forced auto-play.
     */
    private static final int MSG_REFRESH = 1;
    private static final int REFRESH_INTERVAL = 500;
    /**
     * Built into the cached image file name and sent as the request priority, so each size gets
     * its own cache file.
     */
    private static int imageSize = 80;

    /**
     * Comes from the boolean "force" extra; launch() does not set it, so only callers that add it
     * get auto-play.
     */
    private boolean forcePlay = false;

    /**
     * Returns true without acting, so every selected item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    protected BroadcastReceiver exitReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            SingleRingActivity.this.finish();
        }

    };

    /**
     * Parcels the entry under the "ring" key that onCreate reads back.
     */
    public static void launch(Activity activity, EveCategoryEntry entry) {
        Logger.debug(TAG, "launch SingleRingActivity");
        Intent intent = new Intent();
        intent.setClass(activity, SingleRingActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("ring", entry);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.initActivity(savedInstanceState, true);
        Logger.debug(TAG, "onCreate SingleRingActivity");

        requestFeature(Window.FEATURE_NO_TITLE);
        AppContext.setWorkMode(3);
        Bundle extras = getIntent().getExtras();
        currentEntry = (EveCategoryEntry) extras.getParcelable("ring");
        // Without an entry or a name there is nothing to show, so the screen closes before any
        // view is filled.
        if ((currentEntry == null) || (currentEntry.getName() == null)) {
            Logger.debug(TAG, "SingleRingActivity finished");
            finish();
            return;
        }

        forcePlay = getIntent().getBooleanExtra("force", false);
        Logger.debug(TAG, "SingleRingActivity bForcePlay=" + forcePlay);
        setContentViewNoRoot(R.layout.activity_single_ring);
        setTitle(currentEntry.getSinger() + "-" + currentEntry.getName());
        Logger.debug(TAG, "SingleRingActivity name=" + currentEntry.getName());

        findViewById(R.id.textClose).setOnClickListener(clickListener);
        findViewById(R.id.textPlay).setOnClickListener(clickListener);
        findViewById(R.id.textPhoneRing).setOnClickListener(clickListener);
        findViewById(R.id.textHome).setOnClickListener(clickListener);

        playButton = (Button) findViewById(R.id.textPlay);

        TextView textView = (TextView) findViewById(R.id.titleView);
        textView.setText(currentEntry.getName());

        textView = (TextView) findViewById(R.id.subTitleView);
        textView.setText(currentEntry.getSinger());

        textView = (TextView) findViewById(R.id.textDownloadCount);
        textView.setText(String.format("下载%d次", currentEntry.downloadTimes));

        // A zero duration falls back to 48 seconds, shown as minutes:seconds; e.g. 125 gives
        // "02:05" and the fallback gives "00:48".
        int duration = currentEntry.duration;
        if (duration == 0) {
            duration = 48;
        }
        String strDuration = String.format("%02d:%02d", duration / 60, duration % 60);
        textView = (TextView) findViewById(R.id.textDuration);
        textView.setText(strDuration);

        // Hidden when missing or when it only repeats the singer.
        if ((currentEntry.getDesc() == null) || (currentEntry.getDesc().equals(currentEntry.getSinger()))) {
            ((TextView) findViewById(R.id.textDesc)).setVisibility(View.GONE);
        } else {
            textView = (TextView) findViewById(R.id.textDesc);
            textView.setText(currentEntry.getDesc());
        }

        this.playProgress = ((CircularProgressBar) findViewById(R.id.play_progress));
        this.loadingView = ((ProgressBar) findViewById(R.id.loadingView));

        // Both start hidden; refreshPlayState shows them only while this entry is the current
        // song.
        this.playProgress.setVisibility(View.GONE);
        this.loadingView.setVisibility(View.GONE);

        // Posted 500 ms later rather than run inline, so it runs after onCreate returns; it also
        // starts the refresh loop.
        if (forcePlay) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playRing(currentEntry);
                    refreshPlayState();
                }
            }, REFRESH_INTERVAL);
        }

        // The cache path is stored in extraInfo, where both the download task and
        // cancelUpgradeNotification read it.
        if (currentEntry.isImage()) {
            String tmpImageFile = String.format("%s/song_%s_%d.%s", StorageConfig.imageDir,
                    CryptoHelper.encrypt(currentEntry.getId()), imageSize, currentEntry.getFormat());
            currentEntry.setExtraInfo(tmpImageFile);
            // A missing file is fetched in the background; an existing one is shown at once.
            if (Helper.fileExists(tmpImageFile) == false) {
                Logger.debug(TAG, "setImagName,imageFile=" + tmpImageFile);
                currentEntry.setPriority(imageSize);
                DownloadImageTask task = new DownloadImageTask();
                task.execute(currentEntry);

            } else {
                cancelUpgradeNotification();
            }
        }

        // Auditions from this screen are then tracked under the default source.
        AppContext.currentSource = AppContext.defaultSource;
    }

    /**
     * Decodes the image at the entry's extraInfo path into the icon view; if decoding yields null
     * or the view is absent, the icon is left unchanged.
     */
    public void cancelUpgradeNotification() {
        ImageView img = (ImageView) findViewById(R.id.iconView);
        Bitmap bitmap = BitmapFactory.decodeFile(currentEntry.getExtraInfo());

        if (bitmap != null) {
            if (img != null) {
                img.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * doInBackground calls the API with the entry's id, priority and extraInfo path off the UI
     * thread; onPostExecute, back on the UI thread, shows the image on success or logs the path on
     * failure.
     */
    private class DownloadImageTask extends AsyncTask<EveCategoryEntry, Void, Boolean> {
        /**
         * Set in pushSong from the first parameter so onImagePushed can log its path; any further
         * entries are ignored.
         */
        private EveCategoryEntry entry = null;

        @Override
        public Boolean doInBackground(EveCategoryEntry... params) {
            return pushSong(params);
        }

        @Override
        public void onPostExecute(Boolean result) {
            onImagePushed(result);
        }

        public Boolean pushSong(EveCategoryEntry... entrys) {

            entry = entrys[0];
            EveOnlineApiImpl api = new EveOnlineApiImpl();
            if (api.updateTrackWithDetails("pushsong", entry.getId(), "", entry.getPriority(), entry.getExtraInfo())) {
                return true;
            } else {
                return false;
            }
        }

        public void onImagePushed(Boolean result) {
            if (result) {
                cancelUpgradeNotification();
            } else {
                Logger.debug(TAG, "DownloadImage failed, imageFile=" + entry.getExtraInfo());
            }
        }
    }

    /**
     * Registered on every resume and unregistered only in onDestroy.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.alnoto.nemo.ExitApp");
        registerReceiver(exitReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(exitReceiver);
        } catch (IllegalArgumentException e) {
            // The receiver is not registered when onCreate finished early.
        }
        // Drops any queued refresh so the handler does not update views after destruction.
        refreshHandler.removeMessages(MSG_REFRESH);
        System.gc();
        super.onDestroy();
    }

    /**
     * Toggles preview: if the service's current song id equals this entry's, playback stops;
     * otherwise checks run and this entry replaces whatever plays. The id must be numeric, or
     * Integer.parseInt throws NumberFormatException.
     */
    public void playRing(EveCategoryEntry entry) {
        if (!(ringOrder == null || entry.getId().equalsIgnoreCase(ringOrder.ringId))) {
            ringOrder = null;
        }
        if (ringOrder == null) {
            ringOrder = new ColorRingOrder(entry);
        }

        if (MusicUtils.getCurrentSongId() == Integer.parseInt(entry.getId())) {
            try {
                MusicUtils.playbackService.stop();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // A local copy needs no network; offline with no local copy, the alert shows and
            // nothing plays.
            if (!(entry.resolveLocalPath() || Helper.isNetworkConnectingOrConnected())) {
                DialogUtils.showAlert(this, "网络未连接", "请先连接网络后再重新点击试听!", "确定");
                return;
            }
            // The SD card must be mounted even when a local copy exists.
            if (!Helper.isSdCardMounted()) {

                DialogUtils.showAlert(this, "SD卡不存在", "请检查SD卡是否已插入!", "确定");
                return;
            }
            // Low storage blocks only non-local playback.
            if (!entry.resolveLocalPath() && Helper.isStorageLow()) {

                DialogUtils.showAlert(this, "存储卡空间已满", "手机的存储卡空间已满，请清理空间后再重新点击试听!", "确定");
                return;
            }

            // If the service is still null after the bind call, the audition is tracked but
            // nothing plays on this tap.
            if (MusicUtils.playbackService == null) {
                MusicUtils.bindToService(this);
            }
            StatEvents.trackAudition(this, (entry != null) ? entry.contentId : "", "", AppContext.currentSource);
            if (MusicUtils.playbackService != null) {
                ringWrapper = new RingWrapper(entry);
                try {
                    MusicUtils.playbackService.stop();
                    MusicUtils.playbackService.setRing(ringWrapper);
                    MusicUtils.playbackService.play();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Also rebuilds the order whenever two CM SIMs are reported, then downloads and sets the ring
     * for the given SIM index.
     */
    public void playRingWithMode(EveCategoryEntry entry, int simIndex) {
        if (ringOrder != null && !entry.getId().equalsIgnoreCase(ringOrder.ringId) || UserInfo.getCmSimCount() == 2) {
            ringOrder = null;
        }
        if (ringOrder == null) {
            ringOrder = new ColorRingOrder(entry);
        }
        ringOrder.downloadAndSetRing(this, simIndex);
    }

    /**
     * SIM index 0; the phone-ring button uses index 1.
     */
    public void playDefault(EveCategoryEntry entry) {
        playRingWithMode(entry, 0);
    }

    /**
     * One CM SIM orders through the "cm" carrier, two open the SIM chooser, and any other count
     * only prepares ringOrder.
     */
    public void playRingByType(EveCategoryEntry entry, int networkType) {
        if (ringOrder != null && !entry.getId().equalsIgnoreCase(ringOrder.ringId) || UserInfo.getCmSimCount() == 2) {
            ringOrder = null;
        }
        if (ringOrder == null) {
            ringOrder = new ColorRingOrder(entry);
        }
        if (UserInfo.getCmSimCount() == 1) {
            ringOrder.orderByCarrier("cm", this);
        } else if (UserInfo.getCmSimCount() == 2) {
            ringOrder.showSelectSimDialog(this);
        }
    }

    public void downloadRing(EveCategoryEntry entry) {
        if (ringOrder != null && !entry.getId().equalsIgnoreCase(ringOrder.ringId) || UserInfo.getCmSimCount() == 2) {
            ringOrder = null;
        }

        if (ringOrder == null) {
            ringOrder = new ColorRingOrder(entry);
        }
        ringOrder.showSelectSimDialog(this);
    }

    /**
     * Other CM SIM counts do nothing.
     */
    public void setRingTone(EveCategoryEntry entry) {
        if (UserInfo.getCmSimCount() == 1) {
            playRingByType(entry, UserInfo.cmSlot);
        } else if (UserInfo.getCmSimCount() == 2) {
            downloadRing(entry);
        }
    }

    /**
     * Ends the refresh loop by discarding its pending message; playback continues.
     */
    public void cancelAutoPlay() {
        this.refreshHandler.removeMessages(MSG_REFRESH);
    }

    /**
     * Each MSG_REFRESH runs refreshPlayState, which queues the next one while this entry is still
     * the current song.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == MSG_REFRESH) {
                removeMessages(message.what);
                refreshPlayState();
            }
        }
    };

    /**
     * Play toggles preview and refreshes at once; home opens the main screen and closes this one;
     * the phone-ring button uses SIM index 1.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.textPlay) {
                playRing(currentEntry);
                refreshPlayState();
            } else if (id == R.id.textClose) {
                finish();
            } else if (id == R.id.textHome) {
                Intent intent = MainActivity.createIntent(SingleRingActivity.this, null);
                startActivity(intent);
                finish();
            } else if (id == R.id.textPhoneRing) {
                playRingWithMode(currentEntry, 1);
            }
        }
    };

    /**
     * Any queued refresh is removed first, so at most one is pending after this runs.
     */
    private void refreshPlayState() {
        refreshHandler.removeMessages(MSG_REFRESH);
        if (playProgress == null) {
            return;
        }
        RingWrapper song = MusicUtils.getCurrentSong();
        // Hides both indicators, shows the audition label and returns without rescheduling, which
        // ends the loop.
        if ((currentEntry == null) || (song == null) || (!(currentEntry.getId()).equals(song.onlineSongId))) {
            playProgress.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            playButton.setText("试听");
            return;
        }

        playProgress.setVisibility(View.VISIBLE);

        MediaPlaybackService2 musicService = MusicUtils.playbackService;

        // The progress ring stays visible, the label is unchanged and the loop stops.
        if (musicService == null) {
            return;
        }

        try {
            long duration = musicService.getDuration();
            int progress = 0;
            // E.g. position 12000 of duration 48000 gives 25; a zero duration leaves 0.
            if (duration > 0) {
                float pro = (float) musicService.getPosition() / (float) duration * 100;
                progress = (int) pro;
            }
            playProgress.setProgress(progress);

            // Playing only when onlineFlag and position are both 1; the ring gets state 3 then,
            // else 0.
            boolean isPlaying = false;
            if (song != null) {
                if (song.onlineFlag == 1) {
                    if (song.position == 1) {
                        isPlaying = true;
                    }
                }
            }

            playProgress.setState((isPlaying ? 3 : 0));

            // Shows skipCount as a percent of playCount while they differ, e.g. 30 of 120 gives
            // 25.
            if (song != null && song.onlineFlag == 1 && song.skipCount != song.playCount && AppContext.showBufferProgress) {
                if (!loadingView.isShown()) {
                    loadingView.setVisibility(View.VISIBLE);
                }

                float pro = (float) song.skipCount / (float) song.playCount * 100;
                progress = (int) pro;
                loadingView.setProgress(progress);
            } else {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            }

            // Skipped when the service throws, so a RemoteException ends the loop even though the
            // label below still changes.
            refreshHandler.sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_INTERVAL);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        playButton.setText("停止");
    }
}
