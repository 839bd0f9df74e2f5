/*
 * Shows the signed-in member's avatar and nickname in a header view, and sends taps to the profile
 * screen or the login screen based on the stored login flag. The constructor reads the member id
 * from PrefStore and loads the profile through UserInfoTask when preferences say a login is still
 * valid. It also registers a receiver for three in-app actions. The receiver and the task both
 * write into the same two widgets and PrefStore, so whichever finishes last decides what is shown.
 * Registration follows the window lifecycle: detaching unregisters, and a later attach registers
 * again with the saved filter.
 */
package com.alnoto.nemo.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.EveUserInfoActivity;
import com.alnoto.nemo.activity.LoginActivity;
import com.alnoto.nemo.activity.MoreActivity;
import com.alnoto.nemo.api.MusicApi;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.util.AppConfig;
import com.alnoto.nemo.util.ImageUtils;
import com.alnoto.nemo.util.PrefStore;

import org.json.JSONException;
import org.json.JSONObject;

public class EveLoginInforView extends LinearLayout{
	private Context context;

	private PrefStore prefs;

	private RelativeLayout userInfoLayout;
	private CircleImageView headerImage;
	private TextView loginStateText;

	private String userId;

	private IntentFilter loginFilter;
	/**
	 * True while loginReceiver is registered with the context; it prevents a second registration
	 * on the first attach and a double unregister on detach.
	 */
	private boolean receiverRegistered;

	public EveLoginInforView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EveLoginInforView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		this.prefs = new PrefStore(context);
		// May be null when no member is stored; refreshUserInfo then skips the network load.
		this.userId = prefs.getString(AppConfig.MEMBER_UUID_KEY, null);
		View mainView = inflate(context, R.layout.eve_ctlogininfor_view, this);

		userInfoLayout = (RelativeLayout) mainView.findViewById(R.id.rl_more_user_info);
		userInfoLayout.setOnClickListener(clickListener);

		loginStateText = (TextView) mainView.findViewById(R.id.more_user_loginState);
		loginStateText.setOnClickListener(clickListener);
		
		headerImage = (CircleImageView) mainView.findViewById(R.id.more_user_header);
		refreshUserInfo();

		// 注册广播监听
		IntentFilter filter = new IntentFilter();
		filter.addAction(AppConfig.SEND_UPDATE_USER_INFO_KEY);
		filter.addAction(AppConfig.UPDATE_HEADER_IMAGE_KEY);
		filter.addAction(AppConfig.QUIT_LOGIN_UPDATE_USER_INFO_KEY);
		// From API 33 (TIRAMISU) the non-exported flag is passed, so only this app's own
		// broadcasts reach the receiver; older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(loginReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(loginReceiver, filter);
		}
		// Kept so onAttachedToWindow can rebuild the same registration after a detach has removed
		// it.
		loginFilter = filter;
		receiverRegistered = true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Only true after onDetachedFromWindow cleared the flag, that is on a re-attach; on the
		// first attach the constructor's registration is reused.
		if (!receiverRegistered && loginFilter != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(loginReceiver, loginFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(loginReceiver, loginFilter);
			}
			receiverRegistered = true;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (receiverRegistered) {
			context.unregisterReceiver(loginReceiver);
			receiverRegistered = false;
		}
		super.onDetachedFromWindow();
	}

	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			if (AppConfig.SEND_UPDATE_USER_INFO_KEY.equals(action)) {
				// 第三方登录，设置名称
				String thirdLoginName = intent.getStringExtra("thirdLoginName");
				String thirdLoginImage = intent.getStringExtra("thirdLoginImage");
				loginStateText.setText(thirdLoginName);
				// The member id is reread because the login that sent this broadcast stored a new
				// one; refreshUserInfo then replaces the name and image with the server's data.
				userId = prefs.getString(AppConfig.MEMBER_UUID_KEY, null);
				// 设置用户头像
				MoreActivity.loadImage(headerImage, thirdLoginImage);
				refreshUserInfo(); // the member's profile (CheckUserInfo), which uploads need
			} else if (AppConfig.QUIT_LOGIN_UPDATE_USER_INFO_KEY.equals(action)) {
				// 修改SP值
				prefs.putString(AppConfig.MEMBER_UUID_KEY, null);
				prefs.putString(AppConfig.LAST_LOGIN_KEY, null);
				prefs.putBoolean(AppConfig.LOGIN_SUCCESS_KEY, false);
				prefs.commit();
				// 取消登录，显示默认头像和提示信息
				Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.default_header);
				headerImage.setImageBitmap(defaultBitmap);
				loginStateText.setText(getResources().getString(R.string.menu_noLogin));
			} else if (AppConfig.UPDATE_HEADER_IMAGE_KEY.equals(action)) {
				// 修改头像
				String cropImageUri = intent.getStringExtra("cropImageUri");
				Uri imgUri = Uri.parse(cropImageUri);
				Bitmap cropImage = ImageUtils.decodeBitmap(imgUri, EveLoginInforView.this.context);
				if (cropImage != null) {
					headerImage.setImageBitmap(cropImage);
				}
			}
		}
	};
	
	OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.more_user_loginState:
			case R.id.rl_more_user_info:
				// 已登录时跳转到用户信息界面，否则跳转至登录界面
				if (prefs.getBoolean(AppConfig.LOGIN_SUCCESS_KEY, false)) {
					Intent intent = new Intent(context, EveUserInfoActivity.class);
					intent.putExtra("fromWho", "mine");
					intent.putExtra(AppConfig.MEMBER_UUID_KEY, userId);
					intent.putExtra("request_method", "check");
					context.startActivity(intent);
				} else {
					Intent intent = new Intent(context, LoginActivity.class);
					context.startActivity(intent);
				}
				break;
				
			default:
				break;
			}
		}
	};

	/**
	 * Fetches the profile only when the user has not quit manually, the success flag is set, a
	 * last-login time exists and userId is non-empty; if any check fails, the current widgets stay
	 * as they are.
	 */
	private void refreshUserInfo() {
		boolean quitLoginHunman = prefs.getBoolean(AppConfig.QUIT_LOGIN_HUMAN_KEY, false);
		if (quitLoginHunman) {
			return;
		}
		// 获取上次登录时间
		String lastLoginTime = prefs.getString(AppConfig.LAST_LOGIN_KEY, null);
		if (prefs.getBoolean(AppConfig.LOGIN_SUCCESS_KEY, false)) {
			// 上次登录时间不为空时，刷新用户信息
			if (lastLoginTime != null) {
				if (!TextUtils.isEmpty(userId)) {
					new UserInfoTask(userId, null).execute();
				}
			}
		}
	}

	private class UserInfoTask extends AsyncTask<Void, Void, String> {

		private String userId;
		private String sessionToken;

		private MusicApi api;

		public UserInfoTask(String userId, String sessionToken) {
			this.userId = userId;
			api = new EveOnlineApiImpl();
			this.sessionToken = sessionToken;
		}

		@Override
		protected String doInBackground(Void... params) {
			// Runs off the main thread; refreshUserInfo always passes a null session token.
			return api.findCategory(userId, sessionToken);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				return;
			}
			try {
				// Parsing comes first, so only text that forms a JSON object is stored under
				// CheckUserInfo; if nickname is missing, the exception comes after the store, so
				// the text is saved but neither widget changes.
				JSONObject obj = new JSONObject(result);
				prefs.putString("CheckUserInfo", result);
				prefs.commit();
				// 设置名称
				loginStateText.setText(obj.getString("nickname"));
				// 设置用户头像
				MoreActivity.loadImage(headerImage, obj.getString("person_img_url"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
}
