package com.alnoto.nemo.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.MediaColumns;
import android.provider.Settings;
import android.text.format.Time;
import android.widget.Toast;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.api.UserInfo;
import com.alnoto.nemo.stats.StatEvents;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.ringbox.RingBoxManager;
import com.alnoto.nemo.service.MediaPlaybackService;
import com.alnoto.nemo.service.MediaPlaybackService2;
import com.alnoto.nemo.widget.CustomToast;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds only static members, so the cached current* wrappers, the discovered slot ids and the
 * bound playback service are process-wide state shared by every caller.
 */
public class MusicUtils {
	
	private static final String TAG = "MusicUtils";
	
	/**
	 * Column names of the MediaStore audio table; the set* methods use the IS_*_KEY names as
	 * ContentValues keys and write "1" to flag the chosen row.
	 */
	public static final String DURATION_KEY = "duration";
	public static final String IS_MUSIC_KEY = "is_music";
	public static final String IS_RINGTONE_KEY = "is_ringtone";
	public static final String IS_NOTIFICATION_KEY = "is_notification";
	public static final String IS_ALARM_KEY = "is_alarm";
	
	public static final String MIME_TYPE_KEY = "mime_type";

	/**
	 * Negative sentinel ids; passing SILENT_ID to a set* method clears the chosen default by
	 * storing a null URI instead of selecting a row.
	 */
	public final static long SILENT_ID = -1000;
	public final static long DEFAULT_ID = -2000;
	
	/**
	 * ACTION_SET_RINGTONE is broadcast after each change made by the set* methods, carrying the
	 * int extra "type" and, when a real row was chosen, the Uri extra "uri".
	 */
	public final static String ACTION_SET_RINGTONE = "com.alnoto.nemo.setringtone";
	public final static String ACTION_DELETE_FILE = "com.alnoto.nemo.deletefile";
	
	/**
	 * Single-bit masks that can be OR-ed together; for example FLAG_RINGTONE | FLAG_ALARM = 0x05
	 * makes setAllRingtones change both defaults in one call and reportRingtoneSet log both
	 * categories.
	 */
	public final static int FLAG_RINGTONE = 0x01;
	public final static int FLAG_NOTIFICATION = 0x02;
	public final static int FLAG_ALARM = 0x04;
	public final static int FLAG_RINGTONE2 = 0x08;
	public final static int FLAG_NOTIFICATION2 = 0x10;
	// 来电联系人铃声
	public final static int FLAG_CONTACT = 0x20;
	public final static int FLAG_EXTRA_64 = 0x40;
	public final static int FLAG_EXTRA_128 = 0x80;
	// 通讯录联系人铃声
	public final static int FLAG_CONTACT_RING = 0x100;
	// 短信铃声
	public final static int FLAG_SMS = 0x200;
	
	/**
	 * Gates the stack-trace printing in the reflective type loaders.
	 */
	private static final boolean DEBUG = AppContext.debugEnabled;
	
	/**
	 * Cached view of the current defaults. A slot holds EMPTY_RING after the reload methods,
	 * setAlarm or setAllRingtones silence it, but null after setRingtone or setNotification
	 * silence it, and also null when getRingWrapperFromUri finds no row or no file, so readers see
	 * either value for an empty slot.
	 */
	public static RingWrapper currentRingtone = null;
	public static RingWrapper currentRingtone2 = null;
	public static RingWrapper currentNotification = null;
	public static RingWrapper currentNotification2 = null;
	public static RingWrapper currentAlarm = null;
	public static RingWrapper currentSms = null;
	/**
	 * Shared marker wrapper for a silenced slot; the code stores this one instance, so comparing
	 * by identity is enough to recognise it.
	 */
	public static RingWrapper EMPTY_RING = new RingWrapper();
	
	/**
	 * A value of -1 means the platform field was not found; loadRingtoneType, loadNotificationType
	 * and loadSmsType overwrite these with the reflected int, and every SIM2 and SMS branch falls
	 * back to the primary slot while they stay -1.
	 */
	public static int ringtoneType2 = -1; //可用的第二张卡的来电音频类型
	public static int notificationType2 = -1; //可用的第二张卡的通知音频类型
	public static int smsType = -1; //可用的短信音频类型
	
	/**
	 * Set by ConnectionProxy when the service connects, and cleared on disconnect or when
	 * unbindFromService removes the last tracked binding.
	 */
	public static MediaPlaybackService2 playbackService = null;
	
	/**
	 * Maps the wrapper created for each bind call to its proxy; the ServiceToken returned to the
	 * caller holds the same wrapper so unbindFromService can find the proxy again.
	 */
	private static HashMap<Context, ConnectionProxy> serviceConnections = new HashMap<Context, ConnectionProxy>();

	/**
	 * The Formatter writes into formatBuilder; makeTimeString empties the builder before each use
	 * so output from earlier calls does not accumulate.
	 */
	private static StringBuilder formatBuilder = new StringBuilder();
	private static Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
	private static final Object[] formatArgs = new Object[5];	
	/**
	 * Bitmap decode options using RGB_565, two bytes per pixel instead of four for ARGB_8888, with
	 * dithering turned off.
	 */
	private static final BitmapFactory.Options artOptions = new BitmapFactory.Options();
	private static final BitmapFactory.Options artOptionsAlt = new BitmapFactory.Options();
    static {
 		artOptions.inPreferredConfig = Bitmap.Config.RGB_565;
 		artOptions.inDither = false;
        
 		artOptionsAlt.inPreferredConfig = Bitmap.Config.RGB_565;
 		artOptionsAlt.inDither = false;
    }
    
    /**
     * One entry of the in-memory log ring, capturing the logged object and the wall-clock time at
     * which it was added.
     */
    static class LogEntry {
        Object obj;
        long time;

        LogEntry(Object o) {
            obj = o;
            time = System.currentTimeMillis();
        }

        /**
         * Writes the entry's time through the shared logTime followed by " : "; exceptions print
         * their full stack trace, any other object is printed with println, which shows "null" for
         * a null object.
         */
        void dump(PrintWriter writer) {
            logTime.set(time);
            writer.print(logTime.toString() + " : ");
            if (obj instanceof Exception) {
                ((Exception) obj).printStackTrace(writer);
            } else {
                writer.println(obj);
            }
        }
    }

    /**
     * Fixed ring of 100 entries; logIndex is the next slot to write and, once the ring has
     * wrapped, also the oldest entry.
     */
    private static LogEntry[] logBuffer= new LogEntry[100];
    private static int logIndex = 0;
    /**
     * A single Time instance is reused by every dump call to format entry times.
     */
    private static Time logTime = new Time();

    
    /**
     * Queries the given content URI and builds a wrapper from the first row only; returns null
     * when the cursor is null or empty.
     */
    public static RingWrapper queryRingWrapper(Context context, Uri ringUri) {
		String[] projection = RingWrapper.MEDIA_COLUMNS;
		RingWrapper song = null;
		Cursor c = context.getContentResolver().query(ringUri, projection, null, null, null);
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				song = new RingWrapper();
				song.loadFromMediaCursor(c);
			}
			c.close();
		}
		return song;
	}
    
	/**
	 * Removes the row whose _ID equals ringId from the external audio table; the id is
	 * concatenated into the selection, so only a numeric id is expected.
	 */
	public static void deleteFromMediaStore(Context context,long ringId){
		// 删除记录
		ContentResolver resolver = context.getContentResolver();
		Uri uri = Audio.Media.EXTERNAL_CONTENT_URI;	
		resolver.delete(uri, BaseColumns._ID + "=" + ringId, null);
	}
    
	/**
	 * Looks a file up by exact DATA path; getContentUriForPath picks the internal or external
	 * audio table from the path. A null or empty path returns null without querying.
	 */
	public static RingWrapper queryRingWrapper(Context context, String path) {
		if (path == null || path.length() == 0) {
			return null;
		}
		String[] projection = RingWrapper.MEDIA_COLUMNS;
		RingWrapper ring = null;
		Uri ringUri = MediaStore.Audio.Media.getContentUriForPath(path);
		Cursor c = context.getContentResolver().query(ringUri, projection, MediaStore.Audio.Media.DATA + "=?", new String[] { path }, null);
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				ring = new RingWrapper();
				ring.loadFromMediaCursor(c);
			}
			c.close();
		}
		return ring;
	}
	
	/**
	 * Inserts a new audio row for the wrapper's file and returns the row URI; returns null when
	 * the wrapper or its path is null or when insert throws, since every exception is caught and
	 * printed.
	 */
	public static Uri insertMediaDatabase(Context context, RingWrapper ring, boolean isMusic) {
		if (ring == null || ring.filePath == null) {
			return null;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, ring.filePath);
		values.put(MediaStore.MediaColumns.TITLE, ring.title);
		values.put(MediaStore.MediaColumns.SIZE, ring.playCount);
		// The MIME type is fixed to audio/mpeg whatever the file's real format.
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");

		values.put(MediaStore.Audio.Media.ARTIST, ring.artist);
		values.put(MediaStore.Audio.Media.DURATION, ring.duration);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, isMusic);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, isMusic);
		values.put(MediaStore.Audio.Media.IS_MUSIC, isMusic);

		Uri mediaUri = MediaStore.Audio.Media.getContentUriForPath(ring.filePath);
		Logger.info(TAG, "insertMediaDatabase path=" + ring.filePath);
		try {
			Uri result = context.getContentResolver().insert(mediaUri, values);
			return result;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Updates only the duration of the rows whose DATA equals the wrapper's path; any exception is
	 * printed and ignored, so the caller cannot tell whether a row changed.
	 */
	public static void updateMediaDatabase(Context context, RingWrapper ring) {
		if (ring == null || ring.filePath == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.DURATION, ring.duration);
		Uri mediaUri = MediaStore.Audio.Media.getContentUriForPath(ring.filePath);
		Logger.info(TAG, "updateMediaStoreDatabase uri = " + mediaUri + " path = " + ring.filePath);
		try {
			context.getContentResolver().update(mediaUri, values, MediaStore.MediaColumns.DATA + "=?", new String[] { ring.filePath });
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the playback service before binding; with bind flags 0 the bind does not create the
	 * service itself, so the startService call is what brings it up. Returns a token to pass to
	 * unbindFromService, or null when bindService returns false.
	 */
	public static ServiceToken bindToService(Context context, ServiceConnection callback) {
		ContextWrapper cw = new ContextWrapper(context);
		cw.startService(new Intent(cw, MediaPlaybackService.class));
		ConnectionProxy cp = new ConnectionProxy(callback);
		if (cw.bindService((new Intent()).setClass(cw, MediaPlaybackService.class), cp, 0)) {
			serviceConnections.put(cw, cp);
			return new ServiceToken(cw);
		}
		Logger.error("Music", "Failed to bind to service");
		return null;
	}

	/**
	 * Binds for an activity without a caller callback; only the static playbackService is updated
	 * on connect.
	 */
	public static ServiceToken bindToService(Activity context) {
		return bindToService(context, null);
	}
	
	/**
	 * When this activity is hosted inside a parent activity, the binding is made through the
	 * parent so it follows the outer activity's lifetime; otherwise the activity itself is used.
	 */
	public static ServiceToken bindToService(Activity context, ServiceConnection callback) {
		Activity realActivity = context.getParent();
		if (realActivity == null) {
			realActivity = context; 
		}
		ContextWrapper cw = new ContextWrapper(realActivity);
		cw.startService(new Intent(cw, MediaPlaybackService.class));
		ConnectionProxy pp = new ConnectionProxy(callback);
		if (cw.bindService((new Intent()).setClass(cw, MediaPlaybackService.class), pp, 0)) {
			serviceConnections.put(cw, pp);
			return new ServiceToken(cw);
		}
		Logger.error("Music", "Failed to bind to service");
		return null;
	}

	/**
	 * Undoes one bind call: the token's wrapper finds and removes its proxy, which is then
	 * unbound. A null token or an unknown wrapper only logs, so calling twice with the same token
	 * is harmless.
	 */
	public static void unbindFromService(ServiceToken token) {
		Logger.error(TAG, "Trying to unbindFromService");
		if (token == null) {
			Logger.error(TAG, "Trying to unbind with null token");
			return;
		}
		ContextWrapper cw = token.wrapper;
		ConnectionProxy cp = serviceConnections.remove(cw);
		if (cp == null) {
			Logger.error(TAG, "Trying to unbind for unknown Context");
			return;
		}
		cw.unbindService(cp);
		// Only when no binding is left is the cached service reference dropped, because other
		// callers may still be bound through their own proxies.
		if (serviceConnections.isEmpty()) {
			playbackService = null;
		}
	}
	/**
	 * Runs a content query, adding a "limit" query parameter when limit is positive; for limit 20
	 * the URI gains ?limit=20, and whether that caps the rows is up to the provider. Any
	 * exception, and a missing resolver, yield null, so every caller must null-check the cursor.
	 */
	public static Cursor queryWithLimit(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, int limit) {
		try {
			ContentResolver resolver = context.getContentResolver();
			if (resolver == null) {
				return null;
			}
			if (limit > 0) {
				uri = uri.buildUpon().appendQueryParameter("limit", "" + limit).build();
			}
			return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (UnsupportedOperationException ex) {
			return null;
		}catch (Exception e) {
			return null;
		}

	}

	/**
	 * Same as queryWithLimit with limit 0, so no limit parameter is added.
	 */
	public static Cursor queryMedia(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return queryWithLimit(context, uri, projection, selection, selectionArgs, sortOrder, 0);
	}

	/**
	 * Returns true only when the media scanner URI returns exactly one row whose volume column is
	 * "external"; a null cursor, no row or any other volume gives false.
	 */
	public static boolean isMediaScannerExternal(Context context) {
		Cursor cursor = queryMedia(context, MediaStore.getMediaScannerUri(), new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null, null, null);
		boolean result = false;
		if (cursor != null) {
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				result = "external".equals(cursor.getString(0));
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Picks the short format below one hour and the long format otherwise, then passes five
	 * arguments the format strings can reference by position: hours, total minutes, minutes within
	 * the hour, total seconds and seconds within the minute. For secs = 3725 the args are 1, 62,
	 * 2, 3725, 5 and the long format is used.
	 */
	public static String makeTimeString(Context context, long secs) {
		String durationformat = context.getString(secs < 3600 ? R.string.durationformatshort : R.string.durationformatlong);
		formatBuilder.setLength(0);
		final Object[] timeArgs = formatArgs;
		timeArgs[0] = secs / 3600;
		timeArgs[1] = secs / 60;
		timeArgs[2] = (secs / 60) % 60;
		timeArgs[3] = secs;
		timeArgs[4] = secs % 60;
		return formatter.format(durationformat, timeArgs).toString();
	}
	
	/**
	 * Sets the primary notification sound from an external-storage row id.
	 */
	public static void setNotification(Context context, long ringUri) {		
		setNotification(context, ringUri, true, false);
	}
	
	/**
	 * Sets or clears one notification slot: the SIM2 slot only when notificationType2 was
	 * discovered and isSIM2 is true, otherwise the primary notification default. The current value
	 * of that slot drives two early exits: already silent when silencing, and the same URI when
	 * setting.
	 */
	public static void setNotification(Context context, long ringId, boolean isExternal, boolean isSIM2) {
		ContentResolver resolver = context.getContentResolver();
		Uri baseUri = isExternal ? Audio.Media.EXTERNAL_CONTENT_URI : Audio.Media.INTERNAL_CONTENT_URI;
		// A null URI stands for silence and is passed straight to RingtoneManager in the silent
		// branch.
		Uri ringUri = ringId != SILENT_ID ? ContentUris.withAppendedId(baseUri, ringId) : null;
		Uri currUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		if(notificationType2 != -1 && isSIM2){
			currUri = RingtoneManager.getActualDefaultRingtoneUri(context, notificationType2);
		}
		// Silencing an already silent slot only shows a toast; nothing is written and no broadcast
		// is sent.
		if (ringId == SILENT_ID && currUri == null) {
			CustomToast.makeToast(context, "当前通知铃声已经是“静音”", Toast.LENGTH_SHORT).show();
			return;
		}
		if (ringId ==  SILENT_ID) {
			if(notificationType2 != -1 && isSIM2){
				RingtoneManager.setActualDefaultRingtoneUri(context, notificationType2, null);
				MusicUtils.currentNotification2 = null;
			}else{
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, null);
				MusicUtils.currentNotification = null;
			}
			CustomToast.makeToast(context, context.getString(R.string.notice_tone_set,"静音"),
					Toast.LENGTH_SHORT).show();
			// The broadcast type is FLAG_NOTIFICATION2 for the SIM2 slot, or 2, which equals
			// FLAG_NOTIFICATION, for the primary slot; no "uri" extra is added when silencing.
			Intent intent = new Intent(ACTION_SET_RINGTONE);
			if(notificationType2 != -1 && isSIM2){
				intent.putExtra("type", FLAG_NOTIFICATION2);
			}else{
				intent.putExtra("type", ValueConstants.VALUE_2);
			}
			context.sendBroadcast(intent);
		
			return;
		} 
		else if (currUri != null && currUri.equals(ringUri)) {
			// Choosing the URI that is already the default changes nothing and sends no broadcast.
			CustomToast.makeToast(context, context.getString(R.string.playback_setnotification_same), Toast.LENGTH_SHORT).show();
			return;
		}
		// The row must exist in the chosen table; anything other than exactly one match, including
		// a null cursor from queryMedia, ends in the failure toast.
		Cursor cursor = MusicUtils.queryMedia(context, baseUri, RingWrapper.MEDIA_COLUMNS, BaseColumns._ID + "=" + ringId, null, null);

		try {
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				try {
					// Flags the row as a notification sound before it becomes the default; if the
					// provider rejects the update, the method returns with the default unchanged.
					ContentValues values = new ContentValues(1);
					values.put(IS_NOTIFICATION_KEY, "1");
					resolver.update(ringUri, values, null, null);
				} catch (UnsupportedOperationException ex) {
					Logger.error(TAG, "couldn't set ringtone flag for id " + ringId);
					CustomToast.makeToast(context, context.getString(R.string.playback_infobox_ringtone_failed), Toast.LENGTH_SHORT).show();
					return;
				}
				// The cache is filled through getRingWrapperFromUri, so it is null when the row's
				// file no longer exists even though the default was changed.
				if(notificationType2 != -1 && isSIM2){
					RingtoneManager.setActualDefaultRingtoneUri(context, notificationType2, ringUri);
					MusicUtils.currentNotification2 = MusicUtils.getRingWrapperFromUri(AppContext.getApplication(), ringUri);
				}else{
					RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, ringUri);
					MusicUtils.currentNotification = MusicUtils.getRingWrapperFromUri(AppContext.getApplication(), ringUri);
				}
				
				// The statistics entry is built from the already open cursor row, with
				// fillMetadata applied so names parsed from known download folders are reported.
				RingWrapper song = new RingWrapper();
				song.loadFromMediaCursor(cursor);
				fillMetadata(song);
				reportRingtoneSet(context, FLAG_NOTIFICATION, song);
				CustomToast.makeToast(context, context.getString(R.string.playback_infobox_notification_success), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(ACTION_SET_RINGTONE);
				// Same type choice as the silent branch, this time with the new URI attached.
				if(notificationType2 != -1 && isSIM2){
					intent.putExtra("type", FLAG_NOTIFICATION2);
				}else{
					intent.putExtra("type", ValueConstants.VALUE_2);
				}
				intent.putExtra("uri", ringUri);
				context.sendBroadcast(intent);
			} else {
				Logger.error(TAG, "setRingtone couldn't set ringtone cannot find the id in media databases " + ringId);
				CustomToast.makeToast(context, context.getString(R.string.playback_infobox_ringtone_failed), Toast.LENGTH_SHORT).show();
			}
		} finally {
			// The finally block closes the cursor on every path, including the early return after
			// a rejected update.
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Sets the alarm sound from an external-storage row id.
	 */
	public static void setAlarm(Context context, long ringId) {
		setAlarm(context, ringId, true);
	}
	
	/**
	 * Same flow as setNotification but for the single alarm slot; silencing stores EMPTY_RING in
	 * currentAlarm and the broadcast type is 4, which equals FLAG_ALARM.
	 */
	public static void setAlarm(Context context, long ringId, boolean isExternal) {
		ContentResolver resolver = context.getContentResolver();
		Uri baseUri = isExternal ? Audio.Media.EXTERNAL_CONTENT_URI : Audio.Media.INTERNAL_CONTENT_URI;
		Uri ringUri = ringId != SILENT_ID ? ContentUris.withAppendedId(baseUri, ringId) : null;
		Uri currUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
		// Already silent: only a toast, no write and no broadcast.
		if (ringId == SILENT_ID && currUri == null) {
			CustomToast.makeToast(context, "当前闹钟铃声已经是“静音”", Toast.LENGTH_SHORT).show();
			return;
		}

		if (ringId ==  SILENT_ID) {
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, null);
				MusicUtils.currentAlarm = MusicUtils.EMPTY_RING;
			CustomToast.makeToast(context, context.getString(R.string.playback_infobox_alarm_success), Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(ACTION_SET_RINGTONE);
			intent.putExtra("type", ValueConstants.VALUE_4);
			context.sendBroadcast(intent);
			return;
		}else if (currUri != null && currUri.equals(ringUri)) {
			CustomToast.makeToast(context, context.getString(R.string.playback_setalarm_same), Toast.LENGTH_SHORT).show();
			return;
		}
		String[] cursor_cols = new String[] { BaseColumns._ID, MediaColumns.DATA, MediaColumns.TITLE };
		// Only the id, path and title columns are fetched, since this cursor is used only to
		// confirm that the row exists.
		Cursor cursor = queryMedia(context, baseUri, cursor_cols, BaseColumns._ID + "=" + ringId, null, null);
		try {
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				try {
					// Marks the row as an alarm sound; a rejected update aborts before the default
					// is touched.
					ContentValues values = new ContentValues(1);
					values.put(IS_ALARM_KEY, "1");
					resolver.update(ringUri, values, null, null);
				} catch (UnsupportedOperationException ex) {
					Logger.error(TAG, "setAlarmTone couldn't set flag for id " + ringId);
					CustomToast.makeToast(context, context.getString(R.string.playback_infobox_alarm_failed), Toast.LENGTH_SHORT).show();
					return;
				}
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, ringUri);
				MusicUtils.currentAlarm = MusicUtils.getRingWrapperFromUri(AppContext.getApplication(), ringUri);
				// Reports the cached wrapper, so when its file is missing currentAlarm is null and
				// reportRingtoneSet records nothing.
				reportRingtoneSet(context, FLAG_ALARM, MusicUtils.currentAlarm);
				CustomToast.makeToast(context, context.getString(R.string.playback_infobox_alarm_success), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(ACTION_SET_RINGTONE);
				intent.putExtra("type", ValueConstants.VALUE_4);
				intent.putExtra("uri", ringUri);
				context.sendBroadcast(intent);
			} else {
				Logger.error(TAG, "setAlarmTone couldn't set ringtone cannot find the id in media databases " + ringId);
				CustomToast.makeToast(context, context.getString(R.string.playback_infobox_alarm_failed), Toast.LENGTH_SHORT).show();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	/**
	 * Reads a RingtoneManager static int field by reflection for the second SIM's ringtone slot,
	 * trying TYPE_RINGTONE_2 first and TYPE_RINGTONE1 second; get(null) works because the field is
	 * static. Any failure is swallowed, leaving ringtoneType2 as it was, -1 at start.
	 */
	public static void loadRingtoneType(){
		String TYPE_RINGTONE1 = "TYPE_RINGTONE1";
		String TYPE_RINGTONE2 = "TYPE_RINGTONE_2";
		
		try {
			Class<?> ringtoneManagerClass = Class.forName("android.media.RingtoneManager");
			java.lang.reflect.Field field = null;
			try {
				field = ringtoneManagerClass.getDeclaredField(TYPE_RINGTONE2);
			} catch (NoSuchFieldException e) {
				if(DEBUG){
					e.printStackTrace();
				}
				field = ringtoneManagerClass.getDeclaredField(TYPE_RINGTONE1);
			}
			field.setAccessible(true);
			// The cast needs the field to hold an int; any other type throws ClassCastException,
			// which the final catch absorbs.
			ringtoneType2 =  (Integer) field.get(null);
			if(AppContext.debugEnabled){
				Logger.info(TAG, "getRingTone2 TYPE_RINGTONE_2="+ringtoneType2);
			}
			
		} catch (ClassNotFoundException e) {
			if(DEBUG){
				e.printStackTrace();
			}
		} catch (NoSuchFieldException e) {
			if(DEBUG){
				e.printStackTrace();
			}
		} catch (IllegalArgumentException e) {
			if(DEBUG){
				e.printStackTrace();
			}
		} catch (IllegalAccessException e) {
			if(DEBUG){
				e.printStackTrace();
			}
		} catch (Exception e) {
			if(DEBUG){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same reflective lookup for the second SIM's notification slot, trying TYPE_NOTIFICATION_2
	 * and then TYPE_NOTIFICATION_1, storing the result in notificationType2.
	 */
	public static void loadNotificationType(){
		String TYPE_NOTIFICATION1 = "TYPE_NOTIFICATION_1";
		String TYPE_NOTIFICATION2 = "TYPE_NOTIFICATION_2";
		
		try {
			Class<?> ringtoneManagerClass = Class.forName("android.media.RingtoneManager");
			java.lang.reflect.Field field = null;
			try {
				field = ringtoneManagerClass.getDeclaredField(TYPE_NOTIFICATION2);
			} catch (NoSuchFieldException e) {
				if(DEBUG){
					e.printStackTrace();
				}
				field = ringtoneManagerClass.getDeclaredField(TYPE_NOTIFICATION1);
			}
			field.setAccessible(true);
			notificationType2 =  (Integer) field.get(null);
			if(AppContext.debugEnabled){
				Logger.info(TAG, "getRingTone2 TYPE_NOTIFICATION_2="+notificationType2);
			}
			
		} catch (ClassNotFoundException e) {
			if(DEBUG){
				e.printStackTrace();
			}
		} catch (NoSuchFieldException e) {
			if(DEBUG){
				e.printStackTrace();
			}
		} catch (IllegalArgumentException e) {
			if(DEBUG){
				e.printStackTrace();
			}
		} catch (IllegalAccessException e) {
			if(DEBUG){
				e.printStackTrace();
			}
		} catch (Exception e) {
			if(DEBUG){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Prefers the TYPE_MMS field and reads TYPE_SMS only when smsType is still -1 after that
	 * attempt.
	 */
	public static void loadSmsType(){
		loadTypeField("TYPE_MMS");
		if(smsType == -1){
			loadTypeField("TYPE_SMS");
		}
	}
	
	/**
	 * Reads any named static int field of RingtoneManager into smsType; on any failure smsType
	 * keeps its previous value.
	 */
	public static void loadTypeField(String field_name){
		try {
			Class<?> ringtoneManagerClass = Class.forName("android.media.RingtoneManager");
			java.lang.reflect.Field field = null;
			field = ringtoneManagerClass.getDeclaredField(field_name);
			field.setAccessible(true);
			smsType =  (Integer) field.get(null);
			if(AppContext.debugEnabled){
				Logger.info(TAG, "getSMSRingtone TYPE_SMS = "+smsType);
			}
		} catch (ClassNotFoundException e) {
			if(DEBUG){
				e.printStackTrace();
			}
		} catch (NoSuchFieldException e) {
			if(DEBUG){
				e.printStackTrace();
			}
		} catch (IllegalArgumentException e) {
			if(DEBUG){
				e.printStackTrace();
			}
		} catch (IllegalAccessException e) {
			if(DEBUG){
				e.printStackTrace();
			}
		} catch (Exception e) {
			if(DEBUG){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same as the five-argument form with the success toast enabled.
	 */
	public static void setAllRingtones(Context context, long ringId, boolean isExternal, int flag) {
		setAllRingtones(context, ringId, isExternal, flag, true);
	}
	
	/**
	 * Sends one statistics event per category present in the mask: ringtone for either ringtone
	 * bit, alarm, notification for either notification bit or SMS, and contact for
	 * FLAG_CONTACT_RING. For 0x05 it sends ringtone and alarm; FLAG_CONTACT alone sends nothing,
	 * and a null ring sends nothing.
	 */
	public static void reportRingtoneSet(Context context, int type, RingWrapper ring){
		if (ring == null) {
			return;
		}
		if ((type & FLAG_RINGTONE) != 0 || (type & FLAG_RINGTONE2) != 0) {
			StatEvents.trackSetAsRing(context, ring.title, ring.artist, "ringtone");
		}
		if ((type & FLAG_ALARM) != 0) {
			StatEvents.trackSetAsRing(context, ring.title, ring.artist, "alarm");
		}
		if ((type & FLAG_NOTIFICATION) != 0 || (type & FLAG_NOTIFICATION2) != 0 || (type & FLAG_SMS) != 0) {
			StatEvents.trackSetAsRing(context, ring.title, ring.artist, "notification");
		}
		if ((type & FLAG_CONTACT_RING) != 0) 
			StatEvents.trackSetAsRing(context, ring.title, ring.artist, "contact");
	}	
	
	/**
	 * Applies one row or silence to every slot selected in flag. A zero or negative flag returns
	 * at once; otherwise any exception thrown during the work is printed and shows the failure
	 * toast when needToast is true.
	 */
	public static void setAllRingtones(Context context, long ringId, boolean isExternal, int flag, boolean needToast) {
		if (flag <= 0) {
			return;
		}
		if(AppContext.debugEnabled) {
			Logger.info(TAG, "setAllRingTone type="+flag+" TYPE_RINGTONE_2="+ringtoneType2+" TYPE_NOTIFICATION_2="+notificationType2+" TYPE_SMS = "+smsType);
		}
		try{
			ContentResolver resolver = context.getContentResolver();
			Uri baseUri = isExternal ? Audio.Media.EXTERNAL_CONTENT_URI : Audio.Media.INTERNAL_CONTENT_URI;
			Uri ringUri = ringId != SILENT_ID ? ContentUris.withAppendedId(baseUri, ringId) : null;
			//如果是“静音”操作
			if (ringId ==  SILENT_ID) {
				
				// Silent branch: each selected slot gets a null URI and EMPTY_RING, then the
				// success toast and a broadcast with the full mask and no uri; unlike the
				// single-slot setters, it does not check whether the slot was already silent.
				if ((flag & FLAG_RINGTONE) == FLAG_RINGTONE) {
					RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, null);
					MusicUtils.currentRingtone = MusicUtils.EMPTY_RING;
				}
				if ((flag & FLAG_RINGTONE2) == FLAG_RINGTONE2) {
					// The second-SIM slot is used only when its type was discovered and
					// UserInfo.insertSim equals 1; otherwise FLAG_RINGTONE2 falls back to the
					// primary ringtone.
					if(MusicUtils.ringtoneType2 != -1 && UserInfo.insertSim==ValueConstants.VALUE_1){
						RingtoneManager.setActualDefaultRingtoneUri(context, MusicUtils.ringtoneType2, null);
						MusicUtils.currentRingtone2 = MusicUtils.EMPTY_RING;
					}else{
						RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, null);
						MusicUtils.currentRingtone = MusicUtils.EMPTY_RING;
					}
				}
				if ((flag & FLAG_NOTIFICATION) == FLAG_NOTIFICATION) {
					RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, null);
					MusicUtils.currentNotification = MusicUtils.EMPTY_RING;
				}
				if ((flag & FLAG_NOTIFICATION2) == FLAG_NOTIFICATION2) {
					if(MusicUtils.notificationType2 != -1 && UserInfo.insertSim==ValueConstants.VALUE_1){
						RingtoneManager.setActualDefaultRingtoneUri(context, MusicUtils.notificationType2, null);
						MusicUtils.currentNotification2 = MusicUtils.EMPTY_RING;
					}else{
						RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, null);
						MusicUtils.currentNotification = MusicUtils.EMPTY_RING;
					}
				}
				// With no discovered SMS type, FLAG_SMS silences the primary notification sound
				// instead.
				if ((flag & FLAG_SMS) == FLAG_SMS) {
					if(smsType == -1){
						RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, null);
						MusicUtils.currentNotification = MusicUtils.EMPTY_RING;
					}else{
						RingtoneManager.setActualDefaultRingtoneUri(context, smsType, null);
						MusicUtils.currentSms = MusicUtils.EMPTY_RING;
					}
				}
				if ((flag & FLAG_ALARM) == FLAG_ALARM) {
					RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, null);
					MusicUtils.currentAlarm  = MusicUtils.EMPTY_RING;
				}
				String message = context.getString(R.string.playback_setringtone_success);
				if(needToast){
					CustomToast.makeToast(context, message, Toast.LENGTH_SHORT).show();
				}
				Intent intent = new Intent(ACTION_SET_RINGTONE);
				intent.putExtra("type", flag);
				context.sendBroadcast(intent);
				return;
			}

			// Non-silent branch: the row must exist exactly once in the chosen table, or the
			// failure toast is shown and nothing changes.
			String[] cursor_cols = new String[] { BaseColumns._ID, MediaColumns.DATA, MediaColumns.TITLE };
			Cursor cursor = queryMedia(context, baseUri, cursor_cols, BaseColumns._ID + "=" + ringId, null, null);
			try {
				if (cursor != null && cursor.getCount() == 1) {
					cursor.moveToFirst();
					try {
						ContentValues values = new ContentValues(1);
							// Column flags are combined from the mask, so a single update covers
							// every slot; for FLAG_RINGTONE | FLAG_SMS = 0x201 the row gets
							// is_ringtone and is_notification set to "1". FLAG_CONTACT only flags
							// is_ringtone, and no default below reacts to it.
							if ((flag & FLAG_RINGTONE) == FLAG_RINGTONE || (flag & FLAG_RINGTONE2) == FLAG_RINGTONE2 || (flag & FLAG_CONTACT) == FLAG_CONTACT) {
							values.put(IS_RINGTONE_KEY, "1");
						}
						if ((flag & FLAG_NOTIFICATION) == FLAG_NOTIFICATION || (flag & FLAG_NOTIFICATION2) == FLAG_NOTIFICATION2 || (flag & FLAG_SMS) == FLAG_SMS) {
							values.put(IS_NOTIFICATION_KEY, "1");
						}
						if ((flag & FLAG_ALARM) == FLAG_ALARM) {
							values.put(IS_ALARM_KEY, "1");
						}							
						try {
							// An update failure is printed and ignored here, so the defaults below
							// are still changed.
							resolver.update(ringUri, values, null, null);
						}catch (Exception e) {
							e.printStackTrace();
						}
					} catch (UnsupportedOperationException ex) {
						Logger.error(TAG, "setAllRingTone couldn't set flag for id " + ringId);
						CustomToast.makeToast(context, context.getString(R.string.playback_setringtone_failed), Toast.LENGTH_SHORT).show();
						return;
					}
					
					// One wrapper is resolved and shared by every slot set below; it is null when
					// the file is missing, which leaves those caches null and skips the statistics
					// event.
					RingWrapper ring = MusicUtils.getRingWrapperFromUri(AppContext.getApplication(), ringUri);
					reportRingtoneSet(context, flag, ring);
					
					if ((flag & FLAG_RINGTONE) == FLAG_RINGTONE) {
						RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, ringUri);
						MusicUtils.currentRingtone = ring;
					}
					if ((flag & FLAG_RINGTONE2) == FLAG_RINGTONE2) {
						if(MusicUtils.ringtoneType2 != -1 && UserInfo.insertSim==ValueConstants.VALUE_1){
							RingtoneManager.setActualDefaultRingtoneUri(context, MusicUtils.ringtoneType2, ringUri);
							MusicUtils.currentRingtone2 = ring;
						}else{
							RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, ringUri);
							MusicUtils.currentRingtone = ring;
						}
					}
					if ((flag & FLAG_NOTIFICATION) == FLAG_NOTIFICATION) {
						RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, ringUri);
						MusicUtils.currentNotification = ring;
					}
					// In this branch the second-SIM notification slot only needs notificationType2
					// to be known; UserInfo.insertSim is not checked as it is for the ringtone
					// slot and in the silent branch.
					if ((flag & FLAG_NOTIFICATION2) == FLAG_NOTIFICATION2) {
						if(MusicUtils.notificationType2 == -1) {
							RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, ringUri);
							MusicUtils.currentNotification = ring;
						}else {
							RingtoneManager.setActualDefaultRingtoneUri(context, MusicUtils.notificationType2, ringUri);
							MusicUtils.currentNotification2 = ring;
						}
					}
					// With no discovered SMS type, the SMS choice becomes the primary notification
					// sound and updates currentNotification.
					if ((flag & FLAG_SMS) == FLAG_SMS) {
						if(smsType == -1) {
							RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, ringUri);
							MusicUtils.currentNotification = ring;
						}else {
							RingtoneManager.setActualDefaultRingtoneUri(context, smsType, ringUri);
							MusicUtils.currentSms = ring;
						}
					}
					if ((flag & FLAG_ALARM) == FLAG_ALARM) {
						RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, ringUri);
						MusicUtils.currentAlarm  = ring;
					}
					Logger.info(TAG, "setAllRingTone --- type="+flag+" ");
					// A mask of exactly FLAG_CONTACT gets no success toast; the broadcast below is
					// still sent with the full mask and the URI.
					if(flag != FLAG_CONTACT && needToast) {
						CustomToast.makeToast(context, context.getString(R.string.playback_setringtone_success), Toast.LENGTH_SHORT).show();
					}
					Intent intent = new Intent(ACTION_SET_RINGTONE);
					intent.putExtra("type", flag);
					intent.putExtra("uri", ringUri);
					context.sendBroadcast(intent);
				} else {
					Logger.error(TAG, "setAllRingTone couldn't set ringtone cannot find the id in media databases uri="+baseUri);
					CustomToast.makeToast(context, context.getString(R.string.playback_setringtone_failed), Toast.LENGTH_SHORT).show();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			if(needToast){
				CustomToast.makeToast(context, context.getString(R.string.playback_setringtone_failed), Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	/**
	 * Sets a contact's ringtone from an external-storage row id.
	 */
	public static boolean setContactRingtone(Context context, long ringId, long contactId) {
		return setContactRingtone(context, ringId, contactId, true);
	} 
	
	/**
	 * Flags the media row as a ringtone, then stores its URI string in the CUSTOM_RINGTONE column
	 * of the contact with _ID contactId. Returns false when the media row is not found exactly
	 * once or the flag update is rejected, and true after the contact update whether or not a
	 * contact row matched.
	 */
	public static boolean setContactRingtone(Context context, long ringId, long contactId, boolean isExternal) {
		ContentResolver resolver = context.getContentResolver();
		Uri baseUri = isExternal ? Audio.Media.EXTERNAL_CONTENT_URI : Audio.Media.INTERNAL_CONTENT_URI;
		Uri ringUri = ContentUris.withAppendedId(baseUri, ringId);
		String[] cursor_cols = new String[] { BaseColumns._ID, MediaColumns.DATA, MediaColumns.TITLE };
		Cursor cursor = queryMedia(context, baseUri, cursor_cols, BaseColumns._ID + "=" + ringId, null, null);
		try {
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				try {
					ContentValues values = new ContentValues(1);
					values.put(IS_RINGTONE_KEY, "1");
					resolver.update(ringUri, values, null, null);
				} catch (UnsupportedOperationException ex) {
					Logger.error(TAG, "setContactRing couldn't set flag for id " + ringId);
					return false;
				}
				ContentValues values = new ContentValues();
				values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringUri.toString());
				resolver.update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts._ID + " = " + contactId, null);
				return true;
			} else {
				Logger.error(TAG, "setContactRing couldn't set ringtone cannot find the id in media databases " + ringId);
				return false;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Sets a contact's ringtone from a full URI. The system default ringtone URI is written
	 * directly without any media lookup; any other URI must return exactly one row when queried
	 * itself, or false is returned.
	 */
	public static boolean setContactRingtoneFromUri(Context context, Uri ringUri, long contactId){
		ContentResolver resolver = context.getContentResolver();
		if (ringUri.equals(Settings.System.DEFAULT_RINGTONE_URI)) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringUri.toString());
			resolver.update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts._ID + " = " + contactId, null);
			return true;
		}
		String[] cursor_cols = new String[] { BaseColumns._ID, MediaColumns.DATA, MediaColumns.TITLE };
		Cursor cursor = queryMedia(context, ringUri, cursor_cols, null, null, null);
		try {
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				try {
					ContentValues values = new ContentValues(1);
					values.put(IS_RINGTONE_KEY, "1");
					// A rejected flag update closes the cursor and returns false without touching
					// the contact.
					resolver.update(ringUri, values, null, null);
				} catch (UnsupportedOperationException ex) {
					if(cursor != null)
					cursor.close();
					return false;
				}
					ContentValues values = new ContentValues();
					values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringUri.toString());
					resolver.update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts._ID + " = " + contactId, null);
					if(cursor != null)
						cursor.close();
					cursor = null;
					// Reports the contact category only on the media-row path; the default-URI
					// path sends no statistics event.
					reportRingtoneSet(context, FLAG_CONTACT_RING, getRingWrapperFromUri(context, ringUri));
					return true;
			} 
		}finally {
				if(cursor != null){
					cursor.close();
					cursor = null;
				}
		}
		return false;
	}
	
	/**
	 * Sets the primary ringtone from an external-storage row id.
	 */
	public static void setRingtone(Context context, long ringId) {
		setRingtone(context, ringId, true,false);
	}
	
	/**
	 * 设置手机为指定ID的歌曲
	 * 
	 * @param context
	 * @param ringId
	 */
	public static void setRingtone(Context context, long ringId, boolean isExternal, boolean isSIM2) {
		// Sets or clears one incoming-call slot: the SIM2 slot when ringtoneType2 was discovered
		// and isSIM2 is true, otherwise the primary ringtone; the same-URI shortcut below is
		// skipped while RingBoxManager reports itself enabled.
		ContentResolver resolver = context.getContentResolver();
		Uri baseUri = isExternal ? Audio.Media.EXTERNAL_CONTENT_URI : Audio.Media.INTERNAL_CONTENT_URI;
		Uri ringUri = ringId != SILENT_ID ? ContentUris.withAppendedId(baseUri, ringId) : null;
		Logger.info(TAG, "setRingtone id:"+ringId+" ,ringUri:"+ringUri+" isExternal:"+isExternal);
		Uri currUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		if(ringtoneType2 != -1 && isSIM2){
			currUri = RingtoneManager.getActualDefaultRingtoneUri(context, ringtoneType2);
		}
		
		// Silencing an already silent slot only shows a toast; nothing is written and no broadcast
		// is sent.
		if (ringId == SILENT_ID && currUri == null) {
			CustomToast.makeToast(context, "当前来电铃声已经是“静音”", Toast.LENGTH_SHORT).show();
			return;
		}

		if (ringId ==  SILENT_ID) {
			if(ringtoneType2 != -1 && isSIM2){
				RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneType2, null);
				MusicUtils.currentRingtone2 = null;
			}else{
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, null);
				MusicUtils.currentRingtone = null;
			}
			
			CustomToast.makeToast(context, context.getString(R.string.ring_tone_set,"静音"), Toast.LENGTH_SHORT).show();
			
			Intent intent = new Intent(ACTION_SET_RINGTONE);
			// Broadcast type 8 equals FLAG_RINGTONE2 and 1 equals FLAG_RINGTONE, matching the slot
			// that was cleared.
			if(ringtoneType2 != -1 && isSIM2){
				intent.putExtra("type", ValueConstants.VALUE_8);
			} else {
				intent.putExtra("type", ValueConstants.VALUE_1);
			}
			context.sendBroadcast(intent);
			return;
		} 
		else if (currUri != null && currUri.equals(ringUri) 
				&& !RingBoxManager.getInstance(context).isEnabled()) {
			// Reached only when the URI is unchanged and RingBoxManager is not enabled; with it
			// enabled the same row is written again and broadcast.
			CustomToast.makeToast(context, context.getString(R.string.playback_setringtone_same), Toast.LENGTH_SHORT).show();
			return;
		}
		// Exactly one matching row is required; a missing row, or a null cursor from queryMedia,
		// leads to the failure toast.
		Cursor cursor = MusicUtils.queryMedia(context, baseUri, RingWrapper.MEDIA_COLUMNS, BaseColumns._ID + "=" + ringId, null, null);

		try {
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				try {
					ContentValues values = new ContentValues(2);
					// The row is flagged as a ringtone before it becomes the default; a rejected
					// update aborts with the failure toast and leaves the default unchanged.
					values.put(IS_RINGTONE_KEY, "1");
					resolver.update(ringUri, values, null, null);
				} catch (UnsupportedOperationException ex) {
					Logger.error(TAG, "setRingtone couldn't set ringtone flag for id " + ringId);
					CustomToast.makeToast(context, context.getString(R.string.playback_setringtone_failed), Toast.LENGTH_SHORT).show();
					return;
				}
				if( ringtoneType2 != -1 && isSIM2){
					RingtoneManager.setActualDefaultRingtoneUri(context, MusicUtils.ringtoneType2, ringUri);
					MusicUtils.currentRingtone2 = MusicUtils.getRingWrapperFromUri(AppContext.getApplication(), ringUri);
				}else{
					RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, ringUri);
					MusicUtils.currentRingtone = MusicUtils.getRingWrapperFromUri(AppContext.getApplication(), ringUri);
				}

				// The statistics entry is always reported under FLAG_RINGTONE, whichever slot was
				// set.
				RingWrapper song = new RingWrapper();
				song.loadFromMediaCursor(cursor);
				fillMetadata(song);
				reportRingtoneSet(context, FLAG_RINGTONE, song);
				
				// The toast text is chosen in order: general success, then the SIM1 text when
				// insertSim is 1 and needSimRefresh is set, then the SIM2 text when isSIM2 and
				// ringtoneType2 is known, so the SIM2 text wins when both apply.
				String message = context.getString(R.string.playback_infobox_ringtone_success);
				if (UserInfo.insertSim == ValueConstants.VALUE_1 && UserInfo.needSimRefresh) {
					message = context.getString(R.string.playback_infobox_ringtone1_success);
				}
				if (isSIM2 && ringtoneType2 != -1) {
					message = context.getString(R.string.playback_infobox_ringtone2_success);
				}
				
				CustomToast.makeToast(context, message, Toast.LENGTH_SHORT).show();
				
				Intent intent = new Intent(ACTION_SET_RINGTONE);
				if(ringtoneType2 != -1 && isSIM2){
					intent.putExtra("type", ValueConstants.VALUE_8);
				}else {
					intent.putExtra("type", ValueConstants.VALUE_1);
				}
				intent.putExtra("uri", ringUri);
				context.sendBroadcast(intent);
			} else {
				Logger.error(TAG, "setRingtone couldn't set ringtone cannot find the id in media databases " + ringId);
				CustomToast.makeToast(context, context.getString(R.string.playback_setringtone_failed), Toast.LENGTH_SHORT).show();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Sets a ringtone from a URI string; null or empty input does nothing. Only bit 8 of flag
	 * selects a slot, the SIM2 ringtone when ringtoneType2 is known and the primary ringtone
	 * otherwise; the whole flag is still passed to the statistics report and the broadcast.
	 */
	public static void setRingtoneFromUri(Context context, String ringUri, int flag, boolean needToast) {
		if (ringUri == null || ringUri.length() == 0) {
			return;
		}
		ContentResolver resolver = context.getContentResolver();
		String[] projection = RingWrapper.MEDIA_COLUMNS;
		Uri uri = Uri.parse(ringUri);
		// The parsed URI is queried itself with no selection and must return exactly one row.
		Cursor cursor = MusicUtils.queryMedia(context, uri, projection, null, null, null);

		try {
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				try {
					ContentValues values = new ContentValues(2);
					values.put(IS_RINGTONE_KEY, "1");
					resolver.update(uri, values, null, null);
				} catch (UnsupportedOperationException ex) {
					Logger.error(TAG, "setRingtone couldn't set ringtone flag for ringUri " + ringUri);
					if(needToast){
						CustomToast.makeToast(context, context.getString(R.string.playback_setringtone_failed), Toast.LENGTH_SHORT).show();
					}
					return;
				}
				// For flag 0x09 with ringtoneType2 known, the SIM2 slot is set and
				// reportRingtoneSet logs a single ringtone event.
				if( ringtoneType2 != -1 && ((flag & ValueConstants.VALUE_8) == ValueConstants.VALUE_8)){
					RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneType2, uri);
					currentRingtone2 = getRingWrapperFromUri(AppContext.getApplication(), uri);
				}else{
					RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
					currentRingtone = getRingWrapperFromUri(AppContext.getApplication(), uri);
				}
				RingWrapper song = new RingWrapper();
				song.loadFromMediaCursor(cursor);
				fillMetadata(song);
				reportRingtoneSet(context, flag, song);
				
			
				// Same toast choice as setRingtone, with bit 8 of flag in place of isSIM2.
				String message = context.getString(R.string.playback_infobox_ringtone_success);
				if (UserInfo.insertSim == ValueConstants.VALUE_1 && UserInfo.needSimRefresh) {
					message = context.getString(R.string.playback_infobox_ringtone1_success);
				}
					if ((flag & ValueConstants.VALUE_8) == ValueConstants.VALUE_8 && ringtoneType2 != -1) {
						message = context.getString(R.string.playback_infobox_ringtone2_success);
					}
				if(needToast){
					CustomToast.makeToast(context, message, Toast.LENGTH_SHORT).show();
				}
				Intent intent = new Intent(ACTION_SET_RINGTONE);
				intent.putExtra("type", flag);
				intent.putExtra("uri", uri);
				context.sendBroadcast(intent);
			} else {
				Logger.error(TAG, "setRingtone couldn't set ringtone cannot find the id in media databases Uri:" + ringUri);
				if(needToast){
					CustomToast.makeToast(context, context.getString(R.string.playback_setringtone_failed), Toast.LENGTH_SHORT).show();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	/**
	 * Returns a title for a stored ringtone URI string; a null string, a RingtoneManager default
	 * URI, or a URI with no row all yield the same fixed fallback label.
	 */
	public static String getRingtoneTitle(Context context, String ringUri) {
		if (ringUri == null) {
			/*_System Default*/
			return "默认铃声";
		}
		Uri uri = Uri.parse(ringUri);
		
		if (RingtoneManager.isDefault(uri)) {
			/*_System Default*/
			return "默认铃声";
			
		}
		
		String title = "默认铃声";
		// The title goes through fillMetadata, so files in the recognised download folders show
		// the name parsed from their file name.
		Cursor cursor = MusicUtils.queryMedia(context, uri, RingWrapper.MEDIA_COLUMNS, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				RingWrapper song = new RingWrapper();
				song.loadFromMediaCursor(cursor);
				fillMetadata(song);
				title = song.title;
			}
			cursor.close();
		}
		return title;
	}
	
	/**
	 * Like getRingtoneTitle but returns the whole wrapper, or null for a null string, a default
	 * URI or no row; unlike getRingWrapperFromUri it does not check that the file exists.
	 */
	public static RingWrapper getRingtoneInfo(Context context, String ringUri) {
		if (ringUri == null) {
			/*_System Default*/
			return null;
		}
		Uri uri = Uri.parse(ringUri);
		
		if (RingtoneManager.isDefault(uri)) {
			/*_System Default*/
			return null;
			
		}
		
		RingWrapper result = null;
		Cursor cursor = MusicUtils.queryMedia(context, uri, RingWrapper.MEDIA_COLUMNS, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				RingWrapper song = new RingWrapper();
				song.loadFromMediaCursor(cursor);
				fillMetadata(song);
				result = song;
			}
			cursor.close();
		}

		return result;
	}
	
	public static Uri getMediaUri( Context context, long ringId, boolean isExternal ){
		Uri baseUri = isExternal ? Audio.Media.EXTERNAL_CONTENT_URI : Audio.Media.INTERNAL_CONTENT_URI;
		Uri ringUri = ContentUris.withAppendedId(baseUri, ringId);
		return ringUri;
	}
	
	/**
	 * Resolves a URI to a wrapper with fillMetadata applied. Returns null for a null URI, a
	 * RingtoneManager default URI, a URI with no row, or a row whose path is null or whose file
	 * Helper.fileExists reports missing.
	 */
	public static RingWrapper getRingWrapperFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (RingtoneManager.isDefault(uri)) {
			return null;
		}
		
		RingWrapper song = null;
		Cursor cursor = MusicUtils.queryMedia(context, uri, RingWrapper.MEDIA_COLUMNS, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				song = new RingWrapper();
				song.loadFromMediaCursor(cursor);
				fillMetadata(song);
			}
			cursor.close();
		}
		
		// 只返回文件路径存在的铃声
		if(song != null && (song.filePath == null || !Helper.fileExists(song.filePath))){
			song = null;
		}

		Logger.info(TAG, "getContactRing:"+uri+" song:"+song);
		return song;
	}


	/**
	 * Stores the object at logIndex and advances it, wrapping from 99 back to 0, so once 100
	 * entries exist each new one replaces the oldest.
	 */
	public static void addLog(Object obj) {
        logBuffer[logIndex] = new LogEntry(obj);
        logIndex++;
        if (logIndex >= logBuffer.length) {
            logIndex = 0;
        }
    }
	
	/**
	 * Walks the ring starting at logIndex so output runs from oldest to newest; after 105 adds
	 * logIndex is 5, so slots 5..99 print before 0..4. Empty slots are skipped.
	 */
	public static void dumpLog(PrintWriter writer) {
        for (int i = 0; i < logBuffer.length; i++) {
        	int index = logIndex + i;
        	if(index >= logBuffer.length)
        		index -= logBuffer.length;
            LogEntry entry = logBuffer[index];
            if (entry != null) {
                entry.dump(writer);
            }
        }
    }
	
    /**
     * Named int constants. VALUE_1, VALUE_2, VALUE_4 and VALUE_8 are used as broadcast types and
     * equal FLAG_RINGTONE, FLAG_NOTIFICATION, FLAG_ALARM and FLAG_RINGTONE2; VALUE_1 is also the
     * UserInfo.insertSim value that enables the SIM2 slots.
     */
    public static interface ValueConstants {

        public int VALUE_0 = 0;

        public int VALUE_1 = 1;

        public int VALUE_2 = 2;

        public int VALUE_3 = 3;

        public int VALUE_4 = 4;

        public int VALUE_5 = 5;

        public int VALUE_6 = 6;

        public int VALUE_7 = 7;

        public int VALUE_8 = 8;

        public int VALUE_9 = 9;

        public int VALUE_10 = 10;

        public int VALUE_11 = 11;

        public int VALUE_12 = 12;

        public int VALUE_13 = 13;

        public int VALUE_14 = 14;

        public int VALUE_15 = 15;

    }
	
    /**
     * Handle returned by the bind methods; its wrapper is the key unbindFromService uses to find
     * the proxy.
     */
    public static class ServiceToken {
        ContextWrapper wrapper;

        ServiceToken(ContextWrapper wrapper) {
            this.wrapper = wrapper;
        }
    }
    
	/**
	 * Sits between the system and the caller's ServiceConnection so the static playbackService is
	 * kept current whatever the caller passes, including null.
	 */
	private static class ConnectionProxy implements ServiceConnection {
		ServiceConnection delegate;

		ConnectionProxy(ServiceConnection delegate) {
			this.delegate = delegate;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder obj) {
			Logger.info(TAG, "onServiceConnected");
			// The static reference is set before the delegate runs, so the delegate's callback can
			// already use playbackService.
			playbackService = MediaPlaybackService2.Stub.asInterface(obj);
			if (delegate != null) {
				delegate.onServiceConnected(className, obj);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (delegate != null) {
				delegate.onServiceDisconnected(className);
			}
			// Cleared after the delegate has been told, so the delegate can still read the
			// reference during its callback.
			playbackService = null;
		}
	}
   
	/**
	 * Reads the app's own database rather than MediaStore: rows whose folder equals path, ordered
	 * by title. A null result becomes an empty list, so callers never get null.
	 */
	public static ArrayList<RingWrapper> getFolderSongs(String path) {
		ArrayList<RingWrapper> ringList = AppContext.getInstance().getThemeDatabase().getRingsByWhere("folder=?", new String[]{path}, "title");
		
		if(ringList == null) {
			ringList = new ArrayList<RingWrapper>();
		}
		
		return ringList;
	}
	
	/**
	 * Music rows from external storage in the provider's default order, with missing files dropped
	 * by getSongsFromMediaStore.
	 */
	public static ArrayList<RingWrapper> getMusicList(Context context) {
		ArrayList<RingWrapper> result;
		result = getSongs(context, "is_music != 0", null, null);
		return result;
	}	

	/**
	 * Rows on internal storage flagged as ringtone, notification or alarm, sorted in memory with
	 * RingWrapper.TITLE_ORDER.
	 */
	public static ArrayList<RingWrapper> getRingtoneList(Context context) {
		ArrayList<RingWrapper> result;
		
		result = getSongsFromMediaStore(context, "is_ringtone != 0 OR is_notification != 0 OR is_alarm != 0", 
				null, null, MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
		Collections.sort(result, RingWrapper.TITLE_ORDER);
		return result;
	}
	
	/**
	 * The limits are in seconds and become millisecond bounds on the duration column; both
	 * negative returns the full ringtone list. Lower 10, upper 30 gives "duration > 10000 AND
	 * duration < 30000"; lower 10, upper -1 gives only "duration > 10000".
	 */
	public static ArrayList<RingWrapper> getRingtonesByDuration(Context context, long lowerLimit, long upperLimit) {
		ArrayList<RingWrapper> ringList;
		if (lowerLimit < 0 && upperLimit < 0) {
			ringList = getRingtoneList(context);
		} else {
			String selection = "(is_ringtone != 0 OR is_notification != 0 OR is_alarm != 0)";
			selection += " AND (";
			if (lowerLimit > 0 && upperLimit < 0) {
				selection += "duration > " + lowerLimit*1000;
			} else {
				selection += "duration > " + lowerLimit*1000;
				selection += " AND ";
				selection += "duration < " + upperLimit*1000 ;
			}
			selection += ")";
			ringList = getSongsFromMediaStore(context, selection, null, null, MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
			Collections.sort(ringList, RingWrapper.TITLE_ORDER);
		}
		return ringList;
	}

	
	/**
	 * Runs the query directly on the resolver and keeps only rows whose file exists on disk; the
	 * result is never null, and it is empty when the cursor is null or has no rows.
	 */
	public static ArrayList<RingWrapper> getSongsFromMediaStore(Context context, String selection,
			String[] selectionArgs, String sortOrder, Uri baseUri) {
		String[] projection = RingWrapper.MEDIA_COLUMNS;
		Cursor cursor = context.getContentResolver().query(baseUri, projection, selection, selectionArgs, sortOrder);
		ArrayList<RingWrapper> songList = new ArrayList<RingWrapper>();
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				do {
					RingWrapper song = new RingWrapper();
					song.loadFromMediaCursor(cursor);
					if(new File(song.filePath).exists())
					songList.add(song);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		Logger.info(TAG, "getSongsFromMediaStore find "+songList.size()+" songs");

		return songList;
	}

	/**
	 * Same as getSongsFromMediaStore against the external audio table.
	 */
	public static ArrayList<RingWrapper> getSongs(Context context, String selection,
			String[] selectionArgs, String sortOrder) {
		return getSongsFromMediaStore(context, selection, selectionArgs, sortOrder, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
	}
	
	/**
	 * Fills in display names for files from known download folders. In one fixed download folder
	 * under external storage, names come from EveCategoryEntry.fromFileName, and a match also sets
	 * the online id and onlineFlag 2; that case returns whether or not it matched. The other
	 * folders are handled only when the artist is null or "<unknown>".
	 */
	public static void fillMetadata(RingWrapper ring) {
		if (ring.folder.equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath() + "/kaolamusic/download")) {
			EveCategoryEntry item = EveCategoryEntry.fromFileName(ring.filePath);
			if (item != null) {
				ring.title = item.getName();
				ring.artist = item.getSinger();
				ring.onlineSongId = item.getId();
				ring.onlineFlag = 2;
				// The sort key is refreshed after the title and artist change so sorting reflects
				// the new names.
				ring.updateSortKey();
			}
			return;
		} 
		if(ring.artist == null || ring.artist.equalsIgnoreCase("<unknown>")){
			String musicName = "";
			if (ring.folder.equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath() + "/kugou/download") || ring.folder.equalsIgnoreCase(StorageConfig.downloadDir)) {
				musicName = ring.filePath.substring(ring.filePath.lastIndexOf("/") + 1);
				if(musicName == null) return;
				// Expects "Artist - Title.ext", splitting on " - ": "Singer - Song.mp3" gives
				// artist "Singer" and title "Song"; any other number of parts leaves the wrapper
				// unchanged.
				String[] str = musicName.split(" - ");
				if(str.length != 2) return;
				ring.artist = str[0].trim();
				ring.title = str[1].substring(0,str[1].lastIndexOf(".")).trim();
				ring.updateSortKey();
				return;
			}
			
			if (ring.folder.equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DUOMI/music")) {
				musicName = ring.filePath.substring(ring.filePath.lastIndexOf("/") + 1);
				if(musicName == null) return;
				// This folder uses "Title_Artist.ext": "Song_Singer.mp3" gives title "Song" and
				// artist "Singer"; a name with more or fewer than one underscore is left
				// unchanged.
				String[] str = musicName.split("_");
				if(str.length != 2) return;
				ring.title = str[0].trim();
				ring.artist = str[1].substring(0,str[1].lastIndexOf(".")).trim();
				ring.updateSortKey();
				return;
			}
		}
	}
	
	/**
	 * Asks the bound playback service for the ring it is playing; returns null when no service is
	 * bound or the remote call fails.
	 */
	public static RingWrapper getCurrentSong(){
		if(playbackService != null){
			try {
				return playbackService.getCurrentRing();
			} catch (RemoteException e) {
			}
		}
		return null;
	}
	/**
	 * Returns the current ring's row id, or -1 when there is none.
	 */
	public static long getCurrentSongId(){
		RingWrapper song = getCurrentSong();
		if(song == null) return -1;
		else return song.rowId;
	}
	
	/**
	 * Rebuilds every cached slot from the system settings: a null setting becomes EMPTY_RING, and
	 * any other URI goes through getRingWrapperFromUri and may still yield null. SIM2 slots are
	 * read only when their type is known and insertSim is 1, the SMS slot only when smsType is
	 * known.
	 */
	public static void reloadAllRingtones() {
		Uri currUri = RingtoneManager.getActualDefaultRingtoneUri(AppContext.getApplication(), RingtoneManager.TYPE_RINGTONE);
		if(currUri == null) {
			MusicUtils.currentRingtone = MusicUtils.EMPTY_RING;
		}else {
			MusicUtils.currentRingtone = MusicUtils.getRingWrapperFromUri(AppContext.getApplication(), currUri);
		}
		
		// 第2张卡的来电铃声
		if(ringtoneType2 != -1 && UserInfo.insertSim == ValueConstants.VALUE_1){
			Uri currUri2 = RingtoneManager.getActualDefaultRingtoneUri(AppContext.getApplication(), ringtoneType2);
			if(currUri2 == null) {
				MusicUtils.currentRingtone2 = MusicUtils.EMPTY_RING;
			}else {
				MusicUtils.currentRingtone2 = MusicUtils.getRingWrapperFromUri(AppContext.getApplication(), currUri2);
			}
		}
		
		Uri currUri1 = RingtoneManager.getActualDefaultRingtoneUri(AppContext.getApplication(), RingtoneManager.TYPE_NOTIFICATION);
		if(currUri1 == null) {
			MusicUtils.currentNotification = MusicUtils.EMPTY_RING;
		}else {
			MusicUtils.currentNotification = MusicUtils.getRingWrapperFromUri(AppContext.getApplication(), currUri1);
		}

		if(notificationType2 != -1 && UserInfo.insertSim == ValueConstants.VALUE_1){
			Uri currUri3 = RingtoneManager.getActualDefaultRingtoneUri(AppContext.getApplication(), notificationType2);
			if(currUri3 == null) {
				MusicUtils.currentNotification2 = MusicUtils.EMPTY_RING;
			}else {
				MusicUtils.currentNotification2 = MusicUtils.getRingWrapperFromUri(AppContext.getApplication(), currUri3);
			}
		}
		
		Uri currUri5 = RingtoneManager.getActualDefaultRingtoneUri(AppContext.getApplication(), RingtoneManager.TYPE_ALARM);
		if(currUri5 == null) {
			MusicUtils.currentAlarm = MusicUtils.EMPTY_RING;
		}else {
			MusicUtils.currentAlarm  = MusicUtils.getRingWrapperFromUri(AppContext.getApplication(), currUri5);
		}
		
		if(smsType != -1){
			Uri currUri4 = RingtoneManager.getActualDefaultRingtoneUri(AppContext.getApplication(), smsType);
			if(currUri4 == null) {
				MusicUtils.currentSms = MusicUtils.EMPTY_RING;
			}else {
				MusicUtils.currentSms = MusicUtils.getRingWrapperFromUri(AppContext.getApplication(), currUri4);
			}
		}
	}
	
	/**
	 * Rebuilds only the slots selected in flag. The primary ringtone, notification and alarm use
	 * FLAG_RINGTONE, FLAG_NOTIFICATION and FLAG_ALARM, while the SIM2 and SMS slots are selected
	 * when every bit of the discovered platform type id is present in flag, not by FLAG_RINGTONE2,
	 * FLAG_NOTIFICATION2 or FLAG_SMS.
	 */
	public static void reloadRingtones(int flag) {
		if ((flag & FLAG_RINGTONE) == FLAG_RINGTONE)
		{
			Uri currUri = RingtoneManager.getActualDefaultRingtoneUri(AppContext.getApplication(), RingtoneManager.TYPE_RINGTONE);
			if(currUri == null) {
				MusicUtils.currentRingtone = MusicUtils.EMPTY_RING;
			}else {
				MusicUtils.currentRingtone = MusicUtils.getRingWrapperFromUri(AppContext.getApplication(), currUri);
			}
		}
		if(ringtoneType2 != -1 && UserInfo.insertSim == ValueConstants.VALUE_1){
			if ((flag & ringtoneType2)== ringtoneType2){
				Uri currUri2 = RingtoneManager.getActualDefaultRingtoneUri(AppContext.getApplication(), ringtoneType2);
				if(currUri2 == null) {
					MusicUtils.currentRingtone2 = MusicUtils.EMPTY_RING;
				}else {
					MusicUtils.currentRingtone2 = MusicUtils.getRingWrapperFromUri(AppContext.getApplication(), currUri2);
				}
			}
		}
		if ((flag & FLAG_NOTIFICATION) == FLAG_NOTIFICATION)
		{
			Uri currUri1 = RingtoneManager.getActualDefaultRingtoneUri(AppContext.getApplication(), RingtoneManager.TYPE_NOTIFICATION);
			if(currUri1 == null) {
				MusicUtils.currentNotification = MusicUtils.EMPTY_RING;
			}else {
				MusicUtils.currentNotification = MusicUtils.getRingWrapperFromUri(AppContext.getApplication(), currUri1);
			}
		}
		if(notificationType2 != -1 && UserInfo.insertSim == ValueConstants.VALUE_1){
			if ((flag & notificationType2) == notificationType2)
			{
				Uri currUri3 = RingtoneManager.getActualDefaultRingtoneUri(AppContext.getApplication(), notificationType2);
				if(currUri3 == null) {
					MusicUtils.currentNotification2 = MusicUtils.EMPTY_RING;
				}else {
					MusicUtils.currentNotification2 = MusicUtils.getRingWrapperFromUri(AppContext.getApplication(), currUri3);
				}
			}
		}
		if(smsType != -1) {
			if ((flag & smsType)== smsType){
				Uri currUri4 = RingtoneManager.getActualDefaultRingtoneUri(AppContext.getApplication(), smsType);
				if(currUri4 == null) {
					MusicUtils.currentSms = MusicUtils.EMPTY_RING;
				}else {
					MusicUtils.currentSms = MusicUtils.getRingWrapperFromUri(AppContext.getApplication(), currUri4);
				}
			}
		}
		// Like the other slots, a null alarm setting becomes EMPTY_RING rather than null.
		if ((flag & FLAG_ALARM) == FLAG_ALARM)
		{
			Uri currUri5 = RingtoneManager.getActualDefaultRingtoneUri(AppContext.getApplication(), RingtoneManager.TYPE_ALARM);
			if(currUri5 == null) {
				MusicUtils.currentAlarm = MusicUtils.EMPTY_RING;
			}else {
				MusicUtils.currentAlarm  = MusicUtils.getRingWrapperFromUri(AppContext.getApplication(), currUri5);
			}
		}
	}
	
}
