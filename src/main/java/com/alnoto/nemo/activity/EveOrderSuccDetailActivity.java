package com.alnoto.nemo.activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.util.PrefStore;
import com.alnoto.nemo.view.EveCRBTView;

/**
 * Details of the China Unicom membership of the logged-in number, with the colour rings it has
 * ordered (my CRBT: preview, set default, delete).
 */
public class EveOrderSuccDetailActivity extends EveBaseActivity {
	private EveCRBTView crbtView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PrefStore prefs = new PrefStore(this);
		String phone = prefs.getString("cuPhoneNumber", null);
		int padding = (int) AppContext.dpToPx(12);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView stateText = new TextView(this);
		stateText.setPadding(padding, padding, padding, padding);
		if (!prefs.getBoolean("cuIsLogin", false) || phone == null) {
			stateText.setText("您还没有登录联通号码。");
		} else if (prefs.getBoolean("cuIsOpenMouth", false)) {
			stateText.setText("尊敬的" + phone + "，您已开通考拉铃声5元包月会员，可以免费使用所有炫铃。");
		} else {
			stateText.setText("尊敬的" + phone + "，您还没有开通考拉铃声5元包月会员。");
		}
		layout.addView(stateText);
		crbtView = new EveCRBTView(this);
		layout.addView(crbtView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
		setTitleText("我的炫铃");
		crbtView.loadCrbtList(false);
	}

	@Override
	protected void onDestroy() {
		crbtView.stopListening();
		super.onDestroy();
	}
}
