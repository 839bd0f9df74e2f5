package fenvifen.example.webtygo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The H5 page the switch server names, full screen.
 */
public class WebViewActivity extends Activity {

	protected WebView mWvContent;

	public static void launch(Activity from, String url) {
		start(from, WebViewActivity.class, url);
	}

	static void start(Activity from, Class<? extends Activity> page, String url) {
		Intent intent = new Intent(from, page);
		intent.putExtra(DownloadActivity.URL, url);
		from.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getClass() == WebViewActivity.class) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		mWvContent = new WebView(this);
		WebSettings settings = mWvContent.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");
		mWvContent.setWebViewClient(new WebViewClient());
		setContentView(mWvContent);
		mWvContent.loadUrl(getIntent().getStringExtra(DownloadActivity.URL));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mWvContent.canGoBack()) {
			mWvContent.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
