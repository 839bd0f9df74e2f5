package fenvifen.example.webtygo;

import android.app.Activity;

/**
 * The user agreement and privacy pages, with the window's title bar.
 */
public class WebgoActivity extends WebViewActivity {

	public static void launch(Activity from, String url) {
		start(from, WebgoActivity.class, url);
	}
}
