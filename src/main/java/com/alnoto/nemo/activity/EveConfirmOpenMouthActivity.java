package com.alnoto.nemo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.alnoto.nemo.R;
import com.alnoto.nemo.util.PrefStore;

/**
 * Confirms opening the China Unicom membership (monthly ring package) of the logged-in number.
 */
public class EveConfirmOpenMouthActivity extends EveBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, true);
		setContentView(R.layout.activity_dialog_openmouth);
		setTitleText(getString(R.string.member_dialog_openMouth));
		TextView description = (TextView) findViewById(R.id.openMouth_decrition);
		description.setText(Html.fromHtml(getString(R.string.openMouth_decrition)));
		findViewById(R.id.ll_openMouth).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String token = new PrefStore(EveConfirmOpenMouthActivity.this).getString("cuAccess_token", null);
				if (token != null) {
					new OpenMouthTask(EveConfirmOpenMouthActivity.this, token).execute();
				} else {
					startActivity(new Intent(EveConfirmOpenMouthActivity.this, LoginActivity.class));
					finish();
				}
			}
		});
	}
}
