/*
 * Holds one list row with ten columns and moves it between a database Cursor, ContentValues for
 * writes, and other instances. ALL_COLUMNS gives the column names in the order their trailing
 * comments number, 0 to 9. Reads go through loadFromCursor, directly or via the Cursor
 * constructor. Writes go through toContentValues or toContentValuesWithId, and copyFrom overwrites
 * every field from another instance.
 */
package com.alnoto.nemo.media;

import android.content.ContentValues;
import android.database.Cursor;

public class ListWrapper {
    public static final String TAG = "ListWrapper";
    
    /**
     * Type codes 0 through 7 for the type field; the default constructor sets type to -1, which
     * lies outside this range.
     */
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;
    public static final int TYPE_6 = 6;
    public static final int TYPE_7 = 7;
    
    public static final String ID_COLUMN = "_id"; // 0: 序号
    public long id;
    public static final String NAME_COLUMN = "name"; // 1: 名称
    public String name;
    public static final String NUM_SONGS_COLUMN = "numsongs"; // 2: 包含歌曲数量
    public long numSongs;
    public static final String TYPE_COLUMN = "type"; // 3: 类型
    public int type;
    public static final String CONTENT_ID_COLUMN = "content_id"; // 4: 内容Id
    public String contentId;
    public static final String IMAGE_COLUMN = "image"; // 5: 图片
    public String image;
    public static final String DATE_CREATED_COLUMN = "date_created"; // 6: 创建日期
    public long dateCreated;
    public static final String DATE_PLAYED_COLUMN = "date_played"; // 7: 播放日期
    public long datePlayed;
    
    public static final String ONLINE_TYPE_COLUMN = "online_type"; // 8: 在线类型
    public String onlineType;

    public static final String PLAYING_ID_COLUMN = "playing_id"; // 9: 正在播放的Id
    public long playingId;
    /**
     * Projection of all ten columns in the numbered order above; loadFromCursor looks each column
     * up by name, so a cursor built from this array or any superset of it works.
     */
    public static final String[] ALL_COLUMNS = new String[] {
        ID_COLUMN, NAME_COLUMN, NUM_SONGS_COLUMN, TYPE_COLUMN,
        CONTENT_ID_COLUMN, IMAGE_COLUMN, DATE_CREATED_COLUMN,
        DATE_PLAYED_COLUMN, ONLINE_TYPE_COLUMN, PLAYING_ID_COLUMN
    };

    /**
     * id, type and playingId start at -1, counts and dates at 0, and strings at null; an object
     * keeps these values until a cursor or copyFrom fills it.
     */
    public ListWrapper() {
        id = -1;
        name = null;
        numSongs = 0;
        type = -1;
        contentId = null;
        onlineType = null;
        image = null;
        dateCreated = 0;
        datePlayed = 0;
        playingId = -1;
    }

    /**
     * Takes every column except playingId, which is fixed at -1 here and stays so until the public
     * field is assigned.
     */
    public ListWrapper(long id, String name, long numSongs, int type,
            String contentId, String image, long dateCreated,
            long datePlayed, String onlineType) {
        this.id = id;
        this.name = name;
        this.numSongs = numSongs;
        this.type = type;
        this.contentId = contentId;
        this.image = image;
        this.dateCreated = dateCreated;
        this.datePlayed = datePlayed;
        this.onlineType = onlineType;
        playingId = -1;
    }

    public ListWrapper(Cursor cursor) {
        loadFromCursor(cursor);
    }

    /**
     * The cursor must already sit on a row that holds every column in ALL_COLUMNS: getColumnIndex
     * returns -1 for an absent name, and reading index -1 fails.
     */
    public void loadFromCursor(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex(ID_COLUMN));
        name = cursor.getString(cursor.getColumnIndex(NAME_COLUMN));
        numSongs = cursor.getLong(cursor.getColumnIndex(NUM_SONGS_COLUMN));
        type = cursor.getInt(cursor.getColumnIndex(TYPE_COLUMN));
        contentId = cursor.getString(cursor.getColumnIndex(CONTENT_ID_COLUMN));
        image = cursor.getString(cursor.getColumnIndex(IMAGE_COLUMN));
        dateCreated = cursor.getLong(cursor.getColumnIndex(DATE_CREATED_COLUMN));
        datePlayed = cursor.getLong(cursor.getColumnIndex(DATE_PLAYED_COLUMN));
        onlineType = cursor.getString(cursor.getColumnIndex(ONLINE_TYPE_COLUMN));
        playingId = cursor.getInt(cursor.getColumnIndex(PLAYING_ID_COLUMN));
    }
    
    /**
     * Copies all ten fields, playingId included; strings are shared references, and a null src
     * throws NullPointerException on the first read.
     */
    public void copyFrom(ListWrapper src) {
        id = src.id;
        name = src.name;
        numSongs = src.numSongs;
        type = src.type;
        contentId = src.contentId;
        image = src.image;
        dateCreated = src.dateCreated;
        datePlayed = src.datePlayed;
        onlineType = src.onlineType;
        playingId = src.playingId;
    }

    /**
     * Puts nine columns and leaves out _id, so these values can feed an insert or an update
     * without writing the row id.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(NAME_COLUMN, name);
        values.put(NUM_SONGS_COLUMN, numSongs);
        values.put(TYPE_COLUMN, type);
        values.put(CONTENT_ID_COLUMN, contentId);
        values.put(IMAGE_COLUMN, image);
        values.put(DATE_CREATED_COLUMN, dateCreated);
        values.put(DATE_PLAYED_COLUMN, datePlayed);
        values.put(ONLINE_TYPE_COLUMN, onlineType);
        values.put(PLAYING_ID_COLUMN, playingId);
        return values;
    }

    /**
     * Adds _id to the nine columns from toContentValues, so an object still holding its default id
     * writes -1.
     */
    public ContentValues toContentValuesWithId() {
        ContentValues values = toContentValues();
        values.put(ID_COLUMN, id);
        return values;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getNumSongs() {
        return numSongs;
    }

    public void setNumSongs(long numSongs) {
        this.numSongs = numSongs;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public long getDatePlayed() {
        return datePlayed;
    }

    public void setDatePlayed(long datePlayed) {
        this.datePlayed = datePlayed;
    }
    
    public void setOnlineType(String onlineType) {
        this.onlineType = onlineType;
    }
    
    public String getOnlineType() {
        return onlineType;
    }
}
