package com.alnoto.nemo.activity;

import android.os.Bundle;

import com.alnoto.nemo.R;
import com.alnoto.nemo.view.EveThemeManagerView;

/**
 * 本地主题: the downloaded themes (EveThemeManagerView with its grid); a theme's 设置 sets its three rings.
 */
public class EveThemeManagerActivity extends EveBaseActivity {

	private EveThemeManagerView themeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		themeView = new EveThemeManagerView(this);
		setContentView(themeView);
		setTitle(R.string.menu_theme_manager);
		themeView.registerThemeReceiver();
	}

	@Override
	protected void onDestroy() {
		themeView.unregisterThemeReceiver();
		super.onDestroy();
	}
}
