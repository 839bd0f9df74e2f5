package fenvifen.example.webtygo;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * 开关：asks the switch server what this install should do and calls the callback it names.
 * The server's address is the meta-data KAIGUAN_URL, overridden by the default preference
 * "kaiguan_url". Its answer is hex AES text (JiaMiUtil) of
 * {"action":"app|web|download|update","webUrl":..,"apkUrl":..,"version":..}.
 */
public class KaiGuanTask {

	static final String KEY = "fenvifen.webtygo";
	private static final String TAG = "kguanTask";

	private final Activity activity;
	private final CheckCallback callback;

	public KaiGuanTask(Activity activity, CheckCallback callback) {
		this.activity = activity;
		this.callback = callback;
		new Thread(new Runnable() {
			@Override
			public void run() {
				check();
			}
		}).start();
	}

	static String serverUrl(Activity activity) {
		String url = null;
		try {
			ApplicationInfo info = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			url = info.metaData.getString("KAIGUAN_URL");
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "no meta-data", e);
		}
		return PreferenceManager.getDefaultSharedPreferences(activity).getString("kaiguan_url", url);
	}

	static String get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private void check() {
		JSONObject answer = null;
		try {
			String url = Uri.parse(serverUrl(activity)).buildUpon().appendPath("kaiguan")
					.appendQueryParameter("appId", activity.getPackageName()).build().toString();
			answer = new JSONObject(JiaMiUtil.decrypt(get(url).trim(), Charset.forName("UTF-8"), KEY));
		} catch (Exception e) {
			Log.e(TAG, "switch check failed", e);
		}
		final JSONObject result = answer != null ? answer : new JSONObject();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dispatch(result);
			}
		});
	}

	private void dispatch(JSONObject result) {
		String action = result.optString("action", "app");
		String webUrl = result.optString("webUrl", "");
		String apkUrl = result.optString("apkUrl", "");
		if ("web".equals(action) && webUrl.length() > 0) {
			callback.goToWeb(webUrl);
		} else if ("download".equals(action) && apkUrl.length() > 0) {
			callback.downLoad(apkUrl);
		} else if ("update".equals(action)) {
			callback.rePluginUpdate(result.optInt("version"), apkUrl);
		} else {
			callback.otherResponse(result.optInt("version"), apkUrl, webUrl);
		}
	}
}
