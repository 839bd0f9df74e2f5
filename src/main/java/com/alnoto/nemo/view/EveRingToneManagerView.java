/*
 * Shows and manages ringtones as a LinearLayout in three expandable groups: the sounds currently
 * assigned on the device, downloads in progress, and rings already downloaded. The constructor
 * wires the list to a RingtoneListAdapter2, registers a broadcast receiver and posts
 * MSG_LOAD_DATA, so the first load runs on a later pass of the UI looper. Broadcasts, list clicks
 * and a shared background thread all post messages to the UI-thread handler, which rebuilds the
 * group lists and refreshes the adapter. Deleting a ring runs on the background thread and reports
 * back through the handler. The host must call release() to unregister the receivers and drop
 * pending messages.
 */
package com.alnoto.nemo.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.EveBaseActivity;
import com.alnoto.nemo.activity.EveRingToneActivity;
import com.alnoto.nemo.adapter.RingtoneListAdapter2;
import com.alnoto.nemo.api.ColorRingOrder;
import com.alnoto.nemo.api.UserInfo;
import com.alnoto.nemo.database.RingDatabase;
import com.alnoto.nemo.dialog.AlertDialogBase;
import com.alnoto.nemo.dialog.LoadingDialog;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.ringbox.RingBoxManager;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.download.DownloadJob;
import com.alnoto.nemo.widget.CustomToast;
import com.alnoto.nemo.widget.PinnedHeaderExpandableListView;

import java.util.ArrayList;

/**
 * The Context passed in must be an EveBaseActivity, because the constructor casts it. Every
 * dialog, receiver registration and picker launch goes through that activity.
 */
public class EveRingToneManagerView extends LinearLayout {

    private static String TAG = "EveRingToneManagerView";
    
    /** 是否显示标题 */
    public static final String  EXTRA_SHOW_TITLE = "ShowTitle";
    
    /**
     * Group indices match the order in which bindGroups adds the groups (0 to GROUP_COUNT - 1), so
     * an adapter group position equals these constants.
     */
    private static int GROUP_SETTING = 0;
    private static int GROUP_DOWNLOADING = 1;
    private static int GROUP_MY_RINGTONE = 2;
    private static int GROUP_COUNT = 3;
    
    
    /**
     * Message codes handled by the UI-thread handler below. MSG_REFRESH_DOWNLOADING is posted only
     * by downloadReceiver.
     */
    private static final int MSG_DELETE_SONG = 1;
    private static final int MSG_SHOW_PROGRESS = 2;
    private static final int MSG_HIDE_PROGRESS = 3;
    private static final int MSG_REFRESH_MY_LIST = 4;
    private static final int MSG_REFRESH_DOWNLOADS = 5;
    private static final int MSG_REFRESH_ALL = 6;
    private static final int MSG_REFRESH_DOWNLOADING = 7;
    private static final int MSG_LOAD_DATA = 8;
    
    /**
     * Started once when the class loads, in the static block below, before DATABASE_HANDLER takes
     * its looper. Every instance of the view shares it.
     */
    private static final HandlerThread DATABASE_THREAD;
    
    static {
        DATABASE_THREAD = new HandlerThread("listMediator-database");
        DATABASE_THREAD.start();
    }
    
    /**
     * The deletion work in confirmDeleteRingtone runs here, which keeps the database update and
     * the playback-service calls off the UI thread.
     */
    private static final Handler DATABASE_HANDLER = new Handler(DATABASE_THREAD.getLooper());
    
    
    /** 指示扫描是否应该继续 */
    private boolean scanEnabled = true;

    /**
     * The same list object is cleared and refilled by getCurrentList rather than replaced. Its row
     * order decides which picker openRingtonePicker opens.
     */
    private ArrayList<RingWrapper> systemRingtones = new ArrayList<RingWrapper>();
    /**
     * Stays null until refreshLists or MSG_REFRESH_ALL fills it. After either one runs, it always
     * holds at least one row, because placeholderRing is added when it is empty.
     */
    private ArrayList<RingWrapper> myRingtones = null;
    private ArrayList<DownloadJob> downloadingList = null;
    private RingWrapper placeholderRing = new RingWrapper();
    
    private PinnedHeaderExpandableListView listView = null;
    private RingtoneListAdapter2 adapter = null;
    private RingDatabase ringtoneManager = AppContext.getInstance().getThemeDatabase();
    private BroadcastReceiver storageReceiver = null;
    
    /**
     * Recorded by delete action 5 before the confirmation dialog opens, and read later when
     * MSG_DELETE_SONG arrives on the UI thread.
     */
    private int selectedGroup = 0;
    private int selectedChild = 0;
    
    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * creates the view, which is normally the UI thread. Every list and adapter change happens
     * here.
     */
    private Handler handler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DELETE_SONG: {
                    ArrayList<?> items = getListForGroup(selectedGroup);
                    // Guards against a stale index. For example, if the list shrank to 3 rows
                    // before the message arrived, selectedChild 3 is skipped instead of throwing.
                    if (selectedChild < 0 || selectedChild >= items.size()) {
                        break;
                    }
                    items.remove(selectedChild);
                    MusicUtils.reloadAllRingtones();
                    // Rebuilds the system group from MusicUtils after reloadAllRingtones, then
                    // puts the placeholder back so the group keeps one row.
                    getCurrentList();
                    if (selectedGroup == GROUP_MY_RINGTONE && myRingtones.size() == 0) {
                        myRingtones.add(placeholderRing);
                    }
                    adapter.renameGroup(selectedGroup, getGroupTitle(selectedGroup));
                    adapter.resetExpanded();
                    adapter.notifyDataSetChanged();
                    
                    break;
                }
                case MSG_SHOW_PROGRESS:
                    activity.showProcessingDialog(true);
                    break;
                case MSG_HIDE_PROGRESS:
                    // Progress is shown only after a 500 ms delay. When the work ends sooner,
                    // removing the pending show keeps the dialog from appearing after it was
                    // hidden.
                    removeMessages(MSG_SHOW_PROGRESS);
                    activity.showProcessingDialog(false);
                    break;
                case MSG_REFRESH_MY_LIST:
                    // Polls every 200 ms while the ring database is empty. Removing pending copies
                    // first keeps at most one retry queued.
                    removeMessages(MSG_REFRESH_MY_LIST);
                    if (ringtoneManager.isEmpty()) {
                        sendEmptyMessageDelayed(MSG_REFRESH_MY_LIST, 200);
                    } else {
                        refreshLists();
                        for (int i = 0 ; i < adapter.getGroupCount() ; ++i) {
                            listView.expandGroup(i);
                        }
                    }
                    break;
                // Posted 200 ms after a media eject. It empties the downloaded-rings group down to
                // the placeholder in place.
                case MSG_REFRESH_DOWNLOADS:
                    myRingtones.clear();
                    myRingtones.add(placeholderRing);
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_REFRESH_ALL:
                    // Re-reads both the downloaded rings and the download list from their sources,
                    // then replaces the two adapter groups at their fixed indices.
                    myRingtones = ringtoneManager.getDownloadedRings();
                    if (myRingtones.size() == 0) {
                        myRingtones.add(placeholderRing);
                    }
                    adapter.replaceGroup(getGroupTitle(GROUP_MY_RINGTONE), myRingtones, GROUP_MY_RINGTONE);
                    
                    downloadingList = AppContext.getInstance().getDownloadList();
                    adapter.replaceGroup(getGroupTitle(GROUP_DOWNLOADING), downloadingList, GROUP_DOWNLOADING);
                    adapter.resetExpanded();
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_REFRESH_DOWNLOADING:
                    downloadingList = AppContext.getInstance().getDownloadList();
                    adapter.replaceGroup(getGroupTitle(GROUP_DOWNLOADING), downloadingList, GROUP_DOWNLOADING);
                    adapter.resetExpanded();
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_LOAD_DATA:
                    loadData();
                    break;
                default:
                    break;

            }
        }
        
    };
    
    /**
     * Remove-then-send turns a burst of finished-download broadcasts into one queued refresh.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts without an action are ignored, so the equals calls below never run on
            // null.
            if (action == null) {
                return;
            }
            
            if (action.equals("download_finished") || action.equals("download_theme_finished")) {
                handler.removeMessages(MSG_REFRESH_ALL);
                handler.sendEmptyMessage(MSG_REFRESH_ALL);
            } else if (action.equals("com.alnoto.nemo.setringtone") || "com.alnoto.nemo.theme.delete".equals(action)) {
                // The receiver is registered without a handler, so onReceive runs on the main
                // thread and may touch the adapter directly.
                getCurrentList();
                adapter.notifyDataSetChanged();
            } else if (action.equals("add_donwload_list")) {
                handler.removeMessages(MSG_REFRESH_DOWNLOADING);
                handler.sendEmptyMessage(MSG_REFRESH_DOWNLOADING);
            }
            
        }
        
    };

    /**
     * A child row in the setting group opens a picker, passing the child position as the slot
     * type. Rows in the downloading group are ignored, and rows in other groups toggle preview.
     * Returning false leaves the click to the list view's default handling.
     */
    ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
                
        @Override
        public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
            if (groupPosition == GROUP_SETTING) {
                openRingtonePicker(childPosition);
            } else if (groupPosition != GROUP_DOWNLOADING) {
                RingWrapper song = (RingWrapper)adapter.getChild(groupPosition, childPosition);
                handleSongClick(song, groupPosition, childPosition);
            }
            return false;
        }
    };
    
    private RingtoneListAdapter2.ActionListener actionListener = new RingtoneListAdapter2.ActionListener() {

        @Override
        public void onAction(int groupId, int childId, int clickId) {
            // Download rows hold DownloadJob objects rather than RingWrapper, so they go to their
            // own handler before the cast below.
            if (groupId == GROUP_DOWNLOADING) {
                handleDownloadAction(groupId, childId, clickId);
                return;
            }
            
            RingWrapper data = (RingWrapper) adapter.getChild(groupId, childId);
            if (data == null) {
                return;
            }
            
            adapter.clearPendingChild(groupId, childId);
            
            // 0: 试听, 1-3: 设为铃声, 5: 删除, 6: 加入铃音盒子
            switch (clickId) {
                case 0: 
                    handleSongClick(data, groupId, childId);
                    break;
                // All three codes open the same set-ringtone dialog. The clickId itself is not
                // passed on.
                case 1:
                case 2:
                case 3:
                    setRingtone(data);
                    break;
                case 5:
                    // Stored before the dialog opens, because the delete itself finishes later
                    // through MSG_DELETE_SONG, which reads these fields.
                    selectedGroup = groupId;
                    selectedChild = childId;
                    confirmDeleteRingtone(data);
                    break;
                case 6:
                    showSongOptions(data);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Used only by the deletion runnable, so deletions posted on the background thread do their
     * playback check and flag update one at a time.
     */
    private Object lock = new Object();
    private EveBaseActivity activity;
    
    public EveRingToneManagerView(Context context, AttributeSet attrs) {

        super(context, attrs);
        activity = (EveBaseActivity)context;
        
        // The title feature is requested only when the launching intent sets ShowTitle to false. A
        // missing extra defaults to showing the title.
        if (!activity.getIntent().getBooleanExtra(EXTRA_SHOW_TITLE, true)) {
            activity.requestFeature(1);
        }
        
        View root = View.inflate(context, R.layout.ringtone_manager_activity, this);
        
        activity.setTitle(R.string.string_manager_ringtone);
        
        listView = (PinnedHeaderExpandableListView)root.findViewById(R.id.expandablelist);
        listView.setCacheColorHint(0);
        listView.setGroupIndicator(null);
        
        listView.setOnChildClickListener(childClickListener);
        
        adapter = new RingtoneListAdapter2(activity);
        adapter.setActionListener(actionListener);
        // The loading dialog is shown only while the media scan or ring loading is unfinished.
        // Cancelling it disables the empty-database case in refreshLists.
        if (!AppContext.scanFinished || !AppContext.ringsLoaded) {
            LoadingDialog dialog = activity.showProcessing(true, true);
            dialog.setMessage(activity.getString(R.string.prompt_background_scanning));
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface paramDialogInterface) {
                    scanEnabled = false;
                }
            });
        }
        
        // Posted rather than called directly, so the data load happens after the constructor has
        // returned.
        handler.sendEmptyMessage(MSG_LOAD_DATA);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("download_finished");
        filter.addAction("download_theme_finished");
        filter.addAction("com.alnoto.nemo.setringtone");
        filter.addAction("add_donwload_list");
        filter.addAction("com.alnoto.nemo.theme.delete");

        // This registration is undone only by release().
        activity.registerReceiver(downloadReceiver, filter);
    }

    /**
     * Fills the system group, builds the groups through refreshLists and expands them, then
     * registers the storage receiver and applies adapter styling. If refreshLists defers because
     * the database is empty, the expand loop uses whatever group count the adapter already has.
     */
    private void loadData() {
        getCurrentList();
        refreshLists();
        for (int i = 0 ; i < adapter.getGroupCount() ; ++i) {
            listView.expandGroup(i);
        }
        adapter.setThemeStyle(false);
        listView.setPinHeaderCanClick(false);
        registerStorageReceiver();
        adapter.setSelectedGroup(GROUP_DOWNLOADING);
        adapter.setActiveGroup(GROUP_SETTING);
        adapter.setSelectedRing(placeholderRing);
    }
    
    /**
     * Registers only once. An eject schedules MSG_REFRESH_DOWNLOADS for 200 ms later, and a mount
     * inside that window cancels it. For example, eject then mount after 100 ms leaves the list
     * untouched.
     */
    private void registerStorageReceiver() {
        if (storageReceiver == null) {
            storageReceiver = new BroadcastReceiver() {
                
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Logger.info(TAG, "registerExternalStorageListener.onReceive,action="
                            + action);
                    if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                        handler.removeMessages(MSG_REFRESH_DOWNLOADS);
                        handler.sendEmptyMessageDelayed(MSG_REFRESH_DOWNLOADS, 200);
                    } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                        handler.removeMessages(MSG_REFRESH_DOWNLOADS);
                    }
                }
            };
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_MEDIA_EJECT);
            f.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Media broadcasts carry a file URI as data, and an IntentFilter with no data scheme
            // would not match them.
            f.addDataScheme("file");
            activity.registerReceiver(storageReceiver, f);
        }
    }
    
    public EveRingToneManagerView(Context context) {
        this(context, null);
    }

    private void refreshLists() {
        // When the system scan is not ready, this only warns and starts a scan. It still goes on
        // to build the lists.
        if (!AppContext.systemScanReady) {
            // 提示系统数据未扫描完
            CustomToast.makeToast(activity, R.string.scan_system_not_ready, Toast.LENGTH_LONG)
                    .show();
            AppContext.getInstance().scanMedia();
        }
        // An empty database stops the method before any group is touched. MSG_REFRESH_MY_LIST
        // calls it again 200 ms later.
        boolean unavailable = ringtoneManager.isEmpty();
        if (unavailable) {
            // 铃声数据未就绪，稍后重试
            handler.sendEmptyMessageDelayed(MSG_REFRESH_MY_LIST, 200);
            return;
        }
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            CustomToast.makeToast(activity, R.string.playback_miss_sd_card, Toast.LENGTH_LONG).show();
            unavailable = true;
        }
        if (ringtoneManager.isEmpty() && !scanEnabled) {
            unavailable = true;
        }

        // An unmounted external storage, or a cancelled scan with an empty database, gives an
        // empty list. The next step turns that into a single placeholder row.
        if (unavailable) {
            myRingtones = new ArrayList<RingWrapper>();
        } else {
            myRingtones = ringtoneManager.getDownloadedRings();
        }
        
        if (myRingtones.size() == 0) {
            myRingtones.add(placeholderRing);
        }
        
        downloadingList = AppContext.getInstance().getDownloadList();
        
        // Rebuilds every group from scratch and expands all GROUP_COUNT groups. After that, the
        // processing dialog opened by the constructor is hidden.
        bindGroups();
        if (null != adapter) {
            for (int i = 0; i < GROUP_COUNT; i++) {
                listView.expandGroup(i);
            }
        }
        activity.showProcessingDialog(false);
    }
    
    /**
     * Clears the groups and re-adds them in index order, so group position i matches constant i,
     * then sets the adapter on the list again.
     */
    private void bindGroups() {
        if (adapter == null) {
            return;
        }
        adapter.clearGroups();
        for (int i = 0; i < GROUP_COUNT; i++) {
            refreshGroup(i);
        }
        attachAdapter();
    }
    
    private void handleSongClick(RingWrapper data, int groupPosition,
            int childPosition) {
        if (data == null || data == placeholderRing) {
            return;
        }
        togglePreview(data);
    }
    
    private void refreshGroup(int groupIdx) {
        adapter.addGroup(getGroupTitle(groupIdx), getListForGroup(groupIdx));
    }

    /**
     * Binds the playback service when no binding exists. If the service is still null right after
     * binding, nothing is played. A ring counts as the current one only when both rowId and
     * mediaStoreId match, and then play and pause toggle. Any other ring pauses playback, is
     * loaded, and starts.
     */
    protected void togglePreview(RingWrapper data) {
        if (MusicUtils.playbackService == null) {
            MusicUtils.bindToService(activity);
        }
        if (MusicUtils.playbackService == null) {
            return;
        }
        try {
            RingWrapper ringtone = MusicUtils.playbackService.getCurrentRing();
            if (ringtone != null && ringtone.rowId == data.rowId && ringtone.mediaStoreId == data.mediaStoreId) {
                if (MusicUtils.playbackService.isPlaying()) {
                    MusicUtils.playbackService.pause();
                } else {
                    MusicUtils.playbackService.play();
                }
            } else {
                MusicUtils.playbackService.pause();
                MusicUtils.playbackService.setRing(data);
                MusicUtils.playbackService.play();
            }
            adapter.notifyDataSetChanged();
        } catch (RemoteException ex) {
        }
    }

    /**
     * Returns the list object each group shows, or null for any index other than the three group
     * constants.
     */
    private ArrayList<?> getListForGroup(int groupIdx) {
        if (groupIdx == GROUP_MY_RINGTONE) {
            return myRingtones;
        } else if (groupIdx == GROUP_SETTING) {
            return systemRingtones;
        } else if (groupIdx == GROUP_DOWNLOADING) {
            return downloadingList;
        } else {
            return null;
        }
    }

    /**
     * Returns an empty title for any index other than the three group constants.
     */
    private String getGroupTitle(int groupIdx) {
        Resources r = getResources();
        if (groupIdx == GROUP_MY_RINGTONE) {
            return r.getString(R.string.group_title_myringtone);
        } else if (groupIdx == GROUP_SETTING) {
            return r.getString(R.string.mainmenu_ringsetting);
        } else if (groupIdx == GROUP_DOWNLOADING) {
            return r.getString(R.string.downloading_title);
        }
        return "";
    }
    
    /**
     * Unregisters both receivers, releases the adapter and drops queued handler messages, so no
     * message reaches the view after the host is done with it.
     */
    public void release() {
        activity.unregisterReceiver(downloadReceiver);
        activity.unregisterReceiver(storageReceiver);
        adapter.release();
        handler.removeMessages(MSG_REFRESH_MY_LIST);
        handler.removeMessages(MSG_DELETE_SONG);
        handler.removeMessages(MSG_SHOW_PROGRESS);
        handler.removeMessages(MSG_HIDE_PROGRESS);
        handler.removeMessages(MSG_REFRESH_DOWNLOADS);
        handler.removeMessages(MSG_REFRESH_ALL);
        handler.removeMessages(MSG_LOAD_DATA);
    }
    
    private void attachAdapter() {
        listView.setAdapter(adapter);
    }
    
    private void showSongOptions(RingWrapper data) {
        // 加入铃音盒子
        new ColorRingOrder(data).addToRingBox(activity);
    }

    /**
     * Only click code 7, delete, acts on a download row. Other codes and missing rows are ignored.
     */
    protected void handleDownloadAction(int gid, int cid, int clickId) {
        final DownloadJob data = (DownloadJob) adapter.getChild(gid, cid);
        if (data == null) {
            return;
        }
        if (clickId == 7) {
            confirmDeleteDownload(data);
        }
    }
    
    protected void setRingtone(RingWrapper data) {
        new ColorRingOrder(data).showSetRingtoneDialog(activity);
    }
    
    /**
     * 确认后设置铃声
     */
    protected void confirmSetRingtone(final int type, final RingWrapper ring, final boolean hasRing2) {
        String typeText = "设置为来电铃声";
        if (ring == null) {
            CustomToast.makeToast(activity, "\u83b7\u53d6\u6b4c\u66f2\u5185\u5bb9\u5931\u8d25", Toast.LENGTH_SHORT).show();
            return;
        } else if (type == 2) {
            typeText = "设置为通知铃声";
        } else if (type == 3) {
            typeText = "设置为闹铃铃声";
        }
        String message = "把《" + ring.title + "》" + typeText;
        activity.showCancelableAlert(typeText, message, "确定", new EveBaseActivity.ConfirmListener() {
            
            @Override
            public void onConfirm() {
                applyRingtone(type, ring, hasRing2);
            }
            
            @Override
            public void onCancel() {
                
            }
        });
    }

    /**
     * 确认删除音频文件
     */
    protected void confirmDeleteRingtone(final RingWrapper data) {
        View view = activity.getLayoutInflater().inflate(R.layout.confirm_delete_file, null);
        TextView messageView = (TextView) view.findViewById(R.id.confirm_message);
        String message = activity.getString(R.string.message_delete_song_confirm, data.title);
        String dialogTitle = activity.getString(R.string.title_delete_song);
        if (getListForGroup(GROUP_MY_RINGTONE).contains(data)) {
            message = activity.getString(R.string.message_delete_ringtone_confirm, data.title);
            dialogTitle = activity.getString(R.string.title_delete_ringtone);
        }
        messageView.setText(message);
        showConfirmDialog(dialogTitle, null, view, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Progress appears only when the background work takes longer than 500 ms.
                // MSG_HIDE_PROGRESS cancels the pending show.
                handler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, 500);
                DATABASE_HANDLER.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        synchronized (lock) {
                            if (MusicUtils.playbackService != null) {
                                try {
                                    RingWrapper ring = MusicUtils.playbackService.getCurrentRing();
                                    // Playback is paused only when the ring being deleted is the
                                    // one loaded and it is playing. Then the ring is flagged
                                    // through updateRingFlag while the lock is held.
                                    if (ring != null
                                            && ring.rowId == data.rowId
                                            && ring.mediaStoreId == data.mediaStoreId && MusicUtils.playbackService.isPlaying()) {
                                        MusicUtils.playbackService.pause();
                                    }
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                            ringtoneManager.updateRingFlag(data, true);
                        }
                        handler.sendEmptyMessage(MSG_HIDE_PROGRESS);
                        
                        // Removing a pending delete first keeps only one MSG_DELETE_SONG queued.
                        // It removes the row at selectedGroup and selectedChild on the UI thread.
                        handler.removeMessages(MSG_DELETE_SONG);
                        handler.sendEmptyMessage(MSG_DELETE_SONG);
                        
                        Intent intent = new Intent("com.alnoto.nemo.deletefile");
                        intent.putExtra("song", data);
                        activity.sendBroadcast(intent);
                    }
                });
            }
        });

    }
    
    /**
     * Confirming removes the online ring with the job's entryId from RingBoxManager, then passes
     * the job to addJob on the app's download jobs.
     */
    protected void confirmDeleteDownload(final DownloadJob job) {
        View view = activity.getLayoutInflater().inflate(R.layout.confirm_delete_file, null);
        TextView messageView = (TextView) view.findViewById(R.id.confirm_message);
        String message = activity.getString(R.string.message_delete_dling_confirm, job.groupName);
        String dialogTitle = activity.getString(R.string.title_delete_dling);
        messageView.setText(message);
        showConfirmDialog(dialogTitle, null, view, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                RingBoxManager.getInstance(activity).removeOnlineRing(job.entryId);
                AppContext.getInstance().getDownloadJobs().addJob(job);
            }
        });
    }

    /**
     * The first button cancels with no listener, and the second runs the caller's listener. Both
     * callers pass a null message and put their text in contentView instead.
     */
    private void showConfirmDialog(String title, String message, View contentView, DialogInterface.OnClickListener listener) {
        Resources r = getResources();
        AlertDialogBase dialog = new AlertDialogBase(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        if (contentView != null) {
            dialog.setView(contentView);
        }
        dialog.setButton(r.getString(R.string.dialog_cancel), (DialogInterface.OnClickListener)null);
        dialog.setButton2(r.getString(R.string.dialog_ok), listener);
        dialog.show();
    }
    
    /**
     * Types 1 and 2 open the per-slot dialog when a second slot type exists and UserInfo.insertSim
     * is 1. Otherwise they set the single ring directly with the inverted hasRing2 flag. Type 3
     * always sets the alarm directly. Any other type does nothing.
     */
    private void applyRingtone(int type, final RingWrapper ring, boolean hasRing2) {
        if (type == 1) {
            if (MusicUtils.ringtoneType2 != -1 && UserInfo.insertSim == 1) {
                showSetRingtoneDialog(ring.mediaStoreId, hasRing2, true);
            } else {
                MusicUtils.setRingtone(activity, ring.mediaStoreId, !hasRing2, false);
            }
        } else if (type == 2) {
            if (MusicUtils.notificationType2 != -1 && UserInfo.insertSim == 1) {
                showSetRingtoneDialog(ring.mediaStoreId, hasRing2, false);
            } else {
                MusicUtils.setNotification(activity, ring.mediaStoreId, !hasRing2, false);
            }
        } else if (type == 3) {
            MusicUtils.setAlarm(activity, ring.mediaStoreId, !hasRing2);
        }
    }
    
    /**
     * Hides every checkbox, then shows only the ringtone pair or only the notification pair. OK
     * builds a bit mask from the ticked boxes: ringtone 1, second ringtone 8, notification 2,
     * second notification 0x10. For example, both ringtone boxes give 1|8 = 9. A mask of 0 applies
     * nothing.
     */
    public void showSetRingtoneDialog(final long mediaStoreId, final boolean hasRing2, boolean isPhoneRing) {
        AlertDialogBase dialog = new AlertDialogBase(activity);
        View v = activity.getLayoutInflater().inflate(R.layout.eve_setringtone_dialog, null);
        dialog.setView(v);
        final CheckBox ringtoneCheckBox = (CheckBox)v.findViewById(R.id.ringtoneCheckBox);
        final CheckBox ringtoneCheckBox2 = (CheckBox)v.findViewById(R.id.ringtoneCheckBox2);
        final CheckBox notificationCheckBox = (CheckBox)v.findViewById(R.id.notificationCheckBox);
        final CheckBox notificationCheckBox2 = (CheckBox)v.findViewById(R.id.notificationCheckBox2);
        
        // The alarm box never shows here, because alarms are set directly in applyRingtone.
        v.findViewById(R.id.alarmCheckBox).setVisibility(View.GONE);
        ringtoneCheckBox.setVisibility(View.GONE);
        ringtoneCheckBox2.setVisibility(View.GONE);
        notificationCheckBox.setVisibility(View.GONE);
        notificationCheckBox2.setVisibility(View.GONE);
        
        ringtoneCheckBox.setChecked(false);
        ringtoneCheckBox.setText(R.string.option_item_tophonering1);
        notificationCheckBox.setText(R.string.option_item_tonotification1);
       
        if (isPhoneRing) {
            ringtoneCheckBox.setVisibility(View.VISIBLE);
            ringtoneCheckBox2.setVisibility(View.VISIBLE);
        } else {
            notificationCheckBox.setVisibility(View.VISIBLE);
            notificationCheckBox2.setVisibility(View.VISIBLE);
        }
        dialog.setTitle(R.string.option_item_toringtone);
        dialog.setButton2(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int type = 0;
                if (ringtoneCheckBox.isChecked()) {
                    type = type | 1;
                }
                if (ringtoneCheckBox2.isChecked()) {
                    type = type | 8;
                }
                if (notificationCheckBox.isChecked()) {
                    type = type | 2;
                }
                if (notificationCheckBox2.isChecked()) {
                    type = type | 0x10;
                }
                if (type > 0) {
                    MusicUtils.setAllRingtones(activity, mediaStoreId, !hasRing2, type);
                    dialog.dismiss();
                }
            }
        });
        dialog.setButton(getResources().getString(R.string.dialog_cancel), (DialogInterface.OnClickListener) null);
        dialog.show();
        // Focus starts on the negative button.
        dialog.focusButton(DialogInterface.BUTTON_NEGATIVE);
    }
    
    /**
     * Row order is ringtone, optional second ringtone, notification, optional second notification,
     * optional SMS, then alarm. openRingtonePicker turns a row position back into a slot with the
     * same conditions. For example, with every optional slot present, the rows are 0 to 5 and
     * alarm is at 5.
     */
    private void getCurrentList() {
        systemRingtones.clear();
        systemRingtones.add(MusicUtils.currentRingtone);
        if (MusicUtils.ringtoneType2 != -1 && UserInfo.insertSim == 1) {
            systemRingtones.add(MusicUtils.currentRingtone2);
        }
        systemRingtones.add(MusicUtils.currentNotification);
        if (MusicUtils.notificationType2 != -1 && UserInfo.insertSim == 1) {
            systemRingtones.add(MusicUtils.currentNotification2);
        }
        if (MusicUtils.smsType != -1) {
            systemRingtones.add(MusicUtils.currentSms);
        }
        systemRingtones.add(MusicUtils.currentAlarm);
    }
    
    
    /**
     * 开启铃声选择器
     */
    public void openRingtonePicker(int type) {
        // The request code chooses the slot whose current sound is looked up, and ringType is the
        // type the picker lists. Secondary slots use MusicUtils type values as request codes.
        final int requestCode;
        // Branches that fall back to the alarm request code leave ringType at TYPE_ALARM as well.
        int ringType = RingtoneManager.TYPE_ALARM;
        if (type == 0) {
            requestCode = RingtoneManager.TYPE_RINGTONE;
            ringType = RingtoneManager.TYPE_RINGTONE;
        } else if (type == 1) {
            if (MusicUtils.ringtoneType2 != -1 && UserInfo.insertSim == 1) {
                requestCode = MusicUtils.ringtoneType2;
                ringType = RingtoneManager.TYPE_RINGTONE;
            } else {
                requestCode = RingtoneManager.TYPE_NOTIFICATION;
                ringType = RingtoneManager.TYPE_NOTIFICATION;
            }
        } else if (type == 2) {
            if (MusicUtils.ringtoneType2 != -1 && UserInfo.insertSim == 1) {
                requestCode = RingtoneManager.TYPE_NOTIFICATION;
                ringType = RingtoneManager.TYPE_NOTIFICATION;
            } else {
                if (MusicUtils.smsType == -1) {
                    requestCode = RingtoneManager.TYPE_ALARM;
                } else {
                    requestCode = MusicUtils.smsType;
                    ringType = MusicUtils.smsType;
                }
            }
        } else if (type == 3) {
            // With one SIM and no SMS slot, rows are ringtone, notification and alarm. Position 1
            // then maps to TYPE_NOTIFICATION, and position 2 falls through to TYPE_ALARM because
            // smsType is -1.
            if (MusicUtils.notificationType2 != -1) {
                requestCode = MusicUtils.notificationType2;
                ringType = RingtoneManager.TYPE_NOTIFICATION;
            } else {
                if (MusicUtils.smsType != -1 && MusicUtils.ringtoneType2 != -1 && UserInfo.insertSim == 1) {
                    requestCode = MusicUtils.smsType;
                    ringType = MusicUtils.smsType;
                } else {
                    requestCode = RingtoneManager.TYPE_ALARM;
                }
            }
        } else if (type == 4) {
            if (MusicUtils.smsType != -1 && MusicUtils.ringtoneType2 != -1 && MusicUtils.notificationType2 != -1 && UserInfo.insertSim == 1) {
                requestCode = MusicUtils.smsType;
                ringType = MusicUtils.smsType;
            } else {
                requestCode = RingtoneManager.TYPE_ALARM;
            }
        } else {
            requestCode = RingtoneManager.TYPE_ALARM;
        }
        // The sound currently set for that slot is passed to the picker so it starts with that
        // entry selected.
        Uri existingUri = RingtoneManager.getActualDefaultRingtoneUri(AppContext.getContext(), requestCode);
        
        Intent intent = new Intent();
        intent.setClass(activity, EveRingToneActivity.class);
        // 设置铃音类型
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringType);
        // 设置默认选中的
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);
        // 是否显示“无声”
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra("com.alnoto.nemo.showonline", false);
        // 是否显示“默认”
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
        intent.putExtra("com.alnoto.ringtoneplug.online", false);
        intent.putExtra("com.alnoto.ringtoneplug.local", true);
        // The picker's result comes back to the host activity under the same request code, which
        // identifies the slot that was being changed.
        activity.startActivityForResult(intent, requestCode);
    }
}
