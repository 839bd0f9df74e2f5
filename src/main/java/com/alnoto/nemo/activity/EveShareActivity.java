package com.alnoto.nemo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.util.Helper;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Shares the ring of the extra "ShareRing": Weibo through ShareMessageActivity (the user edits the
 * text), the other platforms at once.
 */
public class EveShareActivity extends EveBaseActivity {

	private EveCategoryEntry ring;

	private View.OnClickListener platformListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.sina_weibo) {
				Intent intent = new Intent(EveShareActivity.this, ShareMessageActivity.class);
				intent.putExtra(ShareMessageActivity.TYPE_EXTRA, ShareMessageActivity.TYPE_MUSIC);
				intent.putExtra("msg", "分享铃声《" + ring.getName() + "》");
				intent.putExtra("platform", "weibo");
				intent.putExtra("musicName", ring.getName());
				intent.putExtra("musicDataUrl", ring.fileUrl);
				intent.putExtra("musicUrl", ring.fileUrl);
				intent.putExtra(ShareMessageActivity.CATEGORY_EXTRA, ring);
				startActivity(intent);
			} else {
				SHARE_MEDIA media = id == R.id.wechat ? SHARE_MEDIA.WEIXIN
						: id == R.id.wechat_timeline ? SHARE_MEDIA.WEIXIN_CIRCLE
						: id == R.id.qZone ? SHARE_MEDIA.QZONE : SHARE_MEDIA.QQ;
				Helper.shareSong(EveShareActivity.this, media, ring.getName(), ring.fileUrl, ring.fileUrl, ring);
			}
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, true);
		ring = getIntent().getParcelableExtra("ShareRing");
		setContentView(R.layout.share_to);
		setTitle(R.string.option_item_share_title);
		int[] ids = {R.id.sina_weibo, R.id.wechat, R.id.wechat_timeline, R.id.qZone, R.id.qqFriend};
		for (int id : ids) {
			findViewById(id).setOnClickListener(platformListener);
		}
	}
}
