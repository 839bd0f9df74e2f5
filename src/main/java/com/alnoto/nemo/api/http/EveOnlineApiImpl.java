package com.alnoto.nemo.api.http;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.api.ApiException;
import com.alnoto.nemo.api.ColorRingOrder;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.EveOnlineApi;
import com.alnoto.nemo.api.EveSuggest;
import com.alnoto.nemo.api.NotificationEntry;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.api.VersionInfo;
import com.alnoto.nemo.cmmusic.MusicApiWrapper;
import com.alnoto.nemo.util.AppConfig;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.PrefStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线接口. The method names don't tell the jobs: each one says its job.
 *
 * The app's own server (setting nemo_server_url) answers GET path?query (POST for feedback) with
 * {"contents":{"header":{"result":"ok"|"error"},"content":{...}}}; a list's content holds the list
 * fields EveCategoryEntry.parseCategoryArray reads and its items under "list".
 *
 * The China Unicom 10155 API (setting carrier_server_url) answers JSON {"returnCode":"000000"
 * (ok) or an error code,"description":text, ...}; queries are GET path?query, changes are POST
 * with a form body. Each method below names its path and the fields it reads.
 */
public class EveOnlineApiImpl implements EveOnlineApi {
	private static final String TAG = "EveOnlineApiImpl";
	private static final String RETURN_OK = "000000";
	/** the 10155 monthly package ("考拉铃声5元包月") */
	private static final String MONTHLY_PRODUCT_ID = "0000001628";

	/** registers an uploaded ring: uploadRingUrl + "?musicName=&...&catId=" */
	public static String uploadRingUrl = serverUrl() + "upload/register";
	/** deletes an uploaded ring: uploadRingDelUrl + memberUuid + "&ringId=" + id */
	public static String uploadRingDelUrl = serverUrl() + "upload/delete?memberUuid=";
	/** the 10155 ring box that OpenMouthForCuRingBoxActivity orders; the ring-box list names it */
	public static String toneBoxId = "0000001630";

	private boolean hasMore = false;
	private boolean cancelled = false;

	public EveOnlineApiImpl() {
		// the server setting may have changed since the class was loaded
		uploadRingUrl = serverUrl() + "upload/register";
		uploadRingDelUrl = serverUrl() + "upload/delete?memberUuid=";
	}

	private static String serverUrl() {
		return AppContext.getSetting("nemo_server_url");
	}

	private static String carrierUrl() {
		return AppContext.getSetting("carrier_server_url");
	}

	/** "k1=v1&k2=v2", values URL-encoded, null values left out */
	private static String query(Object... pairs) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i + 1 < pairs.length; i += 2) {
				if (pairs[i + 1] == null)
					continue;
				if (sb.length() > 0)
					sb.append('&');
				sb.append(pairs[i]).append('=').append(URLEncoder.encode(String.valueOf(pairs[i + 1]), "UTF-8"));
			}
		} catch (IOException e) {
			Logger.error(TAG, "query," + e.getLocalizedMessage());
		}
		return sb.toString();
	}

	private String get(String path, Object... params) throws ApiException {
		if (cancelled) {
			ApiException exception = new ApiException();
			exception.setMessage("cancelled");
			throw exception;
		}
		return HttpCaller.doGet(serverUrl() + path + "?" + query(params));
	}

	/** the "content" of the own server's answer, null when it refused */
	private static JSONObject contentOf(String body) throws JSONException {
		JSONObject contents = new JSONObject(body).getJSONObject("contents");
		String result = SafeJsonObject.stringOrDefault(contents.optJSONObject("header"), "result", null);
		if (!"ok".equalsIgnoreCase(result))
			return null;
		JSONObject content = contents.optJSONObject("content");
		return content != null ? content : new JSONObject();
	}

	/** the content of the own server's answer to GET path?params, null on refusal or failure */
	private JSONObject fetch(String path, Object... params) {
		try {
			return contentOf(get(path, params));
		} catch (ApiException e) {
			Logger.error(TAG, path + " failed," + e.getMessage());
		} catch (JSONException e) {
			Logger.error(TAG, path + " answer," + e.getLocalizedMessage());
		}
		return null;
	}

	private boolean parseList(String body, ArrayList<EveCategoryEntry> list, EveCategoryEntry referral) {
		try {
			JSONObject content = contentOf(body);
			if (content == null)
				return false;
			hasMore = SafeJsonObject.intOrDefault(content, "nextpage", 0) == 1;
			JSONArray items = content.optJSONArray("list");
			return EveCategoryEntry.parseCategoryArray(items != null ? items : new JSONArray(), content, list, referral);
		} catch (JSONException e) {
			Logger.error(TAG, "parseList," + e.getLocalizedMessage());
			return false;
		}
	}

	/** fetches a list from the own server; page 1 of a list is kept in cacheFile (when not null) */
	private boolean fetchList(String cacheFile, ArrayList<EveCategoryEntry> list, EveCategoryEntry referral,
			String path, Object... params) {
		try {
			String body = get(path, params);
			if (!parseList(body, list, referral))
				return false;
			if (cacheFile != null)
				writeFile(cacheFile, body);
			return true;
		} catch (ApiException e) {
			Logger.error(TAG, path + " failed," + e.getMessage());
			return false;
		}
	}

	private static String cacheFile(String key, Object id) {
		if (StorageConfig.cacheDir == null || key == null)
			return null;
		return StorageConfig.cacheDir + String.format("/%s_%s.001", key, id);
	}

	private static void writeFile(String path, String text) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			out.write(text.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			Logger.error(TAG, "writeCache," + e.getLocalizedMessage());
		}
	}

	private static String readFile(String path) {
		if (path == null || !new File(path).isFile())
			return null;
		try {
			FileInputStream in = new FileInputStream(path);
			return HttpCaller.readStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	private static String memberUuid() {
		return new PrefStore(AppContext.getApplication()).getString(AppConfig.MEMBER_UUID_KEY, null);
	}

	// ---- the own server: lists ----

	/** list of a category key (nemo_tab, nemo_hot ...): GET list?key=&page=&uuid= */
	@Override
	public boolean insertCategoryItemFull(String shortName, int page, boolean allowedInDir,
			ArrayList<EveCategoryEntry> list, final EveCategoryEntry entry) {
		return fetchList(page == 1 ? cacheFile(shortName, page) : null, list, entry,
				"list", "key", shortName, "page", page, "uuid", memberUuid());
	}

	/** list of a category id: GET category?type=&id=&page=; page 1 is cached as <fileKey>_<id>.001 */
	@Override
	public boolean updateTrackFull(String type, String fileKey, String id, int page, boolean allowedInDir,
			ArrayList<EveCategoryEntry> list, final EveCategoryEntry entry) {
		return fetchList(page == 1 ? cacheFile(fileKey, id) : null, list, entry,
				"category", "type", type, "id", id, "page", page);
	}

	/** the cached list of a category key, no network */
	@Override
	public boolean removeTrackFull(String shortName, int page, boolean allowedInDir,
			ArrayList<EveCategoryEntry> list, final EveCategoryEntry entry) {
		String body = readFile(cacheFile(shortName, page));
		return body != null && parseList(body, list, entry) && list.size() > 0;
	}

	/** whether a cached list file holds a list, no network */
	public boolean readCache(String file, String type, boolean flag) {
		String body = readFile(file);
		EveCategoryEntry referral = new EveCategoryEntry();
		referral.type = type;
		return body != null && parseList(body, new ArrayList<EveCategoryEntry>(), referral);
	}

	/** search: GET search?keyword=&page=; isLoggedIn() then tells whether more pages follow */
	@Override
	public boolean insertCategoryItems(String keyword, int page, ArrayList<EveCategoryEntry> list) {
		hasMore = false;
		return fetchList(null, list, null, "search", "keyword", keyword, "page", page);
	}

	/** whether the last list fetched has a next page */
	@Override
	public boolean isLoggedIn() {
		return hasMore;
	}

	/** search suggestions for what is typed: GET suggest?keyword= */
	@Override
	public boolean addToCategory(String keyword, ArrayList<EveCategoryEntry> list) {
		return fetchList(null, list, null, "suggest", "keyword", keyword);
	}

	/** hot search keywords: GET hotkeys?page= */
	public boolean fetchCategories(int page, ArrayList<EveCategoryEntry> list) {
		return fetchList(null, list, null, "hotkeys", "page", page);
	}

	/** stops this client's requests */
	@Override
	public void cancel() {
		cancelled = true;
	}

	// ---- the own server: rings, images, reports ----

	/** one ring's details: GET ring?id= (its listen url absolute) */
	@Override
	public boolean addEntry(String ringId, EveCategoryEntry entry) {
		JSONObject content = fetch("ring", "id", ringId);
		if (content == null || !entry.parseFromJson(content))
			return false;
		entry.url = SafeJsonObject.stringOrDefault(content, "url", null); // its listen url, as list entries have it
		return true;
	}

	/** a ring's download URL into order.downloadUrl: GET download?id= -> {"url"} */
	@Override
	public boolean startDownload(String ringId, ColorRingOrder order) {
		order.downloadUrl = SafeJsonObject.stringOrDefault(fetch("download", "id", ringId), "url", null);
		return order.downloadUrl != null;
	}

	private boolean report(Object... params) {
		return fetch("report", params) != null;
	}

	/** reports a finished download: GET report?action=download&id=&type=&status= */
	@Override
	public boolean setVolume(String ringId, int type, int status) {
		return report("action", "download", "id", ringId, "type", type, "status", status);
	}

	/** reports a ring listened to: GET report?action=listen&id=&from=&key= */
	@Override
	public boolean updateTrack(String ringId, String fromCategory, String key) {
		return report("action", "listen", "id", ringId, "from", fromCategory, "key", key);
	}

	/** reports a China Mobile order result: GET report?action=order&... */
	public boolean uploadClResultMessage(String mobile, int action, int state, String orderId, String carrier) {
		return report("action", "order", "mobile", mobile, "order", action, "state", state,
				"orderId", orderId, "carrier", carrier);
	}

	private boolean fetchImage(String type, String id, int size, String destFile) {
		if (cancelled)
			return false;
		return HttpCaller.downloadFile(serverUrl() + "image?" + query("type", type, "id", id, "size", size), destFile);
	}

	/** a category or ring image into destFile: GET image?type=&id=&size= */
	@Override
	public boolean updateTrackWithDetails(String type, String id, String unused, int size, String destFile) {
		return fetchImage(type, id, size, destFile);
	}

	/** a singer image: GET image?type=singer&id=&size= */
	@Override
	public boolean addTrackToList(String contentId, int size, String destFile) {
		return fetchImage("singer", contentId, size, destFile);
	}

	/** an album image: GET image?type=album&id=&size= */
	@Override
	public boolean removeTrack(String contentId, int size, String destFile) {
		return fetchImage("album", contentId, size, destFile);
	}

	// ---- the own server: version, feedback, member ----

	/** version check into info: GET version?package=&versionCode=&versionName= -> {"upgrade","uri","verdesc"} */
	@Override
	public boolean registerListener(Context context, VersionInfo info) {
		PackageInfo pi;
		try {
			pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		JSONObject content = fetch("version", "package", pi.packageName,
				"versionCode", pi.versionCode, "versionName", pi.versionName);
		return content != null && VersionInfo.parseVersionInfo(content, info);
	}

	/** sends feedback: POST feedback, form content=&contact=&type= */
	@Override
	public boolean setTagValue(String content, String contact, int type) {
		try {
			String body = HttpCaller.doPost(serverUrl() + "feedback",
					query("content", content, "contact", contact, "type", type), "feedback");
			return body != null && contentOf(body) != null;
		} catch (ApiException e) {
			Logger.error(TAG, "feedback failed," + e.getMessage());
		} catch (JSONException e) {
			Logger.error(TAG, "feedback answer," + e.getLocalizedMessage());
		}
		return false;
	}

	/** a member's info as JSON {"nickname","person_img_url","flag_id"}: GET user?uuid=&token= */
	@Override
	public String findCategory(String userId, String sessionToken) {
		JSONObject content = fetch("user", "uuid", userId, "token", sessionToken);
		return content != null ? content.toString() : null;
	}

	// ---- China Unicom 10155 ----

	private static JSONObject carrierAnswer(String body) {
		try {
			return body != null ? new JSONObject(body) : null;
		} catch (JSONException e) {
			return null;
		}
	}

	private static JSONObject carrierGet(String path, Object... params) {
		try {
			return carrierAnswer(HttpCaller.doGet(carrierUrl() + path + "?" + query(params)));
		} catch (ApiException e) {
			Logger.error(TAG, path + " failed," + e.getMessage());
			return null;
		}
	}

	private static JSONObject carrierPost(String path, String opt, Object... params) {
		try {
			return carrierAnswer(HttpCaller.doPost(carrierUrl() + path, query(params), opt));
		} catch (ApiException e) {
			Logger.error(TAG, path + " failed," + e.getMessage());
			return null;
		}
	}

	/** whether returnCode is 000000; keeps the code and text in MusicApiWrapper (code null: no answer) */
	private static boolean succeeded(JSONObject answer) {
		MusicApiWrapper.resultCode = SafeJsonObject.stringOrDefault(answer, "returnCode", null);
		MusicApiWrapper.resultMessage = SafeJsonObject.stringOrDefault(answer, "description",
				answer == null ? "网络连接失败，请检查网络或稍后重试" : MusicApiWrapper.resultCode);
		return RETURN_OK.equals(MusicApiWrapper.resultCode);
	}

	/** a login request (/v1/verifyCode/sendLoginCode, /v1/token/codeAuthToken): the raw answer, "000" if none */
	@Override
	public String getLinkForActivity(Activity activity, String urlPath, String action) {
		try {
			String body = HttpCaller.doGet(carrierUrl() + urlPath.replaceFirst("^/", ""));
			return body != null ? body.trim() : "000";
		} catch (ApiException e) {
			Logger.error(TAG, action + " failed," + e.getMessage());
			return "000";
		}
	}

	/** whether a phone number is a China Unicom user: GET v1/user/qryUserInfo?callnumber= */
	@Override
	public Boolean isFavorite(String phone) {
		return succeeded(carrierGet("v1/user/qryUserInfo", "callnumber", phone));
	}

	/** the user's CRBT rings: GET v1/ring/qryUserTone?token= -> {"userToneInfo":[{"ringID","ringName",...}]} */
	@Override
	public Boolean saveCategoryList(ArrayList<EveCategoryEntry> list, String token) {
		JSONObject answer = carrierGet("v1/ring/qryUserTone", "token", token);
		if (!succeeded(answer))
			return false;
		JSONArray rings = answer.optJSONArray("userToneInfo");
		for (int i = 0; rings != null && i < rings.length(); i++) {
			list.add(new EveCategoryEntry(rings.optJSONObject(i), i));
		}
		return true;
	}

	/** sets the default CRBT: POST v1/ring/setDefaultTone token=&ringID= */
	@Override
	public boolean removeFile(String ringId, String token) {
		return succeeded(carrierPost("v1/ring/setDefaultTone", "setRingTon", "token", token, "ringID", ringId));
	}

	/** deletes one of the user's CRBT rings: POST v1/ring/delUserTone token=&ringID= */
	@Override
	public Boolean isDownloaded(String ringId, String token) {
		return succeeded(carrierPost("v1/ring/delUserTone", "delUserTone", "token", token, "ringID", ringId));
	}

	/** orders a CRBT ring: POST v1/ring/buyTone token=&resourceId=&contentId= */
	@Override
	public boolean matchesName(String resourceId, String contentId, String token) {
		return succeeded(carrierPost("v1/ring/buyTone", "buyTone", "token", token,
				"resourceId", resourceId, "contentId", contentId));
	}

	/** opens the CRBT function: POST v1/crbt/open token= */
	@Override
	public boolean isExisting(String token) {
		return succeeded(carrierPost("v1/crbt/open", "openCrbt", "token", token));
	}

	/** CRBT status of the line: GET v1/crbt/status?token=&callnumber= -> {"networkType","provinceName","provinceCode"} */
	public Boolean checkSubscribe(String token, String phone) {
		JSONObject answer = carrierGet("v1/crbt/status", "token", token, "callnumber", phone);
		if (!succeeded(answer))
			return false;
		MusicApiWrapper.networkType = SafeJsonObject.stringOrDefault(answer, "networkType", null);
		MusicApiWrapper.provinceName = SafeJsonObject.stringOrDefault(answer, "provinceName", null);
		MusicApiWrapper.provinceCode = SafeJsonObject.stringOrDefault(answer, "provinceCode", null);
		return true;
	}

	/** monthly package status: GET v1/product/qrySubedProducts?token= -> {"productIds":[...]};
	 *  MONTHLY_PRODUCT_ID when subscribed, else the returnCode, null without answer */
	@Override
	public String getLocalPath(Context context, String token) {
		JSONObject answer = carrierGet("v1/product/qrySubedProducts", "token", token);
		if (!succeeded(answer))
			return MusicApiWrapper.resultCode;
		JSONArray products = answer.optJSONArray("productIds");
		for (int i = 0; products != null && i < products.length(); i++) {
			if (MONTHLY_PRODUCT_ID.equals(products.optString(i)))
				return MONTHLY_PRODUCT_ID;
		}
		return MusicApiWrapper.resultCode;
	}

	/** opens the monthly package: POST v1/product/subProduct token=&productId=; 0 ok, else the code (-1 none) */
	@Override
	public int getErrorCode(String token) {
		succeeded(carrierPost("v1/product/subProduct", "subProduct", "token", token, "productId", MONTHLY_PRODUCT_ID));
		try {
			return Integer.parseInt(MusicApiWrapper.resultCode);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** cancels the monthly package: POST v1/product/unSubProduct token=&productId=; the returnCode, "0" without answer */
	@Override
	public String fetchTitle(String token) {
		succeeded(carrierPost("v1/product/unSubProduct", "unSubProduct", "token", token, "productId", MONTHLY_PRODUCT_ID));
		return MusicApiWrapper.resultCode != null ? MusicApiWrapper.resultCode : "0";
	}

	/** the ring box's rings: GET v1/ringbox/qryToneBox?token=&type= -> {"billboard":{"billboard_id",...,"songs":[...]}} */
	@Override
	public boolean moveEntry(ArrayList<EveCategoryEntry> list, final EveCategoryEntry entry, String token, String type) {
		JSONObject answer = carrierGet("v1/ringbox/qryToneBox", "token", token, "type", type);
		if (!succeeded(answer))
			return false;
		JSONObject box = answer.optJSONObject("billboard");
		JSONArray songs = box != null ? box.optJSONArray("songs") : null;
		if (songs == null || !EveCategoryEntry.parseSongArray(songs, box, list, entry))
			return false;
		if (entry != null && entry.id != null)
			toneBoxId = entry.id;
		return true;
	}

	/** orders the ring box: POST v1/ringbox/order token=&toneBoxID= */
	@Override
	public boolean orderRingBox(String toneBoxId, String token) {
		return succeeded(carrierPost("v1/ringbox/order", "orderBox", "token", token, "toneBoxID", toneBoxId));
	}

	/** whether the ring box is ordered: POST v1/ringbox/qryBoxMem token=&toneBoxID= -> {"status":"1"} */
	@Override
	public Boolean isSupportedFormat(String token) {
		JSONObject answer = carrierPost("v1/ringbox/qryBoxMem", "qryBoxMem", "token", token, "toneBoxID", toneBoxId);
		return succeeded(answer) && "1".equals(SafeJsonObject.stringOrDefault(answer, "status", null));
	}

	// ---- MusicApi methods no caller uses ----

	@Override
	public String getVersion() {
		return null;
	}

	@Override
	public boolean checkTrackStatus(String packageName, int ts, String imsi) {
		return false;
	}

	@Override
	public boolean hasSubscription(String imsi) {
		return false;
	}

	@Override
	public boolean updateCategoryList(int index, ArrayList<EveCategoryEntry> list) {
		return false;
	}

	@Override
	public String getCurrentUser() {
		return null;
	}

	@Override
	public boolean initialize(Context context) {
		return false;
	}

	@Override
	public boolean insertCategoryItem(String rootPath, int startIndex, ArrayList<EveCategoryEntry> list, EveCategoryEntry entry) {
		return false;
	}

	@Override
	public boolean renameFile(String folderPath, String fileName) {
		return false;
	}

	@Override
	public boolean saveTrackInfo(String filePath, String musicName, String musicArtist, String producer) {
		return false;
	}

	@Override
	public boolean deleteFiles(String filePath, String childDir, String[] selectedList) {
		return false;
	}

	@Override
	public int getStatus() {
		return 0;
	}

	@Override
	public boolean setSuggestions(ArrayList<EveSuggest> list) {
		return false;
	}

	@Override
	public boolean removeEntry(String rootPath, String startIndex, String list) {
		return false;
	}

	@Override
	public boolean setSuggestionsVisible(ArrayList<EveSuggest> list, boolean stat) {
		return false;
	}

	@Override
	public boolean setSelectedItems(String[] list, boolean stat) {
		return false;
	}

	@Override
	public String buildMediaPath(String param1, String param2, String param3, String param4) {
		return null;
	}

	@Override
	public Boolean checkWritable(String fullPath, String rootDir) {
		return false;
	}

	@Override
	public String readText(String data) {
		return null;
	}

	@Override
	public boolean isConnected(String nativeString) {
		return false;
	}

	@Override
	public String combinePath(String param1, String param2) {
		return null;
	}

	@Override
	public void clearCache() {
	}

	@Override
	public String getRawContent(String path) {
		return null;
	}

	@Override
	public String buildSearchUrl(String filePath, String nameKey, String param2, String param3, String param4) {
		return null;
	}

	@Override
	public String encodeUrl(String data) {
		return null;
	}

	@Override
	public boolean updateNotification(int id, NotificationEntry entry) {
		return false;
	}
}
