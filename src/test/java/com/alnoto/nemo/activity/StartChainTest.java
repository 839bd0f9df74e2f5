package com.alnoto.nemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.api.StorageConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The app's start: LauncherActivity -> SplashActivity (permissions) -> MainActivity, and its menu. */
public class StartChainTest extends AppTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /** granting storage grants its whole permission group */
    private static final String READ_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    /** what LauncherActivity hands over to */
    private SplashActivity startFromLauncher() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        return Screens.next(launcher, SplashActivity.class);
    }

    /** answers the system's permission dialog the way the user does */
    private void answer(SplashActivity splash, String permission, int requestCode, int[] result) {
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertEquals(permission, request.requestedPermissions[0]);
        if (result == GRANTED) {
            shadowOf(app).grantPermissions(permission);
            if (permission.equals(STORAGE)) {
                shadowOf(app).grantPermissions(READ_STORAGE);
            }
        }
        splash.onRequestPermissionsResult(requestCode, request.requestedPermissions, result);
    }

    @Test
    public void grantingBothPermissionsReachesMainOnItsFirstTab() {
        SplashActivity splash = startFromLauncher();
        answer(splash, STORAGE, 1000, GRANTED);
        answer(splash, PHONE, 2000, GRANTED);
        assertTrue(splash.isFinishing());
        assertTrue(new File(StorageConfig.downloadDir).isDirectory());

        MainActivity main = Screens.next(splash, MainActivity.class);
        assertEquals(0, main.getCurrentTab());
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MainOnlineRingActivity1);
    }

    @Test
    public void refusingStorageShowsTheReasonAndExits() {
        SplashActivity splash = startFromLauncher();
        answer(splash, STORAGE, 1000, DENIED);

        assertEquals("手机初始化信息失败，原因：权限拒绝。", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        assertEquals(1, Screens.broadcasts("com.alnoto.nemo.ExitApp").size());
    }

    @Test
    public void storageGrantedBeforeAsksOnlyForThePhoneState() {
        shadowOf(app).grantPermissions(STORAGE, READ_STORAGE);
        SplashActivity splash = startFromLauncher();
        answer(splash, PHONE, 2000, GRANTED);
        Screens.next(splash, MainActivity.class);
    }

    @Test
    public void withBothGrantedTheSplashGoesStraightToMain() {
        shadowOf(app).grantPermissions(STORAGE, READ_STORAGE, PHONE);
        SplashActivity splash = startFromLauncher();
        assertEquals(null, shadowOf(splash).getLastRequestedPermission());
        assertTrue(splash.isFinishing());
        Screens.next(splash, MainActivity.class);
    }

    private Intent openFromMenu(EveBaseActivity screen, int itemId) {
        Screens.openFromMenu(screen, itemId);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void optionMenuItemsOpenTheirScreens() {
        shadowOf(app).grantPermissions(STORAGE, READ_STORAGE, PHONE);
        SplashActivity splash = startFromLauncher();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        main.get().setCurrentTab(4);
        MoreActivity more = (MoreActivity) main.get().getLocalActivityManager().getCurrentActivity();

        assertEquals(EveOnlineSearchActivity.class.getName(), openFromMenu(more, R.id.menu_search).getComponent().getClassName());
        assertEquals(EveRingToneManagerActivity.class.getName(), openFromMenu(more, R.id.menu_ring_manager).getComponent().getClassName());
        assertEquals(EveAboutActivity.class.getName(), openFromMenu(more, R.id.menu_about).getComponent().getClassName());
        assertEquals(EveRingBoxActivity.class.getName(), openFromMenu(more, R.id.menu_ringbox).getComponent().getClassName());
        assertEquals(EveContactsMgrActivity.class.getName(), openFromMenu(more, R.id.menu_contacts).getComponent().getClassName());

        // "online" brings the main screen back on its online rings tab
        Intent online = openFromMenu(more, R.id.menu_online);
        assertEquals(MainActivity.class.getName(), online.getComponent().getClassName());
        assertTrue(online.getBooleanExtra("start_from_plugin", false));
        main.newIntent(online);
        assertEquals(AppContext.ORIGIN_ONLINE, main.get().getCurrentTab());
        assertTrue(main.get().getLocalActivityManager().getCurrentActivity() instanceof MainOnlineRingActivity);
        assertEquals(-1, AppContext.originTab);
    }
}
