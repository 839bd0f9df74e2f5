package com.alnoto.nemo.activity;

import android.os.Bundle;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;

/**
 * What the China Unicom ring box ("我也是歌手" 6元/月) offers and costs.
 */
public class EveCuRingboxDetailActivity extends EveBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int padding = (int) AppContext.dpToPx(16);
		TextView detail = new TextView(this);
		detail.setPadding(padding, padding, padding, padding);
		detail.setText(Html.fromHtml(getString(R.string.yewudetial) + getString(R.string.iamsingerringbox)));
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(detail);
		setContentView(scrollView);
		setTitleText(getString(R.string.online_ringbox));
	}
}
