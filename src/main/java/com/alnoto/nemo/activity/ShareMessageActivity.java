/*
 * Lets the user share either a song or app text to the platform named by the launching intent.
 * onCreate reads the share type, message and platform from the extras. For music it also reads the
 * song URLs, name and parcelable category and shows the message as fixed text; for text it
 * prefills an editable field. The top-right share button calls cancelUpgradeNotification, which
 * picks Helper.shareSong or Helper.shareApp by shareType. onActivityResult forwards results to
 * UMShareAPI so the share SDK can finish its flow.
 */
package com.alnoto.nemo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.util.Helper;

public class ShareMessageActivity extends EveBaseActivity {

	/**
	 * Intent keys and the two share-type values that callers put in the launching intent.
	 */
	public static String TYPE_EXTRA = "share_type";
	public static String CATEGORY_EXTRA = "share_category";
	public static int TYPE_MUSIC = 0;
	public static int TYPE_TEXT = 1;
	
	private String musicDataUrl;
	private String musicUrl;
	private String musicName;
	private EditText messageInput = null;
	private SHARE_MEDIA platform;
	private EveCategoryEntry  category;
	private String message;
	private int shareType = TYPE_MUSIC;	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		enableFullscreenLayout();
		this.setContentView(R.layout.share_msg);
		setTitleText(this.getString(R.string.option_item_share));
		setRightButton(this.getString(R.string.option_item_share), new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelUpgradeNotification();
			}
		});
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

		Intent i = getIntent();
		shareType = i.getIntExtra(TYPE_EXTRA, TYPE_MUSIC);
		// The message is read for both types but displayed only in music mode.
		message = i.getExtras().getString("msg");
		// Only "weibo" maps to SHARE_MEDIA.SINA; any other value leaves platform null, and it is
		// passed to Helper as it is.
		if ("weibo".equals(i.getExtras().getString("platform"))){
			platform = SHARE_MEDIA.SINA;
		}		
		if (shareType == TYPE_MUSIC) {
			musicDataUrl = i.getExtras().getString("musicDataUrl");
			musicUrl = i.getExtras().getString("musicUrl");
			musicName = i.getExtras().getString("musicName");
			category = (EveCategoryEntry) i.getParcelableExtra(CATEGORY_EXTRA);
		}
		//setup message input
		messageInput = (EditText) findViewById(R.id.msgToShare);
		TextView textInfo = (TextView) findViewById(R.id.text);
		if(shareType == TYPE_MUSIC){
			textInfo.setText(message);
		}else{
			// Text mode limits the editable message to 80 characters and prefills it from a string
			// resource.
			messageInput.setFilters( new InputFilter[]{new InputFilter.LengthFilter(80)});
			messageInput.setText(R.string.share_weibo_content);
		}
	}
	private void cancelUpgradeNotification() {
		if (shareType == TYPE_MUSIC) {
			Helper.shareSong(ShareMessageActivity.this, platform, musicName, musicDataUrl, musicUrl,category);
		} else {
			// Text mode sends the trimmed edited text, while music mode never reads messageInput.
			String message = messageInput.getText().toString().trim();
			Helper.shareApp(ShareMessageActivity.this, platform, message);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}
}
