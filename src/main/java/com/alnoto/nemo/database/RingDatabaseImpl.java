/*
 * Persists ringtones, download jobs, ring-box entries, contacts, history and category lists in one
 * private SQLite database, and turns rows back into RingWrapper, DownloadJob, EveCategoryEntry and
 * EveContacts objects. The constructor opens the database and creates or upgrades every table
 * before any other method runs. Every database call is wrapped in a synchronized block on one
 * shared lock, but cursors are mostly walked after the lock is released. Many methods resolve
 * stored ids through one another; history, ring-box and contact rows, for example, are looked up
 * in tb_song, the download table or the contacts provider. Writes to tb_song and
 * tb_online_favorite usually end with notifyDataChanged so listeners can refresh.
 */
package com.alnoto.nemo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.EveContacts;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.ringbox.RingBoxManager;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.download.DownloadJob;

import java.util.ArrayList;
import java.util.Collections;

public class RingDatabaseImpl extends RingDatabase {

	private static final String TAG = "EveDatabaseImpl";
	/**
	 * Kept for opening the database, reaching MediaStore and the contacts provider, and loading
	 * ringtone info from content URIs.
	 */
	private Context context;
	private static final int DB_VERSION = 3;

	/**
	 * Single handle opened in createTables2 and shared by every method; createTables closes it and
	 * nothing here reopens it.
	 */
	private SQLiteDatabase database;
	/**
	 * Monitor guarding every SQLiteDatabase call, so only one thread touches the handle at a time;
	 * it is reentrant, so updateRingFlag can call deleteRing while holding it.
	 */
	private Object lock = new Object();
	/**
	 * In-memory flag only: clearRings sets it, clearCategories clears it and isEmpty returns it,
	 * with no database access.
	 */
	private boolean paused;

	/**
	 * Opens and prepares the schema at construction, so every other method can assume the tables
	 * exist.
	 */
	public RingDatabaseImpl(Context context) {
		this.context = context;
		createTables2();
	}

	@Override
	public void clearRings() {
		paused = true;
	}

	@Override
	public void clearCategories() {
		paused = false;
	}

	@Override
	public boolean isEmpty() {
		return paused;
	}

	/**
	 * Closes the shared handle; any method called afterwards on this instance still uses the
	 * closed database, because the open happens only in the constructor.
	 */
	@Override
	public void createTables() {
		database.close();
	}

	/**
	 * Opens or creates the database file in the app's private files directory, then issues CREATE
	 * TABLE IF NOT EXISTS for each table, so running it against an existing file leaves current
	 * data alone.
	 */
	private void createTables2() {
		database = context.openOrCreateDatabase(context.getFilesDir().getAbsolutePath() + "/KaolaRingtone.db",
				Context.MODE_PRIVATE, null);
		// tb_song is the main ringtone table; onlineflag, favorite and the file path drive most
		// filtering below, and the uri column is added only by the upgrade step further down.
		database.execSQL("CREATE TABLE IF NOT EXISTS tb_song (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "mediastore_id INTEGER, title TEXT, artist TEXT, artist_id INTEGER, "
				+ "album TEXT, album_id INTEGER, duration INTEGER, file TEXT,folder TEXT, "
				+ "url TEXT, sort_key TEXT, date_add INTEGER,mime_type TEXT, date_played INTEGER, "
				+ "bookmark INTEGER, favorite INTEGER,onlineflag INTEGER, online_songid TEXT);");

		// History table holding only tb_song row ids; getBoxRings and getRingsInRange resolve each
		// one back through getRingById.
		database.execSQL("CREATE TABLE IF NOT EXISTS " + HistoryDef.TABLE + " ("
				+ "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ HistoryDef.SONGID + " INTEGER);");

		// Download jobs are keyed in practice by filetype plus musicid or filetype plus title, not
		// by jobid; see addDownloadJob and addDownloadJobTheme.
		database.execSQL("CREATE TABLE IF NOT EXISTS " + DownloadDef.TABLE + " ("
				+ DownloadDef.JOBID + " INTEGER PRIMARY KEY," + DownloadDef.MUSICID
				+ " TEXT ," + DownloadDef.TITLE + " TEXT, "
				+ DownloadDef.SUBTITLE + " TEXT, " + DownloadDef.OPMUSICID
				+ " TEXT, " + DownloadDef.ENCYRMUSICID + " TEXT, "
				+ DownloadDef.MUSICPROVIDER + " INTEGER, "
				+ DownloadDef.YYG_LISTENRES + " INTEGER, "
				+ DownloadDef.FILETYPE + " INTEGER, " + DownloadDef.FILETYPENAME
				+ " TEXT, " + DownloadDef.DOWNURL + " TEXT, "
				+ DownloadDef.DESTINATIONRINGFILE + " TEXT, "
				+ DownloadDef.THEMERINGID + " TEXT, "
				+ DownloadDef.THEMENOTIFYID + " TEXT, "
				+ DownloadDef.THEMEALARMID + " TEXT, "
				+ DownloadDef.THEMETYPEDOWNLOADING + " INTEGER);");

		database.execSQL("CREATE TABLE IF NOT EXISTS " + CategoryDef.TABLE + " ("
				+ "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ CategoryDef.PARENTNAME + " TEXT, " + CategoryDef.MUSICID
				+ " TEXT, " + CategoryDef.MUISCNAME + " TEXT, "
				+ CategoryDef.SINGER + " TEXT, "
				+ CategoryDef.OPMUSICID + " TEXT, "
				+ CategoryDef.ENCYRMUSICID + " TEXT, "
				+ CategoryDef.MUSICPROVIDER + " INTEGER, "
				+ CategoryDef.RING_LISTENRES + " INTEGER,"
				+ CategoryDef.RINGRESOURCE + " INTEGER);");

		// Stores online entries as EveCategoryEntry music values, looked up by musicid.
		database.execSQL("CREATE TABLE IF NOT EXISTS tb_online_favorite ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "musicid TEXT, muiscname TEXT, singer TEXT, opmusicid TEXT, encryptmusicid TEXT, "
				+ "musicprovider INTEGER, yyg_listenres INTEGER,ringresource INTEGER);");

		// Ring-box rows point at a ringtone in one of three ways: content uri, MediaStore id or
		// online song id; getDownloadingRings and updateRingInfo try them in that order.
		database.execSQL("CREATE TABLE IF NOT EXISTS " + RingBoxDef.TABLE + " (" + "_id"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + RingBoxDef.MEDIA_ID + " INTEGER, "
				+ RingBoxDef.ONLINE_ID + " TEXT);");

		// Holds only contact ids; names and numbers are loaded live from the contacts provider in
		// getContacts.
		database.execSQL("CREATE TABLE IF NOT EXISTS " + ContactDef.TABLE + " ("
				+ "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ ContactDef.CONTACT_ID + " INTEGER);");

		// No primary key, so the same category can appear twice; upgradeDatabase avoids that by
		// clearing the table before refilling it.
		database.execSQL("CREATE TABLE IF NOT EXISTS " + CategoryOrderDef.TABLE + " ("
				+ CategoryOrderDef.CATEGORYID + " TEXT, "
				+ CategoryOrderDef.CATEGORYNAME + " TEXT,"
				+ CategoryOrderDef.CATEGORYTYPE + " TEXT,"
				+ CategoryOrderDef.CATEGORYSHORTNAME + " TEXT" + ");");

		// A new file reports version 0, so it takes this branch too; because no CREATE statement
		// above includes a uri column, these ALTERs are what add it in every case, and
		// setVersion(3) makes later opens skip them.
		int curVersion = database.getVersion();
		if (curVersion < 3){
			database.execSQL("ALTER TABLE tb_song ADD COLUMN uri TEXT");
			database.execSQL("ALTER TABLE " + RingBoxDef.TABLE + " ADD COLUMN uri TEXT");
			upgradeSchema(curVersion, 3);
			database.setVersion(3);
		}
	}

	/**
	 * Called once with the old version and 3 after the uri columns are added; it has no body here.
	 */
	public void upgradeSchema(int oldVersion, int newVersion) {
	}

	/**
	 * Builds a parenthesised, quoted id list for an IN clause; for {3, 5} it yields ('3','5'), and
	 * for null or an empty array it yields ().
	 */
	private String idListSql(Long[] ids) {
		if (ids == null || ids.length == 0)
			return "()";

		String sql = "(";
		for (int i = 0; i < ids.length; i++) {
			sql += "'" + ids[i] + "'";
			if (i < ids.length - 1)
				sql += ",";
		}
		return sql + ")";
	}

	/**
	 * Inserts one song built from toContentValues and notifies listeners; the generated row id is
	 * not written back to the wrapper.
	 */
	@Override
	public void insertRing(RingWrapper song) {
		ContentValues values = song.toContentValues();
		synchronized (lock) {
			database.insert("tb_song", null, values);
		}
		notifyDataChanged();
	}

	/**
	 * Inserts all songs inside one transaction, so either every row is committed or none is; one
	 * ContentValues is refilled per song and no change notification is sent.
	 */
	@Override
	public void insertRings(ArrayList<RingWrapper> songs) {
		ContentValues values = new ContentValues();
		synchronized (lock) {
			try {
				database.beginTransaction();
				for (RingWrapper song : songs) {
					song.fillContentValues(values);
					database.insert("tb_song", null, values);
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}

	/**
	 * Overwrites the tb_song row whose _id equals song.rowId with all of the wrapper's current
	 * values, then notifies; updateRingFlag uses this to persist favorite = 2.
	 */
	@Override
	public void deleteRing(RingWrapper song) {
		ContentValues values = song.toContentValues();
		synchronized (lock) {
			database.update("tb_song", values, "_id=" + song.rowId, null);
		}
		notifyDataChanged();
	}

	/**
	 * Removes the tb_song row but keeps the file on disk, by passing false to insertRingWithFlag.
	 */
	@Override
	public void markRingDownloaded(RingWrapper song) {
		insertRingWithFlag(song, false);
	}

	/**
	 * Deletes the tb_song row matching song.rowId and, only when the flag is true, the audio file
	 * as well; a null song is logged and ignored without notifying.
	 */
	@Override
	public void insertRingWithFlag(RingWrapper song, boolean delete) {
		if (song == null) {
			Logger.error(TAG, "Illegal argument: song == null!!!");
			return;
		}
		synchronized (lock) {
			database.delete("tb_song", "_id=" + song.rowId, null);
		}
		if (delete)
			Helper.deleteFile(song.filePath);
		notifyDataChanged();
	}

	/**
	 * With delete true the row is removed from tb_song and MediaStore and the file is deleted;
	 * with false the row stays but is marked favorite = 2, which the list filters below treat as
	 * hidden.
	 */
	@Override
	public void updateRingFlag(RingWrapper song, boolean delete) {
		if (song == null) {
			Logger.error(TAG, "Illegal argument: song == null!!!");
			return;
		}
		synchronized (lock) {
			if (delete) {
				database.delete("tb_song", "_id=" + song.rowId, null);
				MusicUtils.deleteFromMediaStore(context, song.mediaStoreId);
			} else {
				// Value 2 is the marker that getFavoriteRings, getRingsWhere and
				// getDownloadedRings skip.
				song.favorite = 2;
				deleteRing(song);
			}
		}
		if (delete)
			Helper.deleteFile(song.filePath);
		notifyDataChanged();
	}

	@Override
	public void deleteRingById(long id) {
		setRingStateById(id, false);
	}

	/**
	 * Looks the row up first because the file path is needed for optional file removal; an unknown
	 * id gives a null song, which insertRingWithFlag logs and ignores.
	 */
	@Override
	public void setRingStateById(long id, boolean delete) {
		RingWrapper song = getRingById(id);
		insertRingWithFlag(song, delete);
	}

	/**
	 * With delete false and more than 12 ids, one bulk DELETE replaces per-row calls, e.g. 13 ids
	 * become _id IN ('1',...,'13'); the bulk path never loads songs, so it cannot remove files,
	 * which is why delete true always goes row by row.
	 */
	@Override
	public void setRingStatesByIds(Long[] ids, boolean delete) {
		if (delete == false && ids.length > 12) {
			deleteRows("tb_song", "_id IN " + idListSql(ids),
					null);
			ContentValues values = new ContentValues();
			values.put("deleteflag", 1);
			notifyDataChanged();
			return;
		}

		for (Long id : ids) {
			setRingStateById(id, delete);
		}
	}

	/**
	 * Loads every tb_song row and sorts in memory with RingWrapper.TITLE_ORDER, so database order
	 * is irrelevant here.
	 */
	@Override
	public ArrayList<RingWrapper> getAllRings() {
		ArrayList<RingWrapper> songs = getRingsByWhere(null, null, null);
		Collections.sort(songs, RingWrapper.TITLE_ORDER);
		return songs;
	}

	@Override
	public ArrayList<RingWrapper> getRingsByKey(String sort) {
		return getRingsByWhere(null, null, sort);
	}

	/**
	 * Core query used by most list methods: the key argument is passed as ORDER BY, and each row
	 * becomes a new RingWrapper via loadFromCursor; a null cursor or no rows gives an empty list.
	 */
	@Override
	public ArrayList<RingWrapper> getRingsByWhere(String where, String[] args,
			String key) {
		ArrayList<RingWrapper> songs = new ArrayList<RingWrapper>();
		Cursor cursor;
		synchronized (lock) {
			cursor = database.query("tb_song", RingWrapper.ALL_COLUMNS, where,
					args, null, null, key);
		}
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					RingWrapper song = new RingWrapper();
					song.loadFromCursor(cursor);
					songs.add(song);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return songs;
	}

	/**
	 * Keeps title-sorted songs that have a path, are not under the download or music cache
	 * directories and are not marked favorite = 2.
	 */
	@Override
	public ArrayList<RingWrapper> getFavoriteRings() {
		ArrayList<RingWrapper> filteredSongs = new ArrayList<RingWrapper>();
		ArrayList<RingWrapper> songs = getAllRings();
		for (RingWrapper song : songs) {
			if (song == null)
				continue;
			if (song.filePath == null)
				continue;
			if (song.filePath.startsWith(StorageConfig.downloadDir))
				continue;
			if (song.filePath.startsWith(StorageConfig.musicCacheDir))
				continue;
			if (song.favorite != 2)
				filteredSongs.add(song);
		}
		return filteredSongs;
	}

	/**
	 * Same filter as getFavoriteRings but on a caller-supplied query, and only the download
	 * directory is excluded; the music cache directory is kept.
	 */
	@Override
	public ArrayList<RingWrapper> getRingsWhere(String where, String[] args,
			String key) {
		ArrayList<RingWrapper> filteredSongs = new ArrayList<RingWrapper>();
		ArrayList<RingWrapper> songs = getRingsByWhere(where, args, key);
		for (RingWrapper song : songs) {
			if (song == null)
				continue;
			if (song.filePath == null)
				continue;
			if (song.filePath.startsWith(StorageConfig.downloadDir))
				continue;
			if (song.favorite != 2)
				filteredSongs.add(song);
		}

		return filteredSongs;
	}

	/**
	 * Builds an unquoted IN list, e.g. [4, 9] gives _id IN (4,9); an empty list gives _id IN (),
	 * and results come back ordered by sort_key rather than by the order of ids.
	 */
	@Override
	public ArrayList<RingWrapper> getRingsByIds(ArrayList<Long> ids) {
		ArrayList<RingWrapper> songs = new ArrayList<RingWrapper>();
		if (ids == null)
			return songs;
		String where = "_id IN (";
		for (int i=0; i<ids.size(); ++i){
			where += String.valueOf(ids.get(i));
			if(i < ids.size() - 1)
				where += ",";
		}
		where += ")";
		Cursor cursor;
		synchronized (lock) {
			cursor = database.query("tb_song", RingWrapper.ALL_COLUMNS, where,
					null, null, null, "sort_key");
		}
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					RingWrapper song = new RingWrapper();
					song.loadFromCursor(cursor);
					songs.add(song);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return songs;
	}

	/**
	 * Same selection as getRingsByIds but returns the open cursor, so the caller must close it;
	 * null ids give null rather than a cursor.
	 */
	@Override
	public Cursor queryRingCursorByIds(ArrayList<Long> ids) {
		if (ids == null)
			return null;
		String where = "_id IN (";
		for (int i=0; i<ids.size(); ++i){
			where += String.valueOf(ids.get(i));
			if(i < ids.size() - 1)
				where += ",";
		}
		where += ")";
		synchronized (lock) {
			return database.query("tb_song", RingWrapper.ALL_COLUMNS, where,
					null, null, null, "sort_key");
		}
	}

	/**
	 * Matches the artist column exactly; single quotes are doubled so a value like O'Neil stays
	 * inside the SQL literal.
	 */
	@Override
	public ArrayList<RingWrapper> getRingsByName(String key) {
		return getRingsByWhere("artist='" + key.replaceAll("'", "''")
				+ "'", null, null);
	}

	/**
	 * Exact match on the album column, with quotes escaped the same way as getRingsByName.
	 */
	@Override
	public ArrayList<RingWrapper> getRingsByCategory(String key) {
		return getRingsByWhere("album='" + key.replaceAll("'", "''") + "'",
				null, null);
	}

	/**
	 * Deletes every tb_song row, notifies listeners and returns how many rows were removed.
	 */
	@Override
	public int countRings() {
		int ret;
		synchronized (lock) {
			ret = database.delete("tb_song", null, null);
		}
		notifyDataChanged();
		return ret;
	}

	/**
	 * Returns null for the sentinel -1 and also when the id matches no row; _id is unique, so any
	 * existing row gives a count of 1.
	 */
	@Override
	public RingWrapper getRingById(long id) {
		if (id == -1)
			return null;
		RingWrapper entry = null;
		Cursor cursor;
		synchronized (lock) {
			cursor = database.query("tb_song", RingWrapper.ALL_COLUMNS, "_id"
					+ "=" + id, null, null, null, "sort_key");
		}
		if (cursor != null) {
			// Requiring exactly one row means an empty result leaves entry null instead of reading
			// an empty cursor.
			if (cursor.getCount() == 1) {
				entry = new RingWrapper();
				cursor.moveToFirst();
				entry.loadFromCursor(cursor);
			}
			cursor.close();
		}
		return entry;
	}

	/**
	 * Looks up by mediastore_id rather than _id; if more than one row shares that MediaStore id
	 * the result is null, not the first match.
	 */
	@Override
	public RingWrapper findRingById(long id) {
		if (id == -1)
			return null;
		RingWrapper entry = null;
		Cursor cursor;
		synchronized (lock) {
			cursor = database.query("tb_song", RingWrapper.ALL_COLUMNS,
					"mediastore_id=" + id, null, null, null, "sort_key");
		}
		if (cursor != null) {
			if (cursor.getCount() == 1) {
				entry = new RingWrapper();
				cursor.moveToFirst();
				entry.loadFromCursor(cursor);
			}
			cursor.close();
		}
		return entry;
	}

	/**
	 * Returns the first row by sort_key whose title, and artist when one is given, match exactly;
	 * an empty title returns null, and an empty artist drops the artist condition.
	 */
	@Override
	public RingWrapper queryRing(String title, String artist) {

		RingWrapper retSong = null;
		if (TextUtils.isEmpty(title))
			return null;

		// Doubling single quotes keeps titles like Don't in one literal, since the selection is
		// assembled with String.format.
		String qt = title.replaceAll("'", "''");
		String qa = "";
		String musicSelection = "";
		if (!TextUtils.isEmpty(artist)) {
			qa = artist.replaceAll("'", "''");
			musicSelection = String.format("title='%s' and artist='%s'", qt, qa);
		} else {
			musicSelection = String.format("title='%s'", qt);
		}
		Cursor cursor;
		synchronized (lock) {
			cursor = database.query("tb_song", RingWrapper.ALL_COLUMNS,
					musicSelection, null, null, null, "sort_key");
		}
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				retSong = new RingWrapper();

				cursor.moveToFirst();
				retSong.loadFromCursor(cursor);
				cursor.close();
				cursor = null;
				return retSong;
			} else {
				cursor.close();
				cursor = null;
			}
		}

		return retSong;
	}

	/**
	 * Matches the stored file column exactly against the given path and returns the first row by
	 * sort_key, or null for an empty name or no match.
	 */
	@Override
	public RingWrapper findRingByName(String name) {

		RingWrapper retSong = null;
		if (TextUtils.isEmpty(name))
			return null;

		String qt = name.replaceAll("'", "''");
		String musicSelection = "";
		musicSelection = String.format("file='%s'", qt);
		Cursor cursor;
		synchronized (lock) {
			cursor = database.query("tb_song", RingWrapper.ALL_COLUMNS,
					musicSelection, null, null, null, "sort_key");
		}
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				retSong = new RingWrapper();

				cursor.moveToFirst();
				retSong.loadFromCursor(cursor);
				cursor.close();
				cursor = null;
				return retSong;
			} else {
				cursor.close();
				cursor = null;
			}
		}

		return retSong;
	}

	/**
	 * Finds an online song by its online id, binding the value as an argument so no escaping is
	 * needed.
	 */
	@Override
	public RingWrapper findRingByKey(String title) {

		RingWrapper retSong = null;

		String musicSelection = "";
		// onlineflag 2 restricts the match to rows recorded as online songs.
		musicSelection = "onlineflag=2 and online_songid=?";
		Cursor cursor;
		synchronized (lock) {
			cursor = database.query("tb_song", RingWrapper.ALL_COLUMNS,
					musicSelection, new String[] { String.valueOf(title) }, null, null, "sort_key");
		}
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				retSong = new RingWrapper();

				cursor.moveToFirst();
				retSong.loadFromCursor(cursor);
				cursor.close();
				cursor = null;
				return retSong;
			} else {
				cursor.close();
				cursor = null;
			}
		}

		return retSong;
	}

	/**
	 * Despite returning a long, yields the _id of the single row whose file equals name; null
	 * name, no match or several matches all give -1.
	 */
	@Override
	public long countRingsByName(String name) {
		if (name == null)
			return -1;
		RingWrapper entry = new RingWrapper();
		long ringId = -1;
		Cursor cursor;
		synchronized (lock) {
			cursor = database.query("tb_song", RingWrapper.ALL_COLUMNS,
					"file='" + name.replaceAll("'", "''") + "'", null,
					null, null, "sort_key");
		}

		if (cursor != null && cursor.getCount() == 1) {
			cursor.moveToFirst();
			entry.loadFromCursor(cursor);
			ringId = entry.rowId;
		}
		if (cursor != null)
			cursor.close();

		return ringId;
	}

	/**
	 * Counts tb_song rows with onlineflag 0 by reading only _id and using the cursor's row count.
	 */
	@Override
	public int countDownloads() {
		String[] columns = { "_id" };
		Cursor cursor;
		synchronized (lock) {
			cursor = database.query("tb_song", columns, "onlineflag"
					+ "=0", null, null, null, null);
		}
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * Upserts a job: first updates rows with the same filetype and musicid, and inserts only if
	 * nothing matched; returns true when an existing row was updated, false when a new row was
	 * inserted.
	 */
	@Override
	public boolean addDownloadJob(DownloadJob job) {
		Logger.debug(TAG, "addDownloadJob");
		SQLiteDatabase db = database;
		ContentValues ctValues = new ContentValues();
		DownloadMapper downloadMapper = new DownloadMapper();
		ContentValues values = downloadMapper.toContentValues(job);
		ctValues.putAll(values);
		int ret = 0;
		synchronized (lock) {
			ret = db.update(DownloadDef.TABLE, ctValues, DownloadDef.FILETYPE + "=? and "
					+ DownloadDef.MUSICID + "=?", new String[] { "" + job.getJobType(), job.entryId });
			// Checking inside the same synchronized block keeps another thread from inserting the
			// same key between the update and the insert.
			if (ret == 0) {
				db.insert(DownloadDef.TABLE, null, ctValues);
			}
		}
		// The result reflects the update count only; whether the insert succeeded is not reported.
		return (ret == 0 ? false : true);
	}

	/**
	 * Same upsert as addDownloadJob, but theme jobs are keyed by filetype plus title, taken from
	 * job.groupName.
	 */
	@Override
	public boolean addDownloadJobTheme(DownloadJob job) {
		Logger.debug(TAG, "addDownloadJobTheme");
		SQLiteDatabase db = database;
		ContentValues ctValues = new ContentValues();
		DownloadMapper downloadMapper = new DownloadMapper();
		ContentValues values = downloadMapper.toContentValues(job);
		ctValues.putAll(values);
		int ret = 0;
		synchronized (lock) {
			ret = db.update(DownloadDef.TABLE, ctValues, DownloadDef.FILETYPE + "=? and "
					+ DownloadDef.TITLE + "=?", new String[] { "" + job.getJobType(), job.groupName });
			if (ret == 0) {
				db.insert(DownloadDef.TABLE, null, ctValues);
			}
		}
		return (ret == 0 ? false : true);
	}

	/**
	 * Rewrites the row matching the job's filetype and musicid; a missing row is only logged,
	 * never inserted.
	 */
	@Override
	public void updateItem(DownloadJob job) {
		SQLiteDatabase db = database;
		ContentValues ctValues = new ContentValues();
		DownloadMapper downloadMapper = new DownloadMapper();
		ContentValues values = downloadMapper.toContentValues(job);
		ctValues.putAll(values);
		int ret = 0;
		synchronized (lock) {
			ret = db.update(DownloadDef.TABLE, ctValues, DownloadDef.FILETYPE + "=? and " + DownloadDef.MUSICID
					+ "=?", new String[] { "" + job.getJobType(), job.entryId });
			if (ret < 1) {
				Logger.error(TAG, "Failed to update tb_download");
			}
		}
	}

	/**
	 * Rewrites the row matching filetype and title rather than deleting it; zero matched rows are
	 * only logged.
	 */
	@Override
	public void removeItem(DownloadJob job) {
		SQLiteDatabase db = database;
		ContentValues ctValues = new ContentValues();
		DownloadMapper downloadMapper = new DownloadMapper();
		ContentValues values = downloadMapper.toContentValues(job);
		ctValues.putAll(values);
		int ret = 0;
		synchronized (lock) {
			ret = db.update(DownloadDef.TABLE, ctValues, DownloadDef.FILETYPE + "=? and "
					+ DownloadDef.TITLE + "=?", new String[] { "" + job.getJobType(), job.groupName });
			if (ret < 1) {
				Logger.error(TAG, "Failed to update tb_download");
			}
		}
	}

	/**
	 * Deletes the job row keyed by filetype and musicid.
	 */
	@Override
	public void saveItem(DownloadJob job) {
		synchronized (lock) {
			database.delete(DownloadDef.TABLE, DownloadDef.FILETYPE + "=? and "
					+ DownloadDef.MUSICID + "=?", new String[] { "" + job.getJobType(), job.entryId });
		}
	}

	/**
	 * Returns every stored job ordered by jobid, rebuilt through DownloadMapper.
	 */
	@Override
	public ArrayList<DownloadJob> getAllItems() {
		ArrayList<DownloadJob> jobs = new ArrayList<DownloadJob>();
		Cursor cursor;
		synchronized (lock) {
			cursor = database.query(DownloadDef.TABLE, null, null, null, null, null,
					DownloadDef.JOBID);
		}
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					DownloadJob job = new DownloadMapper().readRing(cursor);
					// State is reset to 0 on every loaded job, so no stored running state survives
					// into the returned list.
					job.setState(0);
					jobs.add(job);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return jobs;
	}

	/**
	 * Looks a job up by musicid alone, ignoring filetype, with an explicit column list that
	 * mirrors the table definition.
	 */
	@Override
	public DownloadJob getItemByName(String musicid) {
		String[] mcolumns = { DownloadDef.JOBID, DownloadDef.MUSICID, DownloadDef.TITLE,
				DownloadDef.SUBTITLE, DownloadDef.OPMUSICID,
				DownloadDef.ENCYRMUSICID, DownloadDef.MUSICPROVIDER,
				DownloadDef.YYG_LISTENRES, DownloadDef.FILETYPE,
				DownloadDef.FILETYPENAME, DownloadDef.DOWNURL,
				DownloadDef.DESTINATIONRINGFILE, DownloadDef.THEMERINGID,
				DownloadDef.THEMENOTIFYID, DownloadDef.THEMEALARMID,
				DownloadDef.THEMETYPEDOWNLOADING };
		if (musicid == null)
			return null;
		Cursor cursor;
		synchronized (lock) {
			cursor = database.query(DownloadDef.TABLE, mcolumns,
					DownloadDef.MUSICID + "=?", new String[] { musicid }, null, null, null);
		}
		DownloadJob job = null;
		if (cursor != null) {
			// When several jobs share the musicid, for example one per file type, null is returned
			// rather than picking one.
			if (cursor.moveToFirst() && cursor.getCount() == 1) {
				job = new DownloadMapper().readRing(cursor);
			}
			cursor.close();
		}

		return job;
	}

	/**
	 * Empties the whole download table.
	 */
	@Override
	public void commitTransaction() {
		synchronized (lock) {
			database.delete(DownloadDef.TABLE, null, null);
		}
	}

	/**
	 * Returns the tb_online_favorite row whose musicid equals the argument, or null when none
	 * exists.
	 */
	@Override
	public EveCategoryEntry getCategoryByName(String name) {
		String[] musicColumns = EveCategoryEntry.MUSIC_COLUMNS;
		String sql = "musicid=?";
		Cursor cursor;
		synchronized (lock) {
			cursor = database.query("tb_online_favorite", musicColumns,
					sql, new String[] { String.valueOf(name) }, null, null, null);
		}
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				EveCategoryEntry song = new EveCategoryEntry();
				cursor.moveToFirst();
				song.readMusicFromCursor(cursor);
				cursor.close();
				cursor = null;
				return song;
			} else {
				cursor.close();
				cursor = null;
			}
		}
		return null;
	}

	@Override
	public void insertCategory(EveCategoryEntry song) {
		ContentValues values = song.toMusicValues();
		synchronized (lock) {
			database.insert("tb_online_favorite", null, values);
		}
		notifyDataChanged();
	}

	/**
	 * Deletes by musicid using song.id; a null entry is logged and skipped without notifying.
	 */
	@Override
	public void deleteCategory(EveCategoryEntry song) {
		if (song == null) {
			Logger.error(TAG, "deleteOnlineFavorite Illegal argument: song == null!!!");
			return;
		}
		synchronized (lock) {
			database.delete("tb_online_favorite", "musicid" + "=?",
					new String[] { String.valueOf(song.id) });
		}
		notifyDataChanged();
	}

	/**
	 * Newest entries come first because rows are ordered by descending _id.
	 */
	@Override
	public ArrayList<EveCategoryEntry> getAllCategories() {
		String[] musicColumns = EveCategoryEntry.MUSIC_COLUMNS;
		ArrayList<EveCategoryEntry> songs = new ArrayList<EveCategoryEntry>();
		Cursor cursor;
		synchronized (lock) {
			cursor = database.query("tb_online_favorite", musicColumns,
					null, null, null, null, "_id" + " desc");
		}

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					EveCategoryEntry song = new EveCategoryEntry();
					song.readMusicFromCursor(cursor);
					songs.add(song);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return songs;
	}

	/**
	 * Counts rows by fetching all of them and reading the cursor count.
	 */
	@Override
	public int countCategories() {
		Cursor cursor;
		synchronized (lock) {
			cursor = database.query("tb_online_favorite", null, null, null, null,
					null, null);
		}
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * Adds a ring-box row built by RingBoxManager.toContentValues; duplicates are not checked.
	 */
	@Override
	public void removeRing(RingWrapper song) {
		ContentValues values = RingBoxManager.toContentValues(song);
		synchronized (lock) {
			database.insert(RingBoxDef.TABLE, null, values);
		}
	}

	/**
	 * Batch form of removeRing; the transaction makes the set of inserts all-or-nothing.
	 */
	@Override
	public void removeRings(ArrayList<RingWrapper> songs) {
		synchronized (lock) {
			try {
				database.beginTransaction();
				for (RingWrapper song : songs) {
					ContentValues values = RingBoxManager.toContentValues(song);
					database.insert(RingBoxDef.TABLE, null, values);
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}

	/**
	 * Updates the ring-box row whose online_songid matches the ring's online id; rings with no
	 * online id match by the text of String.valueOf.
	 */
	@Override
	public void saveRing(RingWrapper ring) {

		ContentValues values = RingBoxManager.toContentValues(ring);
		synchronized (lock) {
			database.update(RingBoxDef.TABLE, values, RingBoxDef.ONLINE_ID + "=?",
					new String[] { String.valueOf(ring.onlineSongId) });
		}
	}

	/**
	 * Deletes ring-box rows by the strongest available key: the content uri when non-empty, else a
	 * non-zero MediaStore id, else the online song id.
	 */
	@Override
	public void updateRingInfo(RingWrapper ring) {
		if (ring.contentUri != null && ring.contentUri.length() != 0) {
			synchronized (lock) {
				database.delete(RingBoxDef.TABLE, RingBoxDef.URI + "=?", new String[] { ring.contentUri });
			}
		} else if (ring.mediaStoreId != 0) {
			synchronized (lock) {
				database.delete(RingBoxDef.TABLE, RingBoxDef.MEDIA_ID + "=" + ring.mediaStoreId,
						null);
			}
		} else {
			synchronized (lock) {
				database.delete(RingBoxDef.TABLE, RingBoxDef.ONLINE_ID + "=?",
						new String[] { String.valueOf(ring.onlineSongId) });
			}
		}
	}

	/**
	 * Turns each ring-box row into a playable RingWrapper and skips rows that cannot be resolved.
	 */
	@Override
	public ArrayList<RingWrapper> getDownloadingRings() {
		ArrayList<RingWrapper> rings = new ArrayList<RingWrapper>();
		Cursor cursor;
		synchronized (lock) {
			cursor = database.query(RingBoxDef.TABLE, null, null, null, null,
					null, null);
		}
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					// A stored content uri is resolved through MusicUtils and the result is
					// dropped if its file is missing on disk.
					String uri = cursor.getString(cursor.getColumnIndex(RingBoxDef.URI));
					RingWrapper ring = null;
					if (uri != null && uri.length() != 0) {
						ring = MusicUtils.getRingtoneInfo(context, uri);
						if (ring != null && (ring.filePath == null || !Helper.fileExists(ring.filePath))) {
							ring = null;
						}
					} else {
						// Without a uri, a MediaStore id of 0 or less means the ring was never in
						// MediaStore, so the online id is used to find its download job instead.
						long id = cursor.getLong(cursor.getColumnIndex(RingBoxDef.MEDIA_ID));
						if (id <= 0) {
							// getItemByName returns null when several jobs share that id, in which
							// case the row is skipped.
							DownloadJob job = getItemByName(cursor.getString(cursor.getColumnIndex(RingBoxDef.ONLINE_ID)));
							if (job != null)
								ring = new RingWrapper(job);
						} else {
							// findRingById looks up tb_song by mediastore_id, and the row is
							// dropped when its file no longer exists.
							ring = findRingById(id);
							if (ring != null && (ring.filePath == null || !Helper.fileExists(ring.filePath))) {
								ring = null;
							}
						}
					}

					if (ring != null)
						rings.add(ring);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return rings;
	}

	/**
	 * Reports whether a ring-box row exists for the ring; a null ring or a MediaStore id of -1
	 * always gives false.
	 */
	@Override
	public boolean isRingFavorite(RingWrapper ring) {
		if (ring != null && ring.mediaStoreId != -1) {
			String[] ringColumns = { RingBoxDef.ID, RingBoxDef.MEDIA_ID,
					RingBoxDef.ONLINE_ID };
			Cursor cursor;
			synchronized (lock) {
				// A MediaStore id of 0 means none is known, so the online song id is matched
				// instead.
				if (ring.mediaStoreId != 0)
					cursor = database.query(RingBoxDef.TABLE, ringColumns,
						RingBoxDef.MEDIA_ID + "=" + ring.mediaStoreId, null, null, null, null);
				else
					cursor = database.query(RingBoxDef.TABLE, ringColumns,
							RingBoxDef.ONLINE_ID + "=?", new String[] { String.valueOf(ring.onlineSongId) },
							null, null, null);
			}
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.close();
					return true;
				}
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Stores the id in tb_contacts; no duplicate check is made, so repeated calls add repeated
	 * rows.
	 */
	@Override
	public void deleteDownloadById(long id) {
		ContentValues values = new ContentValues();
		values.put(ContactDef.CONTACT_ID, id);
		synchronized (lock) {
			database.insert(ContactDef.TABLE, null, values);
		}
	}

	/**
	 * Removes every tb_contacts row holding that contact id.
	 */
	@Override
	public void removeRingById(long id) {
		synchronized (lock) {
			database.delete(ContactDef.TABLE, ContactDef.CONTACT_ID + "=" + id, null);
		}
	}

	/**
	 * Loads each stored contact id through EveContacts.loadContactById, drops ids that no longer
	 * resolve, and sorts with EveContacts.COMPARATOR.
	 */
	@Override
	public ArrayList<EveContacts> getContacts() {
		ArrayList<EveContacts> contacts = new ArrayList<EveContacts>();
		Cursor cursor;
		synchronized (lock) {
			cursor = database
					.query(ContactDef.TABLE, null, null, null, null, null, null);
		}

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(cursor
							.getColumnIndex(ContactDef.CONTACT_ID));
					EveContacts contact = EveContacts.loadContactById(context, id);
					if (contact != null)
						contacts.add(contact);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		Collections.sort(contacts, EveContacts.COMPARATOR);
		return contacts;
	}

	/**
	 * Deletes any history rows for this song first, via favoriteRing, then inserts one, so this
	 * path leaves at most one entry per rowId; returns true if the insert produced a row.
	 */
	@Override
	public boolean isRingDownloaded(RingWrapper song) {
		favoriteRing(song);
		SQLiteDatabase db = database;
		ContentValues values = new ContentValues();
		values.put(HistoryDef.SONGID, song.rowId);
		long ret = -1;
		synchronized (lock) {
			ret = db.insert(HistoryDef.TABLE, null, values);
		}
		return (ret != -1);
	}

	/**
	 * Removes the song's rows from the history table; isRingDownloaded relies on it to avoid
	 * duplicates.
	 */
	@Override
	public void favoriteRing(RingWrapper song) {
		synchronized (lock) {
			database.delete(HistoryDef.TABLE, HistoryDef.SONGID + "=" + song.rowId,
					null);
		}

	}

	/**
	 * Returns history songs in stored row order, dropping ids whose tb_song row no longer exists.
	 */
	@Override
	public ArrayList<RingWrapper> getBoxRings() {
		ArrayList<RingWrapper> songs = new ArrayList<RingWrapper>();
		Cursor cursor;
		synchronized (lock) {
			cursor = database
					.query(HistoryDef.TABLE, null, null, null, null, null, null);
		}
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(cursor
							.getColumnIndex(HistoryDef.SONGID));
					RingWrapper song = getRingById(id);
					if (song != null)
						songs.add(song);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return songs;
	}

	/**
	 * Keeps only songs stored under the download directory that are not marked favorite = 2, in
	 * title order.
	 */
	@Override
	public ArrayList<RingWrapper> getDownloadedRings() {
		ArrayList<RingWrapper> filteredSongs = new ArrayList<RingWrapper>();
		ArrayList<RingWrapper> songs = getAllRings();
		for (RingWrapper song : songs) {
			if (song == null)
				continue;
			if (song.filePath == null)
				continue;
			if (song.filePath.startsWith(StorageConfig.downloadDir)) {
				if (song.favorite != 2)
					filteredSongs.add(song);
			}
		}
		return filteredSongs;
	}

	/**
	 * Filters history songs by duration in milliseconds using second bounds: (10, 20) keeps 10000
	 * to 19999 ms, (30, -1) keeps 30000 ms and up, and (-1, -1) returns the whole history.
	 */
	@Override
	public ArrayList<RingWrapper> getRingsInRange(long start, long end) {
		if (start < 0 && end < 0)
			return getBoxRings();
		// Only a positive start with a negative end selects the open-ended case; a start of 0 with
		// a negative end stays in the between case, where duration < end * 1000 can never hold.
		boolean between = (start > 0 && end < 0) ? false : true;
		ArrayList<RingWrapper> songs = new ArrayList<RingWrapper>();
		Cursor cursor = null;
		synchronized (lock) {
			cursor = database
					.query(HistoryDef.TABLE, null, null, null, null, null, null);
		}
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(cursor
							.getColumnIndex(HistoryDef.SONGID));
					RingWrapper entry = getRingById(id);
					if (entry == null)
						continue;
					// continue inside do-while still reaches moveToNext, so skipped missing songs
					// do not stall the loop.
					if (between) {
						if (entry.duration >= start * 1000
								&& entry.duration < end * 1000)
							songs.add(entry);
					} else {
						if (entry.duration >= start * 1000)
							songs.add(entry);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			cursor = null;
		}
		return songs;
	}

	/**
	 * Applies the same second-based duration rules as getRingsInRange to title-sorted songs under
	 * the download directory; unlike getDownloadedRings it does not skip favorite = 2 rows.
	 */
	@Override
	public ArrayList<RingWrapper> getRingsByIdRange(long start, long end) {
		if (start < 0 && end < 0)
			return getDownloadedRings();
		boolean between = (start > 0 && end < 0) ? false : true;
		ArrayList<RingWrapper> songs = new ArrayList<RingWrapper>();

		ArrayList<RingWrapper> tempSongs = getAllRings();
		for (RingWrapper song : tempSongs) {
			if (song == null)
				continue;
			if (song.filePath == null)
				continue;
			if (song.filePath.startsWith(StorageConfig.downloadDir)) {
				if (between) {
					if (song.duration >= start * 1000 && song.duration < end * 1000)
						songs.add(song);
				} else {
					if (song.duration >= start * 1000)
						songs.add(song);
				}
			}
		}
		return songs;
	}

	/**
	 * Empties the history table.
	 */
	@Override
	public void clearOnlineFavorites() {
		synchronized (lock) {
			database.delete(HistoryDef.TABLE, null, null);
		}
	}

	/**
	 * Reads the stored category order back as EveCategoryEntry objects, with no ORDER BY.
	 */
	@Override
	public ArrayList<EveCategoryEntry> getFavoriteCategories() {
		ArrayList<EveCategoryEntry> entries = new ArrayList<EveCategoryEntry>();
		Cursor cursor;
		synchronized (lock) {
			cursor = database.query(CategoryOrderDef.TABLE, null, null, null,
					null, null, null);
		}

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					EveCategoryEntry entry = new EveCategoryEntry();
					entry.readCategoryFromCursor(cursor);
					entries.add(entry);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return entries;
	}

	/**
	 * Replaces the stored category order with AppContext's orderedCategories, clearing the table
	 * first and then inserting each entry inside a transaction.
	 */
	@Override
	public void upgradeDatabase() {
		synchronized (lock) {
			try {
				// 删除表
				database.delete(CategoryOrderDef.TABLE, null, null);
				database.beginTransaction();
				// 插入表
				for (EveCategoryEntry entry : AppContext.getInstance().orderedCategories) {
					Logger.info(TAG,
							"insertAllOrderCategory entry = " + entry.name);
					ContentValues values = entry.toCategoryValues();
					database.insert(CategoryOrderDef.TABLE, null, values);
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}

	/**
	 * Generic query passthrough; the lock covers only the query call, and the caller owns and must
	 * close the cursor.
	 */
	@Override
	public Cursor queryRows(String table, String[] columns, String where,
			String[] args, String groupBy, String having, String orderBy) {
		synchronized (lock) {
			return database.query(table, columns, where, args, groupBy, having,
				orderBy);
		}
	}

	/**
	 * Same as queryRows with a LIMIT clause passed as text.
	 */
	@Override
	public Cursor queryRowsWithLimit(String table, String[] columns,
			String where, String[] args, String groupBy, String having,
			String orderBy, String limit) {
		synchronized (lock) {
			return database.query(table, columns, where, args, groupBy, having,
				orderBy, limit);
		}
	}

	/**
	 * Generic update passthrough returning the number of rows changed.
	 */
	@Override
	public int updateRows(String table, ContentValues values, String where,
			String[] args) {
		synchronized (lock) {
			return database.update(table, values, where, args);
		}
	}

	/**
	 * Generic delete passthrough; a null where removes every row and returns how many went.
	 */
	@Override
	public int deleteRows(String table, String where, String[] args) {
		synchronized (lock) {
			return database.delete(table, where, args);
		}
	}
}

/**
 * Column names for tb_download as used by the CREATE statement, the upserts and getItemByName.
 */
class DownloadDef {
	public static final String TABLE = "tb_download";

	// definition of downloading job
	public static final String JOBID = "jobid";
	public static final String MUSICID = "musicid";
	public static final String TITLE = "title";
	public static final String SUBTITLE = "subtitle";
	public static final String OPMUSICID = "opmusicid";
	public static final String ENCYRMUSICID = "encryptmusicid";
	public static final String MUSICPROVIDER = "musicprovider";
	public static final String YYG_LISTENRES = "yyglistenres";
	public static final String FILETYPE = "filetype";
	public static final String FILETYPENAME = "filetypename";
	public static final String DOWNURL = "downurl";
	public static final String DESTINATIONRINGFILE = "destinationringfile";
	public static final String THEMERINGID = "themeringid";
	public static final String THEMENOTIFYID = "themenotifyid";
	public static final String THEMEALARMID = "themealarmid";
	public static final String THEMETYPEDOWNLOADING = "themetypedownloading";
}

/**
 * Column names for tb_category as used by its CREATE statement.
 */
class CategoryDef {
	public static final String TABLE = "tb_category";

	public static final String PARENTNAME = "parentname";
	public static final String MUSICID = "musicid";
	public static final String MUISCNAME = "muiscname";
	public static final String SINGER = "singer";
	public static final String OPMUSICID = "opmusicid";
	public static final String ENCYRMUSICID = "encryptmusicid";
	public static final String MUSICPROVIDER = "musicprovider";
	public static final String RING_LISTENRES = "yyg_listenres";
	public static final String RINGRESOURCE = "ringresource";
}

/**
 * Names for the history table, which holds one tb_song row id per entry.
 */
class HistoryDef {

	public static final String TABLE = "tb_downloaded";

	public static final String SONGID = "songid";
}

/**
 * Names for the ring-box table; the uri column is added by the version-3 upgrade rather than the
 * CREATE statement.
 */
class RingBoxDef {

	public static final String TABLE = "tb_ringbox";

	public static final String MEDIA_ID = "mediastore_id";
	public static final String ONLINE_ID = "online_songid";
	public static final String URI = "uri";

	/**
	 * Resolves to "_id", the primary key created for this table.
	 */
	public static final String ID = BaseColumns._ID;

}

/**
 * Names for the table that stores contact ids only.
 */
class ContactDef {

	public static final String TABLE = "tb_contacts";

	public static final String CONTACT_ID = "contact_id";
}

/**
 * Column names for the stored category order, written by upgradeDatabase and read by
 * getFavoriteCategories.
 */
class CategoryOrderDef {
	public static final String TABLE = "tb_category_favorite";

	public static final String CATEGORYID = "categoryid";
	public static final String CATEGORYNAME = "categoryname";
	public static final String CATEGORYTYPE = "categorytype";
	public static final String CATEGORYSHORTNAME = "categoryshortname";
}
