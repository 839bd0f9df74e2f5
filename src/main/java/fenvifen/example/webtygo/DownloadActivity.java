/*
 * Startup screen that shows a bundled page in a full-window WebView while KaiGuanTask decides,
 * through a CheckCallback, where the app goes next. The options are a web address in
 * WebViewActivity, an installed package or an APK download, or the native activity named by the
 * MJStartActivity meta-data once the user accepts the agreement dialog. onCreate runs installAdd,
 * initData, initListener and checkkaiguan in that order; initData reads the start activity's class
 * name that goToMain needs. Default shared preferences hold haveAgreeProtocol and
 * haveOpenH5OnceTime, which steer later launches.
 */
package fenvifen.example.webtygo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class DownloadActivity extends Activity {

	public static final String URL       = "url";
	public static final String WEB_TITLE = "webTitle";

	WebView       mWvContent;
	ProgressBar   mPbLoading;
	private String mjStartActivity;
	private String imgurl;

	/**
	 * Opens this screen with the APK address and the bundled index page as extras.
	 */
	public static void launch(Activity from, String apkurl) {
		Intent intent = new Intent(from, DownloadActivity.class);
		intent.putExtra("apkurl",apkurl);
		intent.putExtra(URL, "file:///android_asset/qgindex.html");
		from.startActivity(intent);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removes the title bar; requestWindowFeature has to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mWvContent = new WebView(this);
		setContentView(mWvContent);
		mWvContent.loadUrl("file:///android_asset/qidong.html");
		installAdd();
		initData();
		initListener();
		checkkaiguan();
	}

	private void goToMain() {

		// One-shot 800 ms delay; the tick interval equals the duration, so onTick does nothing and
		// only onFinish matters.
		CountDownTimer timer = new CountDownTimer(800, 800) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				// Starts the activity named by mjStartActivity without a transition, then finishes
				// so back does not return to this screen.
				Intent mjIntent = new Intent();
				mjIntent.setClassName(DownloadActivity.this, mjStartActivity);
				startActivity(mjIntent);
				DownloadActivity.this.overridePendingTransition(0, 0);
				finish();
			}
		};
		timer.start();

	}

	/**
	 * Builds the agreement text from five appended pieces; two of them are links that open the
	 * agreement pages in WebgoActivity.
	 */
	private void showXieYi() {
		TextView textView = new TextView(this);
		SpannableString spannableString = new SpannableString("请你务必谨慎阅读、充分理解“用户协议”和“隐私政策”各条款，包括但不限于：为了向你提供内容分享等服务，我们需要收集你的设备信息、操作日记等个人信息。你可以在“设置”查看、变更、删除个人信息并管理你的授权。\n你可阅读");
		SpannableString xieyi1 = new SpannableString("《用户协议》");

		xieyi1.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				WebgoActivity.launch(DownloadActivity.this,"file:///android_asset/yonghuxy.html");
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(0xff419fd9);
				ds.setUnderlineText(false);
			}
		}, 0, xieyi1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		SpannableString spannableString2 = new SpannableString("和");
		SpannableString xieyi2 = new SpannableString("《隐私政策》");


		xieyi2.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				WebgoActivity.launch(DownloadActivity.this,"file:///android_asset/yinsizc.html");
			}


			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(0xff419fd9);
				ds.setUnderlineText(false);
			}
		}, 0, xieyi2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		SpannableString spannableString3 = new SpannableString("了解详细信息。如你同意，请点击同意接受我们的服务。");
		textView.setTextSize(18);
		textView.append(spannableString);
		textView.append(xieyi1);
		textView.append(spannableString2);
		textView.append(xieyi2);
		textView.append(spannableString3);
		textView.setLineSpacing(10, 1);
		textView.setPadding(50, 35, 50, 35);
		// Without LinkMovementMethod the ClickableSpan links would not react to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		AlertDialog.Builder dialog = new AlertDialog.Builder(DownloadActivity.this);
		// Not cancelable, so the dialog closes only through its buttons: decline finishes the
		// activity, while accept saves haveAgreeProtocol and continues to the start activity.
		dialog.setCancelable(false);
		dialog.setTitle("用户协议和隐私政策");
		dialog.setView(textView);
		dialog.setNegativeButton("暂不使用",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		SpannableString tongyi = new SpannableString("同意");
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xff419fd9);
		// Colors both characters of the accept label.
		tongyi.setSpan(colorSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		dialog.setPositiveButton(tongyi,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PreferenceManager.getDefaultSharedPreferences(DownloadActivity.this).edit().putBoolean("haveAgreeProtocol",true).commit();
				goToMain();
			}
		});
		dialog.show();
	}

	private void checkkaiguan() {
		// With no network only a toast appears, and the screen stays on the startup page.
		if (!isNetworkConnected(this)) {
			Toast.makeText(this, "无法连接网络，请检查网络设置！", Toast.LENGTH_LONG).show();
		} else {
			new KaiGuanTask(this,new CheckCallback() {
				
				@Override
				public void rePluginUpdate(int oldVerCode,String apkurl) {
					showToast("暂不支持热更新！");
				}
				
				@Override
				public void otherResponse(int forceVersion,String apkurl,String webUrl) {
					// Goes to the web address only when one was opened before and a non-empty
					// address arrives; haveOpenH5OnceTime is written only in goToWeb below.
					// Otherwise the agreement flag picks between the start activity and the
					// agreement dialog.
					if(PreferenceManager.getDefaultSharedPreferences(DownloadActivity.this).getBoolean("haveOpenH5OnceTime",false) && !TextUtils.isEmpty(webUrl)){
						goToWeb(webUrl);
					}else{
						if(PreferenceManager.getDefaultSharedPreferences(DownloadActivity.this).getBoolean("haveAgreeProtocol",false)){
								goToMain();
						}else {
							showXieYi();
						}
					}
				}
				
				@Override
				public void goToWeb(String webUrl) {
					Log.e("kguanTask", "----> h5 go now --->");
					WebViewActivity.launch(DownloadActivity.this, webUrl);
					overridePendingTransition(0, 0);
					// commit writes the flag synchronously before finish.
					PreferenceManager.getDefaultSharedPreferences(DownloadActivity.this).edit().putBoolean("haveOpenH5OnceTime",true).commit();
					finish();
				}
				
				@Override
				public void downLoad(String apkurl) {
					Log.e("kguanTask", "----> downapk go now --->");
					// If the target package is installed, its launch intent opens it; otherwise
					// the download page is shown and DownloadTool fetches the APK.
					Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.cz.game.yqcp");
					if (launchIntent != null){
						startActivity(launchIntent);
						finish();
					}else {
						mWvContent.loadUrl("file:///android_asset/qgindex.html");
						DownloadTool.download(DownloadActivity.this,apkurl);
					}
				}
			});
		}
	}

	private void installAdd() {
		// InstallAddTask starts only while the haveInstallAddOneTimes flag is unset.
		if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("haveInstallAddOneTimes",false)){
			new InstallAddTask(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void showToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}


	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void initData() {

		mWvContent.getSettings().setJavaScriptEnabled(true);
		mWvContent.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWvContent.getSettings().setDefaultTextEncodingName("UTF-8");
		// This LOAD_NO_CACHE is overridden by the LOAD_DEFAULT call further down, which is the
		// mode in effect.
		mWvContent.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWvContent.getSettings().setSupportMultipleWindows(true);
		mWvContent.getSettings().setUseWideViewPort(true);
		mWvContent.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWvContent.getSettings().setDomStorageEnabled(true);
		mWvContent.getSettings().setSupportZoom(false);
		mWvContent.getSettings().setBuiltInZoomControls(false);
		mWvContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mWvContent.getSettings().setLoadWithOverviewMode(true);
		WebSettings webseting = mWvContent.getSettings();
		webseting.setDomStorageEnabled(true);
		webseting.setAppCacheMaxSize(1024 * 1024 * 8);
		String appCacheDir = this.getApplicationContext().getDir("cache", MODE_PRIVATE).getPath();
		webseting.setAppCachePath(appCacheDir);
		webseting.setAllowFileAccess(true);
		webseting.setAppCacheEnabled(true);
		webseting.setCacheMode(WebSettings.LOAD_DEFAULT);
		// setMixedContentMode exists from API 21, the first level above KITKAT.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			mWvContent.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		mWvContent.getSettings().setBlockNetworkImage(false);
		mWvContent.requestFocusFromTouch();

		// API 19 and up load images automatically; older levels get false here.
		if (Build.VERSION.SDK_INT >= 19) {
			mWvContent.getSettings().setLoadsImagesAutomatically(true);
		} else {
			mWvContent.getSettings().setLoadsImagesAutomatically(false);
		}
		// Fully qualified class name used by goToMain; null when the meta-data entry is absent.
		mjStartActivity = getmetaData("MJStartActivity");
		mWvContent.loadUrl("file:///android_asset/qidong.html");
		mWvContent.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view,url);
			}
		});
	}

	public void initListener() {

		mWvContent.getSettings().setJavaScriptEnabled(true);

		// Back steps through WebView history while there is any; otherwise returning false leaves
		// the key to the activity's normal back handling.
		mWvContent.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int i, KeyEvent keyEvent) {
				boolean result = false;
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					if (i == KeyEvent.KEYCODE_BACK && mWvContent.canGoBack()) {
						mWvContent.goBack();
						result = true;
					}
				}
				return result;
			}
		});
	}

	/**
	 * False for a null context or when there is no active network; otherwise reports whether that
	 * network is available.
	 */
	public static boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}

		return false;
	}

	/**
	 * Reads a string from the application's manifest meta-data; getString yields null for a
	 * missing key.
	 */
	private String getmetaData(String metaDataName) {
		ApplicationInfo appInfo = null;
		try {
			appInfo = getApplicationContext() //
					.getPackageManager() //
					.getApplicationInfo(getApplicationContext().getPackageName(), //
							PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appInfo.metaData.getString(metaDataName);
	}

	/**
	 * Same lookup for an integer entry, which defaults to 0 when the key is missing.
	 */
	private int getmetaIntData(String metaDataName) {
		ApplicationInfo appInfo = null;
		try {
			appInfo = getApplicationContext() //
					.getPackageManager() //
					.getApplicationInfo(getApplicationContext().getPackageName(), //
							PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appInfo.metaData.getInt(metaDataName, 0);
	}

	/**
	 * Methods for page scripts: onBtnClick records agreement and continues to the start activity,
	 * just like the dialog's accept button.
	 */
	final class JavaScriptInterface {

		@JavascriptInterface
		public void onBtnClick() {
			PreferenceManager.getDefaultSharedPreferences(DownloadActivity.this).edit().putBoolean("haveAgreeProtocol",true).commit();
			goToMain();
		}
	}
}
