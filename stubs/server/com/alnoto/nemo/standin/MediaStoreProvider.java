// Stand-in for the device's media provider (authority "media", android.provider.MediaStore), which
// Robolectric does not have: audio rows of the internal and external volumes kept in SQLite, and the
// media scanner's "scan_file" call that MediaScannerConnection makes. Register it with
// Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package com.alnoto.nemo.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public class MediaStoreProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT,"
				+ " title TEXT, album TEXT, artist TEXT, album_id INTEGER, artist_id INTEGER,"
				+ " duration INTEGER, track INTEGER, mime_type TEXT, _size INTEGER, date_added INTEGER,"
				+ " is_music INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0,"
				+ " is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0)");
		return true;
	}

	// Robolectric's MediaStore.getContentUriForPath names the internal volume for every path outside
	// /storage, so a row's volume comes from its path, and a row asked for by id or by path is found
	// on either volume; listings keep to the volume of their uri.
	private String where(Uri uri, String selection) {
		String where;
		if (uri.getPathSegments().size() > 3) {
			where = "_id=" + ContentUris.parseId(uri);
		} else if (selection != null && selection.contains("_data")) {
			return selection;
		} else {
			where = "volume='" + uri.getPathSegments().get(0) + "'";
		}
		return selection == null ? where : where + " AND (" + selection + ")";
	}

	private static String volumeOf(String path) {
		return path != null && path.startsWith(Environment.getExternalStorageDirectory().getPath())
				? MediaStore.VOLUME_EXTERNAL : MediaStore.VOLUME_INTERNAL;
	}

	// MediaStore's default order is by title_key, the title's collation key: here the title
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return db.query("audio", projection, where(uri, selection), args, null, null,
				order == null ? null : order.replace("title_key", "title"));
	}

	@Override
	public String getType(Uri uri) {
		try (Cursor c = query(uri, new String[] { "mime_type" }, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("volume", values.containsKey("_data") ? volumeOf(values.getAsString("_data"))
				: uri.getPathSegments().get(0));
		row.put("date_added", System.currentTimeMillis() / 1000);
		long id = db.insert("audio", null, row);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update("audio", values, where(uri, selection), args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete("audio", where(uri, selection), args);
	}

	// the scanner: a file already known keeps its row, a new one gets a row named after the file
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method) || arg == null) {
			return null;
		}
		File file = new File(arg);
		Uri volume = MediaStore.Audio.Media.getContentUri(volumeOf(arg));
		Uri uri = null;
		try (Cursor c = query(volume, new String[] { "_id" }, "_data=?", new String[] { arg }, null)) {
			if (c.moveToFirst()) {
				uri = ContentUris.withAppendedId(volume, c.getLong(0));
			}
		}
		if (uri == null && file.isFile()) {
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
			ContentValues values = new ContentValues();
			values.put("_data", arg);
			values.put("title", dot < 0 ? name : name.substring(0, dot));
			values.put("mime_type", ext.equals("mp3") ? "audio/mpeg" : "audio/" + ext);
			values.put("_size", file.length());
			values.put("is_music", 1);
			uri = insert(volume, values);
		}
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, uri);
		return out;
	}
}
