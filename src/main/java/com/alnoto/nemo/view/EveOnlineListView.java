/*
 * Runs the online catalog screen inside an Activity: it shows a category's entries in either a
 * plain list or a headed category list, and turns taps and per-row option buttons into category
 * queries, paged loading, ring preview, download, carrier ring ordering and upload management.
 * Tapping a non-song entry starts QueryCategoryTask, which opens a new screen with the results.
 * Tapping or scrolling to the trailing "more" entry (or the footer) starts LoadMoreTask, and
 * onMoreResult merges its result into the shared entries list. setImageName fills
 * pendingImageEntries with missing image files, which downloadPendingImages and onImageDownloaded
 * fetch one at a time while visible. The constructor registers a broadcast receiver that release
 * must unregister.
 */
package com.alnoto.nemo.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.DialogUtils;
import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.EveBaseActivity;
import com.alnoto.nemo.activity.EveOnlineListActivity;
import com.alnoto.nemo.activity.EveShowCuLoginDialogActivity;
import com.alnoto.nemo.activity.EveThemeDetailActivity;
import com.alnoto.nemo.activity.EveUploadCategoryListActivity;
import com.alnoto.nemo.adapter.EveOnlineAllAdapter;
import com.alnoto.nemo.adapter.EveOnlineListAdapter;
import com.alnoto.nemo.adapter.GalleryAdapter;
import com.alnoto.nemo.api.ColorRingOrder;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.MusicApi;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.api.UserInfo;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.api.http.SafeJsonObject;
import com.alnoto.nemo.dialog.AlertDialogBase;
import com.alnoto.nemo.dialog.LoadingTask;
import com.alnoto.nemo.stats.StatEvents;
import com.alnoto.nemo.stats.ViewHelper;
import com.alnoto.nemo.http.Http;
import com.alnoto.nemo.http.ResultCallback;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.cmmusic.MusicApiBase;
import com.alnoto.nemo.util.BitmapCache;
import com.alnoto.nemo.util.CryptoHelper;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.util.PrefStore;
import com.alnoto.nemo.download.DownloadJob;
import com.alnoto.nemo.download.MediaScanner;
import com.alnoto.nemo.widget.CustomToast;
import com.alnoto.nemo.widget.EveScrollScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be inflated from XML inside an Activity, because the only constructor casts its context to
 * Activity.
 */
public class EveOnlineListView extends LinearLayout {
    /**
     * Size tags used in cached image file names and as download priority: 200 for category headers
     * and large-image lists, 80 for the rest and for the singer and album copies.
     */
    public static final int IMAGE_SIZE_SMALL = 80;
    public static final int IMAGE_SIZE_LARGE = 200;

    /**
     * Child indices of the footer ViewFlipper for its idle, loading and failed states.
     */
    public static final int PAGE_CONTENT = 0;
    public static final int PAGE_LOADING = 1;
    public static final int PAGE_ERROR = 2;

    public static final boolean FLAG_ENABLED = true;

    public static final int STATE_IDLE = 0;
    public static final int STATE_BUSY = 1;
    public static final int STATE_DONE = 2;
    private static final String TAG = "EveOnlineListView";
    /**
     * Static, so each new instance's constructor replaces it. It supplies the cu login and open
     * flags read by action 1 and the access token read by the open dialog.
     */
    private static PrefStore preferences;
    private EveCategoryListView categoryListView;
    private EveCategoryGridView categoryGridView;
    private EveOnlineListAdapter adapter;
    /**
     * Rows of the active list, kept by reference from the caller. It may end with a synthetic
     * "more" entry that setOnlineList adds and onMoreResult moves. List positions minus
     * headerCount index into it.
     */
    private ArrayList<EveCategoryEntry> entries;
    /**
     * Category whose contents are shown. Its flags choose the layout and headers, and its page
     * counter is advanced before each load-more request.
     */
    private EveCategoryEntry categoryEntry;
    /**
     * Entry last acted on through a row option button. openCuLogin passes it on to the login
     * activity.
     */
    private EveCategoryEntry selectedEntry;
    /**
     * True while the list ends with a "more" entry. When true, scrolling to the bottom loads the
     * next page.
     */
    private boolean hasMore = false;
    private ViewFlipper footerFlipper;
    private View footerView;
    /**
     * One view reused for either the info title header or the theme tip header. Both builders
     * clear it first, so only one of them is shown at a time.
     */
    private View headerInfoView;
    private ImageView headerIcon;
    private TextView titleView;
    private TextView subtitleView;
    /**
     * Number of header views added to categoryListView. Click positions subtract it to get an
     * index into entries. setOnlineList resets and recounts it, and dismissing the theme tip
     * decrements it.
     */
    private int headerCount = 0;
    /**
     * Entries whose image file is missing on disk. setImageName rebuilds it from scratch, and
     * downloads remove entries from the front one at a time.
     */
    private ArrayList<EveCategoryEntry> pendingImageEntries;
    private boolean imageDownloading = false;
    private boolean visible = false;
    private EveCategoryGalleryView galleryView;
    /**
     * Must stay aligned with the gallery's positions, because the gallery click handler indexes it
     * directly.
     */
    private ArrayList<EveCategoryEntry> galleryEntries;
    /**
     * One cached order helper for one ring. Each ring method discards it when the target entry's
     * id differs from its ringId (ignoring case) and then builds a new one.
     */
    private ColorRingOrder ringOperation = null;
    private RingWrapper ringWrapper = null;
    private EveOnlineAllAdapter listAdapter;
    private ListView listView;
    /**
     * Copied into the adapter's simpleMode the first time the adapter is fetched.
     */
    private boolean isSpecialList = false;
    /**
     * Taken from the gallery at construction. setOnlineList passes it the gallery header's bottom
     * edge, and setScrollScreen can replace it.
     */
    private EveScrollScreen scrollScreen = null;
    /**
     * Shared by the four ranking tabs in the gallery header. It builds a category entry with a
     * fixed short name, title and id for the tapped tab, and queries that entry like any other
     * category. Any view id not matched by the first three checks gets the last tab's values.
     */
    View.OnClickListener headClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EveCategoryEntry entry = new EveCategoryEntry();
            entry.type = "category";
            if (v.getId() == AppContext.getViewId("head_hotest")) {//最热榜
                entry.shortName = "nemo_zuirebang";
                entry.name = "最热榜";
                entry.id = "463";
            } else if (v.getId() == AppContext.getViewId("head_newest")) {//最新榜
                entry.shortName = "nemo_zuixinbang";
                entry.name = "最新榜";
                entry.id = "464";
            } else if (v.getId() == AppContext.getViewId("head_upfast")) {//飙升榜
                entry.shortName = "nemo_biaosbang";
                entry.name = "飙升榜";
                entry.id = "465";
            } else {//达人榜
                entry.shortName = "nemo_darenbang";
                entry.name = "达人榜";
                entry.id = "466";
            }
            queryCategory(EveOnlineListView.this.activity, entry);
        }
    };
    private View galleryHeaderView;
    private Activity activity;
    /**
     * Handles the three actions registered in the constructor. The first refreshes the plain list
     * adapter. The other two are the outcomes of the cu open flow, and they are acted on only when
     * the sender set fromWhere to "fromOrderRing".
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String str2 = paramIntent.getAction();
            if (str2 == null) return;
            if (str2.equals("REFRESH_ADAPTER")) {
                if ((EveOnlineListView.this.listView != null) && (EveOnlineListView.this.listAdapter != null))
                    EveOnlineListView.this.listAdapter.notifyDataSetChanged();
            } else if (str2.equals("OPEN_MOUTH_SUCCESS")) {
                String str1 = paramIntent.getStringExtra("fromWhere");
                if ((str1 != null) && (str1.equals("fromOrderRing"))) {
                    // The success broadcast carries the song to order as a parcelable, so the song
                    // is ordered through the cu carrier at once.
                    EveCategoryEntry entry = paramIntent.getParcelableExtra("song");
                    EveOnlineListView.this.setRingByOperator(entry, "cu");
                }
            } else if (str2.equals("NOT_OPEN_CUMOUTH")) {
                String str = paramIntent.getStringExtra("fromWhere");
                if ((str != null) && (str.equals("fromOrderRing")))
                    EveOnlineListView.this.showOpenMouthDialog();
            }
        }
    };
    /**
     * Shared by categoryListView and categoryGridView. Clicks are ignored entirely when the
     * category has the 64 flag. Otherwise the position is shifted past the headers: position 3
     * with two headers selects entries[1]. Taps on headers give a negative index and are only
     * logged.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> paramAdapterView, View view, int index, long l) {
            Logger.debug("EveOnlineListView", String.format("onItemClick, index=%d,time=%d", index, l));
            if ((EveOnlineListView.this.categoryEntry != null) && (EveOnlineListView.this.categoryEntry.isBit64Flag()))
                return;
            int i = index - EveOnlineListView.this.headerCount;
            if ((i >= 0) && (i < EveOnlineListView.this.entries.size())) {
                if ((i >= 0) && (i < EveOnlineListView.this.entries.size())) {
                    EveCategoryEntry entry = (EveCategoryEntry) EveOnlineListView.this.entries.get(i);
                    EveOnlineListView.this.handleItemClick(entry, i);
                    // Besides the normal handling, taps on a weekly magazine row are reported to
                    // stats with the entry id.
                    switch (view.getId()) {
                        case R.id.weekly_magazine_entry://点击周刊，记录
                            StatEvents.onWeeklyClick(EveOnlineListView.this.activity, entry.id);
                            break;
                        default:
                            break;
                    }

                }
            } else {
                Logger.error("EveOnlineListView", "ListView mItemClickListener error index = " + i);
            }
        }
    };

    public EveOnlineListView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        this.activity = ((Activity) paramContext);
        View localView = View.inflate(paramContext, R.layout.eve_online_listview, this);
        preferences = new PrefStore(this.activity);
        this.headerInfoView = ((Activity) paramContext).getLayoutInflater().inflate(R.layout.eve_online_listview_header_infotitle, null);
        this.headerIcon = ((ImageView) this.headerInfoView.findViewById(R.id.iconView));
        this.titleView = ((TextView) this.headerInfoView.findViewById(R.id.titleView));
        this.subtitleView = ((TextView) this.headerInfoView.findViewById(R.id.subTitleView));
        this.headerInfoView.setClickable(false);
        this.categoryListView = ((EveCategoryListView) localView.findViewById(R.id.categoryListView));
        this.categoryGridView = ((EveCategoryGridView) localView.findViewById(R.id.categoryGridView));
        this.listView = ((ListView) localView.findViewById(R.id.categoryListView1));
        this.categoryListView.setOnItemClickListener(this.itemClickListener);
        this.categoryGridView.setOnItemClickListener(this.itemClickListener);
        this.galleryHeaderView = ((Activity) paramContext).getLayoutInflater().inflate(AppContext.getLayoutId("eve_online_listview_header_gallery"), null);
        this.galleryView = ((EveCategoryGalleryView) this.galleryHeaderView.findViewById(AppContext.getViewId("galleryView")));
        int width = paramContext.getResources().getDisplayMetrics().widthPixels;
        // Gallery height is the screen width divided by 2.3, truncated to an int. A 1080 px wide
        // screen gives 469 px.
        int height = (int) (width / 2.3);
        this.galleryView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        this.galleryView.setOnItemClickListener(new EveCategoryGalleryView.ItemClickListener() {
            @Override
            public void onItemClick(View paramView, int index) {
                // Song and upload entries are ignored here. Kind 7 goes to ViewHelper.release.
                // Other entries are queried as categories, and get file key "category" when they
                // have none and the current category has a type. categoryEntry is non-null here
                // because setOnlineList attaches the gallery only when a category is given.
                EveCategoryEntry entry = (EveCategoryEntry) EveOnlineListView.this.galleryEntries.get(index);
                if (!entry.isSongOrUpload()) {
                    if (entry.getKind() == 7) {
                        ViewHelper.release(EveOnlineListView.this.activity);
                    } else {
                        if ((entry.getFileKey() == null) && (EveOnlineListView.this.categoryEntry.getType() != null))
                            entry.setFileKey("category");
                        EveOnlineListView.this.queryCategory(EveOnlineListView.this.activity, entry);
                    }
                }
            }
        });
        // categoryListView and this view keep the same EveScrollScreen object from the gallery,
        // and setOnlineList later configures it through scrollScreen.
        this.categoryListView.setEveScrollScreen(this.galleryView.getEveScrollScreen());
        this.scrollScreen = this.galleryView.getEveScrollScreen();
        TextView localTextView5 = (TextView) this.galleryHeaderView.findViewById(AppContext.getViewId("head_hotest"));
        TextView localTextView6 = (TextView) this.galleryHeaderView.findViewById(AppContext.getViewId("head_newest"));
        TextView localTextView7 = (TextView) this.galleryHeaderView.findViewById(AppContext.getViewId("head_upfast"));
        TextView localTextView8 = (TextView) this.galleryHeaderView.findViewById(AppContext.getViewId("head_people"));
        localTextView5.setOnClickListener(this.headClickListener);
        localTextView6.setOnClickListener(this.headClickListener);
        localTextView7.setOnClickListener(this.headClickListener);
        localTextView8.setOnClickListener(this.headClickListener);
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("REFRESH_ADAPTER");
        localIntentFilter.addAction("OPEN_MOUTH_SUCCESS");
        localIntentFilter.addAction("NOT_OPEN_CUMOUTH");
        // On API 33 and later the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it. Older versions use the plain registration.
        if (Build.VERSION.SDK_INT >= 33)
            this.activity.registerReceiver(this.actionReceiver, localIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            this.activity.registerReceiver(this.actionReceiver, localIntentFilter);
    }

    /**
     * Returns the gallery header, or null only when categoryListView was not found in the inflated
     * layout.
     */
    public View getHeaderView() {
        if (this.categoryListView == null)
            return null;
        return this.galleryHeaderView;
    }

    /**
     * Fetches the adapter from categoryListView on first use, then installs the listener that
     * dispatches each row option button by its action code. setOnlineList calls it right after
     * categoryListView.setAdapter().
     */
    public void setCallback_CategoryListView() {
        if (this.adapter == null) {
            this.adapter = this.categoryListView.getEveAdapter();
            this.adapter.simpleMode = this.isSpecialList;
        }
        this.categoryListView.setOnOptionButtonClickListener(new EveOnlineListAdapter.ItemActionListener() {
            @Override
            @RequiresApi(api = 23)
            public void onItemAction(int index, int action) {
                // Here index points straight into entries with no header shift. Actions 7 and 8
                // instead treat it as a two-column row index.
                if (index >= 0 && index < entries.size()) {
                    selectedEntry = ((EveCategoryEntry) entries.get(index));
                    if (selectedEntry == null)
                        return;
                    int size;
                    // Number of real entries, not counting a trailing "more" row when the adapter
                    // reports one. Actions 7 and 8 bound their lookups by it.
                    if (adapter.isLastItemMore())
                        size = entries.size() - 1;
                    else
                        size = entries.size();
                    switch (action) {
                        // Previews or opens the entry first. If the playing song id then equals
                        // this entry's id, it counts a download, copies the category's id and
                        // short name onto the entry, and reports it with RingOrderTask. Entry ids
                        // must parse as a long here.
                        case 0://点击item
                            handleItemClick(selectedEntry, index);
                            if (MusicUtils.getCurrentSongId() == Long.parseLong(selectedEntry.getId())) {
                                if (categoryEntry.shortName != null) {
                                    // The report is skipped for "nemo_mobile_ring" when
                                    // ctRingEnabled is on and the carrier is "ct", and it is
                                    // always skipped for "nemo_host".
                                    if (AppContext.ctRingEnabled && categoryEntry.shortName.equals("nemo_mobile_ring") && UserInfo.getCarrierCode().equals("ct")) {
                                        return;
                                    }
                                    if (categoryEntry.shortName.equals("nemo_host")) {
                                        return;
                                    }
                                }
                                selectedEntry.downloadTimes++;
                                selectedEntry.parentId = categoryEntry.id;
                                selectedEntry.shortName = categoryEntry.shortName;
                                adapter.notifyDataSetChanged();
                                new RingOrderTask().execute(new EveCategoryEntry[]{selectedEntry});
                            }
                            break;
                        // Dispatches by carrier code. "cm" opens a MusicApiBase session for the
                        // song, and "ct" orders at once. "cu" needs a stored login and then an
                        // opened flag, and shows the login activity or the open dialog when either
                        // is missing. A null or any other code does nothing.
                        case 1://开通彩铃
                            String carrierId = UserInfo.getCarrierCode();
                            if (carrierId != null) {
                                if (carrierId.equals("cm"))
                                    new MusicApiBase(activity).openSession(selectedEntry.opMusicId, null);
                                else if (carrierId.equals("cu")) {
                                    if (preferences.getBoolean("cuIsLogin", false)) {
                                        if (preferences.getBoolean("cuIsOpenMouth", false)) {
                                            setRingByOperator(selectedEntry, "cu");
                                        } else {
                                            showOpenMouthDialog();
                                        }
                                    } else {
                                        openCuLogin();
                                    }
                                } else if (carrierId.equals("ct")) {
                                    setRingByOperator(selectedEntry, "ct");
                                }
                            }
                            break;
                        // When the file already resolves to a local path, it only toasts, plus a
                        // media scan for the path when the download manager has no job for it.
                        // Otherwise the entry is marked as a single-clip download and sent for
                        // download (see below).
                        case 2://下载歌曲
                            if (selectedEntry.resolveLocalPath()) {
                                CustomToast.makeToast(activity, activity.getString(R.string.downloading_already, selectedEntry.name), 0)
                                        .show();
                                if (AppContext.getInstance().getDownloadManager().findJob(selectedEntry.localPath) == null) {
                                    DownloadJob localDownloadJob2 = new DownloadJob(selectedEntry);
                                    localDownloadJob2.jobType = 0;
                                    MediaScanner localMediaScanner = new MediaScanner(selectedEntry.localPath, localDownloadJob2);
                                    localMediaScanner.scanAsync();
                                }
                            } else {
                                selectedEntry.sourceType = 0;
                                selectedEntry.sequenceNum = 0;//单曲为0
                                // Parent id prefers the category id and falls back to its short
                                // name. The ring helpers below use the same rule.
                                if (categoryEntry != null)
                                    selectedEntry.parentId = (categoryEntry.id != null ? categoryEntry.id : categoryEntry.shortName);
                                // When ringCodeEnabled is on and opMusicId is non-empty, a fresh
                                // order helper fetches the download URL. Otherwise the entry is
                                // added to the database directly.
                                if ((selectedEntry.opMusicId != null) && (AppContext.ringCodeEnabled) && (selectedEntry.opMusicId.length() > 0)) {
                                    ColorRingOrder ringOrder = new ColorRingOrder(selectedEntry);
                                    ringOrder.queryDownloadUrl(activity, selectedEntry);
                                } else {
                                    AppContext.getInstance().getDatabase().addEntry(selectedEntry);
                                }
                            }
                            break;
                        // On API 23 and later, writing the system ringtone needs the
                        // write-settings permission. Without it, the settings page for this
                        // package opens with request code 4000 and nothing is set on this tap.
                        case 3://设置铃声
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (Settings.System.canWrite(activity)) {
                                    applyRingOption(selectedEntry);
                                } else {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri
                                            .parse("package:" + activity.getPackageName()));

                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivityForResult(intent, 4000);
                                }
                            } else {
                                applyRingOption(selectedEntry);
                            }
                            break;
                        // Action 4 goes through applyAlarmOption, which ends in the helper's
                        // shareRing.
                        case 4:
                            applyAlarmOption(selectedEntry);
                            break;
                        case 5://保存铃声
                            saveRingLocally(selectedEntry);
                            break;
                        // Three-way choice: an entry with a local file is set with type 32 and the
                        // list is redrawn. Otherwise an entry flagged new only has that flag
                        // cleared. Otherwise it is set with type 0.
                        case 6:
                            if (selectedEntry.resolveLocalPath()) {
                                setRingOfType(selectedEntry, 32);
                                adapter.notifyDataSetChanged();
                            } else if (selectedEntry.hasNewFlag()) {
                                clearNewFlag(selectedEntry);
                            } else {
                                setRingOfType(selectedEntry, 0);
                            }

                            break;
                        // Each grid row holds two entries. Row 3 maps to entries[6] on the left
                        // and entries[7] on the right, and each lookup runs only when that
                        // position is below size.
                        case 7: {//列表左侧铃声
                            int posLeft = index * 2;
                            if (posLeft < size) {
                                EveCategoryEntry entry = (EveCategoryEntry) entries.get(posLeft);
                                handleItemClick(entry, index);
                            }
                            break;
                        }
                        case 8: {//列表右侧铃声
                            int posRight = index * 2 + 1;
                            if (posRight < size) {
                                EveCategoryEntry entry = (EveCategoryEntry) entries.get(posRight);
                                handleItemClick(entry, index);
                            }
                            break;
                        }
                        // Same flow as action 2, but it uses the alternate local-path check,
                        // download jobType 3 and sequenceNum 1 for the full song.
                        case 9://下载全曲
                            if (selectedEntry.resolveLocalPathAlt()) {
                                CustomToast.makeToast(activity, activity.getString(R.string.downloading_already, selectedEntry.name + "(全曲)"), 0)
                                        .show();
                                if (AppContext.getInstance().getDownloadManager().findJob(selectedEntry.localPath) == null) {
                                    DownloadJob localDownloadJob2 = new DownloadJob(selectedEntry);
                                    localDownloadJob2.jobType = 3;
                                    MediaScanner localMediaScanner = new MediaScanner(selectedEntry.localPath, localDownloadJob2);
                                    localMediaScanner.scanAsync();
                                }
                            } else {
                                selectedEntry.sourceType = 0;
                                selectedEntry.sequenceNum = 1;//单曲为0,全曲为1
                                if ((selectedEntry.opMusicId != null) && (AppContext.ringCodeEnabled) && (selectedEntry.opMusicId.length() > 0)) {
                                    ColorRingOrder ringOrder = new ColorRingOrder(selectedEntry);
                                    ringOrder.queryDownloadUrl(activity, selectedEntry);
                                } else {
                                    AppContext.getInstance().getDatabase().addEntry(selectedEntry);
                                }
                            }
                            break;
                        case 10:
                            new MusicApiBase(activity).openSession(selectedEntry.opMusicId, null);
                            break;
                        // Opens the upload category screen and passes the entry under the
                        // "uploadRing" extra.
                        case 11://点击上传铃声
                            Intent intent = new Intent(activity, EveUploadCategoryListActivity.class);
                            intent.putExtra("uploadRing", selectedEntry);
                            activity.startActivity(intent);
                            break;
                        case 12://删除上传铃声
                            confirmDelete(selectedEntry);
                            break;

                        // Shows upload time, status and the review reason, or a placeholder text
                        // when checkDesc is empty.
                        case 13:
                            //显示审核详情
                            AlertDialogBase alertDialog = new AlertDialogBase(activity);
                            alertDialog.setTitle(R.string.upload_approval_detial);
                            alertDialog.setTitleColor(Color.rgb(47, 186, 253));

                            View detailView = activity.getLayoutInflater().inflate(R.layout.eve_online_approval_detial, null);

                            TextView mTime = (TextView) detailView.findViewById(R.id.tv_upload_time);
                            TextView mFlag = (TextView) detailView.findViewById(R.id.tv_approvale_flag);
                            TextView mReason = (TextView) detailView.findViewById(R.id.tv_approvale_reason);

                            mTime.setText(selectedEntry.uploadTime);
                            mFlag.setText(selectedEntry.status + "  理由：");
                            mReason.setText(TextUtils.isEmpty(selectedEntry.checkDesc) ? "无" : selectedEntry.checkDesc);

                            alertDialog.setView(detailView);
                            alertDialog.show();

                            break;
                        default:
                            break;
                    }
                    return ;
                }
                // Reached only when index falls outside entries.
                Logger.error("EveOnlineListView", "mCategoryListView onItemClick error index = " + index);
            }
        });
    }

    /**
     * Asks for confirmation first. On OK it shows a progress dialog and sends a GET request to the
     * delete URL built from the author uuid and ring id. The dialog is dismissed on both outcomes.
     * Only a contents.header.result of "ok" (ignoring case) toasts and broadcasts
     * "update_upload_msg". Any other result shows nothing, and a JSON error is only printed.
     */
    private void confirmDelete(final EveCategoryEntry entry) {
        final AlertDialogBase alertDialog = new AlertDialogBase(activity);
        final ProgressDialog progress = new ProgressDialog(activity);
        alertDialog.setMessage("确定要删除该铃声吗？");
        alertDialog.setTitleColor(Color.rgb(47, 186, 253));
        alertDialog.setTitle(R.string.upload_delete);
        alertDialog.setButton2(activity.getResources().getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progress.setMessage(activity.getResources().getString(R.string.delete_loading));
                        progress.show();
                        // The author uuid is appended directly to uploadRingDelUrl, followed by
                        // ringId as a further query parameter.
                        String url = String.format("%s%s&ringId=%s", EveOnlineApiImpl.uploadRingDelUrl, entry.authorUuid, entry.getId());
                        Http.get(url, new ResultCallback.StringCallback() {
                            @Override
                            public void onSuccess(String response) {
                                progress.dismiss();
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    JSONObject json_content = jsonObject.getJSONObject("contents");

                                    // A missing result key yields null, which the empty check
                                    // below treats as not ok.
                                    String result = SafeJsonObject.stringOrDefault(json_content.getJSONObject("header"), "result", null);
                                    if (!TextUtils.isEmpty(result) && "ok".equalsIgnoreCase(result)) {
                                        Toast.makeText(activity, activity.getString(R.string.upload_delete_succ), Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent("update_upload_msg");
                                        activity.sendBroadcast(intent);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(Call call, Exception e1) {
                                progress.dismiss();
                                Toast.makeText(activity, e1.toString(), Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                });
        alertDialog.setButton(activity.getResources().getString(R.string.dialog_cancel), (DialogInterface.OnClickListener) null);
        alertDialog.show();
    }

    /**
     * Passes the color down to both inner lists so their backgrounds match this container.
     */
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        if (this.categoryListView != null)
            this.categoryListView.setBackgroundColor(color);
        if (this.categoryGridView != null)
            this.categoryGridView.setBackgroundColor(color);
    }

    /**
     * Tracks visibility, which gates both the chaining of image downloads and the adapter
     * refreshes after each image. On becoming visible it refreshes the category adapter. In both
     * directions it turns the plain list's auto download on or off to match.
     */
    @Override
    public void onVisibilityChanged(View paramView, int paramInt) {
        super.onVisibilityChanged(paramView, paramInt);
        Logger.info("EveOnlineListView", "view:" + paramView + " onVisibilityChanged=" + paramInt);
        if (paramInt == VISIBLE) {
            this.visible = true;
            if ((this.pendingImageEntries != null) && (this.pendingImageEntries.size() > 0)) {
                boolean downloading = this.imageDownloading;
            }
            if (this.adapter != null)
                this.adapter.notifyDataSetChanged();
        } else {
            this.visible = false;
        }
        if (this.listAdapter != null)
            this.listAdapter.setAutoDownload(this.visible);
    }

    /**
     * Songs and uploads of kind 4 or 8 are highlighted at index and previewed, and other songs or
     * uploads are ignored. Any other entry is treated as a category: it takes the current
     * category's type as file key when it has none, then is queried. For the "more" entry, that
     * query loads the next page instead.
     */
    private void handleItemClick(EveCategoryEntry entry, int index) {
        if (entry.isSongOrUpload()) {
            if ((entry.getKind() == 4) || (entry.getKind() == 8)) {
                this.adapter.setSelectedPosition(index);
                this.adapter.notifyDataSetChanged();
                previewRing(entry);
            }
        } else {
            if ((entry.getFileKey() == null) && (this.categoryEntry.getType() != null))
                entry.setFileKey(this.categoryEntry.getType());
            queryCategory(this.activity, entry);
        }
    }

    /**
     * Shorthand with no gallery and a normal, non-special list.
     */
    public void setOnlineList(ArrayList<EveCategoryEntry> entries, EveCategoryEntry entry) {
        setOnlineList(entries, entry, null, false);
    }

    /**
     * Installs new content. Every entry gets the category type as file key, and image paths are
     * computed. Bit 16 uses the plain list with its own adapter and no headers. Otherwise
     * categoryListView gets optional gallery, info and theme headers, each counted in headerCount.
     * It also gets the adapter and the row-action callback, and, when more pages exist, a "more"
     * entry plus a footer for bit 64. The caller's list may gain that extra entry.
     */
    public void setOnlineList(ArrayList<EveCategoryEntry> entries, EveCategoryEntry entry, ArrayList<EveCategoryEntry> galleryEntries, boolean isSpecialList) {
        Logger.debug("EveOnlineListView", "setOnlineList");
        this.entries = entries;
        this.categoryEntry = entry;
        this.isSpecialList = isSpecialList;
        if ((this.entries != null) && (this.categoryEntry != null)) {
            Iterator<EveCategoryEntry> localIterator = this.entries.iterator();
            while (localIterator.hasNext())
                (localIterator.next()).setFileKey(this.categoryEntry.getType());
        }
        setImageName();
        if (this.categoryEntry != null && this.categoryEntry.isBit16Flag()) {
            listAdapter = new EveOnlineAllAdapter(this.activity, entries);
            this.listView.setAdapter(listAdapter);
            this.categoryGridView.setVisibility(GONE);
            this.categoryListView.setVisibility(GONE);
            this.headerCount = 0;
        } else {

            this.headerCount = 0;
            // The gallery header needs API 9 or later, a category and at least one gallery entry.
            // Every header is added before categoryListView.setAdapter() runs below.
            if ((Build.VERSION.SDK_INT >= 9) && (this.categoryEntry != null) && (galleryEntries != null) && (galleryEntries.size() > 0)) {
                this.galleryEntries = galleryEntries;
                this.galleryView.setOnlineList(this.galleryEntries, this.categoryEntry);
                this.categoryListView.addHeaderView(this.galleryHeaderView);
                if (this.scrollScreen != null)
                    this.scrollScreen.setOnInterceptTouch(false, this.galleryHeaderView.getBottom());
                ++this.headerCount;
            }
            // When the last visible row reaches the total and more pages exist, the trailing
            // "more" entry is clicked in code. It stays locked while its request runs, so repeated
            // scroll callbacks start no duplicate loads.
            this.categoryListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView paramAbsListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if ((firstVisibleItem + visibleItemCount >= totalItemCount) && (EveOnlineListView.this.hasMore)) {
                        int i = EveOnlineListView.this.entries.size() - 1;
                        EveCategoryEntry localEveCategoryEntry = (EveCategoryEntry) EveOnlineListView.this.entries.get(i);
                        if (!localEveCategoryEntry.isLocked()) // already loading the next page
                            EveOnlineListView.this.handleItemClick(localEveCategoryEntry, i);
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView paramAbsListView, int scrollState) {
                }
            });
            // The info title header appears for bit 8, for flag 0x80, or for bit 64 with kind 3.
            // These nearly match the cases where setImageName gives the category a header image
            // path; there bit 8 also needs isImage.
            boolean infoHeaderAdded = false;
            if (((this.categoryEntry != null) && (this.categoryEntry.isBit8Flag())) || ((this.categoryEntry.getFlags() & 0x80) != 0) || ((this.categoryEntry.isBit64Flag()) && (this.categoryEntry.getKind() == 3))) {
                buildInfoTitleHeader();
                this.categoryListView.addHeaderView(this.headerInfoView);
                ++this.headerCount;
                infoHeaderAdded = true;
            }
            // Bit 64 lists drop dividers. They show the theme tip in headerInfoView unless the tip
            // was dismissed before (stored preference) or the info header already took that view.
            if ((this.categoryEntry != null) && (this.categoryEntry.isBit64Flag())) {
                boolean isShowTips = new PrefStore(this.activity)
                        .getBoolean("key_need_show_tips_theme", true);
                this.categoryListView.setDivider(null);
                if (isShowTips && !infoHeaderAdded) {
                    buildThemeHeader();
                    this.categoryListView.addHeaderView(this.headerInfoView);
                    ++this.headerCount;
                }
            }
            this.categoryListView.setFooterDividersEnabled(false);
            this.categoryListView.setAdapter();
            setCallback_CategoryListView();
            // The "more" entry is a bare entry of type "more" at the end of entries. Clicking or
            // scrolling to it goes through queryCategory into LoadMoreTask.
            if ((this.categoryEntry != null) && (this.categoryEntry.hasNextPage())) {
                EveCategoryEntry localEveCategoryEntry = new EveCategoryEntry();
                localEveCategoryEntry.setType("more");
                this.entries.add(localEveCategoryEntry);
                this.hasMore = true;
                if (this.categoryEntry.isBit64Flag()) {
                    buildMoreFooter();
                    this.categoryListView.addFooterView(this.footerView);
                }
            }
            this.categoryListView.setOnlineList(entries, entry);
            this.categoryGridView.setVisibility(GONE);
        }
        if (this.visible) {
            boolean downloading = this.imageDownloading;
        }
    }

    /**
     * Refills the header title, the subtitle (description, else singer) and the icon from
     * categoryEntry. The icon changes only when the extraInfo path exists on disk.
     */
    public void updateHeader() {
        this.titleView.setText(this.categoryEntry.getName());
        if (this.categoryEntry.getDesc() != null) {
            this.subtitleView.setText(this.categoryEntry.getDesc());
        } else {
            this.subtitleView.setText(this.categoryEntry.getSinger());
        }
        String iconFile = this.categoryEntry.getExtraInfo();
        if ((iconFile != null) && (Helper.fileExists(iconFile))) {
            Bitmap bitmap = BitmapFactory.decodeFile(iconFile);
            this.headerIcon.setImageBitmap(bitmap);
        }
    }

    /**
     * Replaces the contents of headerInfoView with the info-title layout. It shows the title and,
     * unless bit 64 is set, the description between quote images.
     */
    private void buildInfoTitleHeader() {
        ViewGroup localViewGroup1 = (ViewGroup) this.headerInfoView;
        localViewGroup1.removeAllViews();
        Context context = getContext();
        BitmapDrawable localBitmapDrawable = null;
        View localView = View.inflate(context, R.layout.weekly_content_infotitle, null);
        TextView localTextView1 = (TextView) localView.findViewById(R.id.info_title);
        localTextView1.setText(this.categoryEntry.getName());
        TextView localTextView2 = (TextView) localView.findViewById(R.id.title_detail);
        if ((this.categoryEntry != null) && (this.categoryEntry.isBit64Flag())) {
            localTextView2.setVisibility(View.GONE);
            ((ImageView) localView.findViewById(R.id.quote_start)).setVisibility(View.GONE);
            ((ImageView) localView.findViewById(R.id.quote_end)).setVisibility(View.GONE);
        } else {
            localTextView2.setText(this.categoryEntry.getDesc());
        }
        ViewGroup localViewGroup2 = (ViewGroup) localView.findViewById(R.id.image_container);
        String str = this.categoryEntry.getExtraInfo();
        BitmapCache cache = AppContext.getBitmapCache();
        // The category image at extraInfo is read from the shared bitmap cache when present,
        // otherwise decoded from disk. A null bitmap leaves the image backgrounds untouched.
        if ((str != null) && (Helper.fileExists(str))) {
            Bitmap bitmap;
            if (cache.isCached(str)) {
                bitmap = (Bitmap) cache.getCached(str);
            } else {
                bitmap = BitmapFactory.decodeFile(str);
                cache.bitmapSize(str, bitmap);
            }
            if (bitmap != null)
                localBitmapDrawable = new BitmapDrawable(bitmap);
        }
        int i = localViewGroup2.getChildCount();
        // Each child of image_container gets equal weight and a height of a third of the screen
        // width: 360 px on a 1080 px screen.
        int j = AppContext.screenWidth / 3;
        for (int k = 0; k < i; ++k) {
            ImageView localImageView = (ImageView) localViewGroup2.getChildAt(k);
            LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(localImageView.getLayoutParams());
            localLayoutParams.height = j;
            localLayoutParams.weight = 1.0F;
            localImageView.setLayoutParams(localLayoutParams);
            if (localBitmapDrawable != null)
                localImageView.setBackgroundDrawable(localBitmapDrawable);
        }
        localViewGroup1.addView(localView);
    }

    /**
     * Fills headerInfoView with the theme tip layout.
     */
    private void buildThemeHeader() {
        ViewGroup localViewGroup1 = (ViewGroup) this.headerInfoView;
        localViewGroup1.removeAllViews();
        Context context = getContext();
        View localView = View.inflate(context, R.layout.eve_theme_header, null);
        Button localButton = (Button) localView.findViewById(R.id.ringThemeBtn);
        // Dismissal is stored so later lists skip the tip. headerCount is lowered so click
        // positions stay aligned after the header is removed.
        localButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefStore preferences = new PrefStore(activity);
                preferences.putBoolean("key_need_show_tips_theme", false).commit();
                categoryListView.removeHeaderView(EveOnlineListView.this.headerInfoView);
                --headerCount;
            }
        });
        localViewGroup1.addView(localView);
    }

    /**
     * Creates the footer used by bit 64 lists. The flipper starts on its default child and returns
     * to content or error when onMoreResult finishes.
     */
    public void buildMoreFooter() {
        this.footerView = View.inflate(getContext(), R.layout.eve_online_more_entry, null);
        this.footerFlipper = ((ViewFlipper) this.footerView.findViewById(R.id.viewFlipper));
        this.footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while loading is ignored, so each page is requested only once.
                if (EveOnlineListView.this.footerFlipper
                        .getDisplayedChild() == EveOnlineListView.PAGE_LOADING)
                    return;
                EveOnlineListView.this.footerFlipper
                        .setDisplayedChild(EveOnlineListView.PAGE_LOADING);
                // The page counter is advanced before the request. onMoreResult rolls it back on
                // failure.
                categoryEntry.setPage(categoryEntry.getPage() + 1);
                new LoadMoreTask().execute(categoryEntry);
            }
        });
    }

    /**
     * Does nothing until buildMoreFooter has created the flipper.
     */
    public void setFooterPage(int page) {
        if (this.footerFlipper != null) {
            this.footerFlipper.setDisplayedChild(page);
        }
    }

    /**
     * True when the category has kind 3 or any entry has kind 4. refreshIfNeeded relies on it to
     * decide whether a redraw is needed.
     */
    public boolean hasSpecialEntry() {
        if (this.categoryEntry == null)
            return false;
        if (this.categoryEntry.getKind() == 3)
            return true;
        if (this.entries == null)
            return false;
        for (int i = 0; i < this.entries.size(); ++i)
            if (entries.get(i).getKind() == 4)
                return true;
        return false;
    }

    /**
     * For the "more" entry, it advances the category page, locks the entry so the scroll listener
     * stays quiet, redraws and loads the next page. Any other entry is fetched by
     * QueryCategoryTask, which opens a new screen for its results.
     */
    public void queryCategory(Activity paramActivity, EveCategoryEntry entry) {
        Logger.debug("EveOnlineListView", "queryCategory");
        if (entry.getType().equalsIgnoreCase("more")) {
            this.categoryEntry.setPage(this.categoryEntry.getPage() + 1);
            entry.setLocked(true);
            this.adapter.notifyDataSetChanged();
            new LoadMoreTask().execute(this.categoryEntry);
        } else {
            new QueryCategoryTask(paramActivity, R.string.online_loading, 0)
                    .execute(new EveCategoryEntry[]{entry});
        }
    }

    /**
     * Merges a load-more result on the UI thread. On failure it rolls the page counter back,
     * unlocks the last entry so it can be retried, and switches a footer to its error page.
     */
    public void onMoreResult(boolean paramBoolean,
                             ArrayList<EveCategoryEntry> paramArrayList) {
        synchronized (this.entries) {
            if (paramBoolean) {
                // The last element is expected to be the "more" entry, which holds whenever the
                // load was started from it or from the footer. On success it is removed, the new
                // entries are appended, and it is put back unlocked only if something arrived and
                // another page exists. For example, 20 entries plus "more", with 20 new ones and
                // more pages left, gives 40 plus "more".
                EveCategoryEntry localEveCategoryEntry = this.entries
                        .remove(this.entries.size() - 1);
                for (int i = 0; i < paramArrayList.size(); ++i)
                    this.entries.add(paramArrayList.get(i));
                if ((paramArrayList.size() > 0)
                        && (this.categoryEntry.hasNextPage())) {
                    localEveCategoryEntry.setLocked(false);
                    this.entries.add(localEveCategoryEntry);
                    if ((this.categoryEntry != null)
                            && (this.categoryEntry.isBit64Flag()))
                        setFooterPage(PAGE_CONTENT);
                    this.hasMore = true;
                } else {
                    // An empty page or no next page ends paging: the flag is cleared, a footer is
                    // removed and the scroll trigger stops.
                    this.categoryEntry.setNextPage(false);
                    if ((this.categoryEntry != null)
                            && (this.categoryEntry.isBit64Flag()))
                        this.categoryListView.removeFooterView(footerView);
                    this.hasMore = false;
                }
                // Image paths are recomputed for the whole list, so pendingImageEntries covers old
                // and new entries that lack files.
                setImageName();
                if (this.visible) {
                    boolean downloading = this.imageDownloading;
                }
                this.adapter.notifyDataSetChanged();
            } else {
                this.categoryEntry
                        .setPage(this.categoryEntry.getPage() - 1);
                CustomToast.makeToast(this.activity, "获取更多数据失败，请检查网络或稍后再试", 0).show();
                ((EveCategoryEntry) this.entries.get(this.entries.size() - 1))
                        .setLocked(false);
                this.adapter.notifyDataSetChanged();
                if ((this.categoryEntry != null)
                        && (this.categoryEntry.isBit64Flag()))
                    setFooterPage(PAGE_ERROR);
            }
        }
    }

    /**
     * Gives the category and each entry a local image path in extraInfo and queues those whose
     * file is missing. Each call starts a new queue. Paths follow
     * imageDir/fileKey_hash(id)_size.format. For example, an entry keyed "category" at size 200
     * becomes imageDir/category_<hash>_200.<format>.
     */
    @SuppressLint({"DefaultLocale"})
    public void setImageName() {
        this.pendingImageEntries = new ArrayList();
        if (this.categoryEntry != null)
            if (((this.categoryEntry.isBit8Flag()) && (this.categoryEntry.isImage()))
                    || ((this.categoryEntry.getFlags() & 0x80) != 0)
                    || ((this.categoryEntry.isBit64Flag()) && (this.categoryEntry
                    .getKind() == 3))) {
                String localStringBuilder = String.format("%s/%s_%s_%d.%s",
                        StorageConfig.imageDir,
                        this.categoryEntry.getFileKey(),
                        CryptoHelper.hash(this.categoryEntry.getId()),
                        IMAGE_SIZE_LARGE, this.categoryEntry.getFormat());
                this.categoryEntry.setExtraInfo(localStringBuilder);
                if (!Helper.fileExists(localStringBuilder)) {
                    Logger.debug("EveOnlineListView", "setImagName,imageFile="
                            + localStringBuilder);
                    this.categoryEntry.setPriority(IMAGE_SIZE_LARGE);
                    this.pendingImageEntries.add(this.categoryEntry);
                }
            } else {
                this.categoryEntry.setExtraInfo(null);
            }
        if (this.entries == null)
            return;
        for (int i = 0; i < this.entries.size(); ++i) {
            EveCategoryEntry localEveCategoryEntry1 = (EveCategoryEntry) this.entries
                    .get(i);
            // Per-entry images apply only when the category has bit 4 or bit 8, and only to
            // entries marked as images or having a url.
            if ((this.categoryEntry.isBit4Flag() || this.categoryEntry.isBit8Flag())
                    && ((localEveCategoryEntry1.isImage()) || (localEveCategoryEntry1.url != null))) {
                int i1;
                // The condition above already requires bit 4 or 8, so size 80 is used only for bit
                // 4 lists without bit 8, 16 or 64.
                if ((this.categoryEntry.isBit16Flag())
                        || (this.categoryEntry.isBit64Flag()))
                    i1 = IMAGE_SIZE_LARGE;
                else if (this.categoryEntry.isBit8Flag())
                    i1 = IMAGE_SIZE_LARGE;
                else
                    i1 = IMAGE_SIZE_SMALL;
                // The category type overrides each entry's file key, so file name prefixes match
                // the category.
                if (this.categoryEntry.getType() != null) {
                    localEveCategoryEntry1.setFileKey(this.categoryEntry.getType());
                }
                String localStringBuilder = String.format("%s/%s_%s_%d.%s",
                        StorageConfig.imageDir,
                        localEveCategoryEntry1.getFileKey(),
                        CryptoHelper.hash(localEveCategoryEntry1.getId()),
                        i1, localEveCategoryEntry1.getFormat());
                localEveCategoryEntry1.setExtraInfo(localStringBuilder);
                if (!Helper.fileExists(localStringBuilder)) {
                    Logger.debug("EveOnlineListView",
                            "setImagName,imageFile=" + localStringBuilder);
                    localEveCategoryEntry1.setPriority(i1);
                    this.pendingImageEntries.add(localEveCategoryEntry1);
                }
            } else if (localEveCategoryEntry1.iconId > 0) {
                // Entries with a positive iconId share imageDir/rankicon<N>.png instead of a
                // per-entry image.
                String localStringBuilder = String.format(
                        "%s/rankicon%d.png", StorageConfig.imageDir,
                        Integer.valueOf(localEveCategoryEntry1.iconId));
                localEveCategoryEntry1.setExtraInfo(localStringBuilder);
                if (!Helper.fileExists(localStringBuilder)) {
                    // only queue the rank icon once
                    boolean bool = true;
                    // Compares against paths already queued, so ten rows with iconId 3 produce a
                    // single download of rankicon3.png through one placeholder entry keyed "icon".
                    Iterator<EveCategoryEntry> localIterator = this.pendingImageEntries
                            .iterator();
                    while (localIterator.hasNext()) {
                        if (localIterator.next()
                                .getExtraInfo().equals(localStringBuilder)) {
                            bool = false;
                            break;
                        }
                    }
                    if (bool) {
                        Logger.debug("EveOnlineListView",
                                "setImagName,imageFile=" + localStringBuilder);
                        EveCategoryEntry localEveCategoryEntry2 = new EveCategoryEntry();
                        localEveCategoryEntry2.setFileKey("icon");
                        localEveCategoryEntry2.setShortName(String.format("%d",
                                Integer.valueOf(localEveCategoryEntry1.iconId)));
                        localEveCategoryEntry2.setExtraInfo(localStringBuilder);
                        localEveCategoryEntry2.setPriority(30);
                        this.pendingImageEntries.add(localEveCategoryEntry2);
                        this.imageDownloading = false;
                    }
                }
            } else {
                // Entries without any image get a null path.
                localEveCategoryEntry1.setExtraInfo(null);
            }
        }
    }

    /**
     * Starts one DownloadImageTask for the head of the queue. The next one starts from
     * onImageDownloaded, so downloads run one at a time. setImageName must have run first, since
     * it creates the queue. An empty queue does nothing.
     */
    public void downloadPendingImages() {
        if (this.pendingImageEntries.size() > 0) {
            Logger.info("EveOnlineListView", "StartDownloadImgae");
            this.imageDownloading = true;
            new DownloadImageTask()
                    .execute(this.pendingImageEntries.get(0));
        }
    }

    /**
     * Finishes one image download and moves on to the next.
     */
    @SuppressLint({"DefaultLocale"})
    public void onImageDownloaded(EveCategoryEntry paramEveCategoryEntry, boolean paramBoolean) {
        if (paramBoolean) {
            // On success, singer and album list images are also copied once to a small jpg named
            // by the hash of the entry name, for example imageDir/singer_<hash>_80.jpg.
            if ((paramEveCategoryEntry.getFileKey() != null)
                    && ((paramEveCategoryEntry.getFileKey().equalsIgnoreCase("singerlist")) || (paramEveCategoryEntry
                    .getFileKey().equalsIgnoreCase("albumlist")))) {
                String localObject;
                if (paramEveCategoryEntry.getFileKey()
                        .equalsIgnoreCase("singerlist"))
                    localObject = String.format("%s/singer_%s_%d.jpg",
                            StorageConfig.imageDir,
                            CryptoHelper.hash(paramEveCategoryEntry.getName()), Integer.valueOf(IMAGE_SIZE_SMALL));
                else
                    localObject = String.format("%s/album_%s_%d.jpg",
                            StorageConfig.imageDir,
                            CryptoHelper.hash(paramEveCategoryEntry.getName()), Integer.valueOf(IMAGE_SIZE_SMALL));
                if (!Helper.fileExists((String) localObject))
                    Helper.copyFile(paramEveCategoryEntry.getExtraInfo(), (String) localObject);
            }
            // The category's own image goes to the header icon. Other images redraw whichever of
            // the list or grid is visible, but only while this view is visible.
            if (paramEveCategoryEntry == this.categoryEntry) {
                Bitmap localBitmap = BitmapFactory.decodeFile(this.categoryEntry.getExtraInfo());
                this.headerIcon.setImageBitmap(localBitmap);
            } else if ((this.categoryListView.getVisibility() == VISIBLE)
                    && (this.adapter != null)) {
                if (this.visible)
                    this.adapter.notifyDataSetChanged();
            } else if ((this.categoryGridView.getVisibility() == VISIBLE)
                    && (this.categoryGridView.getAdapter() != null)
                    && (this.visible))
                ((GalleryAdapter) this.categoryGridView.getAdapter())
                        .notifyDataSetChanged();
        }
        // Whether or not the download succeeded, the entry leaves the queue and the busy flag
        // clears. A failed image is dropped, not retried. The chain continues only while visible.
        this.pendingImageEntries.remove(paramEveCategoryEntry);
        this.imageDownloading = false;
        if (this.visible)
            downloadPendingImages();
    }

    /**
     * Opens the cu login activity with the selected entry under the "ORDERSONG" extra.
     */
    private void openCuLogin() {
        Intent intent = new Intent(activity, EveShowCuLoginDialogActivity.class);
        intent.putExtra("ORDERSONG", selectedEntry);
        activity.startActivity(intent);
    }

    /**
     * Shows the open dialog with an HTML-formatted description.
     */
    private void showOpenMouthDialog() {
        View localView = LayoutInflater.from(this.activity).inflate(
                R.layout.activity_dialog_openmouth, null);
        LinearLayout localLinearLayout = (LinearLayout) localView
                .findViewById(R.id.ll_openMouth);
        TextView localTextView = (TextView) localView
                .findViewById(R.id.openMouth_decrition);
        localTextView.setText(Html.fromHtml(getResources().getString(
                R.string.openMouth_decrition)));
        AlertDialogBase localBaseAlertDialog = new AlertDialogBase(
                this.activity);
        localBaseAlertDialog.setTitle(R.string.member_dialog_openMouth);
        localBaseAlertDialog.setView(localView);
        localBaseAlertDialog.show();
        // Tapping the row starts EveBaseActivity.OpenMouthTask with the stored cu access token, or
        // falls back to login when no token is stored.
        localLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cuAccess_token = EveOnlineListView.preferences
                        .getString("cuAccess_token", null);
                if (cuAccess_token != null)
                    new EveBaseActivity.OpenMouthTask(activity, cuAccess_token)
                            .execute(new Void[0]);
                else
                    openCuLogin();
            }
        });
    }

    /**
     * Redraws only when hasSpecialEntry finds a relevant kind and the adapter exists.
     */
    public void refreshIfNeeded() {
        if ((this.adapter != null) && (hasSpecialEntry())) {
            Logger.debug("EveOnlineListView", "notifyDataSetChanged");
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Orders the entry as a carrier ring through the cached helper. The callers here pass "cu" or
     * "ct".
     */
    public void setRingByOperator(EveCategoryEntry paramEveCategoryEntry, String paramString) {
        if ((this.ringOperation != null)
                && (!paramEveCategoryEntry.getId().equalsIgnoreCase(
                this.ringOperation.ringId)))
            this.ringOperation = null;
        if (this.ringOperation == null)
            this.ringOperation = new ColorRingOrder(
                    paramEveCategoryEntry);
        this.ringOperation.orderByCarrier(paramString,
                this.activity);
    }

    /**
     * Reuses or rebuilds the helper for this entry, then shows its SIM selection dialog.
     */
    public void setRingDefault(EveCategoryEntry paramEveCategoryEntry) {
        if ((this.ringOperation != null)
                && (!paramEveCategoryEntry.getId().equalsIgnoreCase(
                this.ringOperation.ringId)))
            this.ringOperation = null;
        if (this.ringOperation == null)
            this.ringOperation = new ColorRingOrder(
                    paramEveCategoryEntry);
        this.ringOperation.showSelectSimDialog(this.activity);
    }

    public void setRingOfType(EveCategoryEntry paramEveCategoryEntry, int paramInt) {
        setRingOfTypeChecked(paramEveCategoryEntry, paramInt, false);
    }

    /**
     * Only a newly built helper gets parentId from the category. A reused helper already has the
     * same ring id.
     */
    public void setRingOfTypeChecked(EveCategoryEntry paramEveCategoryEntry,
                                     int paramInt, boolean paramBoolean) {
        if ((this.ringOperation != null)
                && (!paramEveCategoryEntry.getId().equalsIgnoreCase(
                this.ringOperation.ringId)))
            this.ringOperation = null;
        if (this.ringOperation == null) {
            if (this.categoryEntry != null)
                paramEveCategoryEntry.parentId = (this.categoryEntry.id != null ? this.categoryEntry.id : this.categoryEntry.shortName);

            this.ringOperation = new ColorRingOrder(
                    paramEveCategoryEntry);
        }
        this.ringOperation.downloadAndSetRing(this.activity, paramInt);
    }

    /**
     * The public setters below differ only in the type code they pass: 0, 1, 2 or 4.
     */
    public void setAsDefaultRing(EveCategoryEntry paramEveCategoryEntry) {
        setRingOfType(paramEveCategoryEntry, 0);
    }

    public void clearNewFlag(EveCategoryEntry paramEveCategoryEntry) {
        if (paramEveCategoryEntry == null) {
            return;
        }
        paramEveCategoryEntry.newFlag = false;
    }

    public void setToPhoneRing(EveCategoryEntry paramEveCategoryEntry) {
        setRingOfType(paramEveCategoryEntry, 1);
    }

    public void setToSMSRing(EveCategoryEntry paramEveCategoryEntry) {
        setRingOfType(paramEveCategoryEntry, 2);
    }

    public void setToAlarmRing(EveCategoryEntry paramEveCategoryEntry) {
        setRingOfType(paramEveCategoryEntry, 4);
    }

    /**
     * Toggles preview playback for the entry.
     */
    public void previewRing(EveCategoryEntry paramEveCategoryEntry) {
        if ((this.ringOperation != null)
                && (!paramEveCategoryEntry.getId().equalsIgnoreCase(
                this.ringOperation.ringId)))
            this.ringOperation = null;
        if (this.ringOperation == null) {
            if (this.categoryEntry != null)
                paramEveCategoryEntry.parentId = (this.categoryEntry.id != null ? this.categoryEntry.id : this.categoryEntry.shortName);

            this.ringOperation = new ColorRingOrder(
                    paramEveCategoryEntry);
        }
        // The playing-song check runs before any requirement, so stopping works offline. Entry ids
        // must parse as a long.
        if (MusicUtils.getCurrentSongId() == Long
                .parseLong(paramEveCategoryEntry.getId()))
            try {
                // Returns after stopping. If stop throws, the exception is printed and the method
                // ends without starting playback.
                MusicUtils.playbackService.stop();
                return;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        else if ((paramEveCategoryEntry.resolveLocalPath())
                || (Helper.isNetworkAvailable()))
            if (Helper.hasSdCard())
                if ((paramEveCategoryEntry.resolveLocalPath())
                        || (!Helper.isStorageFull())) {
                    // Otherwise playback needs a local file or a network connection, then an SD
                    // card, then a local file or free storage, and each unmet need shows its own
                    // alert in that order. The preview event's source is the category id or,
                    // failing that, the short name, else empty.
                    String entry_from = "";
                    if (this.categoryEntry != null) {
                        if (this.categoryEntry.id != null && this.categoryEntry.id.length() > 0) {
                            entry_from = this.categoryEntry.id;
                        } else if (this.categoryEntry.shortName != null
                                && this.categoryEntry.shortName.length() > 0) {
                            entry_from = this.categoryEntry.shortName;
                        }
                    }
                    String id = paramEveCategoryEntry != null ? paramEveCategoryEntry.id : "";
                    StatEvents.onPreview(this.activity, id, entry_from, AppContext.channel);
                    // If binding has not produced a service yet, nothing plays on this tap.
                    if (MusicUtils.playbackService == null)
                        MusicUtils.bindToService(this.activity);
                    if (MusicUtils.playbackService != null) {
                        this.ringWrapper = new RingWrapper(
                                paramEveCategoryEntry);
                        try {
                            MusicUtils.playbackService.stop();
                            MusicUtils.playbackService
                                    .setRing(this.ringWrapper);
                            MusicUtils.playbackService.play();
                            this.adapter.notifyDataSetChanged();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    DialogUtils
                            .showAlert(
                                    this.activity,
                                    "存储卡空间已满",
                                    "手机的存储卡空间已满，请清理空间后再重新点击试听!",
                                    "确定");
                }
            else {
                DialogUtils.showAlert(this.activity,
                        "SD卡不存在", "请检查SD卡是否已插入!", "确定");
            }
        else {
            DialogUtils.showAlert(this.activity,
                    "网络未连接", "请先连接网络后再重新点击试听!", "确定");
        }
    }

    /**
     * Reuses or rebuilds the helper, setting parentId on a new one, and shows its ringtone dialog.
     */
    private void applyRingOption(EveCategoryEntry entry) {
        if ((this.ringOperation != null)
                && (!entry.getId().equalsIgnoreCase(this.ringOperation.ringId)))
            this.ringOperation = null;
        if (this.ringOperation == null) {
            if (this.categoryEntry != null)
                entry.parentId = (this.categoryEntry.id != null ? this.categoryEntry.id : this.categoryEntry.shortName);

            this.ringOperation = new ColorRingOrder(entry);
        }
        this.ringOperation.showSetRingtoneDialog(this.activity);
    }

    /**
     * Reuses or rebuilds the helper without setting parentId, then calls its shareRing.
     */
    private void applyAlarmOption(EveCategoryEntry paramEveCategoryEntry) {
        if ((this.ringOperation != null)
                && (!paramEveCategoryEntry.getId().equalsIgnoreCase(
                this.ringOperation.ringId)))
            this.ringOperation = null;
        if (this.ringOperation == null)
            this.ringOperation = new ColorRingOrder(
                    paramEveCategoryEntry);
        this.ringOperation.shareRing(this.activity);
    }

    /**
     * With a local file, the helper adds it to the ring box. Without one, the ring is saved
     * through Helper.saveRing, a save event is logged, and the entry is stored in the database.
     */
    private void saveRingLocally(EveCategoryEntry entry) {
        if (entry.resolveLocalPath()) {
            if ((this.ringOperation != null)
                    && (!entry.getId().equalsIgnoreCase(this.ringOperation.ringId)))
                this.ringOperation = null;
            if (this.ringOperation == null) {
                if (this.categoryEntry != null)
                    entry.parentId = (this.categoryEntry.id != null ? this.categoryEntry.id : this.categoryEntry.shortName);

                this.ringOperation = new ColorRingOrder(entry);
            }
            this.ringOperation.addToRingBox(this.activity);
        } else {
            // The category source is the category id when non-null, otherwise the short name; it
            // is empty when there is no category.
            String category = "";
            Helper.saveRing(this.activity, new RingWrapper(entry));
            if (this.categoryEntry != null) {
                if (this.categoryEntry.getId() != null) {
                    category = categoryEntry.getId();
                } else {
                    category = categoryEntry.getShortName();
                }
            }
            StatEvents.onSave(this.activity, entry.getId(), category, entry.getName(), entry.getSinger());
            entry.parentId = category;
            AppContext.getInstance().getDatabase().addEntry(entry);
        }
    }

    /**
     * The constructor's receiver registration is undone only here, so the host must call this once
     * when done. A second call makes unregisterReceiver throw.
     */
    public void release() {
        if (this.adapter != null)
            this.adapter.unregisterExitReceiver();
        if (this.categoryGridView != null)
            this.categoryGridView.refreshAdapter();
        this.activity.unregisterReceiver(this.actionReceiver);
    }

    public void setScrollScreen(EveScrollScreen paramEveScrollScreen) {
        this.scrollScreen = paramEveScrollScreen;
    }

    /**
     * Downloads one entry's image to its extraInfo path in the background through
     * updateTrackWithDetails, keyed by file key, id and priority. It then reports to
     * onImageDownloaded on the UI thread. The entry is kept in a field because onPostExecute
     * receives only the result.
     */
    public class DownloadImageTask extends
                                    AsyncTask<EveCategoryEntry, Integer, Boolean> {
        private EveCategoryEntry entry;

        @Override
        public Boolean doInBackground(
                EveCategoryEntry[] params) {
            return Boolean.valueOf(downloadImage(params));
        }

        @Override
        public void onPostExecute(Boolean result) {
            onImageDownloadResult(result);
        }

        public Boolean downloadImage(EveCategoryEntry[] params) {
            this.entry = params[0];
            EveOnlineApiImpl localEveOnlineApi = new EveOnlineApiImpl();
            if (localEveOnlineApi.updateTrackWithDetails(this.entry.getFileKey(), this.entry.getId(),
                    "", this.entry.getPriority(), this.entry.getExtraInfo()))
                return Boolean.valueOf(true);
            return Boolean.valueOf(false);
        }

        public void onImageDownloadResult(Boolean result) {
            if (result.booleanValue())
                Logger.debug("EveOnlineListView",
                        "DownloadImage success, imageFile=" + this.entry.getExtraInfo());
            else
                Logger.debug("EveOnlineListView", "DownloadImage failed, imageFile="
                        + this.entry.getExtraInfo());
            onImageDownloaded(this.entry, result.booleanValue());
        }
    }

    /**
     * Fetches the next page for a category in the background into its own results list.
     * onPostExecute hands the success flag and results to onMoreResult.
     */
    private class LoadMoreTask extends AsyncTask<EveCategoryEntry, Integer, Boolean> {
        private ArrayList<EveCategoryEntry> results = new ArrayList();
        private EveCategoryEntry entry;

        @Override
        public Boolean doInBackground(
                EveCategoryEntry[] params) {
            return Boolean.valueOf(loadMoreEntries(params));
        }

        @Override
        public void onPostExecute(Boolean result) {
            onLoadMoreResult(result);
        }

        public Boolean loadMoreEntries(EveCategoryEntry[] params) {
            this.entry = params[0];
            MusicApi localEveOnlineApi = new EveOnlineApiImpl();
            boolean success = false;
            // The API call depends on the entry: search entries query by name, entries with a
            // short name query by it, and the rest query by type, file key and id.
            if (this.entry.getType().equalsIgnoreCase("search")) {
                success = localEveOnlineApi.insertCategoryItems(this.entry.getName(),
                        this.entry.getPage(), this.results);
                // For search, whether another page exists comes from the API's isLoggedIn()
                // result.
                this.entry.setNextPage(localEveOnlineApi.isLoggedIn());
            } else if (this.entry.getShortName() != null) {
                success = localEveOnlineApi.insertCategoryItemFull(
                        this.entry.getShortName(), this.entry.getPage(),
                        false, this.results, this.entry);
            } else {
                success = localEveOnlineApi.updateTrackFull(this.entry.getType(),
                        this.entry.getFileKey(), this.entry.getId(),
                        this.entry.getPage(), false, this.results, this.entry);
            }
            return success;
        }

        public void onLoadMoreResult(Boolean result) {
            onMoreResult(result.booleanValue(), this.results);
        }
    }

    /**
     * As a static nested class it keeps no reference to the view, only the activity. It fetches a
     * tapped entry's contents through LoadingTask and opens a screen for them.
     */
    public static class QueryCategoryTask extends LoadingTask {
        EveCategoryEntry entry;
        ArrayList<EveCategoryEntry> results = new ArrayList();
        MusicApi api = new EveOnlineApiImpl();
        private Activity activity;

        public QueryCategoryTask(Activity paramActivity, int paramInt1,
                                 int paramInt2) {
            super(paramActivity, paramInt1, paramInt2);
            this.activity = paramActivity;
        }

        @Override
        public void onSuccess(Object result) {
            onQueryResult((Boolean) result);
        }

        @Override
        public Object doInBackground(Object[] paramArrayOfParams) {
            return queryEntries((EveCategoryEntry[]) paramArrayOfParams);
        }

        /**
         * Uses the same choice as LoadMoreTask but has no search branch, so every entry is fetched
         * by short name or by type, file key and id.
         */
        public Boolean queryEntries(EveCategoryEntry[] paramArrayOfParams) {
            boolean b = false;
            this.entry = paramArrayOfParams[0];
            if (this.entry.getShortName() != null) {
                b = api.insertCategoryItemFull(this.entry.getShortName(),
                        this.entry.getPage(), false, this.results, this.entry);
            } else {
                b = api.updateTrackFull(this.entry.getType(),
                        this.entry.getFileKey(), this.entry.getId(),
                        this.entry.getPage(), false, this.results, this.entry);
            }
            return Boolean.valueOf(b);
        }

        @Override
        public void onCancelled() {
            Logger.info("EveOnlineListView", "QueryCategoryLoadingDialog,onCancelled");
        }

        /**
         * A successful query with no rows only toasts "empty", and a failed query toasts a network
         * error.
         */
        public void onQueryResult(Boolean result) {
            if (result.booleanValue()) {
                if (results.size() == 0) {
                    CustomToast.makeToast(this.activity, "查询结果为空", 0).show();
                } else {
                    // Kind 2 entries with no flags are sorted by toString ignoring case, so "beta"
                    // comes after "Alpha".
                    if ((this.entry != null) && (this.entry.getKind() == 2) && (this.entry.getFlags() == 0)) {
                        Collections.sort(this.results, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareEntries((EveCategoryEntry) o1, (EveCategoryEntry) o2);
                            }

                            public int compareEntries(EveCategoryEntry lhs,
                                                      EveCategoryEntry rhs) {
                                return lhs.toString().compareToIgnoreCase(
                                        rhs.toString());
                            }
                        });
                    }
                    // A theme result (flag 0x40) needs at least three songs, passed in order as
                    // ring, notification and alarm entries. A theme with fewer results cancels the
                    // API and shows a failure toast. Any other result opens EveOnlineListActivity.
                    if ((results.size() >= 3)
                            && ((this.entry.getFlags() & 0x40) == 64)) {
                        Intent intent = new Intent();
                        intent.setClass(AppContext.getContext(),
                                EveThemeDetailActivity.class);
                        intent.putExtra("theme_desc", entry.getDesc());
                        intent.putExtra("theme_title", entry.name);
                        intent.putExtra("theme_image", entry.getExtraInfo());
                        intent.putExtra("theme_online_flag", true);
                        intent.putExtra("entry_ring", results.get(0));
                        intent.putExtra("entry_notify", results.get(1));
                        intent.putExtra("entry_alarm", results.get(2));
                        this.activity.startActivity(intent);
                    } else if ((this.entry.getFlags() & 0x40) == 64) {//bit6 is theme flag
                        this.api.cancel();
                        CustomToast
                                .makeToast(this.activity,
                                        "获取主题歌曲失败，请尝试其它主题！", 0)
                                .show();
                    } else {
                        EveOnlineListActivity.start(this.activity, entry,
                                results);
                    }
                    this.results.clear();
                    this.results = null;
                }
            } else {
                CustomToast.makeToast(this.activity,
                        "获取列表失败，请检查网络或稍后再试", 0).show();
            }
        }
    }

    /**
     * Reports a previewed ring in the background with its id, parentId and shortName, which action
     * 0 copies from the category just before.
     */
    private class RingOrderTask extends AsyncTask {
        private EveCategoryEntry entry;

        @Override
        public Object doInBackground(Object[] params) {
            return submitRingOrder((EveCategoryEntry[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onSubmitResult((Boolean) result);
        }

        public Boolean submitRingOrder(EveCategoryEntry[] params) {
            this.entry = params[0];
            EveOnlineApiImpl localEveOnlineApi = new EveOnlineApiImpl();
            boolean bool = localEveOnlineApi.updateTrack(this.entry.id, this.entry.parentId, this.entry.shortName);
            if (bool) {
                return Boolean.valueOf(true);
            }
            return Boolean.valueOf(false);
        }

        public void onSubmitResult(Boolean result) {
        }
    }
}
