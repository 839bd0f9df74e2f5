/*
 * Upload entry screen offering two routes. The recording button opens EveRingtonRecorderActivity,
 * and the host button opens EveHostMusicActivity for the nemo_host category. The custom title's
 * back and search icons are hidden, and back() simply finishes.
 */
package com.alnoto.nemo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoto.nemo.R;

/**
 * 上传音乐
 */
public class EveUploadMsuicActivity extends EveBaseActivity {

    TextView recordButton;
    TextView hostButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView. That title layout
        // supplies the back and search icons hidden further down.
        requestFeature(Window.FEATURE_CUSTOM_TITLE);
        setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.custom_activity_title2);
        setContentView(R.layout.activity_uploadmusic);
        setTitleText(getString(R.string.menu_upload2));
        // findViews must run first, because cancelUpgradeNotification attaches listeners to the
        // buttons it finds.
        findViews();
        cancelUpgradeNotification();
        setTitleOption(true);
        ImageView bk = (ImageView) findViewById(R.id.iv_custom_title_back);
        if (bk != null) {
            bk.setVisibility(View.GONE);
        }
    }

    private void cancelUpgradeNotification() {

        recordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(EveUploadMsuicActivity.this,
                        EveRingtonRecorderActivity.class));
            }
        });

        hostButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EveUploadMsuicActivity.this,
                        EveHostMusicActivity.class);
                // The host-music screen receives its title and the category key nemo_host as
                // extras.
                intent.putExtra("mTitle", getString(R.string.host_music));
                intent.putExtra("mCategory", "nemo_host");
                startActivity(intent);
            }
        });
    }

    private void findViews() {

        recordButton = (TextView) findViewById(R.id.tv_upload_luzhi);
        hostButton = (TextView) findViewById(R.id.tv_upload_host);
        View bk = findViewById(R.id.iv_custom_seach);
        bk.setVisibility(View.GONE);
    }

    @Override
    public void back(View v) {
        finish();
    }

}
