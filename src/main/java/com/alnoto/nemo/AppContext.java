package com.alnoto.nemo;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.database.RingDatabase;
import com.alnoto.nemo.database.RingDatabaseImpl;
import com.alnoto.nemo.download.DownloadJob;
import com.alnoto.nemo.download.DownloadJobManager;
import com.alnoto.nemo.download.DownloadJobRegistry;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.media.ThemeWrapper;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.MusicUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The application object and the hub that the rest of the app reaches through static calls.
 */
public class AppContext extends Application {

    private static AppContext instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static Application getApplication() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    // [store] the ring database, the download queue, the local media scan and the themes
    public static RingDatabase ringDatabase;
    // all five are set once the first media scan has filled tb_song
    public static boolean scanReady, systemReady, systemScanReady, scanFinished, ringsLoaded;
    public static boolean themesLoading;
    public ArrayList<ThemeWrapper> themeList = new ArrayList<ThemeWrapper>();
    private DownloadJobManager downloadJobs;
    private ArrayList<DownloadJob> downloadList;
    private boolean scanning;
    private boolean resumeDownloads;
    private static String savedPath;
    private static Collator collator;

    public RingDatabase getThemeDatabase() {
        synchronized (AppContext.class) {
            if (ringDatabase == null) {
                ringDatabase = new RingDatabaseImpl(this);
            }
        }
        return ringDatabase;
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
            if (scanning || scanFinished) {
                return;
            }
            scanning = true;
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
