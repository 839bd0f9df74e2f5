/*
 * Keeps a short-lived record of the imsi values seen at the last init, stored in PrefStore
 * together with the save time, so a later check can tell whether UserInfo still holds matching
 * values.
 */
package com.alnoto.nemo.cmmusic;

import android.content.Context;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.api.UserInfo;
import com.alnoto.nemo.util.PrefStore;

import java.util.Hashtable;

public class ImsiCache {
	/**
	 * Returns false when more than 60000 ms have passed since saveImsiState, which also covers
	 * never having saved, since the time then defaults to 0. Otherwise each slot must match either
	 * saved value, though a null or empty other slot lets one match be enough.
	 */
	public static boolean isImsiValid() {
		PrefStore store = new PrefStore(AppContext.getApplication());
		String saved0 = store.getString("pref_cm_imsi_0", "");
		String saved1 = store.getString("pref_cm_imsi_1", "");
		long lastTime = store.getLong("init_time_out", (long) 0);
		long curTime = System.currentTimeMillis();
		if(curTime - lastTime > (60 * 1000)) {
			return false;
		}
		boolean valid0 = (UserInfo.imsi0 != null && (UserInfo.imsi0.equals(saved0) || UserInfo.imsi0.equals(saved1)));
		if(valid0 && (UserInfo.imsi1 == null || UserInfo.imsi1.length() == 0)) {
			return true;
		}
		
		boolean valid1 = (UserInfo.imsi1 != null && (UserInfo.imsi1.equals(saved0) || UserInfo.imsi1.equals(saved1)));
		if(valid1 && (UserInfo.imsi0 == null || UserInfo.imsi0.length() == 0)) {
			return true;
		}
		
		return valid0 && valid1;
	}
	
	public static void saveImsiState() {
		PrefStore store = new PrefStore(AppContext.getApplication());
		// The time is written even when neither value passes isCm, so the 60-second window opens
		// with the previously saved values still in place.
		store.putLong("init_time_out", System.currentTimeMillis()).commit();
		if(UserInfo.isCm(UserInfo.imsi0)) {
			store.putString("pref_cm_imsi_0", UserInfo.imsi0).commit();
		}
		if(UserInfo.isCm(UserInfo.imsi1)) {
			store.putString("pref_cm_imsi_1", UserInfo.imsi1).commit();
		}
	}
	
	public static Hashtable<String, String> loadCachedInfo(Context context) {
		return null;
	}
}
