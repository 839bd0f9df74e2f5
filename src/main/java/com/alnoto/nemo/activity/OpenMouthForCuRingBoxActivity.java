/*
 * Shows a ring-box ordering screen with a list of rings the user can preview. On creation it
 * applies the cached ordered flag to the order button, then starts two background tasks: one
 * checks order status and one loads the ring list, each with the stored access token. The order
 * button either shows the service description, if already ordered, or opens a confirmation dialog
 * that runs DownloadRingboxTask to place the order. Tapping a list row previews that ring through
 * the bound playback service, and tapping the row that is playing stops it. The tasks share the
 * activity's errorCode, prefs and button fields with the click handlers.
 */
package com.alnoto.nemo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoto.nemo.DialogUtils;
import com.alnoto.nemo.R;
import com.alnoto.nemo.adapter.EveRingListAdapter;
import com.alnoto.nemo.api.ColorRingOrder;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.EveOnlineApi;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.cmmusic.MusicApiWrapper;
import com.alnoto.nemo.dialog.AlertDialogBase;
import com.alnoto.nemo.dialog.LoadingTask;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.util.PrefStore;

import java.util.ArrayList;

public class OpenMouthForCuRingBoxActivity extends EveBaseActivity {

	private Activity activity;
	private PrefStore prefs;
	private PrefStore orderPrefs;
	private ListView ringboxList;
	private TextView orderButton;
	private TextView unorderButton;
	private TextView detailButton;
	private EveRingListAdapter adapter;
	private ArrayList<EveCategoryEntry> entries;
	/**
	 * Set to 1 by any task whose background step finds no stored access token; the task's result
	 * callback reads it to choose the token toast over the API's own message.
	 */
	private int errorCode;
	/**
	 * Order built from the last previewed entry, matched to later taps by its ringId.
	 */
	private ColorRingOrder currentRequest = null;
	/**
	 * Wrapper handed to the playback service for the ring now being previewed.
	 */
	private RingWrapper currentRing = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		orderPrefs = new PrefStore(this);
		setTitle("开通铃音盒");
		setContentView(R.layout.activity_open_ringbox);
		prefs = new PrefStore(this);
		findViews();
		// Must run after findViews because it writes to orderButton.
		cancelUpgradeNotification();
		bindListeners();
		
		// Both tasks run at the same time and neither waits for the other; entries stays null
		// until the list task succeeds and calls showRingboxList.
		checkOrderStatus();
		loadRingboxList();
	}
	private void cancelUpgradeNotification() {
		// Uses the cached flag so the button shows the ordered state at once, before
		// OrderStatusTask returns.
		if(orderPrefs.getBoolean("isOrder_cuRingbox_mouth", false)) {
			orderButton.setText("已订购");
			orderButton.setClickable(false);
		}
	}
	private void bindListeners() {
		unorderButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, WebViewActivity.class);  
				intent.putExtra("websiteUrl", "http://box.10155.com/Club/portal/th/Hlogin.jsp?ret=orderManage");
				activity.startActivity(intent);
			}
		});
		detailButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, EveCuRingboxDetailActivity.class); 
				activity.startActivity(intent);
			}
		});
		orderButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isOrder = prefs.getBoolean("isOrder_cuRingbox_mouth", false);
				if(isOrder) {
					// When already ordered, the dialog body is built from two HTML string
					// resources, each converted to plain text and joined.
					String url = Html.fromHtml(getString(R.string.yewudetial)).toString()+Html.fromHtml(getString(R.string.iamsingerringbox)).toString();
					DialogUtils.showAlert(activity, getString(R.string.online_reringbox), url, "关闭");
				} else {
					final AlertDialogBase dialog = new AlertDialogBase(activity);
					String phoneNumber = prefs.getString("cuPhoneNumber", null);
					boolean isLogin = prefs.getBoolean("cuIsLogin", false);
					// Ordering needs both the login flag and a stored phone number; otherwise only
					// a login toast appears.
					if(isLogin && phoneNumber != null) {
					    dialog.setTitle(R.string.online_ringbox);
					    String tipText = "尊敬的" + phoneNumber + getString(R.string.dialog_cu_openringbox_tips);
					    View view = LayoutInflater.from(activity).inflate(R.layout.dialog_cu_openringbox_tips, null);
					    TextView tips = (TextView) view.findViewById(R.id.openRingbox_tips);
					    tips.setText(tipText);
					    dialog.setView(view);
					    view.findViewById(R.id.btn_dialog_open).setOnClickListener(new OnClickListener() {
					        @Override
					        public void onClick(View v) {
					            // DownloadRingboxTask.onSuccess updates the button and stores the
					            // ordered flag.
					            new DownloadRingboxTask(activity).execute();
					        }
					    });
					    view.findViewById(R.id.btn_dialog_noOpen).setOnClickListener(new OnClickListener() {
					        @Override
					        public void onClick(View v) {
					            dialog.dismiss();
					        }
					    });
					    dialog.show();
					} else {
					    Toast.makeText(activity, "请先登录。", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		ringboxList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes directly into entries, the same list given to the
				// adapter in showRingboxList.
				EveCategoryEntry entry = entries.get(position);
				if(entry != null) {
					downloadRingbox(entry);
				}
			}
		});
	}
	private void loadRingboxList() {
		new LoadRingboxListTask(this).execute();
	}
	private void checkOrderStatus() {
		new OrderStatusTask(this).execute();
	}

	private void findViews() {
		ringboxList = (ListView) findViewById(R.id.list_ringbox);
		orderButton = (TextView) findViewById(R.id.tv_orderRingBox);
		detailButton = (TextView) findViewById(R.id.tv_orderRingBox_detail);
		unorderButton = (TextView) findViewById(R.id.tv_unOrderRingBox);
	}

	private void showRingboxList(ArrayList<EveCategoryEntry> entries) {
		// Replaces both the list and the adapter on each call, so item clicks always index the
		// list that is on screen.
		this.entries = entries;
		this.adapter = new EveRingListAdapter(this, this.entries);
		ringboxList.setAdapter(this.adapter);
	}
	
	public void downloadRingbox(EveCategoryEntry entry) {
		// The pending order is kept only when the tapped id equals its ringId, ignoring case:
		// tapping id "12" while ringId is "12" reuses it, while tapping "13" builds a new
		// ColorRingOrder.
		if(currentRequest != null && !entry.getId().equalsIgnoreCase(currentRequest.ringId)) {
			currentRequest = null;
		}
		if(currentRequest == null) {
			currentRequest = new ColorRingOrder(entry);
		}
		// When the entry's id, parsed as an integer, equals the service's current song id, the tap
		// acts as a stop toggle and returns without restarting playback.
		if(MusicUtils.getCurrentSongId() == Integer.parseInt(entry.getId())) {
			try {
				MusicUtils.playbackService.stop();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return;
		}
		// Playback goes ahead when the ring is already local or the network is up. Either way the
		// SD card must be mounted, and low storage blocks only a ring that is not yet local.
		if(entry.resolveLocalPath() || Helper.isNetworkConnectingOrConnected()) {
			if(!Helper.isSdCardMounted()) {
				DialogUtils.showAlert(activity, "SD卡不存在", "请检查SD卡是否已插入!", "确定");
			} else if(!entry.resolveLocalPath() && Helper.isStorageLow()) {
				DialogUtils.showAlert(activity, "存储卡空间已满", "手机的存储卡空间已满，请清理空间后再重新点击试听!", "确定");
			} else {
				if(MusicUtils.playbackService == null)
					MusicUtils.bindToService(activity);
				// Playback starts on this tap only if playbackService is non-null right after
				// bindToService returns.
				if(MusicUtils.playbackService != null) {
					currentRing = new RingWrapper(entry);
					try {
						// The previous preview is stopped before the new ring is set and played.
						MusicUtils.playbackService.stop();
						MusicUtils.playbackService.setRing(currentRing);
						MusicUtils.playbackService.play();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			DialogUtils.showAlert(activity, "网络未连接", "请先连接网络后再重新点击试听!", "确定");
		}
	}
	/**
	 * Fetches the ring box category by calling moveEntry with an empty list and a blank
	 * EveCategoryEntry. On true, onSuccess passes that same list to showRingboxList.
	 */
	private class LoadRingboxListTask extends LoadingTask<Void, Boolean> {
		EveOnlineApi api;
		ArrayList<EveCategoryEntry> entries = new ArrayList<EveCategoryEntry>();
		EveCategoryEntry entry = new EveCategoryEntry();
		
		public LoadRingboxListTask(Activity activity) {
			super(activity, R.string.online_qry_ringbox, 0);
		}
		@Override
		public Boolean doInBackground(Void... arg0) {
			api = new EveOnlineApiImpl();
			//读取用户令牌
			String OAuthToken = prefs.getString("cuAccess_token", null);
			// A missing token ends the task without any network call.
			if(OAuthToken == null) {
				errorCode = 1;
				return false;
			}
			return api.moveEntry(entries, entry, OAuthToken, "RingBox");
		}
		@Override
		public void onSuccess(Boolean result) {
			if(result) {
				showRingboxList(entries);
			} else if(errorCode == 1){
				Toast.makeText(activity, "AccessToken错误，请重新登录。", Toast.LENGTH_SHORT).show();
			} else {
				// Other failures show the static MusicApiWrapper.resultMessage as the toast text.
				Toast.makeText(activity, MusicApiWrapper.resultMessage, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Places the order for EveOnlineApiImpl.toneBoxId with the stored token and shows progress
	 * through LoadingTask.
	 */
	private class DownloadRingboxTask extends LoadingTask<Void, Boolean> {
		EveOnlineApi api;
		
		public DownloadRingboxTask(Activity activity) {
			super(activity, R.string.online_downloading_ringbox, 0);
		}

		@Override
		public Boolean doInBackground(Void... arg0) {
			api = new EveOnlineApiImpl();
			//读取用户令牌
			String OAuthToken = prefs.getString("cuAccess_token", null);
			if(OAuthToken == null) {
				errorCode = 1;
				return false;
			}
			return api.orderRingBox(EveOnlineApiImpl.toneBoxId, OAuthToken);
		}
		@Override
		public void onSuccess(Boolean result) {
			if(result) {
				orderButton.setText("已订购");
				orderButton.setClickable(false);
				// The flag is committed so the check in onCreate shows the ordered state on later
				// visits.
				orderPrefs.putBoolean("isOrder_cuRingbox_mouth", true);
				orderPrefs.commit();
				DialogUtils.showAlert(activity, "订制铃音盒", "您订购的《我也是歌手》铃音盒业务6元/月已成功办理，请留意业务通知短信。", "确定");
			} else if(errorCode == 1){
				Toast.makeText(activity, "AccessToken错误，请重新登录。", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, MusicApiWrapper.resultMessage, Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * A plain AsyncTask with no loading dialog, so the status check runs silently. A true result
	 * from isSupportedFormat is treated as ordered, and a false result leaves the cached flag
	 * unchanged.
	 */
	private class OrderStatusTask extends AsyncTask<Void, Void, Boolean> {
		EveOnlineApi api;
		private Activity activity;
		
		public OrderStatusTask(Activity activity) {
			this.activity = activity;
		}
		@Override
		protected Boolean doInBackground(Void... arg0) {
			api = new EveOnlineApiImpl();
			//读取用户令牌
			String OAuthToken = prefs.getString("cuAccess_token", null);
			if(OAuthToken == null) {
				errorCode = 1;
				return false;
			}
			return api.isSupportedFormat(OAuthToken);
		}
		@SuppressLint("NewApi")
        protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result) {
				orderButton.setText("已订购");
				orderPrefs.putBoolean("isOrder_cuRingbox_mouth", true);
				orderPrefs.commit();
				// Context.getDrawable(int) needs API 21, which is why the method carries
				// SuppressLint("NewApi"). The two backgrounds are swapped to highlight the order
				// button.
				orderButton.setBackground(getDrawable(R.drawable.shape_roundrectangle_fill_glory));
				unorderButton.setBackground(getDrawable(R.drawable.shape_roundrectangle_fill));
			} else if(errorCode == 1){
				Toast.makeText(activity, "AccessToken错误，请重新登录。", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
