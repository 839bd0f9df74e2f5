package com.alnoto.nemo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.http.HttpCaller;
import com.alnoto.nemo.util.AppConfig;
import com.alnoto.nemo.util.PrefStore;
import com.alnoto.nemo.widget.CustomToast;

import java.util.Random;

/**
 * China Unicom login by SMS code: the verify code is sent to the phone through the 10155 open API
 * and exchanged for the access token (HttpCaller's LoginTask stores the login and closes the screen).
 */
public class LoginActivity extends EveBaseActivity {
	static final String PHONE_PATTERN = "^1[3-9]\\d{9}$";
	private static final Random random = new Random();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(createLoginForm(this, null));
		setTitleText("联通号码登录");
	}

	@Override
	public void finish() {
		recordLogin(this);
		super.finish();
	}

	/**
	 * The phone field, the code field with its "get code" button, and the login button
	 * (tags "phone", "code", "getCode", "login"). A successful login orders the song, if one is given.
	 */
	static View createLoginForm(final Activity activity, final EveCategoryEntry song) {
		int padding = (int) AppContext.dpToPx(16);
		LinearLayout form = new LinearLayout(activity);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setPadding(padding, padding, padding, padding);

		final EditText phoneEdit = new EditText(activity);
		phoneEdit.setTag("phone");
		phoneEdit.setHint("请输入联通手机号码");
		phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		phoneEdit.setText(new PrefStore(activity).getString("cuPhoneNumber", ""));
		form.addView(phoneEdit);

		LinearLayout codeRow = new LinearLayout(activity);
		final EditText codeEdit = new EditText(activity);
		codeEdit.setTag("code");
		codeEdit.setHint("短信验证码");
		codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		codeRow.addView(codeEdit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button codeButton = new Button(activity);
		codeButton.setTag("getCode");
		codeButton.setText("获取验证码");
		codeRow.addView(codeButton);
		form.addView(codeRow);

		Button loginButton = new Button(activity);
		loginButton.setTag("login");
		loginButton.setText("登录");
		form.addView(loginButton);

		codeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = readPhone(activity, phoneEdit);
				if (phone != null) {
					String code = String.format("%06d", random.nextInt(1000000));
					HttpCaller.requestIdentifyCode(activity, phone, code);
					CustomToast.makeToast(activity, "验证码已发送，请查收短信", Toast.LENGTH_SHORT).show();
				}
			}
		});
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = readPhone(activity, phoneEdit);
				String code = codeEdit.getText().toString().trim();
				if (phone == null) {
					return;
				}
				if (code.length() == 0) {
					CustomToast.makeToast(activity, "请输入短信验证码", Toast.LENGTH_SHORT).show();
					return;
				}
				HttpCaller.requestUserToken(activity, phone, code, song);
			}
		});
		return form;
	}

	private static String readPhone(Activity activity, EditText phoneEdit) {
		String phone = phoneEdit.getText().toString().trim();
		if (!phone.matches(PHONE_PATTERN)) {
			CustomToast.makeToast(activity, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			return null;
		}
		return phone;
	}

	/**
	 * After a CU login the phone number is the member id of this app (uploads, user info),
	 * and the screens showing the login state are told.
	 */
	static void recordLogin(Activity activity) {
		PrefStore prefs = new PrefStore(activity);
		String phone = prefs.getString("cuPhoneNumber", null);
		if (prefs.getBoolean("cuIsLogin", false) && phone != null
				&& !phone.equals(prefs.getString(AppConfig.MEMBER_UUID_KEY, null))) {
			prefs.putString(AppConfig.MEMBER_UUID_KEY, phone);
			prefs.putString(AppConfig.LAST_LOGIN_KEY, String.valueOf(System.currentTimeMillis()));
			prefs.commit();
			activity.sendBroadcast(new Intent(AppConfig.LOGIN_SUCCESS_KEY));
			// the More tab's account views take the member id and name
			activity.sendBroadcast(new Intent(AppConfig.SEND_UPDATE_USER_INFO_KEY).putExtra("thirdLoginName", phone));
		}
	}
}
