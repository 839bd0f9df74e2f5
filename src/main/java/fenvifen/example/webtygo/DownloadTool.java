package fenvifen.example.webtygo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an APK and offers it to the package installer through the app's FileProvider.
 */
public class DownloadTool {

	public static void download(final Activity activity, final String apkUrl) {
		final File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		final File apk = new File(dir, Uri.parse(apkUrl).getLastPathSegment());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean ok = save(apkUrl, apk);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (ok) {
							install(activity, apk);
						} else {
							Toast.makeText(activity, "下载失败，请检查网络设置！", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}).start();
	}

	private static boolean save(String apkUrl, File apk) {
		File part = new File(apk.getPath() + ".part");
		try {
			apk.getParentFile().mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			long length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(part);
			byte[] buf = new byte[8192];
			long total = 0;
			for (int n; (n = in.read(buf)) > 0; total += n) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			conn.disconnect();
			return (length < 0 || total == length) && part.renameTo(apk);
		} catch (Exception e) {
			Log.e("DownloadTool", "download failed", e);
			part.delete();
			return false;
		}
	}

	private static void install(Activity activity, File apk) {
		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
