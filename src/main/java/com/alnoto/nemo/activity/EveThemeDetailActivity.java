package com.alnoto.nemo.activity;

import android.content.Intent;
import android.os.Bundle;

import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.view.EveThemeDetailView;

// A theme's three rings (ringtone, notification, alarm): an online theme from the catalogue
// (EveCategoryEntry extras) or a local one (RingWrapper extras).
public class EveThemeDetailActivity extends EveBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String title = intent.getStringExtra("theme_title");
		String image = intent.getStringExtra("theme_image");
		String desc = intent.getStringExtra("theme_desc");
		EveThemeDetailView detailView;
		if (intent.getBooleanExtra("theme_online_flag", false)) {
			EveCategoryEntry ring = intent.getParcelableExtra("entry_ring");
			EveCategoryEntry notify = intent.getParcelableExtra("entry_notify");
			EveCategoryEntry alarm = intent.getParcelableExtra("entry_alarm");
			detailView = new EveThemeDetailView(this, null, title, image, desc, ring, notify, alarm);
		} else {
			RingWrapper ring = intent.getParcelableExtra("entry_ring");
			RingWrapper notify = intent.getParcelableExtra("entry_notify");
			RingWrapper alarm = intent.getParcelableExtra("entry_alarm");
			detailView = new EveThemeDetailView(this, null, title, image, desc, ring, notify, alarm);
		}
		setTitle(title);
		setContentView(detailView);
	}
}
