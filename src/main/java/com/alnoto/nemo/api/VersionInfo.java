/*
 * Carries an upgrade check result: the upgrade type, plus the download address and description
 * that parseVersionInfo copies from a JSON reply.
 */
package com.alnoto.nemo.api;

import com.alnoto.nemo.api.http.SafeJsonObject;
import com.alnoto.nemo.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

//获取版本信息
public class VersionInfo {
	private static final String TAG = "EveVersionInfo";
	
	public static int TYPE_NONE;
	public static int TYPE_OPTIONAL = 1;
	public static int TYPE_FORCE    = 2;
	
	public int upgradeType = 0;
	public String upgradeUri = null;
	public String verDesc = null;
	
	public int getUpgradeType(){
		return upgradeType;
	}
	
	public String getUpgradeUri(){
		return upgradeUri;
	}
	
	public String getVerDesc(){
		return verDesc;
	}
	
	/**
	 * A positive upgrade requires uri and verdesc, otherwise verdesc is optional. JSON errors are
	 * only logged, fields set before the error stay, and true is returned every time.
	 */
	public static boolean parseVersionInfo(JSONObject jsonObj,VersionInfo verison){
		try {
			verison.upgradeType = jsonObj.getInt("upgrade");
			if(verison.upgradeType > 0){
				verison.upgradeUri = jsonObj.getString("uri");
				verison.verDesc = jsonObj.getString("verdesc");
			}else{
				verison.verDesc = SafeJsonObject.stringOrDefault(jsonObj, "verdesc", null);
			}
		} catch (JSONException e) {
			Logger.error(TAG, "ParseJsonArray,error message is " + e.getLocalizedMessage());
		}
		return true;
	}
}
