/*
 * Converts download jobs between the object form and rows of tb_download. toContentValues writes
 * every job field under a column name, and readRing reads the same columns back by name and
 * rebuilds the job. The column names do not describe the fields they hold: downurl carries
 * remoteUrl, title carries groupName and musicprovider carries entryDuration. The pairs in the two
 * methods must therefore be kept in step by hand. The Object-typed overrides let a generic caller
 * use this mapper without knowing DownloadJob.
 */
package com.alnoto.nemo.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.alnoto.nemo.download.DownloadJob;

/**
 * Extends EntityMapper without a type argument, which is why the two overrides below take and
 * return Object.
 */
public class DownloadMapper extends EntityMapper {

    public static final String TABLE_NAME = "tb_download";

    @Override
    public ContentValues toContentValues(Object obj) {
        // Casts to DownloadJob and delegates, so passing any other kind of object fails with
        // ClassCastException.
        return toContentValues((DownloadJob) obj);
    }

    @Override
    public Object fromCursor(Cursor cursor) {
        return readRing(cursor);
    }
    
    /**
     * Expects the cursor to sit on a row that holds all sixteen columns named below, because every
     * value is read by the index looked up from its column name.
     */
    public DownloadJob readRing(Cursor cursor) {
        final int namex = cursor.getColumnIndex("jobid");
        final int idindex = cursor.getColumnIndex("musicid");
        final int cidindex = cursor.getColumnIndex("title");
        final int sidindex = cursor.getColumnIndex("subtitle");
        final int pidindex = cursor.getColumnIndex("opmusicid");
        final int labelindex = cursor.getColumnIndex("encryptmusicid");
        final int descindex = cursor.getColumnIndex("musicprovider");
        final int favindex = cursor.getColumnIndex("yyglistenres");
        final int dwnindex = cursor.getColumnIndex("filetype");
        final int aidindex = cursor.getColumnIndex("filetypename");
        final int titleindex = cursor.getColumnIndex("downurl");
        final int albumindex = cursor.getColumnIndex("destinationringfile");
        final int dateadindex = cursor.getColumnIndex("themeringid");
        final int datemodindex = cursor.getColumnIndex("themenotifyid");
        final int playstateindex = cursor.getColumnIndex("themealarmid");
        final int jobtypeindex = cursor.getColumnIndex("themetypedownloading");
        
        
        // The round trip depends on DownloadJob's constructor taking its arguments in this
        // sequence. yyglistenres counts as enabled only when it equals exactly 1, matching the 1
        // or 0 that toContentValues writes.
        final DownloadJob ret = new DownloadJob(cursor.getString(idindex), cursor.getString(cidindex),
        		cursor.getString(sidindex), cursor.getString(pidindex), cursor.getString(labelindex),
        		cursor.getInt(descindex), cursor.getInt(favindex) == 1, cursor.getInt(dwnindex),
        		cursor.getString(aidindex), cursor.getString(titleindex), cursor.getString(albumindex),
        		cursor.getString(dateadindex), cursor.getString(datemodindex), cursor.getString(playstateindex),
        		cursor.getInt(jobtypeindex));
        // createdTime is not a constructor argument, so it is restored from jobid afterwards, as a
        // long.
        ret.createdTime = cursor.getLong(namex);
        return ret;
    }

    public ContentValues toContentValues(DownloadJob item) {
        final ContentValues values = new ContentValues();
        // jobid holds the creation time, the one field that readRing assigns after construction
        // instead of passing it to the constructor.
        values.put("jobid", item.createdTime);
        values.put("musicid", item.entryId);
        values.put("title", item.groupName);
        values.put("subtitle", item.entryCode);
        values.put("opmusicid", item.entryTitle);
        values.put("encryptmusicid", item.entryAlbum);
        values.put("musicprovider", item.entryDuration);
        values.put("yyglistenres", item.enabled ? 1 : 0);
        values.put("filetype", item.jobType);
        values.put("filetypename", item.entryLabel);
        values.put("downurl", item.remoteUrl);
        values.put("destinationringfile", item.destinationFile);
        values.put("themeringid", item.firstEntryId);
        values.put("themenotifyid", item.secondEntryId);
        values.put("themealarmid", item.thirdEntryId);
        values.put("themetypedownloading", item.themeIndex);
        return values;
    }
}
