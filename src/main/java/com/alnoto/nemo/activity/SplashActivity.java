/*
 * Gate at app start that obtains storage and phone-state permissions one after the other before
 * opening the main screen. PermissionGen requests storage with code 1000 and phone state with code
 * 2000, and onRequestPermissionsResult forwards the system result to the method annotated for that
 * code and outcome. Granting storage sets up directories and moves on to phone state; granting
 * phone state loads user info, starts background work and opens the main screen. Denying either
 * shows a toast, finishes and exits the app.
 */
package com.alnoto.nemo.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.api.UserInfo;
import com.alnoto.nemo.util.PrefStore;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

public class SplashActivity extends Activity {
    private boolean needGuide;
    private PrefStore prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs =new PrefStore(this);
        checkPermissions();
    }

    public void checkPermissions() {
        // When both are already granted, background work starts and the main screen opens at once,
        // without the directory setup and user-info load done in the callbacks.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_GRANTED) {
            AppContext.startBackgroundWork();
            gotoMain();
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                PermissionGen.with(this)
                        .addRequestCode(1000)
                        .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .request();
            } else {
                // Storage is already granted, so go straight to the phone-state step.
                onStoragePermitted();
            }
        }
    }

    @PermissionSuccess(requestCode = 1000)
    public void onStoragePermitted() {
        StorageConfig. setupDirectories(getApplicationContext());

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionGen.with(this)
                    .addRequestCode(2000)
                    .permissions(Manifest.permission.READ_PHONE_STATE)
                    .request();
        } else {
            AppContext.startBackgroundWork();
            gotoMain();
        }
    }

    @PermissionFail(requestCode = 1000)
    public void onStorageDenied() {
        Toast.makeText(this, "手机初始化信息失败，原因：权限拒绝。", Toast.LENGTH_SHORT).show();
        finish();
        AppContext.exitApp();
    }

    @PermissionSuccess(requestCode = 2000)
    public void onPhoneStatePermitted() {
        UserInfo.load(getApplicationContext());
        AppContext.startBackgroundWork();
        needGuide=prefs.getBoolean("key_need_guide", true);

        gotoMain();
    }

    @PermissionFail(requestCode = 2000)
    public void onPhoneStateDenied() {
        Toast.makeText(this, "获取手机信息失败，原因：权限拒绝。", Toast.LENGTH_SHORT).show();
        finish();
        AppContext.exitApp();
    }

    /**
     * Back does nothing, so the splash cannot be dismissed mid-flow.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Finishing means back from the main screen does not return here.
     */
    public void gotoMain() {
        MainActivity.start(this);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
