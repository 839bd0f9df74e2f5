package com.alnoto.nemo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alnoto.nemo.R;
import com.alnoto.nemo.ringbox.RingBoxManager;
import com.alnoto.nemo.view.EveRingToneSelectView;
import com.alnoto.nemo.widget.CustomToast;

/**
 * Adds rings to the ring box: the rings ticked in EveRingToneSelectView go in on "确定".
 */
public class EveRingToneSelectActivity extends EveBaseActivity {

	private EveRingToneSelectView selectView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectView = new EveRingToneSelectView(this);
		setContentView(selectView);
		setRightButton(getString(R.string.dialog_ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addSelectedRings();
			}
		});
	}

	private void addSelectedRings() {
		if (selectView.allRingtones.size() == 0) {
			finish();
			return;
		}
		if (RingBoxManager.getInstance(this).addRings(selectView.allRingtones)) {
			finish();
		} else {
			CustomToast.makeToast(this, "铃声盒最多只能增加50首铃声", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		selectView.release();
		super.onDestroy();
	}
}
