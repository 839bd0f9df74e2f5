/*
 * Shows the first four category entries as an auto-scrolling image banner, downloading any banner
 * image not yet stored on disk. setOnlineList assigns each entry a local file path, queues the
 * missing ones and builds four pages through createView. Downloads run one at a time: each
 * DownloadTask reports back to onImageDownloaded, which reloads the matching page and starts the
 * next queued entry. Clicks on any page report the scroll screen's current page to the registered
 * listener.
 */
package com.alnoto.nemo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.util.CryptoHelper;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.widget.EveScrollScreen;

import java.util.ArrayList;

public class EveCategoryGalleryView extends LinearLayout implements EveScrollScreen.ViewFactory{
	private EveScrollScreen scrollScreen;
	private EveScrollScreen.ScreenIndicator indicator;
	private String TAG = "EveCategoryGalleryView";
	private ArrayList<EveCategoryEntry> entries = null;
	/**
	 * Its type, "category", is used both in the image file name and as the download file key.
	 */
	private EveCategoryEntry categoryEntry = null;//当前位于的合辑分类
	private ArrayList<EveCategoryEntry> downloadQueue;
	private Context context;
	private ItemClickListener itemClickListener;

	public EveCategoryGalleryView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EveCategoryGalleryView(final Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs);
		Logger.debug(TAG, "EveCategoryGalleryView");
		this.context = context;
		View.inflate(context, R.layout.eve_online_category_gallery, this);
		scrollScreen = (EveScrollScreen)this.findViewById(R.id.scroll_screen);
		indicator = (EveScrollScreen.ScreenIndicator)findViewById(R.id.screen_indicator);
		if(indicator != null)
		{
			indicator.setPointStyle(true);
			scrollScreen.setScreenIndicator(indicator);
		}
	}
	
	public void setOnlineList(ArrayList<EveCategoryEntry> list, EveCategoryEntry view) {
		Logger.debug(TAG, "setOnlineList");
		entries = list;

		categoryEntry = new EveCategoryEntry();
		categoryEntry.setType("category");
		
		// Fewer than four entries leaves the banner empty, because the later steps read indexes 0
		// to 3 without checks.
		if(entries == null || entries.size() < 4)
			return;

		// setImageName must run before startDownload, since it creates the download queue that
		// startDownload reads.
		setImageName();
		startDownload();
		
		scrollScreen.addViews(4, this);
		scrollScreen.setDisplayedChild(0);
		scrollScreen.startAutoScroll(3000);
	}
	
	/**
	 * Called by the scroll screen once for each position 0 to 3 passed to addViews.
	 */
	@Override
	public View createView(int position) {
		ImageView imageView = new ImageView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(params);
		setImageResource(imageView, position);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setClickable(true);
		
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(itemClickListener != null){
					// Reports the scroll screen's current page, not the position this view was
					// created for.
					itemClickListener.onItemClick(view, scrollScreen.getCurrentScreen());
				}
			}
		});
		return imageView;
	}

	
	/**
	 * Uses the file path stored in the entry's extra info. A file that exists but can't be decoded
	 * is deleted and the default image is shown; entries without a path also get the default.
	 */
	public void setImageResource(ImageView view, int position)
	{
		EveCategoryEntry e = entries.get(position);
		if(e != null && e.getExtraInfo() != null){
			Bitmap bt = BitmapFactory.decodeFile(e.getExtraInfo());
			if(bt != null){
				view.setImageBitmap(bt);
				return;
			}
			
			if(Helper.fileExists(e.getExtraInfo())) {
				Helper.deleteFile(e.getExtraInfo());
			}
		}
		
		view.setImageResource(R.drawable.cc_online_defaultimage);
	}
	
	public void setOnItemClickListener(ItemClickListener listener) {
		itemClickListener = listener;
	}
	
	/**
	 * Only the first four entries are handled, and entries that are not images have their path
	 * cleared so they show the default image.
	 */
	public void setImageName() {
		downloadQueue = new ArrayList<EveCategoryEntry>();
		if(entries == null)
			return;
		
		for(int i = 0; i < 4; i++) {//显示前4张
			EveCategoryEntry entry = entries.get(i);
			if(entry.isImage()){
				// For example, with format "jpg" the path is the image directory followed by
				// "category_", the encrypted id, and "_480.jpg"; 480 is also stored as the entry's
				// priority for the download request.
				String imageFile = String.format("%s/%s_%s_%d.%s",
						StorageConfig.imageDir, categoryEntry.getType(), CryptoHelper.encrypt(entry.getId()), 480, entry.getFormat());
				entry.setExtraInfo(imageFile);
				if(!Helper.fileExists(imageFile)) { // 判断目标文件是不是存在
					Logger.debug(TAG, "setImagName,imageFile=" + imageFile);
					entry.setPriority(480);
					entry.setFileKey(categoryEntry.getType());
					downloadQueue.add(entry);
				}
			}else{
				entry.setExtraInfo(null);
			}
		}
	}
	
	/**
	 * Starts only the head of the queue; the next download begins from onImageDownloaded, so the
	 * queue drains one entry at a time.
	 */
	public void startDownload() {
		if(downloadQueue.size() > 0) {
			Logger.info(TAG, "StartDownloadImgae");
			DownloadTask mDownloadTask = new DownloadTask();
			mDownloadTask.execute(downloadQueue.get(0));
		}
	}
	
	/**
	 * Matches the entry by reference against the first four entries, and assumes child i of the
	 * scroll screen is the ImageView made for position i.
	 */
	public void onImageDownloaded(EveCategoryEntry entry, boolean success) {
		for(int i = 0; i < 4; i++)
			if(entry == entries.get(i))
				setImageResource((ImageView)(scrollScreen.getChildAt(i)), i);
			
		// The entry is dequeued whether or not the download succeeded, so a failed image is not
		// retried in this pass.
		downloadQueue.remove(entry);
		startDownload();
	}
	
	public interface ItemClickListener {
		  void onItemClick(View view, int position) ;
	}
	public EveScrollScreen getEveScrollScreen()
	{
		return scrollScreen;
	}
	
	private class DownloadTask extends AsyncTask<EveCategoryEntry, Void, Boolean> {	
		private EveCategoryEntry entry;
		
		@Override
		protected Boolean doInBackground(EveCategoryEntry... params) {
			return download(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onDownloadResult(result);
		}
		
		protected Boolean download(EveCategoryEntry... params) {
			entry = params[0];
			// 获取远程图片保存到指定路径
			EveOnlineApiImpl ruConnection = new EveOnlineApiImpl();
			// The entry's file key, id, priority and local path are passed to the request; its
			// boolean result becomes the task result.
			if(ruConnection.updateTrackWithDetails(
					entry.getFileKey(), entry.getId(), "",
					entry.getPriority(), entry.getExtraInfo()))
				return true;
			else
				return false;
		}
		
		protected void onDownloadResult(Boolean result) {
			if(result)
				Logger.debug(TAG, "DownloadImage success, imageFile=" + entry.getExtraInfo());
			else
				Logger.debug(TAG, "DownloadImage failed, imageFile=" + entry.getExtraInfo());
			
			onImageDownloaded(entry, result);
		}
	}
	
}
