/*
 * Represents one song or ring, local or online, and converts it between a database Cursor row,
 * ContentValues, a MediaStore audio row and a Parcel. The constructors that take DownloadJob,
 * ColorRingOrder, ToneInfo or EveCategoryEntry mark the item as online by setting onlineFlag to 1
 * and fill it from those sources. loadFromMediaCursor fills a local track and derives its folder,
 * sort key and content URI. Album art loading shares a static bitmap cache and a static set of ids
 * that have no art across all instances. TITLE_ORDER sorts by sortKey, and writeToParcel, CREATOR
 * and readFromParcel must keep one field order.
 */
package com.alnoto.nemo.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.api.ColorRingOrder;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.cmmusic.ToneInfo;
import com.alnoto.nemo.download.DownloadJob;
import com.alnoto.nemo.util.BitmapCache;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.TrackQuery;

import java.io.FileDescriptor;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

public class RingWrapper implements Parcelable {
    public static final String ID_COLUMN = "_id"; // 0: 序号
    /**
     * Starts at -1L; most online constructors parse it from the remote song id, and the ToneInfo
     * one takes it from the caller.
     */
    public long rowId = -1L;
    public static final String MEDIASTORE_ID_COLUMN = "mediastore_id"; // 1: 全盘内歌曲ID
    public long mediaStoreId;
    public static final String TITLE_COLUMN = "title"; // 2: 歌曲名
    public String title;
    public static final String ARTIST_COLUMN = "artist"; // 3: 演唱者
    public String artist;
    public static final String DURATION_COLUMN = "duration"; // 4: 持续时间
    public long duration;
    public static final String FILE_COLUMN = "file"; // 5: 文件路径
    public String filePath;
    public static final String FOLDER_COLUMN = "folder"; // 6: 文件夹
    public String folder;
    public static final String URL_COLUMN = "url"; // 7: URL
    public String url;
    public static final String SORT_KEY_COLUMN = "sort_key"; // 8: 排序字段
    public String sortKey;
    public static final String DATE_ADD_COLUMN = "date_add"; // 9: 添加日期
    public long dateAdded;
    public static final String DATE_PLAYED_COLUMN = "date_played"; // 10: 播放日期
    public long datePlayed;
    public static final String BOOKMARK_COLUMN = "bookmark"; // 11: 书签
    public long bookmark;
    public static final String FAVORITE_COLUMN = "favorite"; // 12: 收藏
    public int favorite;
    public static final String MIME_TYPE_COLUMN = "mime_type"; // 13: 资源类型
    public String mimeType;
    public static final String ONLINE_FLAG_COLUMN = "onlineflag"; // 14: 在线标识
    public int onlineFlag;
    public static final String ONLINE_SONG_ID_COLUMN = "online_songid"; // 15: 在线歌曲ID
    public String onlineSongId;
    public static final String URI_COLUMN = "uri"; // 16: 音频URI
    public String contentUri;
    /**
     * No field from here down to timestamp has a database column; only some of them travel in a
     * Parcel.
     */
    public String note;
    public boolean pinned;
    public boolean hidden;
    public int categoryType;
    public String subtitle;
    public int categoryId = -1;
    public String category;
    public int position;
    public boolean looping;
    public int rating;
    public boolean enabled = true;
    public int playCount = 0;
    public int skipCount = 0;
    public int rank;
    public int weight = 0;
    public int status = 0;

    /**
     * Attaches an arbitrary object that lives only in memory; it is neither put into ContentValues
     * nor written to a Parcel.
     */
    public void setUserData(Object obj) {
        userData = obj;
    }

    public Object getUserData() {
        return userData;
    }

    private Object userData;
    public String fileExtension = ".mp3";
    public String extra;
    public int index = -1;
    public String imagePath;
    public boolean cached = false;
    public long timestamp;
    /**
     * Seventeen column names in the numbered order 0 to 16; loadFromCursor reads them by name, not
     * by position.
     */
    public static final String[] ALL_COLUMNS = new String[] {
        ID_COLUMN, MEDIASTORE_ID_COLUMN, TITLE_COLUMN, ARTIST_COLUMN,
        DURATION_COLUMN, FILE_COLUMN, FOLDER_COLUMN, URL_COLUMN,
        SORT_KEY_COLUMN, DATE_ADD_COLUMN, DATE_PLAYED_COLUMN, BOOKMARK_COLUMN,
        FAVORITE_COLUMN, MIME_TYPE_COLUMN, ONLINE_FLAG_COLUMN, ONLINE_SONG_ID_COLUMN,
        URI_COLUMN
    };
    public static final String[] ID_ONLY_COLUMNS = new String[] {"_id"};
    // MediaStore audio projection; loadFromMediaCursor reads rows in this layout
    public static final String[] MEDIA_COLUMNS = new String[] {
        "_id", "_data", "title", "album", "artist", "album_id", "artist_id", "duration",
        "track", "mime_type"
    };

    /**
     * Reads by column name, so the cursor must be on a row that has every ALL_COLUMNS entry; an
     * absent name gives index -1 and the read fails. Only column-backed fields change, so fields
     * such as note or pinned keep their current values.
     */
    public void loadFromCursor(Cursor cursor) {
        rowId = cursor.getLong(cursor.getColumnIndex(ID_COLUMN));
        mediaStoreId = cursor.getLong(cursor.getColumnIndex(MEDIASTORE_ID_COLUMN));
        title = cursor.getString(cursor.getColumnIndex(TITLE_COLUMN));
        artist = cursor.getString(cursor.getColumnIndex(ARTIST_COLUMN));
        duration = cursor.getLong(cursor.getColumnIndex(DURATION_COLUMN));
        filePath = cursor.getString(cursor.getColumnIndex(FILE_COLUMN));
        folder = cursor.getString(cursor.getColumnIndex(FOLDER_COLUMN));
        url = cursor.getString(cursor.getColumnIndex(URL_COLUMN));
        sortKey = cursor.getString(cursor.getColumnIndex(SORT_KEY_COLUMN));
        dateAdded = cursor.getLong(cursor.getColumnIndex(DATE_ADD_COLUMN));
        datePlayed = cursor.getLong(cursor.getColumnIndex(DATE_PLAYED_COLUMN));
        bookmark = cursor.getLong(cursor.getColumnIndex(BOOKMARK_COLUMN));
        favorite = cursor.getInt(cursor.getColumnIndex(FAVORITE_COLUMN));
        mimeType = cursor.getString(cursor.getColumnIndex(MIME_TYPE_COLUMN));
        onlineFlag = cursor.getInt(cursor.getColumnIndex(ONLINE_FLAG_COLUMN));
        onlineSongId = cursor.getString(cursor.getColumnIndex(ONLINE_SONG_ID_COLUMN));
        contentUri = cursor.getString(cursor.getColumnIndex(URI_COLUMN));
    }

    /**
     * Writes the sixteen columns other than _id, so rowId never goes into these values.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(MEDIASTORE_ID_COLUMN, mediaStoreId);
        values.put(TITLE_COLUMN, title);
        values.put(ARTIST_COLUMN, artist);
        values.put(DURATION_COLUMN, duration);
        values.put(FILE_COLUMN, filePath);
        values.put(FOLDER_COLUMN, folder);
        values.put(URL_COLUMN, url);
        values.put(SORT_KEY_COLUMN, sortKey);
        values.put(DATE_ADD_COLUMN, dateAdded);
        values.put(DATE_PLAYED_COLUMN, datePlayed);
        values.put(BOOKMARK_COLUMN, bookmark);
        values.put(FAVORITE_COLUMN, favorite);
        values.put(MIME_TYPE_COLUMN, mimeType);
        values.put(ONLINE_FLAG_COLUMN, onlineFlag);
        values.put(ONLINE_SONG_ID_COLUMN, onlineSongId);
        values.put(URI_COLUMN, contentUri);
        return values;
    }

    /**
     * Puts the same sixteen columns as toContentValues into the given map, replacing any values
     * already stored under those keys; a null map comes back as null with nothing done.
     */
    public ContentValues fillContentValues(ContentValues values) {
        if (values != null) {
            values.put(MEDIASTORE_ID_COLUMN, mediaStoreId);
            values.put(TITLE_COLUMN, title);
            values.put(ARTIST_COLUMN, artist);
            values.put(DURATION_COLUMN, duration);
            values.put(FILE_COLUMN, filePath);
            values.put(FOLDER_COLUMN, folder);
            values.put(URL_COLUMN, url);
            values.put(SORT_KEY_COLUMN, sortKey);
            values.put(DATE_ADD_COLUMN, dateAdded);
            values.put(DATE_PLAYED_COLUMN, datePlayed);
            values.put(BOOKMARK_COLUMN, bookmark);
            values.put(FAVORITE_COLUMN, favorite);
            values.put(MIME_TYPE_COLUMN, mimeType);
            values.put(ONLINE_FLAG_COLUMN, onlineFlag);
            values.put(ONLINE_SONG_ID_COLUMN, onlineSongId);
            values.put(URI_COLUMN, contentUri);
        }
        return values;
    }

    public RingWrapper() {
    }

    /**
     * Builds an online entry from a download job; rowId is parsed from entryId, so a non-numeric
     * id throws NumberFormatException. The job's entryDuration goes into categoryType, while
     * duration stays 0.
     */
    public RingWrapper(DownloadJob job) {
        onlineFlag = 1;
        rowId = Long.parseLong(job.entryId);
        onlineSongId = job.entryId;
        title = job.groupName;
        artist = job.entryCode;
        subtitle = job.entryTitle;
        categoryType = job.entryDuration;
        duration = 0;

        filePath = job.destinationFile;
        folder = null;
        url = job.remoteUrl;
        pinned = false;
        hidden = false;
    }
    
    /**
     * Ignores this object and returns a fresh online entry only when resolveKind gives 4,
     * otherwise null; path, folder and url become empty strings rather than null, and a
     * non-numeric id throws while parsing rowId.
     */
    public RingWrapper createFromEntry(EveCategoryEntry entry) {
        int type = entry.resolveKind();
        if (type != 4) {
            return null;
        }
        RingWrapper ringtone = new RingWrapper();
        ringtone.onlineFlag = 1;
        ringtone.rowId = Long.parseLong(entry.getId());
        ringtone.onlineSongId = entry.getId();
        ringtone.title = entry.getName();
        ringtone.artist = entry.getSinger();
        ringtone.duration = 0;
        ringtone.filePath = "";
        ringtone.folder = "";
        ringtone.url = "";
        return ringtone;
    }

    /**
     * Maps an order onto an online entry; orderType lands in categoryId and ringExtra in category,
     * and hidden keeps its default of false.
     */
    public RingWrapper(ColorRingOrder order) {
        onlineFlag = 1;
        rowId = Long.parseLong(order.songId);
        onlineSongId = order.songId;
        title = order.ringName;
        artist = order.artistName;
        subtitle = order.singerName;
        categoryType = order.ringTypeFlag;
        duration = 0;

        filePath = null;
        folder = null;
        url = order.ringUrlSource;
        pinned = false;
        categoryId = order.orderType;
        category = order.ringExtra;
    }

    /**
     * Takes rowId from the caller instead of parsing one, and copies toneId into both onlineSongId
     * and subtitle; duration and categoryType stay 0.
     */
    public RingWrapper(ToneInfo wrapper, long rowId) {
        onlineFlag = 1;
        this.rowId = rowId;
        onlineSongId = wrapper.toneId;
        title = wrapper.toneName;
        artist = wrapper.singerName;
        subtitle = wrapper.toneId;
        extra = wrapper.description;
        filePath = null;
        folder = null;
        url = null;
        pinned = false;
    }

    /**
     * Like createFromEntry, but with no kind check and with null paths; opMusicId goes into
     * subtitle and provider into categoryType.
     */
    public RingWrapper(EveCategoryEntry category) {
        onlineFlag = 1;
        rowId = Long.parseLong(category.getId());
        onlineSongId = category.getId();
        title = category.getName();
        artist = category.getSinger();
        subtitle = category.opMusicId;
        categoryType = category.provider;
        duration = 0;

        filePath = null;
        folder = null;
        url = category.url;
        pinned = false;
        hidden = false;
        this.category = category.categoryName;
        categoryId = category.categoryId;
    }

    public void loadFromMediaCursor(Cursor cursor) {
        // Reads a MediaStore audio row laid out like MEDIA_COLUMNS
        mediaStoreId = cursor.getLong(0);
        filePath = cursor.getString(1);
        // folder is the path before the last slash, so /sdcard/Music/a.mp3 gives /sdcard/Music; a
        // path with no slash gives an empty folder.
        int lastSlash = filePath.lastIndexOf('/');
        if (lastSlash >= 0) {
            folder = filePath.substring(0, lastSlash);
        } else {
            folder = "";
        }
        // Indexes 2, 4, 7 and 9 are title, artist, duration and mime_type in MEDIA_COLUMNS; album,
        // album_id, artist_id and track are not read.
        title = cursor.getString(2);
        artist = cursor.getString(4);
        duration = cursor.getLong(7);
        mimeType = cursor.getString(9);

        // Generate sort key
        ArrayList<TrackQuery.Track> list = TrackQuery.getInstance().query(title);
        // Same derivation as updateSortKey: the artist of each track returned for the title is
        // appended in order, and the whole key is uppercased. An empty result leaves an empty key,
        // which TITLE_ORDER sorts last.
        sortKey = "";
        for (TrackQuery.Track t : list) {
            sortKey += t.artist;
        }
        sortKey = sortKey.toUpperCase();
        // dateAdded is the load time in milliseconds since the epoch, not the file's own date;
        // favorite is reset to 0.
        dateAdded = System.currentTimeMillis();
        favorite = 0;

        if (filePath != null) {
            // The content URI is the MediaStore audio URI for the path's volume with mediaStoreId
            // appended, kept as a string.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(filePath);
            uri = ContentUris.withAppendedId(uri, mediaStoreId);
            contentUri = uri.toString();
        }
    }

    /**
     * Returns the album art bitmap or null. An id of -1, or one in MISSING_ART_IDS, skips all
     * work. A cached URI is served from ALBUM_ART_CACHE. Otherwise the art is opened read-only
     * through the content resolver, decoded with DECODE_OPTIONS and cached, and any exception
     * leaves null.
     */
    public Bitmap loadAlbumArt(Context context) {
        Bitmap bm = null;
        if (mediaStoreId != -1 && !MISSING_ART_IDS.contains(mediaStoreId)) {
            Uri albumArtUri = Uri.parse("content://media/external/audio/media/"
                    + mediaStoreId + "/albumart");
            if (!ALBUM_ART_CACHE.isCached(albumArtUri.toString())) {
                ContentResolver res = context.getContentResolver();
                try {
                    ParcelFileDescriptor pfd = res.openFileDescriptor(albumArtUri, "r");
                    if (pfd != null) {
                        FileDescriptor fd = pfd.getFileDescriptor();
                        bm = BitmapFactory.decodeFileDescriptor(fd, null, DECODE_OPTIONS);
                        pfd.close();
                        ALBUM_ART_CACHE.put(albumArtUri.toString(), bm);
                    } else {
                        // A null descriptor marks this id as having no art, so later calls for it
                        // return null without asking the resolver again.
                        MISSING_ART_IDS.add(mediaStoreId);
                    }
                } catch (Exception e) {
                    // no album art available
                }
            } else {
                bm = (Bitmap) ALBUM_ART_CACHE.get(albumArtUri.toString());
            }
        }
        return bm;
    }

    /**
     * Shared by all instances: decoded art keyed by URI string, and ids whose art lookup returned
     * no descriptor; nothing removes entries from the set.
     */
    private static BitmapCache ALBUM_ART_CACHE = AppContext.getBitmapCache();
    private static HashSet<Long> MISSING_ART_IDS = new HashSet<Long>();
    /**
     * RGB_565 stores each pixel in two bytes instead of four and drops alpha, which halves bitmap
     * memory; dithering is turned off.
     */
    static final BitmapFactory.Options DECODE_OPTIONS;
    static {
        DECODE_OPTIONS = new BitmapFactory.Options();
        DECODE_OPTIONS.inPreferredConfig = Bitmap.Config.RGB_565;
        DECODE_OPTIONS.inDither = false;
    }

    /**
     * Rebuilds sortKey from the current title; call it after changing title, because TITLE_ORDER
     * reads only sortKey.
     */
    public void updateSortKey() {
        ArrayList<TrackQuery.Track> list = TrackQuery.getInstance().query(title);
        sortKey = "";
        for (TrackQuery.Track t : list) {
            sortKey += t.artist;
        }
        sortKey = sortKey.toUpperCase();
    }

    // =================================================================
    // Sorting by Title
    // =================================================================
    private static final Collator COLLATOR = AppContext.getCollator();

    /**
     * Orders by sortKey: empty or null keys go last, keys starting with A-Z come before keys
     * starting with anything else, and COLLATOR decides within each group. For example, APPLE
     * against 1UP returns -1, since only APPLE starts with A-Z.
     */
    public static final Comparator<RingWrapper> TITLE_ORDER = new Comparator<RingWrapper>() {
        
        public int compare(RingWrapper object1, RingWrapper object2) {
            return compareTitles(object1, object2);
        }

        private int compareTitles(RingWrapper object1, RingWrapper object2) {
            String key1 = object1.sortKey;
            String key2 = object2.sortKey;
            if (TextUtils.isEmpty(key1) || TextUtils.isEmpty(key2)) {
                // Both empty gives 0; only key1 empty gives 1, which puts object1 after object2;
                // only key2 empty gives -1.
                return TextUtils.isEmpty(key1) == TextUtils.isEmpty(key2) ? 0 : TextUtils.isEmpty(key1) ? 1 : -1;
            } else {
                char firstChar1 = key1.charAt(0);
                char firstChar2 = key2.charAt(0);
                if (firstChar1 <= 'Z' && firstChar1 >= 'A' && (firstChar2 < 'A' || firstChar2 > 'Z')) {
                    // object1 is A-Z AND object2 is NOT, object1 first
                    return -1;
                } else if ((firstChar1 >= 'A' && firstChar1 <= 'Z') || firstChar2 > 'Z' || firstChar2 < 'A') {
                    // Both are either A-Z or NOT
                    return COLLATOR.compare(key1, key2);
                } else {
                    // object2 is A-Z AND object1 is NOT, object2 first
                    return 1;
                }
            }
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; booleans come back from ints,
     * with 1 meaning true. Fields that are not written, such as hidden, categoryType, categoryId,
     * category, extra, cached and userData, keep their defaults in the new object.
     */
    public static final Creator<RingWrapper> CREATOR = new Creator<RingWrapper>() {
        public RingWrapper createFromParcel(Parcel in) {
            final RingWrapper result = new RingWrapper();
            result.rowId = in.readLong();
            result.mediaStoreId = in.readLong();
            result.filePath = in.readString();
            result.folder = in.readString();
            result.url = in.readString();
            result.sortKey = in.readString();
            result.dateAdded = in.readLong();
            result.title = in.readString();
            result.artist = in.readString();
            result.duration = in.readLong();
            result.datePlayed = in.readLong();
            result.bookmark = in.readLong();
            result.favorite = in.readInt();
            result.mimeType = in.readString();
            
            result.onlineFlag = in.readInt();
            result.onlineSongId = in.readString();
            result.note = in.readString();
            result.pinned = in.readInt() == 1;
            result.position = in.readInt();
            result.looping = in.readInt() == 1;
            result.rating = in.readInt();
            result.enabled = in.readInt() == 1;
            result.playCount = in.readInt();
            result.skipCount = in.readInt();
            result.fileExtension = in.readString();
            result.subtitle = in.readString();
            result.contentUri = in.readString();
            result.imagePath = in.readString();
            result.timestamp = in.readLong();
            return result;
        }

        public RingWrapper[] newArray(int count) {
            return new RingWrapper[count];
        }
    };

    /**
     * Writes 29 values; any change here must be mirrored at the same position in CREATOR and
     * readFromParcel, or every later field is read from the wrong slot.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(rowId);
        out.writeLong(mediaStoreId);
        out.writeString(filePath);
        out.writeString(folder);
        out.writeString(url);
        out.writeString(sortKey);
        out.writeLong(dateAdded);
        out.writeString(title);
        out.writeString(artist);
        out.writeLong(duration);
        out.writeLong(datePlayed);
        out.writeLong(bookmark);

        out.writeInt(favorite);
        out.writeString(mimeType);
        out.writeInt(onlineFlag);
        out.writeString(onlineSongId);
        out.writeString(note);
        out.writeInt(pinned ? 1 : 0);
        out.writeInt(position);
        out.writeInt(looping ? 1 : 0);
        out.writeInt(rating);
        out.writeInt(enabled ? 1 : 0);
        out.writeInt(playCount);
        out.writeInt(skipCount);
        out.writeString(fileExtension);
        out.writeString(subtitle);
        out.writeString(contentUri);
        out.writeString(imagePath);
        out.writeLong(timestamp);
    }

    /**
     * Same order as CREATOR, but fills this existing object instead of a new one; fields outside
     * the parcel keep whatever they held.
     */
    public void readFromParcel(Parcel in) {
        rowId = in.readLong();
        mediaStoreId = in.readLong();
        filePath = in.readString();
        folder = in.readString();
        url = in.readString();
        sortKey = in.readString();
        dateAdded = in.readLong();
        title = in.readString();
        artist = in.readString();
        duration = in.readLong();
        datePlayed = in.readLong();
        bookmark = in.readLong();

        favorite = in.readInt();
        mimeType = in.readString();
        onlineFlag = in.readInt();
        onlineSongId = in.readString();
        note = in.readString();
        pinned = in.readInt() == 1;
        position = in.readInt();
        looping = in.readInt() == 1;
        rating = in.readInt();
        enabled = in.readInt() == 1;
        playCount = in.readInt();
        skipCount = in.readInt();
        fileExtension = in.readString();
        subtitle = in.readString();
        contentUri = in.readString();
        imagePath = in.readString();
        timestamp = in.readLong();
    }

    @Override
    public String toString() {
        // A null sortKey, title or artist prints as the text null.
        return sortKey + " " + title + " " + artist;
    }

    /**
     * Returns up to max row ids from tb_song, newest dateAdded first. A null cursor, an empty
     * table or a max of 0 or less gives an empty list, and a non-null cursor is always closed.
     */
    public static ArrayList<Long> queryRecentIds(Context context, int max) {
        final ArrayList<Long> ids = new ArrayList<Long>();
        Cursor c = AppContext.getInstance().getThemeDatabase().queryRows(
                "tb_song", new String[] { RingWrapper.ID_COLUMN,
                        RingWrapper.DATE_ADD_COLUMN }, null, null, null, null,
                RingWrapper.DATE_ADD_COLUMN + " DESC");
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                int i = 0;
                while (!c.isAfterLast() && i < max) {
                    ids.add(c.getLong(0));
                    c.moveToNext();
                    i++;
                }
            }
            c.close();
        }
        return ids;
    }

    /**
     * True only for an online entry whose cached flag is set; local entries report false.
     */
    public boolean isCached() {
        if (onlineFlag != 1) {
            return false;
        }
        if (cached) {
            return true;
        }
        return false;
    }

    /**
     * Local entries succeed at once with filePath untouched. An online entry asks Helper for a
     * path by title and artist; a hit replaces filePath, and a miss returns false and leaves
     * filePath unchanged.
     */
    public boolean resolveFilePath() {
        if (onlineFlag != 1) {
            return true;
        }
        String path = Helper.findSongPathAnyFormat(title, artist);
        if (path != null) {
            filePath = path;
            return true;
        }
        return false;
    }

}
