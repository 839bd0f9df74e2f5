package com.alnoto.nemo.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.EveContactsAddActivity;
import com.alnoto.nemo.activity.LauncherActivity;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.ringbox.RingBoxManager;
import com.alnoto.nemo.widget.CustomToast;
import com.alnoto.nemo.service.EveDownloadService;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Files, storage and network state, song paths, ring setting and sharing.
 *
 * Song files are "<artist> - <name><ext>" in StorageConfig.downloadDir (MusicUtils.fillMetadata
 * reads them back the same way); the rings of a theme are in StorageConfig.themeDir/<theme>/, with
 * the theme's song paths in its file "paths" (one a line) and its title in its file "desc".
 */
public class Helper {

    private static final String TAG = "Helper";

    /** app key sent with the carrier login requests (HttpCaller) */
    public static String appIdMain = "nemo";

    /** audio formats a downloaded song may have, the usual first */
    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".aac", ".m4a", ".wav", ".amr", ".ogg"};

    /** below this many free MB of external storage nothing more is downloaded */
    private static final long LOW_STORAGE_MB = 10;

    // ---------------------------------------------------------------- files

    public static boolean fileExists(String path) {
        return path != null && path.length() > 0 && new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /** deletes everything below dir, dir itself stays */
    public static void deleteFilesInDir(String dir) {
        if (dir == null) {
            return;
        }
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteFilesInDir(f.getAbsolutePath());
            }
            f.delete();
        }
    }

    public static void deleteTheme(String themeName) {
        if (themeName == null || StorageConfig.themeDir == null) {
            return;
        }
        String dir = StorageConfig.themeDir + "/" + themeName;
        deleteFilesInDir(dir);
        new File(dir).delete();
    }

    public static void copyFile(String src, String dst) {
        if (!fileExists(src) || dst == null) {
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            Logger.error(TAG, "copyFile failed, " + e.getMessage());
        } finally {
            close(in);
            close(out);
        }
    }

    public static long fileLength(String path) {
        return path == null ? 0 : new File(path).length();
    }

    public static void writePathsToFile(String dir, ArrayList<String> paths) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String p : paths) {
            sb.append(p).append('\n');
        }
        writeText(new File(dir, "paths"), sb.toString());
    }

    public static void writeDescToFile(String dir, String desc) throws IOException {
        writeText(new File(dir, "desc"), desc == null ? "" : desc);
    }

    private static void writeText(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            w.write(text);
        } finally {
            w.close();
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---------------------------------------------------------------- storage and network

    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean hasSdCard() {
        return isSdCardMounted();
    }

    public static long getAvailableStorageMb() {
        if (!isSdCardMounted()) {
            return 0;
        }
        return Environment.getExternalStorageDirectory().getUsableSpace() / (1024 * 1024);
    }

    public static boolean isStorageLow() {
        return getAvailableStorageMb() < LOW_STORAGE_MB;
    }

    public static boolean isStorageFull() {
        return getAvailableStorageMb() < 1;
    }

    public static boolean isNetworkConnectingOrConnected() {
        NetworkInfo info = EveDownloadService.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    public static boolean isNetworkConnected() {
        NetworkInfo info = EveDownloadService.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable() {
        return isNetworkConnected();
    }

    // ---------------------------------------------------------------- song paths

    /** the extension of the audio file an url names, with its dot (".mp3" when there is none) */
    public static String getAudioExtension(String url) {
        if (url != null) {
            String path = url;
            int q = path.indexOf('?');
            if (q >= 0) {
                path = path.substring(0, q);
            }
            int slash = path.lastIndexOf('/');
            int dot = path.lastIndexOf('.');
            if (dot > slash && dot < path.length() - 1) {
                return path.substring(dot).toLowerCase(Locale.US);
            }
        }
        return ".mp3";
    }

    private static String songFileName(String name, String artist) {
        return (artist == null ? "" : artist) + " - " + name;
    }

    public static String buildSongPath(String name, String artist, String ext) {
        return buildSongPathOption(name, artist, ext, false);
    }

    /** with mkdirs set, the download directory is created first */
    public static String buildSongPathOption(String name, String artist, String ext, boolean mkdirs) {
        if (StorageConfig.downloadDir == null || name == null) {
            return null;
        }
        if (mkdirs) {
            new File(StorageConfig.downloadDir).mkdirs();
        }
        return StorageConfig.downloadDir + "/" + songFileName(name, artist) + ext;
    }

    /** path of a theme's ring without its extension */
    public static String buildSongPathDir(String group, String name, String singer) {
        return StorageConfig.themeDir + "/" + group + "/" + songFileName(name, singer);
    }

    public static String buildSongPathWithExt(String group, String name, String singer, String ext) {
        return buildSongPathDir(group, name, singer) + ext;
    }

    public static String findSongPath(String group, String name, String singer) {
        if (StorageConfig.themeDir == null) {
            return null;
        }
        return findAnyFormat(buildSongPathDir(group, name, singer));
    }

    public static String findSongPathAnyFormat(String name, String singer) {
        if (StorageConfig.downloadDir == null || name == null) {
            return null;
        }
        return findAnyFormat(StorageConfig.downloadDir + "/" + songFileName(name, singer));
    }

    /** a full song of that name in the music directory */
    public static String findFullTrackPath(String name, String singer) {
        if (StorageConfig.musicDir == null || name == null) {
            return null;
        }
        return findAnyFormat(StorageConfig.musicDir + "/" + songFileName(name, singer));
    }

    private static String findAnyFormat(String pathWithoutExt) {
        for (String ext : AUDIO_EXTENSIONS) {
            String path = pathWithoutExt + ext;
            if (new File(path).isFile()) {
                return path;
            }
        }
        return null;
    }

    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1fK", bytes / 1024.0);
        } else {
            return String.format(Locale.US, "%.1fM", bytes / (1024.0 * 1024.0));
        }
    }

    public static String formatSize(long bytes) {
        return formatFileSize(bytes);
    }

    // ---------------------------------------------------------------- rings

    /**
     * Sets the media-store song as the rings the flags name (MusicUtils.FLAG_*); FLAG_CONTACT opens
     * the contact picker, which gives it to the contacts chosen there.
     */
    public static void setAsRingtone(Activity activity, int flags, long mediaStoreId, String name) {
        if ((flags & MusicUtils.FLAG_CONTACT) != 0) {
            Intent intent = new Intent(activity, EveContactsAddActivity.class);
            intent.putExtra("type", flags);
            intent.putExtra("media_store_id", mediaStoreId);
            activity.startActivity(intent);
            flags &= ~MusicUtils.FLAG_CONTACT;
        }
        if (flags != 0) {
            Logger.info(TAG, "setAsRingtone " + name + " flags=" + flags);
            MusicUtils.setAllRingtones(activity, mediaStoreId, true, flags);
        }
    }

    public static void addToRingBox(Activity activity, RingWrapper ring) {
        RingBoxManager box = ringBox(activity);
        if (box.containsRing(ring)) {
            CustomToast.makeToast(activity, "铃声\"" + ring.title + "\"已在铃声盒中", Toast.LENGTH_SHORT).show();
        } else if (box.addRing(ring)) {
            CustomToast.makeToast(activity, "已将\"" + ring.title + "\"加入铃声盒", Toast.LENGTH_SHORT).show();
        } else {
            CustomToast.makeToast(activity, "铃声盒已满, 请先移除一些铃声", Toast.LENGTH_SHORT).show();
        }
    }

    /** keeps an online ring (not downloaded yet) in the ring box, or updates the one kept there */
    public static void saveRing(Activity activity, RingWrapper ring) {
        RingBoxManager box = ringBox(activity);
        if (box.containsRing(ring)) {
            AppContext.getInstance().getThemeDatabase().saveRing(ring);
            CustomToast.makeToast(activity, "铃声\"" + ring.title + "\"已在铃声盒中", Toast.LENGTH_SHORT).show();
        } else {
            addToRingBox(activity, ring);
        }
    }

    private static RingBoxManager ringBox(Context context) {
        if (AppContext.ringBox == null) {
            AppContext.ringBox = RingBoxManager.getInstance(context.getApplicationContext());
        }
        return AppContext.ringBox;
    }

    // ---------------------------------------------------------------- launcher and sharing

    public static void createShortcut(Activity activity) {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setComponent(new ComponentName(activity, LauncherActivity.class));
        String name = activity.getString(R.string.app_name);
        if (Build.VERSION.SDK_INT >= 26) {
            ShortcutManager sm = activity.getSystemService(ShortcutManager.class);
            if (sm != null && sm.isRequestPinShortcutSupported()) {
                ShortcutInfo info = new ShortcutInfo.Builder(activity, "launcher")
                        .setShortLabel(name)
                        .setIcon(Icon.createWithResource(activity, R.drawable.ic_launcher))
                        .setIntent(launch)
                        .build();
                sm.requestPinShortcut(info, null);
            }
        } else {
            Intent add = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            add.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            add.putExtra("duplicate", false);
            add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
            add.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(activity, R.drawable.ic_launcher));
            activity.sendBroadcast(add);
        }
        CustomToast.makeToast(activity, "已创建桌面快捷方式", Toast.LENGTH_SHORT).show();
    }

    /** the app of a platform, if one is installed */
    private static String sharePackage(Context context, SHARE_MEDIA platform) {
        String pkg = null;
        if (platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
            pkg = "com.tencent.mm";
        } else if (platform == SHARE_MEDIA.QQ) {
            pkg = "com.tencent.mobileqq";
        } else if (platform == SHARE_MEDIA.QZONE) {
            pkg = "com.qzone";
        } else if (platform == SHARE_MEDIA.SINA) {
            pkg = "com.sina.weibo";
        }
        if (pkg != null && context.getPackageManager().getLaunchIntentForPackage(pkg) == null) {
            pkg = null;
        }
        return pkg;
    }

    private static void shareText(Activity activity, SHARE_MEDIA platform, String subject, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (subject != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        send.putExtra(Intent.EXTRA_TEXT, text);
        String pkg = sharePackage(activity, platform);
        if (pkg != null) {
            send.setPackage(pkg);
            activity.startActivity(send);
        } else {
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.app_name)));
        }
    }

    public static void shareApp(Activity activity, SHARE_MEDIA platform, String text) {
        String name = activity.getString(R.string.app_name);
        shareText(activity, platform, name, text + " " + "market://details?id=" + activity.getPackageName());
    }

    public static void shareSong(Activity activity, SHARE_MEDIA platform, String name, String dataUrl,
                                 String url, EveCategoryEntry entry) {
        String singer = entry != null && entry.singer != null ? entry.singer + " - " : "";
        String link = url != null ? url : dataUrl;
        shareText(activity, platform, name, "《" + singer + name + "》 " + (link == null ? "" : link));
    }

    // ---------------------------------------------------------------- text and requests

    public static String getElementValue(Element element, String tag) {
        NodeList list = element.getElementsByTagName(tag);
        if (list == null || list.getLength() == 0) {
            return null;
        }
        return list.item(0).getTextContent();
    }

    /** the text between the first start marker and the end marker after it, or null */
    public static String extractBetween(String s, String start, String end) {
        if (s == null) {
            return null;
        }
        int i = s.indexOf(start);
        if (i < 0) {
            return null;
        }
        i += start.length();
        int j = s.indexOf(end, i);
        return j < 0 ? null : s.substring(i, j);
    }

    /** "?k1=v1&k2=v2..." with the keys sorted and the values URL-encoded; sb receives the same */
    public static String buildQueryString(StringBuilder sb, Map<String, String> params) {
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            sb.append(sb.length() == 0 ? '?' : '&').append(e.getKey()).append('=');
            String v = e.getValue();
            if (v != null) {
                try {
                    sb.append(URLEncoder.encode(v, "UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                    sb.append(v);
                }
            }
        }
        return sb.toString();
    }

    /** MD5 of "k1=v1&k2=v2..." (keys sorted, values as they are); sb receives that text */
    public static String signParams(StringBuilder sb, Map<String, String> params) {
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
        }
        return CryptoHelper.md5(sb.toString());
    }

    /** MD5 of the values joined in order */
    public static String signCallRequest(String[] values) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            sb.append(v == null ? "" : v);
        }
        return CryptoHelper.md5(sb.toString());
    }

    /** the time as yyyyMMddHHmmss */
    public static String currentTimestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
