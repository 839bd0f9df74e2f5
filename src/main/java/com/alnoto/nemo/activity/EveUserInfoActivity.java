package com.alnoto.nemo.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.util.AppConfig;
import com.alnoto.nemo.view.EveOnlineMusicLibrary;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's page: avatar and nickname, and the rings the user uploaded. Extras: fromWho
 * ("mine"/"others"), request_method ("check": own uploads with their approval state,
 * "lookupMemberDetails": another author's), AppConfig.MEMBER_UUID_KEY and AUTHOR_UUID_KEY.
 */
public class EveUserInfoActivity extends EveBaseActivity {

	private ImageView headerImage;
	private TextView nicknameView;
	private boolean mine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mine = "mine".equals(getIntent().getStringExtra("fromWho"));
		String memberUuid = getIntent().getStringExtra(AppConfig.MEMBER_UUID_KEY);
		String authorUuid = getIntent().getStringExtra(AppConfig.AUTHOR_UUID_KEY);
		String userUuid = mine && !TextUtils.isEmpty(memberUuid) || TextUtils.isEmpty(authorUuid) ? memberUuid : authorUuid;

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout header = new LinearLayout(this);
		header.setGravity(Gravity.CENTER_VERTICAL);
		int pad = (int) getResources().getDisplayMetrics().density * 10;
		header.setPadding(pad, pad, pad, pad);
		headerImage = new ImageView(this);
		headerImage.setImageResource(R.drawable.default_header);
		header.addView(headerImage, new LinearLayout.LayoutParams(pad * 6, pad * 6));
		nicknameView = new TextView(this);
		nicknameView.setPadding(pad, 0, 0, 0);
		header.addView(nicknameView);
		root.addView(header);
		EveOnlineMusicLibrary uploads = new EveOnlineMusicLibrary(this, "nemo_approval", userUuid,
				getIntent().getStringExtra("request_method"));
		root.addView(uploads, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		setTitle(mine ? "我的资料" : "TA的资料");

		if (mine) {
			showUserInfo(prefStore.getString("CheckUserInfo", null));
		}
		if (!TextUtils.isEmpty(userUuid)) {
			new UserInfoTask().execute(userUuid);
		}
		uploads.loadIfNeeded();
	}

	private void showUserInfo(String json) {
		if (json == null) {
			return;
		}
		try {
			JSONObject obj = new JSONObject(json);
			nicknameView.setText(obj.optString("nickname"));
			MoreActivity.loadImage(headerImage, obj.optString("person_img_url", null));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class UserInfoTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return new EveOnlineApiImpl().findCategory(params[0], null);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null || isFinishing()) {
				return;
			}
			if (mine) {
				prefStore.putString("CheckUserInfo", result).commit();
			}
			showUserInfo(result);
		}
	}
}
