/*
 * Schedules NotificationService to start ten seconds after any broadcast this receiver gets,
 * setting the alarm from a background thread; a boot-completed broadcast also clears
 * AppContext.bootFlag.
 */
package com.alnoto.nemo.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.util.Logger;

public class BootReceiver extends BroadcastReceiver {
	
	private static String TAG = "BootReceiver";
	
	private PendingIntent alarmIntent;
	private static long ALARM_DELAY_MS = 10 * 1000; 
		
	@Override
	public void onReceive(final Context context, Intent intent) {
		Logger.info(TAG, "onReceive intent:"+intent.getAction());
		
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			AppContext.bootFlag = false;
		}
		
		new Thread() {
			@Override
			public void run() {
				// alarmIntent starts null on each receiver instance, so the alarm is set on the
				// first run of this thread.
				if (alarmIntent == null)
				{
					alarmIntent = PendingIntent.getService(context, 0, new Intent(context, NotificationService.class) , 0);
					
					long curTime = System.currentTimeMillis();
					AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
					// Cancelling with the same PendingIntent first drops any alarm already set for
					// it, so only the new ten-second alarm stays.
					am.cancel(alarmIntent);
				
					am.set(AlarmManager.RTC_WAKEUP, curTime + ALARM_DELAY_MS, alarmIntent);
					Logger.info(TAG, "onReceive set Alarm");
				}
			}
		}.start();
	}

}
