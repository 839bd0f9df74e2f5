/*
 * Entry activity that immediately starts SplashActivity and finishes itself.
 */
package com.alnoto.nemo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alnoto.nemo.AppContext;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(AppContext.getApplication(), SplashActivity.class));
        // Finishing right away keeps this screen out of the back stack.
        finish();
        overridePendingTransition(-1, -1);
    }
}
