/*
 * Declares a contract with no behaviour of its own for operations on category lists, track files
 * and paths, suggestions, downloads, notifications and session state, plus five int result-code
 * constants. 38 of its 54 methods return a boolean or Boolean, and the rest return a String, an
 * int or nothing. Each implementation decides what every method does, including how it treats null
 * or missing paths. Nothing here fixes an order of calls, though initialize and registerListener
 * take a Context.
 */
package com.alnoto.nemo.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

/**
 * 铃声数据操作接口
 */
public interface MusicApi {

    /**
     * Returns a boxed Boolean, unlike most methods here, so an implementation may return null
     * besides true and false; unboxing it without a null check would throw.
     */
    public Boolean saveCategoryList(ArrayList<EveCategoryEntry> list, String folderPath);

    public String getVersion();

    public boolean checkTrackStatus(String packageName, int ts, final String imsi);

    /**
     * A final modifier on an abstract method's parameter binds neither callers nor
     * implementations; an implementation may declare the same parameter non-final.
     */
    public boolean hasSubscription(final String imsi);

    public boolean isExisting(String path);

    public boolean updateCategoryList(int index, ArrayList<EveCategoryEntry> list);

    public String getCurrentUser();

    public boolean registerListener(Context context, VersionInfo info);

    public boolean initialize(Context context);

    public boolean setVolume(String folderPath, int volume, int songVolume);

    public boolean addTrackToList(String folderPath, int type, String filePath);

    public boolean insertCategoryItems(String rootPath, int startIndex, ArrayList<EveCategoryEntry> list);

    public boolean insertCategoryItem(String rootPath, int startIndex, ArrayList<EveCategoryEntry> list, final EveCategoryEntry entry);

    public boolean insertCategoryItemFull(String rootPath, int startIndex, boolean allowedInDir, ArrayList<EveCategoryEntry> list, final EveCategoryEntry entry);

    public boolean addEntry(String rootPath, EveCategoryEntry entry);

    public boolean startDownload(String localPath, ColorRingOrder ring);

    public boolean renameFile(String folderPath, String fileName);

    public boolean setTagValue(String filePath, String tag, int count);

    public boolean updateTrack(String folderPath, String fileName, String singer);

    public boolean updateTrackWithDetails(String folderPath, String fileName, String type, int count, String singer);

    /**
     * startIndex is a String here, whereas the insert and remove methods above take it as an int,
     * so callers must format the index themselves.
     */
    public boolean updateTrackFull(String rootPath, String startIndex, String type, int count, boolean allowedInDir, ArrayList<EveCategoryEntry> list, final EveCategoryEntry entry);

    public boolean saveTrackInfo(String filePath, String musicName, String musicArtist, String producer);

    public boolean deleteFiles(String filePath, String childDir, String[] selectedList);

    public boolean addToCategory(String start, ArrayList<EveCategoryEntry> list);

    public int getStatus();

    public boolean setSuggestions(ArrayList<EveSuggest> list);

    public boolean removeTrack(String filePath, int start, String count);

    public boolean removeTrackFull(String rootPath, int startIndex, boolean allowedInDir, ArrayList<EveCategoryEntry> list, final EveCategoryEntry entry);

    public boolean removeFile(String path, String name);

    public boolean removeEntry(String rootPath, String startIndex, String list);

    public boolean moveEntry(ArrayList<EveCategoryEntry> fromList, final EveCategoryEntry entry, String path, String toPath);

    public boolean setSuggestionsVisible(ArrayList<EveSuggest> list, final boolean stat);

    public boolean setSelectedItems(final String[] list, final boolean stat);

    public int getErrorCode(String msg);

    public String buildMediaPath(String param1,String param2,String param3, final String param4);

    /**
     * Boxed Boolean again, as are isFavorite, isSupportedFormat and isDownloaded, so null handling
     * applies to all four.
     */
    public Boolean checkWritable(String fullPath, String rootDir);

    public Boolean isFavorite(final String trackName);

    public String readText(String data);

    public boolean isConnected(final String nativeString);

    public String findCategory(String category, String param2);

    public String fetchTitle(final String nativeString);

    public Boolean isSupportedFormat(final String fileName);

    public Boolean isDownloaded(final String fileName, final String variantType);

    public String combinePath(String param1, String param2);

    /**
     * Returns void, as cancel does, so the caller gets no outcome back.
     */
    public void clearCache();

    public String getLinkForActivity(Activity param1, String param2, String param3);

    public String getLocalPath(Context context, String dirType);

    public String getRawContent(String path);

    public String buildSearchUrl(String filePath, String nameKey, String param2, String param3, String param4);

    public String encodeUrl(String data);

    public boolean matchesName(String str1, String str2, String str3);

    public boolean isLoggedIn();

    public boolean updateNotification(int id, NotificationEntry entry);

    public void cancel();


    /**
     * Interface fields are implicitly public static final compile-time constants inlined into
     * callers, so changing a value requires recompiling code that uses it. The values run from 1
     * down to -3, with only CODE_OK positive and CODE_NONE zero, so a sign test separates OK, none
     * and the three negative codes.
     */
    public static final int CODE_OK = 1;
    public static final int CODE_NONE = 0;
    public static final int CODE_ERROR = -1;
    public static final int CODE_TIMEOUT = -2;
    public static final int CODE_CANCELLED = -3;
}
