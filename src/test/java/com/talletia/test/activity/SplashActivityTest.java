package com.talletia.test.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alnoto.nemo.activity.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static final String LUNCHVIEW = "com.alnoto.nemo.activity.LauncherActivity";

    private AlertDialog dialog() {
        return (AlertDialog) Screens.dialog();
    }

    @Test
    public void declineFinishesAndAcceptStartsLaunchView() throws Exception {
        // no network: the switch check fails at once
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false);
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(dialog().isShowing());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());

        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RuntimeEnvironment.getApplication()
                .getSharedPreferences("agreement", Context.MODE_PRIVATE).getBoolean("agree", false));
        Intent started = Screens.started(second);
        assertEquals(LUNCHVIEW, started.getComponent().getClassName());
        assertTrue(second.isFinishing());

        ShadowDialog.reset();
        SplashActivity third = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(LUNCHVIEW, Screens.started(third).getComponent().getClassName());
    }

    @Test
    public void privacyLinkOpensAssetPage() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView content = Screens.texts(dialog().getWindow().getDecorView(), "《隐私政策》").get(0);
        Spanned text = (Spanned) content.getText();
        int at = text.toString().indexOf("《隐私政策》");
        text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(content);

        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoadUrlActivity.class.getName(), intent.getComponent().getClassName());
        LoadUrlActivity page = Robolectric.buildActivity(LoadUrlActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/agreement/yinsizhengce.html", shadowOf(web).getLastLoadedUrl());
        assertFalse(page.isFinishing());
    }
}
