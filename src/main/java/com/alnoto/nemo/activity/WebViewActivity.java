/*
 * Hosts a web page in a WebView, loading the "websiteUrl" extra or, when that is null or empty,
 * homeUrl. Every link opens inside the same WebView, downloads go to whatever app handles a view
 * intent for the URL, and back returns to the starting page before leaving. The WebView is paused
 * and resumed with the activity through reflection.
 */
package com.alnoto.nemo.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alnoto.nemo.R;
import com.alnoto.nemo.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebViewActivity extends EveBaseActivity {

    private static String friendUrl = "https://friends.example/friendv2/e3c55155647d796a#main";
    private static String defaultUrl = "https://portal.example/static/isp3/isp3wall/index.html?channel=106";
    private static String testUrl = "https://portal.example/test/isp3/isp3wall/index.html?channel=106";
    /**
     * Fallback start page; it equals defaultUrl.
     */
    private static String homeUrl = defaultUrl;

    private WebView webView;
    private String startUrl;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title is requested and its layout set before setContentView, as window
        // features must be requested first.
        requestFeature(Window.FEATURE_CUSTOM_TITLE);
        setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_activity_title2);
        setContentView(R.layout.activity_webview);
        webView = (WebView) findViewById(R.id.h5_webview);
        String url = getIntent().getStringExtra("websiteUrl");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.setWebViewClient(new WebViewClientImpl());
        webView.setWebChromeClient(new WebChromeClientImpl());

        // Nothing is saved here; the URL goes to an ACTION_VIEW intent and another app decides
        // what to do with it.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                    long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        if (url == null || url.length() == 0) {
            url = homeUrl;
        }

        // Kept so back can return to this page.
        startUrl = url;
        webView.loadUrl(url);
        Logger.info("WebVieActivity", "onCreate curl = " + url);

        // The custom title's back and search icons are hidden and the text comes from a string
        // resource.
        findViewById(R.id.iv_custom_title_back).setVisibility(View.GONE);
        findViewById(R.id.iv_custom_seach).setVisibility(View.GONE);
        setTitleText(getString(R.string.tab_online_ring));

    }

    /**
     * Loads each requested URL in this same WebView and returns true, so links never leave for
     * another app.
     */
    private class WebViewClientImpl extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.info("WebVieActivity", "EveWebViewClient url = " + url);
            view.loadUrl(url);
            return (true);
        }
    }

    /**
     * Adds nothing to the default progress handling.
     */
    private class WebChromeClientImpl extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * On the start page, or with no page, back leaves normally; elsewhere it jumps straight to the
     * start page instead of stepping through history.
     */
    @Override
    public void onBackPressed() {
        String curl = webView.getUrl();
        Logger.info("WebVieActivity", "onBackPressed curl = " + curl);
        if (curl == null || curl.equals(startUrl)) {
            super.onBackPressed();

        } else {
            webView.loadUrl(startUrl);
        }
    }

    /**
     * Calls the WebView's onPause by reflection before the activity pauses; a missing or failing
     * method is printed and pausing continues.
     */
    @Override
    protected void onPause() {
        try {
            Method m = webView.getClass().getMethod("onPause");
            m.invoke(webView, (Object[]) null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    /**
     * Resumes the WebView the same way, before the activity's own resume.
     */
    @Override
    protected void onResume() {
        try {
            Method m = webView.getClass().getMethod("onResume");
            m.invoke(webView, (Object[]) null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        super.onResume();
    }
}
