/*
 * Shared constants for the init flow (status codes, network labels, store file names and
 * endpoints), plus getStatusInfo, which turns a status code into a table holding the code and a
 * message.
 */
package com.alnoto.nemo.cmmusic;

import java.util.Hashtable;

public class InitStatus {
	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_ALREADY_INIT = 1;
	public static final int STATUS_UNKNOWN_ERROR = -1;
	public static final int STATUS_TIMEOUT = -2;
	public static final int STATUS_CHECK_NETWORK = 2;
	public static final int STATUS_USE_CMCC_SIM = 3;
	public static final int STATUS_NO_SIM = 4;
	public static final int STATUS_NEED_SMS = 6;
	
	
	public static final String INIT_SMS_NUMBER = "1065843601";
	public static final String CHECK_SMS_INIT_URL = "http://218.200.227.123:90/wapServer/checksmsinitreturn";
	public static final String INIT_URL = "http://218.200.227.123:90/wapServer/wapinit2";
	public static final String ENCODING_UTF8 = "UTF-8";
	public static final String NET_WIFI = "WIFI";
	public static final String NET_CMWAP = "CMWAP";
	public static final String NET_CMNET = "CMNET";
	public static final String NET_OTHER = "OTHER";
	public static final String NULL_MARKER = "NIISNUll";
	public static final String NET_NOWM = "NOWM";
	public static final String SDK_TAG = "SDK_LW_CMM";
	public static final String SDK_VERSION = "S1.0";
	public static final String STORE_FILE = "cmsc.si";
	public static final String STORE_FILE_0 = "cmsc0.si";
	public static final String STORE_FILE_1 = "cmsc1.si";
	public static final String DATA_DIR_PREFIX = "/data/data/";
	public static final String KEY_INIT_COUNT = "initCount";
	/**
	 * 24*60*60*1000 is 86,400,000, computed in int arithmetic and then widened to long; it fits,
	 * since int tops out near 2.1 billion.
	 */
	public static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;
	
	/**
	 * Returns a fresh Hashtable with two keys: "code", the code in decimal, and "desc", picked by
	 * the switch. Codes with no case, STATUS_ALREADY_INIT (1) among them, get the generic failure
	 * text, so getStatusInfo(1) gives code "1" with that default desc.
	 */
	public static Hashtable<String, String> getStatusInfo(int code) {
		Hashtable<String, String> info = new Hashtable<String, String>();
		info.put("code", String.format("%s", code));
		switch (code) {
			case 0: info.put("desc", "初始化成功"); break;
			case -1: info.put("desc", "未知错误"); break;
			case -2: info.put("desc", "连接超时"); break;
			case 2: info.put("desc", "请检查网络连接"); break;
			case 3: info.put("desc", "请使用中国移动SIM卡，双卡手机请将中国移动sim插入主卡槽"); break;
			case 4: info.put("desc", "无SIM卡，双卡手机请将中国移动sim插入主卡槽"); break;
			case 6: info.put("desc", "未初始化，需要发送短信"); break;
			default: info.put("desc", "初始化失败"); break;
		}
		return info;
	}
}
