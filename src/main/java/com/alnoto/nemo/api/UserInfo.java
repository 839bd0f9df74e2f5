/*
 * Keeps process-wide static state about the device, its SIM cards and its registration with the
 * server, and persists part of it through PrefStore. load checks permissions, calls initPhoneInfo
 * to read each slot's IMSI by reflection and choose a default slot, then restores saved
 * registration fields and computes the server clock offset. needRegDevice and parseDeviceLogin
 * drive registration: the first clears uuid when the IMSI or app version changed, the second
 * stores the server's reply and calls save. Carrier type comes from the default slot's IMSI
 * prefix, so initPhoneInfo must run before refreshCarrierType or getDefaultImsi give meaningful
 * results.
 */
package com.alnoto.nemo.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.api.http.SafeJsonObject;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.util.PrefStore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	private static final String TAG = "EveUserInfo";
	
	public static final int SLOT_INVALID = -1;
	public static final int SLOT_0 = 0;
	public static final int SLOT_1 = 1;
	
	public static final String CM_CODE = "cm";
	public static final String CU_CODE = "cu";
	public static final String CT_CODE = "ct";
	
	public static final int CARRIER_CM = 1;
	public static final int CARRIER_CU = 2;
	public static final int CARRIER_CT = 3;
	
	/**
	 * Only gates stack-trace printing for the reflection failures that are swallowed below.
	 */
	private static final boolean debug = AppContext.debugEnabled;
	
	/**
	 * When true, initPhoneInfo also reloads ringtone and notification types; the sms type and all
	 * ringtones reload regardless.
	 */
	public static boolean needSimRefresh = false;
	
	/**
	 * Both are read by computeTimeDiff and formatted by save, so they must be set before save
	 * runs.
	 */
	public  static Date regNetTime, //注册成功时的服务器时间
			regSysTime; //注册成功时的手机时间
	
	public static String 	deviceId = null; //手机设备id
	public static String  	uuid = null;
	public static int	  	appVersion = 0;
	/**
	 * Server time minus phone time, truncated to whole minutes; positive when the server clock is
	 * ahead.
	 */
	public static int		timeDiffMinutes = 0; //系统时间与服务器时间差
	public static boolean regRequired = true; //是否需要注册
	public static int      forceUpgrade = 0; //是否升级
	public static String   upgradeUrl;  // 升级地址
	public static String   upgradeDesc;	//升级描述
	
	
	//登录时获取的信息
	public static String appId = null;
	public static String sign = null;
	public static String packageName = null;
	public static String proxyHost = null;
	public static String proxyPort = null;
	
	/**
	 * -1 means unknown; getCarrierType recomputes it whenever it still holds -1.
	 */
	public static int carrierType = -1; //运营商类型
	public static boolean hasSimInfo = false; //是否有读到SIM信息
	public static int simCount = 0;  //sim卡个数
	public static int cmSimCount = 0; //移动卡个数
	public static int cuSimCount = 0; //联通卡个数
	public static int ctSimCount = 0; //电信卡个数
	public static int cmSlot = -1; //默认移动卡槽位
	public static int cuSlot = -1; //默认联通卡槽位
	public static int ctSlot = -1; //默认电信卡槽位
	/**
	 * Chosen by initPhoneInfo with carrier priority CM, then CU, then CT; left unchanged when no
	 * card matches any of them.
	 */
	public static int defaultSim = 0; //默认的卡
	/**
	 * Ends up as the last non-empty slot seen by initPhoneInfo, so it is SLOT_1 whenever both
	 * cards are present.
	 */
	public static int insertSim = -1; //1是只插入卡1，0是插入卡0，主要是为了单卡的默认卡取值
	
	public static String imsi0 = null; //卡1的imsi
	public static String imsi1 = null; //卡2的imsi
    
    public static int crbtOpen = -1;

    public static final Uri SIM_INFO_URI = Uri.parse("content://telephony/siminfo");

    /**
     * Drawable ids indexed by the color column of the SIM info provider, in the order
     * loadSimColorResources appends them: blue, orange, green, purple.
     */
    public static ArrayList<Integer> simColorResIds = new ArrayList<Integer>();
    
    // SIM Info
    public static String iccId0 = null;
    public static String iccId1 = null;
    public static int colorRes0 = 0;
    public static int colorRes1 = 0;
    public static int color0 = 0;
    public static int color1 = 0;
    public static String displayName0 = null;
    public static String displayName1 = null;
	
	/**
	 * 计算与系统时间的偏移量
	 */
	private static void computeTimeDiff(){
		// Subtracts phone time from server time in milliseconds and truncates to minutes; a server
		// 330 s ahead gives 5, and 90 s behind gives -1, because integer division rounds toward
		// zero.
		Calendar c = Calendar.getInstance();
		c.setTime(regSysTime);
		long sysTm = c.getTimeInMillis();
		
		c.setTime(regNetTime);
		long netTm = c.getTimeInMillis();
		
		//偏移量具体到分钟
		timeDiffMinutes = (int)((netTm-sysTm)/1000/60);
		
		Logger.debug(TAG, "timeDiff is "+timeDiffMinutes);
	}
	
	/**
	 * 用户信息加载
	 */
	public static void load(Context context){
		Logger.debug(TAG, "LoadUserInfo enter");
		
		//文件读取权限
		if(android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") != android.content.pm.PackageManager.PERMISSION_GRANTED)
			return;
		//电话信息权限
		if(android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") != android.content.pm.PackageManager.PERMISSION_GRANTED)
			return;
	
		// Must come first: it sets imsi0, imsi1 and defaultSim, which refreshCarrierType and
		// getDefaultImsi below depend on.
		initPhoneInfo();
		
		PrefStore cache = new PrefStore(context);
		
		// IMSI written by the last save, compared at the end with the current default IMSI.
		String imsi = cache.getString("imsi", null);
		deviceId = cache.getString("deviceid", null);
		uuid = cache.getString("uuid", null);
		appVersion = cache.getInt("appver", 0);
        crbtOpen =cache.getInt("key_cm_crbt_open", -1);
		
		appId = cache.getString("appid", null);
		sign = cache.getString("sign", null);
		packageName = cache.getString("package", null);
		proxyHost = cache.getString("proxyhost", null);
		proxyPort = cache.getString("proxyport",null);
		 
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// When nothing is stored both keys fall back to the same constant, so the offset
			// computes to zero; a parse failure skips computeTimeDiff and keeps the previous
			// offset.
			regNetTime = format.parse(cache.getString("RegNetTime", "2012-01-01 00:00:00"));
			regSysTime =  format.parse(cache.getString("RegSysTime", "2012-01-01 00:00:00"));
			computeTimeDiff();
		} catch (ParseException e) {
			Logger.debug(TAG, "LoadUserInfo failed,"+ e.getLocalizedMessage());
		}
		
		refreshCarrierType();
		Logger.debug(TAG, "LoadUserInfo leave,imsi="+imsi+",DeviceId="+deviceId+",uuid="+uuid + " CarrierType="+ carrierType);
		
		String curImsi = getDefaultImsi();
		// Clears the cache directory when the default card's IMSI differs from the saved one, or
		// either is empty, as on a first run or after a card change.
		if(TextUtils.isEmpty(curImsi) || TextUtils.isEmpty(imsi) || !curImsi.equals(imsi)) {
			Helper.deleteFilesInDir(StorageConfig.cacheDir);
		}
	}
	
	/**
	 * 用户信息保存
	 */
	public static void save(Context context){
		Logger.debug(TAG, "SaveUserInfo,imsi="+getDefaultImsi()+",DeviceId="+deviceId);
		PrefStore cache = new PrefStore(context);
	
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		// Stores the current default IMSI for load to compare against; formatting needs regNetTime
		// and regSysTime already set by load or parseDeviceLogin. crbtOpen is persisted separately
		// by saveCrbtState.
		cache.putString("imsi", getDefaultImsi())
			 .putString("deviceid", deviceId)
			 .putString("uuid", uuid)
			 .putInt("appver", appVersion)
			 .putString("RegNetTime", format.format(regNetTime))
			 .putString("RegSysTime", format.format(regSysTime))
			 .putString("appid", appId)
			 .putString("sign", sign)
			 .putString("proxyhost", proxyHost)
			 .putString("proxyport", proxyPort)
			 .putString("package", packageName)
			 .commit();
	}
	
	/**
	 * 是否需要注册终端
	 * @return true，需要注册终端
	 */
	public static boolean needRegDevice(String imsi, String deviceId){
		Logger.debug(TAG, "bNeedRegDevice,imsi=" + imsi + ",DeviceId=" + deviceId);
		
		//imsi变化，需要注册
		if(!TextUtils.isEmpty(imsi) && (TextUtils.isEmpty(getDefaultImsi()) || imsi.compareTo(getDefaultImsi()) != 0))
			{
			uuid = null;		
			}
		
		//version变了，需要注册
		if(appVersion != UserInfo.getVersionCode(AppContext.getApplication()))
			uuid = null;
		
		UserInfo.deviceId = deviceId;
		
		// Registration is needed exactly when no uuid survives, including when none was ever
		// loaded.
		if(TextUtils.isEmpty(uuid)){
			Logger.debug(TAG, "bNeedRegDevice,return=true,mUUID=null");
			return true;
		}
		
		return false;
	}
	
	/**
	 * 解析终端登录的JSON返回结果
	 * @return true, 解析成功
	 */
	public static boolean parseDeviceLogin(Context context, JSONObject jsonObj){
		try {
			// The upgrade broadcast goes out before the required fields are read, so it is still
			// sent when uuid or systemtime is missing and false is returned.
			forceUpgrade = SafeJsonObject.intOrDefault(jsonObj, "upgrade", 0);		
			Logger.debug(TAG, "ParseDeviceLogin,mForceUpgrade="+ forceUpgrade);

			if(forceUpgrade > 0){
				upgradeUrl = SafeJsonObject.stringOrDefault(jsonObj, "url", null);
				upgradeDesc = SafeJsonObject.stringOrDefault(jsonObj, "verdesc", "");
				Intent intent = new Intent();
				intent.setAction("com.alnoto.nemo.needupgrade");
				context.sendBroadcast(intent);
			}
			
			// getString throws JSONException when uuid or systemtime is absent, which returns
			// false without saving.
			uuid = jsonObj.getString("uuid");
			Logger.debug(TAG, "ParseDeviceLogin,mUUId=" + uuid);
						
			//注册成功时的系统时间与网络时间
			String timeStr = jsonObj.getString("systemtime");
			
			// Phone time is taken when the reply is parsed and paired with the server's systemtime
			// to compute timeDiffMinutes.
			regSysTime = new Date(System.currentTimeMillis());
			Logger.debug(TAG, "ParseDeviceLogin,mRegSysTime=" + regSysTime);
			
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			regNetTime = format.parse(timeStr);
			Logger.debug(TAG, "ParseDeviceLogin,mRegNetTime="+ regNetTime);
			
			computeTimeDiff();
			
			// Optional fields default to null; they are reached only when systemtime parsed, since
			// a ParseException skips them and keeps their old values.
			appId = SafeJsonObject.stringOrDefault(jsonObj, "appid", null);
			sign = SafeJsonObject.stringOrDefault(jsonObj, "sign", null);
			packageName = SafeJsonObject.stringOrDefault(jsonObj, "package", null);
			proxyHost = SafeJsonObject.stringOrDefault(jsonObj, "proxyhost", null);
			proxyPort = SafeJsonObject.stringOrDefault(jsonObj, "proxyport", null);
		} catch (JSONException e) {
			Logger.error(TAG, "ParseDeviceLogin failed," + e.getLocalizedMessage());
			return false;
		}catch (ParseException e) {
			Logger.error(TAG, "ParseDeviceLogin failed,"+ e.getLocalizedMessage());
			// On an unparsable server time both stamps become the same Date, so a later load
			// computes an offset of zero; timeDiffMinutes itself is not recomputed here.
			regNetTime = regSysTime;
		}
		
		// Recording the installed version is what lets needRegDevice detect the next upgrade; save
		// then persists everything, also after a ParseException.
		appVersion = UserInfo.getVersionCode(context);
		
		save(context);
		return true;
	}
	
	/**
	 * 运营商信息刷新
	 */
	public static void refreshCarrierType()
	{
		String imsi = getDefaultImsi();
		carrierType = UserInfo.parseCarrierType(imsi);
	}
	
	/**
	 * 根据SIM卡
	 */
	public static int parseCarrierType(String imsi)
	{
		Logger.info(TAG, "getCarrierType imsi:" + imsi);
		
		// Resets the shared carrierType as a side effect; refreshCarrierType assigns the returned
		// value right after.
		carrierType = -1;
		
		if(imsi == null)
			return carrierType;
		
		// At least ten characters are required before the prefix is read: characters 0 to 2 are
		// the country code, 3 and 4 the network code.
		if(imsi.length() < 10)
			return carrierType;
		
		//460是三网共代码
		String mcc = imsi.substring(0, 3);
		String mnc = imsi.substring(3, 5);
		// Only country code 460 is treated as domestic; any other prefix returns -1.
		if(!mcc.equals("460")) //非国内IMSI
			return -1;
			
		Logger.info(TAG, "getCarrierType mcc:" + mcc + " mnc:" + mnc);
		//判断是哪家运营商
		try
		{
			// For example, a prefix of 46001 gives network code 1 and CARRIER_CU; a non-numeric
			// network code throws, is swallowed and falls through to -1.
			int op = Integer.parseInt(mnc);
			if(op == 0 || op == 2 || op == 7)
				return CARRIER_CM; //移动
			
			if(op == 1)
				return CARRIER_CU; //联通
			
			if(op == 3)
				return CARRIER_CT; //电信
		}
		catch(Exception e){}
		
		return -1;
	}
	
	public static String getCarrierCode()
	{
		// An unknown carrier yields an empty string; getCarrierType may trigger a refresh first.
		switch(getCarrierType())
		{
		case CARRIER_CM:
			return CM_CODE;
		case CARRIER_CU:
			return CU_CODE;
		case CARRIER_CT:
			return CT_CODE;
		}
		
		return "";
	}
	
	/**
	 * 获取运营商类型
	 */
	public static int getCarrierType()
	{	
		// Without a recognized default card this recomputes on every call.
		if(carrierType == -1)
		{
			refreshCarrierType();
		}
		
		return carrierType;
	}
	
	public static void setCarrierType(int type)
	{
		carrierType = type;
	}
	
	/**
	 * Calls a hidden per-slot subscriber id method by reflection, trying an int parameter and then
	 * an Integer one. Any reflection failure falls back to the public single-card getSubscriberId
	 * for slot 0 and an empty string for other slots; a null returned by the hidden method is
	 * passed through unchanged.
	 */
	private static String readSubscriberIdGemini(int slot){  //读IMSI
		TelephonyManager tm = (TelephonyManager)AppContext.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Method method = null;
			try {  
		        method = TelephonyManager.class.getDeclaredMethod( "getSubscriberIdGemini", int.class);  
		    } catch (NoSuchMethodException e) {  
		        method = TelephonyManager.class.getDeclaredMethod( "getSubscriberIdGemini", Integer.class);  
		    } 
			method.setAccessible(true);
			String imsi = (String) method.invoke(tm, slot);
			return imsi;
		} catch (NoSuchMethodException e) {
			if(debug){
        		e.printStackTrace();
        	}
		} catch (IllegalArgumentException e) {
			if(debug){
        		e.printStackTrace();
        	}
		} catch (IllegalAccessException e) {
			if(debug){
        		e.printStackTrace();
        	}
		} catch (InvocationTargetException e) {
			if(debug){
        		e.printStackTrace();
        	}
		}
		
		if(slot == 0)
			return tm.getSubscriberId();
		else
			return "";
	}
	
	private static String readSubscriberIdMsim(int slot){ //读IMSI
		// Looks up a separate telephony service by name; when it is absent, execution skips
		// straight to the single-card fallback below.
		Object telephony = AppContext.getApplication().getSystemService("phone_msim");
		try {
			Method method = null;
			if(telephony != null){
			try {  
		        method = telephony.getClass().getDeclaredMethod( "getSubscriberId", int.class);  
		    } catch (NoSuchMethodException e) {  
		        method = telephony.getClass().getDeclaredMethod( "getSubscriberId", Integer.class);  
		    } 
			method.setAccessible(true);
			String imsi = (String) method.invoke(telephony, slot);
			return imsi;
			}
		} catch (NoSuchMethodException e) {
			if(debug){
        		e.printStackTrace();
        	}
		} catch (IllegalArgumentException e) {
			if(debug){
        		e.printStackTrace();
        	}
		} catch (IllegalAccessException e) {
			if(debug){
        		e.printStackTrace();
        	}
		} catch (InvocationTargetException e) {
			if(debug){
        		e.printStackTrace();
        	}
		}
		
		TelephonyManager tm = (TelephonyManager)AppContext.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		
		if(slot == 0)
			return tm.getSubscriberId();
		else
			return "";

	}
	
	
	/**
	 * Uses the same prefix rules as parseCarrierType but returns a boolean: true only for country
	 * 460 with network code 3; null, short or non-numeric input gives false.
	 */
	public static boolean isCt(String m_Number){
		boolean ret=false; 
		if(m_Number!=null && m_Number.length()>=10){
	  		   String mcc = m_Number.substring(0,3);
	  		   String mnc = m_Number.substring(3,5);
	  		   if(mcc.equals("460")){
	  		   int op = 0;
	  		   
	  		   try{
				   op = Integer.parseInt(mnc);
			   }catch(Exception ex)
			   {
				   return false;
			   }
			   
	  		   if(op == 3){
	  			   return true;
	  		   }
	  		}
		}
	 return ret;
		  }
  	/**
  	 * Same checks as isCt, true only for network code 1.
  	 */
  	public static boolean isCu(String m_Number) {
		boolean ret = false;
		if (m_Number != null && m_Number.length() >= 10) {
			String mcc = m_Number.substring(0, 3);
			String mnc = m_Number.substring(3, 5);
			if (mcc.equals("460")) {
				int op = 0;

				try {
					op = Integer.parseInt(mnc);
				} catch (Exception ex) {
					return false;
				}

				// 唯一的1分支
				if (op == 1)
					return true;
			}
		}

		return ret;
	}
	
	 	/**
	 	 * Same checks as isCt, true for network codes 0, 2 or 7, matching CARRIER_CM in
	 	 * parseCarrierType.
	 	 */
	 	public static boolean isCm(String m_Number){
		boolean ret=false; 
		if(m_Number!=null && m_Number.length()>=10){
	  		   String mcc = m_Number.substring(0,3);
	  		   String mnc = m_Number.substring(3,5);
	  		   if(mcc.equals("460")){
	  		   int op = 0;
	  		   
	  		   try{
				   op = Integer.parseInt(mnc);
			   }catch(Exception ex)
			   {
				   return false;
			   }
			   
	  		   if(op == 0 || op == 2 || op == 7){
	  			   return true;
	  		   }
	  		}
		}
	 return ret;
		  }
	 
	/**
	 * Tries only an int-parameter getSubscriberId, and a null result also falls through to the
	 * fallback: slot 0 asks the default TelephonyManager, other slots get an empty string.
	 */
	private static String readSubscriberIdPlain(int slot){
		TelephonyManager tm = (TelephonyManager)AppContext.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Method method = TelephonyManager.class.getDeclaredMethod( "getSubscriberId", int.class);  
			method.setAccessible(true);
			String imsi = (String) method.invoke(tm, slot);
			if(imsi != null)
				return imsi;
		} catch (NoSuchMethodException e) {
			if(debug){
        		e.printStackTrace();
        	}
		} catch (IllegalArgumentException e) {
			if(debug){
        		e.printStackTrace();
        	}
		} catch (IllegalAccessException e) {
			if(debug){
        		e.printStackTrace();
        	}
		} catch (InvocationTargetException e) {
			if(debug){
        		e.printStackTrace();
        	}
		}
		if(slot == 0)
			return tm.getSubscriberId();
		else
			return "";
	}
	
	public static int getSimCount() {
		return simCount;
	}
	public static int getCmSimCount(){
		return cmSimCount;
	}
	public static int getCuSimCount(){
		return cuSimCount;
	}
	public static int getCtSimCount(){
		return ctSimCount;
	}
	
	/**
	 * 电话信息初始化
	 */
	public static void initPhoneInfo(){
		imsi0=readSubscriberIdPlain(0);
    	imsi1=readSubscriberIdPlain(1);
    	// When both slots report the same IMSI, slot 0 is blanked so that one card is counted
    	// once, as slot 1.
    	if(imsi1 != null && imsi1.equals(imsi0)) {
    		imsi0="";
    	}
    	// Counters and carrier slots are reset on every call, so repeated calls recount from
    	// scratch; defaultSim is not reset.
    	simCount=0;
        cmSimCount=0;
        cuSimCount=0;
        ctSimCount=0;
        cmSlot=SLOT_INVALID;
        cuSlot=SLOT_INVALID;
        ctSlot=SLOT_INVALID;
        insertSim=SLOT_INVALID;
        if(!TextUtils.isEmpty(imsi0)){
    		simCount++;
    		if(UserInfo.isCm(imsi0)){
    			cmSimCount++;
    			cmSlot = SLOT_0;
    		}else if(UserInfo.isCu(imsi0)){
    			cuSimCount++;
    			cuSlot = SLOT_0;
    		}else if(UserInfo.isCt(imsi0)){
    			ctSimCount++;
    			ctSlot = SLOT_0;
    		}
    		insertSim = SLOT_0;
    	}
    	// Slot 1 only claims a carrier slot that is still unset, so slot 0 wins when both cards
    	// share a carrier.
    	if(!TextUtils.isEmpty(imsi1)){
    		simCount++;
    		if(UserInfo.isCm(imsi1)){
    			cmSimCount++;
    			cmSlot  = (cmSlot == -1) ? SLOT_1 : cmSlot;
    		}else if(UserInfo.isCu(imsi1)){
    			cuSimCount++;
    			cuSlot  = (cuSlot == -1) ? SLOT_1 : cuSlot;
    		}else if(UserInfo.isCt(imsi1)){
    			ctSimCount++;
    			ctSlot   = (ctSlot == -1) ? SLOT_1 : ctSlot;
    		}
    		insertSim = SLOT_1;
    	}
    	// Example: slot 0 CU and slot 1 CM give cmSlot 1, so defaultSim becomes 1 because CM takes
    	// priority over CU.
    	if(cmSimCount>0){
    		if(cmSlot!=-1){
    			defaultSim = cmSlot;
    		}else if(simCount == 2) {
    			defaultSim = SLOT_0;
    		}else {
    			defaultSim = insertSim;
    		}
    	}else if(cuSimCount>0){
    		if(cuSlot != -1){
    			defaultSim = cuSlot;
    		}else if(simCount == 2){
    			defaultSim = SLOT_0;
    		} else {
    			defaultSim = insertSim;
    		}
    	}else if(ctSimCount>0){
    		if(ctSlot != -1){
    			defaultSim = ctSlot;
    		}else if(simCount == 2){
    			defaultSim = SLOT_0;
    		}else{
    			defaultSim = insertSim;
    		}
    	}  	
    	// Ringtone and notification types reload only when needSimRefresh is set; the sms type and
    	// all ringtones reload on every call.
    	if(UserInfo.needSimRefresh){
    		//当前的所有的默认的ringtone不先清除
        	MusicUtils.loadRingtoneType();
        	MusicUtils.loadNotificationType();
        }
    	MusicUtils.loadSmsType();
    	MusicUtils.reloadAllRingtones();
    	
    	Logger.info(TAG, "initPhoneInfo mImsi0="+ imsi0 +" mImsi1=" + imsi1 + " mInsertSim="+ insertSim +" mSimCount=" + simCount 
        		+  " mDefaultSim=" + defaultSim     //默认通用卡
        		        +" mDefaultCmSim="+ cmSlot    //移动卡
        		        +" mCmSimCount="+ cmSimCount 
        		        );

    	//读取序列号
    	iccId0 = readSimSerialNumber(0);
    	iccId1 = readSimSerialNumber(1);
        // Colors load only when at least one ICCID is non-empty and the vendor drawables were
        // found, since loadSimColors matches rows by ICCID and indexes simColorResIds.
        if((iccId0!=null && iccId0.length() > 0) 
        		|| (iccId1 !=null && iccId1.length() > 0)) {
        	loadSimColorResources();
        	if(simColorResIds.size() > 0) {
        		loadSimColors();
        	}
        }
	}
	
	/**
	 * Any slot other than SLOT_0 or SLOT_1, including SLOT_INVALID, yields an empty string.
	 */
	public static String getImsi(int slot) {
		if(slot == SLOT_0)
			return imsi0;
		else if(slot == SLOT_1)
			return imsi1;
		else
			return "";
	}
	
	/**
	 * Depends on defaultSim, which only initPhoneInfo sets.
	 */
	public static String getDefaultImsi() {
		return getImsi(defaultSim);
	}
	
	/**
	 * Reads the single line-1 number from the default TelephonyManager; the slot argument does not
	 * select a card.
	 */
	public static String getLine1Number2(int slot){ //读手机号码
		TelephonyManager tm = (TelephonyManager)AppContext.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
			
	}
	
	/**
	 * Writes crbtOpen under the key that load reads it from; save does not include it.
	 */
	public static void saveCrbtState() {
		new PrefStore(AppContext.getApplication()).putInt("key_cm_crbt_open",crbtOpen).commit();
	}
	
	/**
	 * 加载SIM卡的颜色
	 */
	public static void loadSimColors() {
		String colorString;
        int simColor;
		Cursor c = AppContext.getApplication().getContentResolver().query(SIM_INFO_URI, null, null, null, null);
		Logger.debug(TAG, "getMTKSimColor mICC_ID0 = " + iccId0 + " mICC_ID1 = " + iccId1);
		try {
			if (c != null) {
				while (c.moveToNext()) {
					// The provider's color column is an index into simColorResIds; color 1 picks
					// the second id, the orange background, when all four were found.
					simColor = c.getInt(c.getColumnIndexOrThrow("color"));
					colorString = c.getString(c.getColumnIndexOrThrow("icc_id"));
					// SIM 0
					String disp = c.getString(c.getColumnIndexOrThrow("display_name"));
					// A row may match slot 0, slot 1 or both; an out-of-range color still sets the
					// display name but leaves the color fields unchanged.
					if (colorString != null && colorString.equals(iccId0)) {
						if (simColor >= 0 && simColor < simColorResIds.size()) {
							colorRes0 = simColorResIds.get(simColor);
							Bitmap bitmap = BitmapFactory.decodeResource(AppContext.getApplication().getResources(), colorRes0);
							// The drawable's top-left pixel becomes the ARGB color for that slot,
							// and the bitmap is recycled right after.
							color0 = bitmap.getPixel(0, 0);
							bitmap.recycle();
						} 
						displayName0 = disp;
					}
					// SIM 1
					if (colorString != null && colorString.equals(iccId1)) {
						if (simColor >= 0 && simColor < simColorResIds.size()) {
							colorRes1 = simColorResIds.get(simColor);
							Bitmap bitmap = BitmapFactory
									.decodeResource(AppContext.getApplication().getResources(), colorRes1);
							color1 = bitmap.getPixel(0, 0);
							bitmap.recycle();
						} 
						displayName1 = disp;
					}
					// Scanning stops once both slots have a color resource; values left from an
					// earlier call also count here.
					if(colorRes0 != 0 && colorRes1 != 0) {
						break;
					}
				}
			}
		} finally {
			// The cursor is closed even when a missing column makes getColumnIndexOrThrow throw.
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * 读取SIM卡的序列号
	 */
	public static String readSimSerialNumber(int slot) {
		TelephonyManager tm = (TelephonyManager)AppContext.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// Uses the same reflection pattern as the IMSI readers: a hidden per-slot serial number
		// method with an int, then an Integer parameter, falling back to getSimSerialNumber for
		// slot 0 and an empty string otherwise.
		try {
			Method method = null;
			try {  
		        method = TelephonyManager.class.getDeclaredMethod( "getSimSerialNumberGemini", int.class);  
		    } catch (NoSuchMethodException e) {  
		        method = TelephonyManager.class.getDeclaredMethod( "getSimSerialNumberGemini", Integer.class);  
		    } 
			method.setAccessible(true);
			String imsi = (String) method.invoke(tm, slot);
			return imsi;
		} catch (NoSuchMethodException e) {
			if(debug){
        		e.printStackTrace();
        	}
		} catch (IllegalArgumentException e) {
			if(debug){
        		e.printStackTrace();
        	}
		} catch (IllegalAccessException e) {
			if(debug){
        		e.printStackTrace();
        	}
		} catch (InvocationTargetException e) {
			if(debug){
        		e.printStackTrace();
        	}
		}
		
		if(slot == 0)
			return tm.getSimSerialNumber();
		else
			return "";
	}
	
	/**
	 * Reads four drawable ids by reflection from a vendor internal R class and appends them in the
	 * fixed order that gives the provider's color indexes their meaning. A missing class or field
	 * is swallowed, and ids appended before the failure stay in the list, which is not cleared
	 * first.
	 */
	public static void loadSimColorResources() {
		try {
			// sim_background_blue
			@SuppressWarnings("rawtypes")
			Class R_drawable = Class.forName("com.mediatek.internal.R$drawable");
			Object drawable = R_drawable.newInstance();
			int simBackgroundBlue = (Integer) R_drawable.getDeclaredField("sim_background_blue").get(drawable);
			simColorResIds.add(Integer.valueOf(simBackgroundBlue));
			
			// sim_background_orange
			int simBackgroundOrange = (Integer) R_drawable.getDeclaredField("sim_background_orange").get(drawable);
            simColorResIds.add(Integer.valueOf(simBackgroundOrange));
            
            // sim_background_green
            int simBackgroundGreen = (Integer) R_drawable.getDeclaredField("sim_background_green").get(drawable);
            simColorResIds.add(Integer.valueOf(simBackgroundGreen));
            
            // sim_background_purple
            int simBackgroundPurple = (Integer) R_drawable.getDeclaredField("sim_background_purple").get(drawable);
            simColorResIds.add(Integer.valueOf(simBackgroundPurple));
            
		} catch (ClassNotFoundException e) {
			if(debug){
				e.printStackTrace();
			}
		} catch (Exception e) {
			if(debug){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns 0 when the package is not found or no info comes back; needRegDevice compares this
	 * value with the saved version.
	 */
	public static int getVersionCode(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
		if (pi != null) {
			return pi.versionCode;
		}
		return 0;
	}
}
