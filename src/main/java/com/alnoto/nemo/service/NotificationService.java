/*
 * Runs as a short-lived started service, woken by an alarm, that decides whether to post a
 * reminder notification inviting the user to open CRBT. Each start checks the start date and
 * connectivity, then an initial delay since first launch, a stored due time and whether any app
 * screen is open; when all of these pass, it pushes the due time forward and posts the reminder
 * through showNotification. Every path through onStartCommand ends with setAlarm, which re-arms
 * one RTC_WAKEUP alarm that starts the service again later, so the checks keep repeating. State is
 * shared through PrefStore keys and static fields on AppContext, UserInfo and EveBaseActivity.
 */
package com.alnoto.nemo.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.RemoteViews;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.EveBaseActivity;
import com.alnoto.nemo.activity.MainActivity;
import com.alnoto.nemo.activity.SingleRingActivity;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.NotificationEntry;
import com.alnoto.nemo.api.UserInfo;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.PrefStore;

import java.util.GregorianCalendar;

public class NotificationService extends Service {
	
	// notification ids
	public static final int ID_CRBT_SINGLE = 1;
	/**
	 * Notification ids passed to notify by showNotification; priority 16 entries use their own id
	 * instead (100 for the CRBT reminder).
	 */
	public static final int ID_CRBT_RING = 2;
	public static final int ID_CRBT_MAIN = 3;
	public static final int ID_CRBT_OTHER = 4;
	public static final int ID_CRBT_FALLBACK = 5;

	public static final String ACTION_ENABLE_LAUNCHER_ICON = "com.alnoto.nemo.intent.ENABLE_LAUNCHER_ICON";
	
	// extras
	public static final String EXTRA_NOTIFICATION_ID = "com.alnoto.nemo.extra.NOTIFICATION_ID";
	
    public static final String ACTION_SCHEDULE_NOTIFICATION = "com.alnoto.nemo.intent.SCHEDULE_NOTIFICATION";
    
	/**
	 * Action set on the alarm intent; onStartCommand never reads the intent, so every start runs
	 * the same checks whatever the action.
	 */
	public static final String ACTION_RESTART = "com.alnoto.nemo.intent.ACTION_RESTART";
	/**
	 * Extra set to true on the intent the CRBT reminder opens.
	 */
	public static final String OPEN_CRBT = "com.alnoto.nemo.open.crbt";

	private static final String TAG = "NotificationService";
	private static final boolean DEBUG = false;
	/**
	 * Release value is 9 h 35 min = 34,500,000 ms, debug is 10 min; setAlarm uses half of it, so
	 * restarts come about every 17,250,000 ms (2 h 52 min 30 s), or every 5 min in debug.
	 */
	private static final long ALARM_INTERVAL = AppContext.DEBUG ?
	        10L * 60L * 1000L : // DEBUG interval
	        9L * 60L * 60 * 1000L + 35 * 60 * 1000L;
	/**
	 * The condition is negated compared with ALARM_INTERVAL: release is (7 * 24 + 4) = 172 h =
	 * 619,200,000 ms, debug is 10 min.
	 */
	private static final long CRBT_INTERVAL = !AppContext.DEBUG ?
	        (7 * 24 + 4) * 60 * 60 * 1000L :
	        10L * 60L * 1000L; // DEBUG interval
	
	NotificationManager notificationManager;
    private PrefStore prefStore;
    /**
     * Per-instance flag checked before posting the reminder; it starts false each time the service
     * object is created.
     */
    private boolean crbtNotificationShown = false;
    protected Application application;
    
	@Override
	public void onCreate() {
		Logger.info(TAG, "onCreate");
		// onStartCommand and the CRBT time helpers rely on these fields being set here.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		prefStore = new PrefStore(getApplicationContext());
		application = AppContext.getApplication();
		// a process started by the alarm has not run the app's start, which loads the cached CRBT state
		if (UserInfo.crbtOpen == -1) {
			UserInfo.crbtOpen = prefStore.getInt("key_cm_crbt_open", -1);
		}
	}
	
	@Override
	public void onDestroy() {
		Logger.info(TAG, "onDestroy");
		collectGarbage();
    }
	
	private void collectGarbage() {
		System.gc();
	}
	
	@Override
	public int onStartCommand(Intent i, int flags, int startid) {
		long currentTime = System.currentTimeMillis();
        // Before the configured start date or while offline, nothing is posted: the alarm is
        // re-armed so the check runs again later, and the service stops itself.
        if (currentTime < AppContext.notifyStartDate.getTimeInMillis()
                || !Helper.isNetworkConnected()) {
            setAlarm();
            this.stopSelf();
            Logger.info(TAG, "onStartCommand stop NotificationService");
            // START_NOT_STICKY means the system does not restart the service after killing it; the
            // alarm is the only way it starts again.
            return START_NOT_STICKY;
        }
        
        // Stays silent until notifyDelay periods have passed since the first init; for example,
        // with a notifyDelay of 2 the elapsed time must exceed two PERIOD_MILLIS spans.
        if ((currentTime - AppContext.getFirstInitTime()) 
                > (AppContext.notifyDelay) * NotificationEntry.PERIOD_MILLIS)
        {
            if (!crbtNotificationShown) {
                // A crbtOpen of 0 is the only value that allows the reminder; because of
                // short-circuiting, isCrbtNotificationDue (which seeds the stored due time on
                // first use) runs only in that case.
                if (UserInfo.crbtOpen == 0 && isCrbtNotificationDue()) {
                    // Posts only while no app screen is counted as open; otherwise the service
                    // stops without moving the due time, so the next alarm tries again.
                    if (EveBaseActivity.mActivityCount == 0) {
                        // The due time moves forward before the notification is posted, so the
                        // next reminder is a full CRBT_INTERVAL away even if posting fails.
                        resetCrbtNotificationTime();
                        showCrbtNotification();
                    } else {
                        this.stopSelf();
                    }
                } else {
                    this.stopSelf();
                }
            }
        }
		// Reached on every path except the early return, including after stopSelf, because
		// stopping the service does not cancel or set the alarm.
		setAlarm();
		return START_NOT_STICKY;
	}

    @Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

    /**
     * Fires once at now + interval. The PendingIntent uses request code 0 and matches on component
     * and action, not extras, so cancel followed by set replaces any pending alarm for the same
     * action rather than adding a second one.
     */
    public static void scheduleAlarm(long interval, String intentAction) {
        long next = System.currentTimeMillis() + interval;
        Context context = AppContext.getApplication();
        Intent intent = new Intent(context,
                NotificationService.class);
        if (intentAction != null) {
            intent.setAction(intentAction);
        }
        PendingIntent pendingIntent = PendingIntent.getService(context,
                0, intent, 0);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        // RTC_WAKEUP counts wall-clock time and wakes the device when the alarm fires.
        am.set(AlarmManager.RTC_WAKEUP, next, pendingIntent);
    }
    
    public static void setAlarm() {
        Logger.info(TAG, "setAlarm");
        scheduleAlarm(ALARM_INTERVAL / 2L, ACTION_RESTART);
    }
	
	private void showNotification(NotificationEntry notification) {
	    Logger.info(TAG, "showNotification currentTime:" + System.currentTimeMillis());
		// A null title falls back to the app name, which also serves as the ticker text.
		String title = (notification.title == null ? 
				getResources().getString(R.string.ringexpert_name) : notification.title);
		RemoteViews contentView = 
				new RemoteViews(getPackageName(), R.layout.status_bar_push_message);
		// RemoteViews takes a bitmap rather than a drawable, so the icon is drawn into an
		// ARGB_8888 bitmap of its intrinsic size first.
		if (notification.hasIcon) {
			Bitmap bitmap = Bitmap.createBitmap(
					notification.icon.getIntrinsicWidth(), 
					notification.icon.getIntrinsicHeight(), 
					Bitmap.Config.ARGB_8888); 
			Canvas canvas = new Canvas(bitmap);
			notification.icon.setBounds(0, 0,
					notification.icon.getIntrinsicWidth(), 
					notification.icon.getIntrinsicHeight());
			notification.icon.draw(canvas);
			contentView.setImageViewBitmap(R.id.icon, bitmap);
		}
		contentView.setTextViewText(R.id.title, title);
		contentView.setTextViewText(R.id.text, notification.message);

		// API 26 and up needs a channel, so the builder is used there; both branches then get the
		// content view, icon and flags set directly on the notification object.
		Notification n = Build.VERSION.SDK_INT >= 26
				? new Notification.Builder(this, createPushChannel()).build() : new Notification();
		n.contentView = contentView;
		n.icon = R.drawable.notification_icon;
		// Auto-cancel removes the notification on tap; noClear adds NO_CLEAR so a clear-all action
		// leaves it in place.
		n.flags |= Notification.FLAG_AUTO_CANCEL;
        if (notification.noClear) {
            n.flags |= Notification.FLAG_NO_CLEAR;
            Logger.info(TAG, "showNotification no clear");
        }
		// Sound is added only outside the 22:00–09:59 window checked by isQuietHours.
		if (!isQuietHours())
			n.defaults |= Notification.DEFAULT_SOUND;
		n.tickerText = title;
		
		Intent i;
		// Priority picks the tap target and id: 0 goes to the main screen as ID_CRBT_SINGLE, 1 as
		// ID_CRBT_RING, 2 to the ring details screen, 16 to the main screen with OPEN_CRBT under
		// the entry's own id; any other value posts nothing.
		switch (notification.priority) {
		case 0:
		case 1:
			i = MainActivity.createIntent(this, null);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra(EXTRA_NOTIFICATION_ID, notification.id);
			// Every PendingIntent here uses request code 0, so FLAG_UPDATE_CURRENT overwrites the
			// extras of an earlier one for the same target, and FLAG_ONE_SHOT lets it be used
			// once.
			n.contentIntent = PendingIntent.getActivity(this, 0, i,
					PendingIntent.FLAG_ONE_SHOT
							| PendingIntent.FLAG_UPDATE_CURRENT);
			notificationManager.notify((notification.priority != 0 ? ID_CRBT_RING : ID_CRBT_SINGLE), n);
			break;
		case 2:
            EveCategoryEntry ce = new EveCategoryEntry();
            EveOnlineApiImpl impl = new EveOnlineApiImpl();
            // The entry id is passed as a decimal string; a false result means the ring details
            // could not be loaded into ce.
            boolean e = impl.addEntry(String.format("%d", notification.id), ce);
            if (!e) {
                // ring details unavailable: open the main screen instead
                i = MainActivity.createIntent(this, null);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra(EXTRA_NOTIFICATION_ID, notification.id);
                n.contentIntent = PendingIntent.getActivity(this, 0, i,
                        PendingIntent.FLAG_ONE_SHOT
                                | PendingIntent.FLAG_UPDATE_CURRENT);
                // Priority is 2 in this branch, so the ternary always picks ID_CRBT_RING.
                notificationManager.notify((notification.priority != 0 ? ID_CRBT_RING : ID_CRBT_SINGLE), n);
            } else {
                Intent i1 = new Intent(this, SingleRingActivity.class);
                i1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Bundle b = new Bundle();
                b.putParcelable("ring", ce);
                // The force extra carries the noClear setting through to SingleRingActivity.
                b.putBoolean("force", notification.noClear);
                i1.putExtras(b);
                n.contentIntent = PendingIntent.getActivity(this, 0, i1,
                        PendingIntent.FLAG_ONE_SHOT
                                | PendingIntent.FLAG_UPDATE_CURRENT);
                notificationManager.notify(ID_CRBT_MAIN, n);
            }
            break;
		case 16:
            Intent i1 = new Intent(this, MainActivity.class);
            i1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i1.putExtra(EXTRA_NOTIFICATION_ID, notification.id);
            i1.putExtra(OPEN_CRBT, true);
            n.contentIntent = PendingIntent.getActivity(this, 0, i1,
                    PendingIntent.FLAG_ONE_SHOT
                            | PendingIntent.FLAG_UPDATE_CURRENT);
            // The id is narrowed to int; for the CRBT reminder it is 100, so a new reminder
            // replaces the previous one instead of stacking.
            notificationManager.notify((int)notification.id, n);
		    break;
        default:
			break;
		}
	}
	
	/** the channel of the reminders (API 26 and up show no notification without one) */
	private String createPushChannel() {
		// Creating a channel whose id already exists leaves a single channel, so calling this for
		// every notification does not multiply channels.
		notificationManager.createNotificationChannel(new NotificationChannel("push",
				getString(R.string.ringexpert_name), NotificationManager.IMPORTANCE_DEFAULT));
		return "push";
	}

	private void showCrbtNotification() {
	    String title;
        String text;
	    NotificationEntry notification = new NotificationEntry();
        title = AppContext.getApplication().getResources().getString(R.string.push_rbt_title);
        notification.title = title;
        
        text = AppContext.getApplication().getResources().getString(R.string.push_rbt_content);
        notification.message = text;
	    // Id 100 and priority 16 send this entry down the OPEN_CRBT branch of showNotification.
	    notification.id =  100;
	    notification.priority = 16;
	    notification.noClear = false;
	    showNotification(notification);
	}
	
	/**
	 * Static so callers holding any Context can remove a posted notification by the ids above.
	 */
	public static void cancelNotification(Context context, int id) {
		NotificationManager nm = 
				(NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(id);
	}
	
	private long getCrbtNotificationTime() {
	    // A stored 0 means no due time yet: the first one is seeded at now + CRBT_INTERVAL / 7,
	    // about 24 h 34 min in release, so the first reminder comes about a day after the first
	    // check rather than a week.
	    long time = prefStore.getLong("key_crbt_notification_time", 0);
	    if (time == 0) {
	        time = System.currentTimeMillis() + CRBT_INTERVAL / 7;
	        prefStore.putLong("key_crbt_notification_time", time).commit();
	    }
	    return time;
	}
	
	public static void resetCrbtNotificationTime() {
	    // Sets the next due time to now + 172 h in release (10 min in debug); static so it can be
	    // called without a running service.
	    new PrefStore(AppContext.getApplication())
	            .putLong("key_crbt_notification_time", System.currentTimeMillis() + CRBT_INTERVAL).commit();
	}
	
	private boolean isCrbtNotificationDue() {
	    long time = getCrbtNotificationTime();
	    // Due only once the current time is strictly past the stored time.
	    return System.currentTimeMillis() > time;
	}
	
	/**
	 * A plain Binder that defers everything to the default handling; onBind returns it, so binding
	 * clients get no calls of their own.
	 */
	private final IBinder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };

    /**
     * Local hours 0–9 and 22–23 count as quiet, i.e. 22:00 through 09:59; for example 09:45 is
     * quiet and 10:00 is not.
     */
    public static boolean isQuietHours() {
        long systime = System.currentTimeMillis();
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(systime);
        int hour = cal.get(GregorianCalendar.HOUR_OF_DAY);
        if (hour <= 9 || hour >= 22)
            return true;
        else 
            return false;
    }
    
}
