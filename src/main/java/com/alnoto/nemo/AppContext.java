package com.alnoto.nemo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.api.UserInfo;
import com.alnoto.nemo.contacts.ContactsManager;
import com.alnoto.nemo.ringbox.RingBoxManager;
import com.alnoto.nemo.service.InitializeService;
import com.alnoto.nemo.util.AppConfig;
import com.alnoto.nemo.util.BitmapCache;
import com.alnoto.nemo.util.ChannelUtils;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.PrefStore;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

import java.util.ArrayList;
import java.util.Calendar;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.alnoto.nemo.database.RingDatabase;
import com.alnoto.nemo.database.RingDatabaseImpl;
import com.alnoto.nemo.download.DownloadJob;
import com.alnoto.nemo.download.DownloadJobManager;
import com.alnoto.nemo.download.DownloadJobRegistry;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.media.ThemeWrapper;
import com.alnoto.nemo.util.MusicUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.Collator;
import java.util.Locale;

/**
 * The application object and the hub that the rest of the app reaches through static calls:
 * settings, resources by name, shared objects, feature switches and the start-up work.
 */
public class AppContext extends Application {

    public static final String TAG = "AppContext";

    public static final boolean DEBUG = false;
    public static boolean debugEnabled = DEBUG;

    /** channel used when the manifest names none */
    public static final String DEFAULT_CHANNEL = "NEMO_GOOGLE";
    /** the distribution channel (manifest meta-data UMENG_CHANNEL), under its three names */
    public static String channel = DEFAULT_CHANNEL;
    public static String channelId = DEFAULT_CHANNEL;
    public static String statChannel = DEFAULT_CHANNEL;

    /** "source" tags of the statistics events */
    public static String defaultSource = "nemo";
    public static String currentSource = defaultSource;
    public static String source = defaultSource;
    public static String statSource = defaultSource;
    public static String sourceChannel = defaultSource;
    public static String downloadSource = defaultSource;

    /** the tab MainActivity opens (-1: its first) */
    public static final int ORIGIN_ONLINE = 1;
    public static int originTab = -1;

    public static boolean bootFlag = true;
    public static boolean isHoneycomb = Build.VERSION.SDK_INT >= 11;
    public static boolean smartBarEnabled = false;
    public static boolean useActionBar = false;
    public static int screenWidth;
    public static int displayWidth;

    /** show the buffering progress of a streamed preview (one switch under five names) */
    public static boolean showDownloadProgress = true;
    public static boolean showBufferingProgress = true;
    public static boolean showBufferProgress = true;
    public static boolean enableProgressDisplay = true;
    public static boolean bufferingEnabled = true;

    /** features: colour rings, the CT ring list, gifts, sharing, ring codes, the catalogue kept to
     *  rings with a carrier id, which carrier API (CM music API / CU wrapper, CU account), offline */
    public static boolean crbtEnabled = true;
    public static boolean ctRingEnabled = true;
    public static boolean presentEnabled = false;
    public static boolean shareEnabled = true;
    public static boolean ringCodeEnabled = false;
    public static boolean restrictedMode = false;
    public static boolean useMusicApi = false;
    public static boolean useWrapperApi = true;
    public static boolean useCuAccount = true;
    public static boolean offlineMode = false;

    /** push notifications: none before this date, nor before notifyDelay periods after the first start */
    public static Calendar notifyStartDate = Calendar.getInstance();
    public static long notifyDelay = 3;
    public static String notificationChannelName = "下载";

    public static int workMode;

    public static RingBoxManager ringBox;
    public static ContactsManager contactsManager;

    /** the user's ordered online categories: one list read under five names */
    public ArrayList<EveCategoryEntry> onlineCategories = new ArrayList<EveCategoryEntry>();
    public ArrayList<EveCategoryEntry> orderCategories = onlineCategories;
    public ArrayList<EveCategoryEntry> categoryEntries = onlineCategories;
    public ArrayList<EveCategoryEntry> orderedCategories = onlineCategories;
    public ArrayList<EveCategoryEntry> existingCategories = onlineCategories;

    private static final String PREF_FIRST_INIT_TIME = "first_init_time";

    private static AppContext instance;
    private static BitmapCache bitmapCache;
    private static boolean backgroundStarted;

    static {
        notifyStartDate.set(2013, Calendar.JANUARY, 1, 0, 0, 0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        backgroundStarted = false;
        screenWidth = displayWidth = getResources().getDisplayMetrics().widthPixels;
        channel = channelId = statChannel = ChannelUtils.getChannelOrDefault(this, DEFAULT_CHANNEL);
        PrefStore prefs = new PrefStore(this);
        if (prefs.getLong(PREF_FIRST_INIT_TIME, 0) == 0) {
            prefs.putLong(PREF_FIRST_INIT_TIME, System.currentTimeMillis()).commit();
        }
        AppConfig.applyServerSetting();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(settingListener);
        // a process started by the boot alarm or a notification needs the folders too
        StorageConfig.setupDirectories(this);
    }

    // kept here: the preferences hold their listeners weakly
    private final SharedPreferences.OnSharedPreferenceChangeListener settingListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    if ("nemo_server_url".equals(key)) {
                        AppConfig.applyServerSetting();
                    }
                }
            };

    public static AppContext getInstance() {
        return instance;
    }

    public static Application getApplication() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /** a setting: the default SharedPreferences value of that name if set, else the string resource of that name */
    public static String getSetting(String name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        String value = prefs.getString(name, null);
        if (value != null && value.length() > 0) {
            return value;
        }
        int id = getStringId(name);
        return id == 0 ? null : instance.getString(id);
    }

    // ---------------------------------------------------------------- units

    public static float dpToPx(float dp) {
        return dp * instance.getResources().getDisplayMetrics().density;
    }

    public static float dipToPx(float dp) {
        return dpToPx(dp);
    }

    // ---------------------------------------------------------------- resources by name

    private static int identifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getViewId(String name) {
        return identifier(instance, name, "id");
    }

    public static int getIdRes(String name) {
        return getViewId(name);
    }

    public static int getResourceId(String name) {
        return getViewId(name);
    }

    public static int getIdResId(String name) {
        return getViewId(name);
    }

    public static int getIdResId(Context context, String name) {
        return identifier(context, name, "id");
    }

    public static int getLayoutId(String name) {
        return identifier(instance, name, "layout");
    }

    public static int getLayoutRes(String name) {
        return getLayoutId(name);
    }

    public static int getLayoutResId(String name) {
        return getLayoutId(name);
    }

    public static int getLayoutResId(Context context, String name) {
        return identifier(context, name, "layout");
    }

    public static int getStringId(String name) {
        return identifier(instance, name, "string");
    }

    public static int getStringIdentifier(String name) {
        return getStringId(name);
    }

    public static int getStringResId(String name) {
        return getStringId(name);
    }

    public static int getStringResId(Context context, String name) {
        return identifier(context, name, "string");
    }

    /** the text of the string resource of that name ("" if there is none) */
    public static String getString(String name) {
        int id = getStringId(name);
        return id == 0 ? "" : instance.getString(id);
    }

    public static int getDrawableRes(String name) {
        return identifier(instance, name, "drawable");
    }

    public static int getDrawableResId(Context context, String name) {
        return identifier(context, name, "drawable");
    }

    public static int getColorRes(String name) {
        return identifier(instance, name, "color");
    }

    public static int getColorId(String name) {
        return getColorRes(name);
    }

    public static int getColorResId(Context context, String name) {
        return identifier(context, name, "color");
    }

    public static int getStyleResId(Context context, String name) {
        return identifier(context, name, "style");
    }

    public static int getStyleableResId(Context context, String name) {
        return identifier(context, name, "styleable");
    }

    // ---------------------------------------------------------------- theme

    /** the app's theme: style "AppTheme", else the one the manifest gives the application */
    public int getThemeResId() {
        int id = getStyleResId(this, "AppTheme");
        return id != 0 ? id : getApplicationInfo().theme;
    }

    /** gives a view tree without a background the window background of the activity's theme */
    public static void applySkin(Activity activity, View view) {
        if (view == null || view.getBackground() != null) {
            return;
        }
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        try {
            view.setBackground(a.getDrawable(0));
        } finally {
            a.recycle();
        }
    }

    public static void applyThemeToRoot(Activity activity, ViewGroup root) {
        applySkin(activity, root);
    }

    // ---------------------------------------------------------------- shared objects

    public static synchronized BitmapCache getBitmapCache() {
        if (bitmapCache == null) {
            bitmapCache = new BitmapCache(Runtime.getRuntime().maxMemory() / 8);
        }
        return bitmapCache;
    }

    /** the Qiniu uploader; its upload host is the setting upload_server_url */
    public static UploadManager getUploadManager() {
        ServiceAddress host = new ServiceAddress(getSetting("upload_server_url"));
        Configuration config = new Configuration.Builder().zone(new Zone(host, host)).build();
        return new UploadManager(config);
    }

    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static long getFirstInitTime() {
        return new PrefStore(instance).getLong(PREF_FIRST_INIT_TIME, System.currentTimeMillis());
    }

    public static void setWorkMode(int mode) {
        workMode = mode;
    }

    // ---------------------------------------------------------------- start and exit

    /**
     * The work of a start once the permissions are there: the directories, the user's phone info,
     * the statistics service, the local media scan, the ring box (with its receivers), the contacts'
     * rings and the saved order of the online categories. Runs once per start.
     */
    public static synchronized void startBackgroundWork() {
        if (backgroundStarted) {
            return;
        }
        backgroundStarted = true;
        final AppContext app = instance;
        StorageConfig.setupDirectories(app);
        InitializeService.start(app);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread("startBackgroundWork") {
            @Override
            public void run() {
                UserInfo.load(app);
                app.scanMedia();
                RingBoxManager box = RingBoxManager.getInstance(app);
                box.registerRingReceiver();
                ringBox = box;
                contactsManager = ContactsManager.getInstance(app);
                final ArrayList<EveCategoryEntry> saved = app.getThemeDatabase().getFavoriteCategories();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.onlineCategories.isEmpty()) {
                            app.onlineCategories.addAll(saved);
                        }
                    }
                });
                Logger.info(TAG, "startBackgroundWork done");
            }
        }.start();
    }

    /** ends the app's work: screens and adapters that listen for com.alnoto.nemo.ExitApp close */
    public static synchronized void exitApp() {
        if (instance == null) {
            return;
        }
        instance.sendBroadcast(new Intent("com.alnoto.nemo.ExitApp"));
        if (ringBox != null) {
            ringBox.unregisterRingReceiver();
        }
        backgroundStarted = false;
    }

    // [store] the ring database, the download queue, the local media scan and the themes
    public static RingDatabase ringDatabase;
    // all five are set once the first media scan has filled tb_song
    public static volatile boolean scanReady, systemReady, systemScanReady, scanFinished, ringsLoaded;
    public static volatile boolean themesLoading;
    public ArrayList<ThemeWrapper> themeList = new ArrayList<ThemeWrapper>();
    private DownloadJobManager downloadJobs;
    private ArrayList<DownloadJob> downloadList;
    private RingDatabase themeDatabase;
    private volatile boolean scanning, scanned;
    private boolean resumeDownloads;
    private static String savedPath;
    private static Collator collator;

    public synchronized RingDatabase getThemeDatabase() {
        if (themeDatabase == null) {
            themeDatabase = ringDatabase = new RingDatabaseImpl(this);
        }
        return themeDatabase;
    }

    public DownloadJobRegistry getDownloadJobs() {
        return getDownloadManager();
    }

    public DownloadJobRegistry getDatabase() {
        return getDownloadManager();
    }

    public synchronized DownloadJobManager getDownloadManager() {
        if (downloadJobs == null) {
            downloadJobs = new DownloadJobManager(this);
        }
        return downloadJobs;
    }

    // the queue; jobs left unfinished in tb_download come back waiting
    public synchronized ArrayList<DownloadJob> getDownloadList() {
        if (downloadList == null) {
            downloadList = getThemeDatabase().getAllItems();
        }
        return downloadList;
    }

    // EveBaseActivity.onResume: once a screen was left, the next waiting job goes on
    public void pauseDownloads() {
        if (!resumeDownloads) {
            return;
        }
        resumeDownloads = false;
        DownloadJob waiting = null;
        for (DownloadJob job : getDownloadList()) {
            if (job.getState() == DownloadJob.STATE_DOWNLOADING) {
                return;
            }
            if (waiting == null && job.getState() == DownloadJob.STATE_WAITING) {
                waiting = job;
            }
        }
        if (waiting != null) {
            getDownloadJobs().updateJob(waiting);
        }
    }

    // EveBaseActivity.onPause
    public void resumeDownloadsFlag() {
        resumeDownloads = true;
    }

    // fills tb_song from MediaStore's music once; the views wait on isEmpty() and the flags
    public void scanMedia() {
        synchronized (this) {
            if (scanning || scanned) {
                return;
            }
            scanning = true;
            scanReady = systemReady = systemScanReady = scanFinished = ringsLoaded = false;
        }
        final RingDatabase db = getThemeDatabase();
        db.clearRings();
        themesLoading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<RingWrapper> found = new ArrayList<RingWrapper>();
                    for (RingWrapper ring : MusicUtils.getMusicList(AppContext.this)) {
                        if (db.countRingsByName(ring.filePath) == -1) {
                            MusicUtils.fillMetadata(ring);
                            found.add(ring);
                        }
                    }
                    db.insertRings(found);
                    MusicUtils.reloadAllRingtones();
                    loadThemes();
                    scanned = true;
                    scanReady = systemReady = systemScanReady = scanFinished = ringsLoaded = true;
                } catch (RuntimeException e) {
                    Logger.error("AppContext", "media scan failed: " + e);
                } finally {
                    scanning = false;
                    themesLoading = false;
                    db.clearCategories();
                    db.notifyDataChanged();
                }
            }
        }, "MediaScan").start();
    }

    // a theme downloaded but not listed yet is read from its folder
    public ThemeWrapper findTheme(String name) {
        for (ThemeWrapper theme : themeList) {
            if (theme.name != null && theme.name.equals(name)) {
                return theme;
            }
        }
        ThemeWrapper theme = loadTheme(name);
        if (theme != null) {
            themeList.add(theme);
        }
        return theme;
    }

    private void loadThemes() {
        ArrayList<ThemeWrapper> themes = new ArrayList<ThemeWrapper>();
        File[] dirs = StorageConfig.themeDir == null ? null : new File(StorageConfig.themeDir).listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                ThemeWrapper theme = loadTheme(dir.getName());
                if (theme != null) {
                    themes.add(theme);
                }
            }
        }
        themeList = themes;
        themesLoading = false;
        sendBroadcast(new Intent("com.alnoto.nemo.theme.listupdate"));
    }

    // the folder DownloadTask writes: "paths" (image, then the ring, notification and alarm files
    // without extension) and "desc"; a theme whose three rings are not all downloaded is skipped
    private ThemeWrapper loadTheme(String name) {
        if (name == null || StorageConfig.themeDir == null) {
            return null;
        }
        File dir = new File(StorageConfig.themeDir, name);
        try {
            String[] paths = readText(new File(dir, "paths")).split("\n");
            RingWrapper[] rings = new RingWrapper[3];
            File[] files = dir.listFiles();
            for (int i = 0; i < 3 && paths.length > i + 1; i++) {
                for (File file : files) {
                    String path = file.getAbsolutePath();
                    if (path.startsWith(paths[i + 1] + ".")) {
                        rings[i] = getThemeDatabase().findRingByName(path);
                    }
                }
            }
            if (rings[0] == null || rings[1] == null || rings[2] == null) {
                return null;
            }
            return new ThemeWrapper(name, paths[0], readText(new File(dir, "desc")), rings[0], rings[1], rings[2]);
        } catch (IOException e) {
            return null;
        }
    }

    private static String readText(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        return new String(bytes, "UTF-8");
    }

    public ThemeWrapper findLocalTheme(String name) {
        return findTheme(name);
    }

    public ThemeWrapper findByName(String name) {
        return findTheme(name);
    }

    public static Bitmap loadBitmap(String path) {
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    public static void setSavedPath(String path) {
        savedPath = path;
    }

    public static String getSavedPath() {
        return savedPath;
    }

    // the MediaStore uri of the ring at the saved path
    public static Uri getRingtoneUri() {
        RingWrapper ring = MusicUtils.queryRingWrapper(getContext(), savedPath);
        return ring == null ? null : Uri.parse(ring.contentUri);
    }

    public static String getCurrentRingtonePath() {
        return MusicUtils.currentRingtone == null ? null : MusicUtils.currentRingtone.filePath;
    }

    public static synchronized Collator getCollator() {
        if (collator == null) {
            collator = Collator.getInstance(Locale.CHINA);
        }
        return collator;
    }
}
