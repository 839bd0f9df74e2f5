/*
 * Collects free-text content and an email address, keeping a live character count as the user
 * types. The send handler rejects blank content; otherwise it submits both fields through
 * EveOnlineApiImpl.setTagValue with the value 2 inside a LoadingTask. On success the task shows a
 * toast and closes the screen, and on failure it shows the failure toast. contentWatcher is
 * attached in onCreate and updates the count label.
 */
package com.alnoto.nemo.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.dialog.LoadingTask;

public class OrderRingActivity extends EveBaseActivity {
	private EditText contentInput	= null;
	private EditText emailInput		= null;
	private TextView countView		= null;
	
	private void cancelUpgradeNotification() {
		// The string passed to execute is ignored, because doInBackground reads both fields again
		// on the worker thread.
		new LoadingTask<String, Boolean>(this, R.string.feedback_sending, R.string.feedback_fail) {
			@Override
			public Boolean doInBackground(String... arg0) {
				EveOnlineApiImpl feedbackApi = new EveOnlineApiImpl();
				return feedbackApi.setTagValue(contentInput.getText().toString(),emailInput.getText().toString(),2);
			}
			@Override
			public void onSuccess(Boolean result) {
				if (result) {
					Toast.makeText(OrderRingActivity.this,R.string.feedback_success,Toast.LENGTH_SHORT).show();
					OrderRingActivity.this.finish();
				} else {
					Toast.makeText(OrderRingActivity.this, R.string.feedback_fail,Toast.LENGTH_SHORT).show();
				}
			};
		}.execute(contentInput.getText().toString());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom title is requested before setContentView, since Android requires window
		// features to be set before content is added.
		requestFeature(Window.FEATURE_CUSTOM_TITLE);
		setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_activity_title2);
		setContentView(R.layout.activity_orderring);		
		
		setTitleText(getString(R.string.menu_orderring));
		
		contentInput 	= (EditText)findViewById(R.id.edttxt_content);
		contentInput.addTextChangedListener(contentWatcher);
		emailInput		= (EditText)findViewById(R.id.edttxt_email);
		countView		= (TextView)findViewById(R.id.txt_content_count);
	}
	
	public void send(View view) {		
		final String content = contentInput.getText().toString();		
		// The trim check rejects input that is only whitespace: "   " has length 3 but trims to
		// length 0.
		if (content.length() > 0 && content.trim().length() > 0) {
			cancelUpgradeNotification();
		} else {
			Toast.makeText(getApplicationContext(),getString(R.string.feedback_empty_hint),Toast.LENGTH_SHORT).show();
		}		
	}
	
	private TextWatcher contentWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			
		}
		@Override
		public void afterTextChanged(Editable s) {
			// Shows the current length against 140; for example, 25 characters displays "25/140".
			int numOfCharacters = s.length();
			String text = numOfCharacters + "/140";
			countView.setText(text);
		}
	};
}
