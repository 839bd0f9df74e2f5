/*
 * Holds app-wide directory paths and a first-use flag in static fields. setupDirectories must run
 * before those paths are read: unless storage read permission is granted it returns early, leaving
 * them null. Otherwise it derives every path, creates the folders, and loads and re-saves firstUse
 * in one preferences file that the two save methods also write.
 */
package com.alnoto.nemo.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.alnoto.nemo.util.Logger;

import java.io.File;

/**
 * 应用目录与配置信息
 */
public class StorageConfig {
    private static final String logTag = "EveSetting";
    private static final String prefsName = "KaolaMusic";
    public static final String firstUsedKey="IsFirstUsed";
    public static String cacheDir;
    public static String downloadDir;
    public static String themeDir;
    public static String cacheFile;
    public static String cacheFile2;
    public static String musicCacheDir;
    public static String musicDir;
    public static String imageDir;
    public static boolean firstUse = true;

    public static void setupDirectories(Context context) {

        // checkSelfPermission returns 0 only when granted; any other result skips everything
        // below, including the firstUse load.
        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") != 0)
            return;

        cacheDir = context.getCacheDir().getAbsolutePath();
        String RingExpertSDLocal = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RingExpert";
        String RingExpertDir = context.getFilesDir().getAbsolutePath() + "/.musiccache";
        imageDir = RingExpertSDLocal + "/.image";
        musicCacheDir = RingExpertSDLocal + "/.musiccache";
        cacheFile = musicCacheDir + "/cache.mp3";
        cacheFile2 = musicCacheDir + "/cache2.mp3";
        downloadDir = RingExpertSDLocal + "/download";
        musicDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/music";
        themeDir = RingExpertSDLocal + "/theme";

        try {
            new File(RingExpertDir).mkdir();
            new File(imageDir).mkdirs();
            new File(musicCacheDir).mkdirs();
            new File(downloadDir).mkdirs();
            new File(themeDir).mkdirs();
            // The .nomedia markers make the media scanner skip these folders; createNewFile just
            // returns false if the file already exists.
            new File(imageDir+"/.nomedia").createNewFile();
            new File(musicCacheDir+"/.nomedia").createNewFile();

        } catch (Exception ex) {

            // Only logged: the path fields stay set even if their folders were not created, and
            // steps after the throwing one are skipped.
            Logger.error(logTag, "create directory failed,"+ex.getLocalizedMessage());
        }

        SharedPreferences settings = context.getSharedPreferences(prefsName, 0);

        //第一次进入
        firstUse = settings.getBoolean(firstUsedKey, firstUse);

        //保存首次使用标志
        saveFirstUsedFlag(context);
    }

    /**
     * Saves whatever firstUse currently holds, so code that changes the public field must call
     * this to persist it.
     */
    public static void saveFirstUsedFlag(Context context) {
    	SharedPreferences settings = context.getSharedPreferences(prefsName, 0);

    	SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(firstUsedKey, firstUse);

        editor.commit();

    }

	/**
	 * Passing firstUsedKey here overwrites the stored flag without updating the static firstUse
	 * field.
	 */
	public static void savePreference(Context context, String name, boolean value) {
    	SharedPreferences settings = context.getSharedPreferences(prefsName, 0);

    	SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(name, value);

        editor.commit();
	}
}
