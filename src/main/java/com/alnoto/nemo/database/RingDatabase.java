/*
 * Declares the storage operations for rings, categories, contacts, favorites and download jobs,
 * and leaves every query and write to a concrete subclass. Itself it carries only the table and
 * file names and a change-notification channel. Screens register a DataSetObserver here. A caller
 * that has changed data calls notifyDataChanged or notifyDataInvalidated, which posts the callback
 * to the main thread, so observers run on the UI thread whichever thread did the write. The table
 * names are shared constants, and TABLE_DOWNLOAD equals DownloadMapper.TABLE_NAME.
 */
package com.alnoto.nemo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;

import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.EveContacts;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.download.DownloadJob;

import java.util.ArrayList;

public abstract class RingDatabase {

    /**
     * Name of the database file that the tb_ table constants below belong to.
     */
    public final static String DATABASE_NAME = "KaolaRingtone.db";
    public static final String TABLE_SONG = "tb_song";
    public static final String TABLE_CATEGORY = "tb_category";
    public static final String TABLE_CATEGORY_FAVORITE = "tb_category_favorite";
    public static final String TABLE_DOWNLOAD = "tb_download";
    public static final String TABLE_DOWNLOADED = "tb_downloaded";
    public static final String TABLE_ONLINE_FAVORITE = "tb_online_favorite"; //存储在线收藏
    public static final String TABLE_CONTACTS = "tb_contacts";
    public static final String TABLE_RINGBOX = "tb_ringbox";
    /**
     * Bound to the main looper, so the notifications posted through it run on the UI thread no
     * matter which thread posts them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the registered observers. It is reached only through the register, unregister and
     * notify methods below, and notifications get to it through the handler.
     */
    private final DataSetObservable observable = new DataSetObservable();
    
    /**
     * Register a new observer
     */
    public void registerObserver(DataSetObserver observer) {
        // DataSetObservable rejects a null observer, or one already registered, with
        // IllegalArgumentException, so each observer must be registered only once.
        observable.registerObserver(observer);
    }
    
    /**
     * UnRegister a observer which is existed.
     */
    public void unregisterObserver(DataSetObserver observer) {
        // Unregistering an observer that is not currently registered throws IllegalStateException
        // from DataSetObservable.
        observable.unregisterObserver(observer);
    }
    
    /**
     * this method can be used for notifying the UI that the data has changed
     */
    public void notifyDataChanged() {
        // Delivery is asynchronous: the call returns at once, and observers' onChanged runs later
        // on the main thread. Two calls made before the looper runs give two separate
        // notifications, not one merged notification.
        handler.post(new Runnable() {
            @Override
            public void run() {
                observable.notifyChanged();
            }
        });
    }
    
    /**
     * this method can be used for notifying the UI that the data has invalidated
     */
    public void notifyDataInvalidated() {
        // Posts in the same way as notifyDataChanged but calls onInvalidated, which tells
        // observers the current data should no longer be used.
        handler.post(new Runnable() {
            @Override
            public void run() {
                observable.notifyInvalidated();
            }
        });
    }
    
    /**
     * Nothing in this class calls these schema hooks, so when they run is left to the subclass and
     * its owner.
     */
    public abstract void upgradeDatabase();
    
    public abstract void createTables();
    
    /**
     * The generic row methods take the same argument lists as SQLiteDatabase delete, update and
     * query: a raw table name, a where clause and bound arguments.
     */
    public abstract int deleteRows(String tableName, String whereClause,
            String[] whereArgs);
    
    public abstract int updateRows(String tableName, ContentValues values,
            String whereClause, String[] whereArgs);
    
    public abstract Cursor queryRows(String tableName, String[] columns,
            String selection, String[] selectionArgs, String groupBy,
            String having, String sortOrder);
    
    /**
     * limit is passed as a String, in the form that SQLiteDatabase.query accepts for its limit
     * clause.
     */
    public abstract Cursor queryRowsWithLimit(String tableName, String[] columns,
            String selection, String[] selectionArgs, String groupBy,
            String having, String sortOrder, String limit);
    
    public abstract RingWrapper queryRing(String name, String artist);
    
    public abstract RingWrapper findRingByName(String name);
    
    public abstract RingWrapper findRingByKey(String key);
    
    public abstract RingWrapper findRingById(long songId);
    
    public abstract void favoriteRing(RingWrapper ring);
    
    public abstract void setRingStateById(long songId, boolean favorite);
    
    public abstract void setRingStatesByIds(Long[] songIds, boolean isfavorite);
    
    public abstract RingWrapper getRingById(long id);
    
    public abstract ArrayList<RingWrapper> getRingsByIds(ArrayList<Long> ids);
    
    public abstract void removeRing(RingWrapper ring);
    
    public abstract void removeRingById(long songId);
    
    public abstract void removeRings(ArrayList<RingWrapper> obsoleteRings);
    
    public abstract void clearRings();
    
    public abstract int countRings();
    
    public abstract boolean isEmpty();
    
    public abstract void saveRing(RingWrapper ring);
    
    public abstract void insertRings(ArrayList<RingWrapper> ring);
    
    public abstract void insertRing(RingWrapper ring);
    
    public abstract void insertRingWithFlag(RingWrapper ring, boolean isfavorite);
    
    public abstract void updateRingInfo(RingWrapper ringItem);
    
    public abstract void updateRingFlag(RingWrapper ringItem, boolean isFavorite);
    
    public abstract void deleteRing(RingWrapper ringItem);

    public abstract void deleteRingById(long songId);
    
    public abstract long countRingsByName(String name);
    
    public abstract boolean isRingFavorite(RingWrapper ring);
    
    public abstract boolean isRingDownloaded(RingWrapper ring);
    
    public abstract void markRingDownloaded(RingWrapper ring);
    
    public abstract ArrayList<RingWrapper> getRingsByKey(String ringNames);
    
    public abstract ArrayList<RingWrapper> getRingsInRange(long mItemCount,
            long limit);
    
    public abstract ArrayList<RingWrapper> getRingsByIdRange(long offset, long limit);
    
    public abstract ArrayList<RingWrapper> getRingsByName(String searchString);
    
    public abstract ArrayList<RingWrapper> getRingsByCategory(String name);
    
    public abstract ArrayList<RingWrapper> getRingsByWhere(String selection,
            String[] selectionArgs, String sortOrder);
    
    public abstract ArrayList<RingWrapper> getRingsWhere(String selection,
            String[] selectionArgs, final String sortOrder);
    
    public abstract ArrayList<RingWrapper> getFavoriteRings();
    
    public abstract ArrayList<RingWrapper> getDownloadedRings();
    
    public abstract ArrayList<RingWrapper> getDownloadingRings();
    
    public abstract ArrayList<RingWrapper> getBoxRings();
    
    public abstract ArrayList<RingWrapper> getAllRings();
    
    public abstract Cursor queryRingCursorByIds(ArrayList<Long> ids);
    
    public abstract EveCategoryEntry getCategoryByName(String name);
    
    public abstract void insertCategory(EveCategoryEntry cat);
    
    public abstract void deleteCategory(EveCategoryEntry cat);
    
    public abstract void updateItem(DownloadJob item);
    
    public abstract boolean addDownloadJob(DownloadJob item);
    
    public abstract void saveItem(DownloadJob item);
    
    public abstract boolean addDownloadJobTheme(DownloadJob item);
    
    public abstract void removeItem(DownloadJob item);
    
    public abstract int countDownloads();
    
    public abstract ArrayList<DownloadJob> getAllItems();
    
    public abstract void commitTransaction();
    
    public abstract void deleteDownloadById(long songId);
    
    public abstract DownloadJob getItemByName(String name);
    
    public abstract ArrayList<EveCategoryEntry> getFavoriteCategories();
    
    public abstract int countCategories();
    
    public abstract void clearCategories();
    
    public abstract ArrayList<EveCategoryEntry> getAllCategories();

    public abstract void clearOnlineFavorites();
    
    public abstract ArrayList<EveContacts> getContacts();
}
