package com.alnoto.nemo.activity;

import android.os.Bundle;

import com.alnoto.nemo.api.EveCategoryEntry;

/**
 * China Unicom login asked for while ordering a ring (extra ORDERSONG): after the login the
 * membership check goes on to order that ring.
 */
public class EveShowCuLoginDialogActivity extends EveBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, true);
		EveCategoryEntry song = getIntent().getParcelableExtra("ORDERSONG");
		setContentView(LoginActivity.createLoginForm(this, song));
		setTitleText("请先登录联通号码");
	}

	@Override
	public void finish() {
		LoginActivity.recordLogin(this);
		super.finish();
	}
}
