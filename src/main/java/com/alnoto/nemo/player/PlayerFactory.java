package com.alnoto.nemo.player;

import android.content.Intent;
import android.net.Uri;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.io.exception.DownloadException;
import com.alnoto.nemo.util.Logger;

import java.io.IOException;

public class PlayerFactory {

	/**
	 * Receivers of this action get the state string plus the split url and local file path, which
	 * may be null.
	 */
	private static void broadcastState(String state, String url, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.alnoto.nemo.updateplaystate");
		intent.putExtra("state", state);
		intent.putExtra("url", url);
		intent.putExtra("filePath", filePath);
		AppContext.getApplication().sendBroadcast(intent);
	}

	/**
	 * 创建Player实例，并为其设置数据源。<br>
	 * 
	 * http地址创建YygPlayer失败时，广播文件损坏并返回{@code null}。
	 * 
	 * @param url
	 *            歌曲的Url
	 * 
	 * @return 已设置数据源的Player，或{@code null}
	 * 
	 * @throws IllegalArgumentException
	 * @throws SecurityException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public static Player create(String url) throws IllegalArgumentException,
			SecurityException, IllegalStateException, IOException {

		if (url.startsWith("content://")) {
			Player player = new SystemPlayer();
			player.setDataSource(AppContext.getApplication(), Uri.parse(url));
			
			return player;
		}

		// Hosts are compared after lowercasing; in offline mode these urls skip this branch and
		// reach the YygPlayer attempt below.
		if (!AppContext.offlineMode
				&& (url.toLowerCase().startsWith("http://ringtones.example") || url
						.toLowerCase().startsWith("http://203.0.113.218") || url
						.toLowerCase().startsWith("http://a.10155.com") || url.toLowerCase().startsWith("http://3partydl.ctmus.cn"))) {
			Player player = new SystemPlayer();
			player.setDataSource(AppContext.getApplication(), Uri.parse(url));

			return player;
		}
		
		// E.g. /sdcard/a.MP3 matches after lowercasing, and any http: url matches by prefix
		// whatever its extension.
		if (url.toLowerCase().matches("^.*?\\.(aac|mp3)$") || url.toLowerCase().startsWith("http:")) {
			try {

				Player player = new YygPlayer();
				player.setDataSource(url);

				return player;
			} catch (DownloadException e) {
				// 继续使用下面的SystemPlayer
			} catch (Exception e) {
				if (url.toLowerCase().startsWith("http:")) {
					String[] parts = url.split("#\\*#\\*#\\*#");
					Logger.error("PlayerFactory",
							"create YygPlayer for " + url + " failed");
					broadcastState("file_corrupt", parts[0],
							parts.length > 1 ? parts[1] : null);
					return null;

				} else {
					// Non-http failures fall through to SystemPlayer below, logging only in debug
					// mode.
					if (AppContext.debugEnabled) {
						Logger.error("PlayerFactory",
								"create YygPlayer for " + url
										+ " failed, continue try SimplePlayer");
						e.printStackTrace();
					}
				}
			}
		}

		// Only the part before the separator is used; a url without one passes through whole.
		String urlOrPath = url.split("#\\*#\\*#\\*#")[0];
		Player player = new SystemPlayer();
		player.setDataSource(urlOrPath);
		return player;
	}

}
