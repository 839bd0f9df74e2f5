package com.alnoto.nemo.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoto.nemo.R;

/**
 * 二维码: the QR code that leads friends to the app's download page.
 */
public class EveErWeiMaActivity extends EveBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);
		ImageView code = new ImageView(this);
		code.setImageResource(R.drawable.erweima);
		root.addView(code);
		TextView hint = new TextView(this);
		hint.setGravity(Gravity.CENTER);
		hint.setText("扫描二维码下载" + getString(R.string.nemo_name));
		root.addView(hint);
		setContentView(root);
		setTitle("二维码");
	}
}
