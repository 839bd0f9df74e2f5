/*
 * Shows the login and ring-package subscription state stored in PrefStore, and keeps it current
 * through a broadcast receiver that the constructor registers on its context. On construction, the
 * view reads the phone number, login flag and token. When the user is logged in and has a number,
 * the view shows that number and the subscription sections, then either marks the subscription
 * active or calls EveBaseActivity.startCuLogin with the stored token. Each later broadcast updates
 * the text, button state or preferences, and the logout action clears all stored login keys.
 * Unsubscribing goes through a confirm dialog to CancelOpenMouthTask. A success code from that
 * task stores the inactive state and sends "NOT_OPEN_CUMOUTH", which this view's own receiver then
 * handles.
 */
package com.alnoto.nemo.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.DialogUtils;
import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.EveBaseActivity;
import com.alnoto.nemo.activity.EveConfirmOpenMouthActivity;
import com.alnoto.nemo.activity.EveOrderSuccDetailActivity;
import com.alnoto.nemo.activity.LoginActivity;
import com.alnoto.nemo.activity.MoreActivity;
import com.alnoto.nemo.activity.OpenMouthForCuRingBoxActivity;
import com.alnoto.nemo.api.MusicApi;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.dialog.LoadingTask;
import com.alnoto.nemo.util.AppConfig;
import com.alnoto.nemo.util.PrefStore;
import com.alnoto.nemo.widget.CustomToast;

/**
 * EveCUloginInfo
 */
public class EveCuLoginInforView extends LinearLayout {
	private TextView loginStateText;
	private TextView openMouthButton;
	private CircleImageView headerImage;

	/**
	 * Shared by the constructor, the receiver and the cancel task. Every write in this class is
	 * followed by commit before other code reads the value back.
	 */
	private PrefStore prefs;
	private String phoneNumber;
	/**
	 * Read only during construction. The receiver and task use the preferences directly instead of
	 * this copy.
	 */
	private boolean loggedIn;
	private String accessToken;
	/**
	 * Mirrors "cuIsOpenMouth". Each broadcast branch reads it again from preferences rather than
	 * keeping the earlier value.
	 */
	private boolean openMouthed;

	private Context context;
	private LinearLayout openMouthStateLayout;
	private LinearLayout openRingBoxLayout;
	private TextView loginActionText;
	private RelativeLayout userInfoLayout;
	private TextView unOpenMouthButton;// 退订开通铃声包
	/**
	 * Runs on the main thread for each matching broadcast. An intent without an action is ignored.
	 */
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			} else if (action.equals("CU_LOGIN_SUCC_UPDATE_TITLE")) {
				// Shows the stored number and reveals both subscription sections. The button text
				// changes only when the user is not subscribed, so a subscribed state set earlier
				// is left as it is.
				phoneNumber = prefs.getString("cuPhoneNumber", null);
				loginStateText.setText(phoneNumber);
				openMouthStateLayout.setVisibility(View.VISIBLE);
				openRingBoxLayout.setVisibility(View.VISIBLE);
				openMouthed = prefs.getBoolean("cuIsOpenMouth", false);
				if (!openMouthed) {
					openMouthButton.setText(R.string.menu_openMouth);
				}

			}

			else if (action.equals("OPEN_MOUTH_SUCCESS")) {
				// The subscribed branch locks the button and shows the unsubscribe control. The
				// not-subscribed branch changes only the text.
				openMouthed = prefs.getBoolean("cuIsOpenMouth", false);
				if (!openMouthed) {
					openMouthButton.setText(R.string.menu_openMouth);
				} else {
					openMouthButton.setClickable(false);
					openMouthButton.setText(R.string.more_mumberMouth);
					unOpenMouthButton.setVisibility(View.VISIBLE);
				}
			} else if (action.equals("NOT_OPEN_CUMOUTH")) {
				// Always hides the unsubscribe control and makes the button clickable again.
				// showCancelResult stores false before sending this action, so on that path the
				// button reads menu_openMouth.
				openMouthed = prefs.getBoolean("cuIsOpenMouth", false);
				if (!openMouthed) {
					openMouthButton.setText(R.string.menu_openMouth);
				} else {
					openMouthButton.setText(R.string.more_mumberMouth);
				}
				unOpenMouthButton.setVisibility(View.GONE);
				openMouthButton.setClickable(true);
			} else if (AppConfig.SEND_UPDATE_USER_INFO_KEY.equals(action)) {
				// The nickname and header image come from intent extras, not from preferences, so
				// they are not kept across a new instance.
				String nickname = intent.getStringExtra("thirdLoginName");
				String headerImageUrl = intent.getStringExtra("thirdLoginImage");
				loginStateText.setText(nickname);
				MoreActivity.loadImage(headerImage, headerImageUrl);
			} else if (AppConfig.QUIT_LOGIN_UPDATE_USER_INFO_KEY.equals(action)) {
				// Logout clears all six login-related keys in one commit, then resets the header
				// image and the status text to the not-logged-in values.
				prefs.putBoolean("cuIsLogin", false);
				prefs.putString("cuPhoneNumber", null);
				prefs.putBoolean("cuIsOpenMouth", false);
				prefs.putString("cuAccess_token", null);
				prefs.putBoolean("isOrder_cuRingbox_mouth", false);
				prefs.putBoolean(AppConfig.LOGIN_SUCCESS_KEY, false);
				prefs.commit();
				headerImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), 
						R.drawable.user_header_image));
				loginStateText.setText(getResources().getString(R.string.menu_noLogin));
			}
		}
	};

	public EveCuLoginInforView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EveCuLoginInforView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		prefs = new PrefStore(context);
		View view = inflate(context, R.layout.eve_culogininfor_view, this);
		userInfoLayout = (RelativeLayout) view
				.findViewById(R.id.rl_more_user_info);
		// Field initializers run before this constructor body, so clickListener, declared below,
		// is already set when it is attached here and to the other controls.
		userInfoLayout.setOnClickListener(clickListener);
		loginStateText = (TextView) view.findViewById(R.id.more_user_loginState);
		headerImage = (CircleImageView) view.findViewById(R.id.more_user_header);
		openMouthStateLayout = (LinearLayout) view
				.findViewById(R.id.more_user_showOpenMouthState);
		openMouthButton = (TextView) view.findViewById(R.id.more_user_openMouth);
		openMouthButton.setOnClickListener(clickListener);

		openRingBoxLayout = (LinearLayout) view
				.findViewById(R.id.ll_openRingBox);
		view
				.findViewById(R.id.more_openRingBox)
				.setOnClickListener(clickListener);
		view.findViewById(R.id.more_user_mumber_detail)
				.setOnClickListener(clickListener);

		unOpenMouthButton = (TextView) view
				.findViewById(R.id.more_user_mumber_unOpenMouth);
		unOpenMouthButton.setOnClickListener(clickListener);// 退订开通铃声包

		phoneNumber = prefs.getString("cuPhoneNumber", null);
		loggedIn = prefs.getBoolean("cuIsLogin", false);
		accessToken = prefs.getString("cuAccess_token", null);
		// Both the login flag and a stored number are needed. Otherwise the layout keeps its
		// inflated defaults until a broadcast arrives.
		if (loggedIn && (phoneNumber != null)) {
			loginStateText.setText(phoneNumber.toString());
			openMouthStateLayout.setVisibility(View.VISIBLE);
			if (loginActionText != null) {
				loginActionText.setText(R.string.menu_repToLogin);
			}
			openRingBoxLayout.setVisibility(View.VISIBLE);

			openMouthed = prefs.getBoolean("cuIsOpenMouth", false);
			if (openMouthed) {
				openMouthButton.setText(R.string.more_mumberMouth);
				openMouthButton.setClickable(false);
				unOpenMouthButton.setVisibility(View.VISIBLE);
			} else {
				// When the user is logged in but not subscribed, the stored token, which may be
				// null, is passed to startCuLogin.
				EveBaseActivity.startCuLogin(context, accessToken, null);
			}
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("CU_LOGIN_SUCC_UPDATE_TITLE");
		filter.addAction("OPEN_MOUTH_SUCCESS");
		filter.addAction("NOT_OPEN_CUMOUTH");
		filter.addAction(AppConfig.SEND_UPDATE_USER_INFO_KEY);
		filter.addAction(AppConfig.QUIT_LOGIN_UPDATE_USER_INFO_KEY);
		// Registered on the constructor's context, so broadcasts sent through that context,
		// including the one from showCancelResult, reach this view.
		this.context.registerReceiver(loginReceiver, filter);
	}

	/**
	 * Dispatches by view id. Every branch opens an activity except unsubscribe, which first asks
	 * for confirmation.
	 */
	OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.more_user_openMouth: {
				Intent intent = new Intent(context, EveConfirmOpenMouthActivity.class);
				context.startActivity(intent);
				break;
			}
			case R.id.more_user_mumber_unOpenMouth:
				showCancelOpenMouthDialog();
				break;
			case R.id.rl_more_user_info: {
				Intent intent = new Intent(context, LoginActivity.class);
				context.startActivity(intent);
			}
				break;
			case R.id.more_openRingBox: {
				Intent intent = new Intent(context, OpenMouthForCuRingBoxActivity.class);
				context.startActivity(intent);
			}
				break;
				
			case R.id.more_user_mumber_detail: {
				Intent intent = new Intent(context, EveOrderSuccDetailActivity.class);
				context.startActivity(intent);
			}
				break;
			default:
				break;
			}

		}
	};

	/**
	 *  取消开通考拉铃声包框
	 */
	private void showCancelOpenMouthDialog() {
		((EveBaseActivity)context).showAlertWithCancel(context.getString(R.string.menu_unopenmouth),
				context.getString(R.string.menu_unopenmouth_confirmed),"确认退订", "暂不退订", new EveBaseActivity.ConfirmListener() {
					
					@Override
					public void onConfirm() {
						// Only confirming starts the request; cancelling the dialog does nothing.
						CancelOpenMouthTask cancelOpenMouthTask=new CancelOpenMouthTask();
						cancelOpenMouthTask.execute(new Void[0]);
						
					}
					
					@Override
					public void onCancel() {

					}
				});
	}
	
	/**
	 * 取消开通考拉铃声包异步任务
	 */
	private class CancelOpenMouthTask extends LoadingTask {
		MusicApi api;

		@Override
		public Object doInBackground(Object... params) {

			return requestCancelOpenMouth((Void[])params);
		}

		@Override
		public void onSuccess(Object result) {
			showCancelResult((String)result);
		}

		public CancelOpenMouthTask() {
			// The context must be an EveBaseActivity; the loading text is looked up by the
			// resource name "cuu_loading".
			super((EveBaseActivity)context,AppContext.getStringId("cuu_loading"), 0);
		}

		public String requestCancelOpenMouth(Void... params) {
			// The token is read again when the task runs, because logout may have cleared it since
			// construction. Without a token, the task returns "01" and makes no network call.
			accessToken = prefs.getString("cuAccess_token", null);
			if (accessToken == null) {
				return "01";
			}
			api = new EveOnlineApiImpl();
			String result = api.fetchTitle(accessToken);
			return result;
		}

		public void showCancelResult(String result) {
			// On "000000", the inactive state is committed before the broadcast, so the receiver
			// reads false. Then an alert is shown, which needs the context to be an Activity.
			if (result.equalsIgnoreCase("000000")) {
				Intent intent = new Intent("NOT_OPEN_CUMOUTH");
				prefs.putBoolean("cuIsOpenMouth", false);
				prefs.commit();
				context.sendBroadcast(intent);
				DialogUtils.showAlert(
						(Activity)context,
						"退订考拉铃声5元包月", "考拉铃声5元包月退订成功！", "确定");
			} else if (result.equalsIgnoreCase("803022")) {
				CustomToast.makeToast(context,
						"用户未订购该产品。", Toast.LENGTH_SHORT).show();
				return;
			} else if (result.equalsIgnoreCase("770004")) {
				CustomToast.makeToast(context,
						"该渠道不允许操作该产品。", Toast.LENGTH_SHORT).show();
				return;
			} else if (result.equalsIgnoreCase("0")) {
				CustomToast.makeToast(context,
						"请检查网络后，重新尝试。", Toast.LENGTH_SHORT).show();
				return;
			} else if (result.equals("01")) {
				CustomToast.makeToast(
						context,
						"access_token错误请重新登录。", Toast.LENGTH_SHORT).show();
				return;
			}
		}
	}
	 
}
