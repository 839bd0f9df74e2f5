package com.alnoto.nemo.api2;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.api.ApiException;
import com.alnoto.nemo.api.http.HttpCaller;
import com.alnoto.nemo.api.http.SafeJsonObject;
import com.alnoto.nemo.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * China Telecom CRBT through the carrier server (setting carrier_server_url), whose answers are
 * {"res_code":"0000","res_message":"..."}.
 */
public class PackageCrbtService implements CrbtService {
	private static final String TAG = "PackageCrbtService";
	public static final String SUCCESS_CODE = "0000";
	/** the phone has the ring already */
	private static final String ORDERED_CODE = "0016";
	public static String resMessage;

	@Override
	public String queryPackageStatus(String phone) {
		return request("ct/package/sendCode", "mdn=" + phone);
	}

	@Override
	public String openPackage(String phone, String verifyCode) {
		return request("ct/package/open", "mdn=" + phone + "&verifyCode=" + encode(verifyCode));
	}

	@Override
	public String orderCrbt(String ringId, String phone) {
		String code = request("ct/crbt/order", "mdn=" + phone + "&ringId=" + encode(ringId));
		return ORDERED_CODE.equals(code) ? "" : code;
	}

	private String request(String path, String query) {
		resMessage = null;
		try {
			String result = HttpCaller.doGet(AppContext.getSetting("carrier_server_url") + path + "?" + query);
			JSONObject jo = new JSONObject(result);
			resMessage = SafeJsonObject.stringOrDefault(jo, "res_message", null);
			return SafeJsonObject.stringOrDefault(jo, "res_code", null);
		} catch (ApiException | JSONException e) {
			Logger.error(TAG, path + " failed, " + e.getMessage());
			return null;
		}
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
