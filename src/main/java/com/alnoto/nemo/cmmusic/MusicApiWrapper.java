/*
 * A thin pass-through to EveOnlineApiImpl. Each call-through method builds a new EveOnlineApiImpl
 * and returns its answer unchanged, so the local names need not match the called ones:
 * isSubscribed calls isExisting, orderRing calls isDownloaded and getToken calls getVersion. The
 * static fields are shared by every instance, and no method here assigns them.
 */
package com.alnoto.nemo.cmmusic;

import android.app.Activity;
import android.content.Context;

import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;

import java.util.ArrayList;

public class MusicApiWrapper {
    public static String sources;
    public static String resultMessage;
    public static String sessionToken;
    public static String resultCode;
    public static String reserved;
    // CRBT status of the logged-in CU number, set by checkSubscribe
    public static String networkType;
    public static String provinceName;
    public static String provinceCode;
    
	/**
	 * Reads the shared static field, so every wrapper instance sees the same value, which is null
	 * until it is assigned.
	 */
	public String getResultCode() {
		return resultCode;
	}
	public String getResultMessage() {
		return resultMessage;
	}
	
    /**
     * The String returned is whatever getLinkForActivity builds from the activity and both
     * arguments.
     */
    public String orderProduct(Activity activity, String id, String value) {
    	EveOnlineApiImpl api = new EveOnlineApiImpl();
    	return api.getLinkForActivity(activity, id, value);
    }
    public Boolean saveCategories(ArrayList<EveCategoryEntry> categories, String id) {
    	EveOnlineApiImpl api = new EveOnlineApiImpl();
    	return api.saveCategoryList(categories, id);
    }
    
    public boolean unsubscribe(String id, String value) {
    	EveOnlineApiImpl api = new EveOnlineApiImpl();
    	return api.removeFile(id, value);
    }
    
    public String fetchDetail(Context context, String id) {
    	EveOnlineApiImpl api = new EveOnlineApiImpl();
    	return api.getLocalPath(context, id);
    }
    
    public boolean isSubscribed(String id) {
    	EveOnlineApiImpl api = new EveOnlineApiImpl();
    	return api.isExisting(id);
    }
    
    /**
     * Passes back a boxed Boolean as is; if the API yields null, unboxing it into a boolean at the
     * caller throws NullPointerException.
     */
    public Boolean checkSubscribe(String id, String value) {
    	EveOnlineApiImpl api = new EveOnlineApiImpl();
    	return api.checkSubscribe(id, value);
    }
    
    /**
     * Maps onto matchesName with the three strings in the same order.
     */
    public boolean checkOrderStatus(String id, String value, String extra) {
    	EveOnlineApiImpl api = new EveOnlineApiImpl();
    	return api.matchesName(id, value, extra);
    }
    
    public String getToken(){
    	EveOnlineApiImpl api = new EveOnlineApiImpl();
    	return api.getVersion();
    }
    
    public int getErrorCode(String id){
    	EveOnlineApiImpl api = new EveOnlineApiImpl();
    	return api.getErrorCode(id);
    }
    
    public Boolean isOrdered(String id){
    	EveOnlineApiImpl api = new EveOnlineApiImpl();
    	return api.isFavorite(id);
    }
    
    public Boolean orderRing(String id, String value){
    	EveOnlineApiImpl api = new EveOnlineApiImpl();
    	return api.isDownloaded(id, value);
    }
}
