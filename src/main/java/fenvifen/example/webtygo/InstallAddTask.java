package fenvifen.example.webtygo;

import android.app.Activity;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

/**
 * Reports the first install to the switch server, once: haveInstallAddOneTimes is set when it was
 * counted.
 */
public class InstallAddTask {

	public InstallAddTask(final Activity activity) {
		final String url = Uri.parse(KaiGuanTask.serverUrl(activity)).buildUpon().appendPath("install")
				.appendQueryParameter("appId", activity.getPackageName())
				.appendQueryParameter("device", Settings.Secure.getString(activity.getContentResolver(),
						Settings.Secure.ANDROID_ID))
				.build().toString();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					KaiGuanTask.get(url);
					PreferenceManager.getDefaultSharedPreferences(activity).edit()
							.putBoolean("haveInstallAddOneTimes", true).commit();
				} catch (Exception e) {
					Log.e("InstallAddTask", "install not counted", e);
				}
			}
		}).start();
	}
}
