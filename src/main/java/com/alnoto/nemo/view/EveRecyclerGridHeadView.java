/*
 * Shows the first five entries of an online list as clickable images in a header: one square half
 * the display width and four squares a quarter wide. For each entry it builds a local image path,
 * shows the file at once if it exists and queues the rest. It then downloads the queue one file at
 * a time, and each finished task refreshes the matching image and starts the next. A file that is
 * missing or fails to decode falls back to a default picture. setOnlineList drives the whole
 * sequence and must come before any download starts.
 */
package com.alnoto.nemo.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.stats.ViewHelper;
import com.alnoto.nemo.util.CryptoHelper;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.Logger;

import java.util.ArrayList;

public class EveRecyclerGridHeadView extends LinearLayout {
    private String TAG = "EveGridHeadView";

    /**
     * Callback for taps on the header images; the index runs 0 to 4 in the order image1 to image5.
     */
    public interface OnImageClickListener {
		public void onImageClick(View view, int index);
	}
	
	private Activity activity;
	private OnImageClickListener clickListener; 
	
	private ImageView imageView1;
	private ImageView imageView2;
	private ImageView imageView3;
	private ImageView imageView4;
	private ImageView imageView5;
	
	/**
	 * Entries whose image file is not yet on disk; filled by setImageName and drained by one entry
	 * per finished download.
	 */
	private ArrayList<EveCategoryEntry> pendingEntries;
	private ArrayList<EveCategoryEntry> onlineList = null;
	private EveCategoryEntry tempEntry = null;

	public EveRecyclerGridHeadView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public EveRecyclerGridHeadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
        Logger.debug(TAG, "EveGridHeadView");
		// The hosting context must be an Activity, or this cast throws.
		activity = (Activity)context;
		inflate(context, R.layout.eve_recycler_grid_head_view, this);
		
		imageView1 = (ImageView)findViewById(R.id.image1);
		imageView2 = (ImageView)findViewById(R.id.image2);
		imageView3 = (ImageView)findViewById(R.id.image3);
		imageView4 = (ImageView)findViewById(R.id.image4);
		imageView5 = (ImageView)findViewById(R.id.image5);
		
		imageView1.setOnClickListener(imageClickListener);
		imageView2.setOnClickListener(imageClickListener);
		imageView3.setOnClickListener(imageClickListener);
		imageView4.setOnClickListener(imageClickListener);
		imageView5.setOnClickListener(imageClickListener);
		
		// Example: on a display 1080 pixels wide, the first image is 540 by 540 and the other four
		// are 270 by 270.
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(AppContext.displayWidth/2, AppContext.displayWidth/2);
		LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(AppContext.displayWidth/4, AppContext.displayWidth/4);
		
		imageView1.setLayoutParams(lp1);
		imageView2.setLayoutParams(lp4);
		imageView3.setLayoutParams(lp4);
		imageView4.setLayoutParams(lp4);
		imageView5.setLayoutParams(lp4);
		
	}
	
	public void setOnlineList(ArrayList<EveCategoryEntry> onlineList, EveCategoryEntry tempEntry) {
        Logger.debug(TAG, "setOnlineList");
		this.onlineList = onlineList;
		this.tempEntry = new EveCategoryEntry();
		this.tempEntry.setType("category");
		
		// A null list stops here, so nothing is named, shown or queued.
		if(this.onlineList == null){
			return;
		}
		
		setImageName();
		downloadPendingImages();
		
	}
	
	/**
	 * Decodes the file at the path stored in the entry's extra info and sets it as the view
	 * background. If decoding fails, an existing file at that path is deleted and the default
	 * image is shown instead. An entry with no path also gets the default image.
	 */
	public void setImageResource(ImageView imageView, int index){
		EveCategoryEntry item = onlineList.get(index);
		if (item == null || item.getExtraInfo() == null) {
		} else {
			Bitmap bitmap = BitmapFactory.decodeFile(item.getExtraInfo());
			if (bitmap != null) {
				imageView.setBackgroundDrawable(new BitmapDrawable(
						activity.getResources(), bitmap));
				return;
			}else{
				// Deleting an undecodable file means the next setImageName call finds it missing
				// and queues it for download again.
				if (Helper.fileExists(item.getExtraInfo())) {
					Helper.deleteFile(item.getExtraInfo());
				}
			}
		}
		
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cc_online_defaultimage);
		imageView.setBackgroundDrawable(new BitmapDrawable(this.activity.getResources(), bitmap));
		return;
	}

	public void setOnItemClickListener(OnImageClickListener listener){
		clickListener = listener;
	}
	
	public void setImageName() {
		pendingEntries = new ArrayList<EveCategoryEntry>();
		if (onlineList == null) {
			return;
		}

		// Position decides the view: indexes 0 to 4 map to image1 through image5.
		for (int i = 0; i < onlineList.size(); i++) {
            
			EveCategoryEntry item = onlineList.get(i);
			ImageView imageView = null;
			if (i==0) {
				imageView = imageView1;
			} else if (i==1) {
				imageView = imageView2;
			} else if (i==2) {
				imageView = imageView3;
			} else if (i==3) {
				imageView = imageView4;
			} else if (i==4) {
				imageView = imageView5;
			}
			
			// These values overwrite any file key and priority the entry had, and both feed into
			// the file name and the download request.
			item.fileKey = "category";
			item.priority = 240;

			// Example: with file key category, priority 240 and format jpg, the path is
			// imageDir/category_<encrypted id>_240.jpg, where the id part is whatever
			// CryptoHelper.encrypt returns.
			String imageFile = String.format("%s/%s_%s_%d.%s",
					StorageConfig.imageDir, item.getFileKey(),
					CryptoHelper.encrypt(item.getId()), item.getPriority(),
					item.getFormat());
			item.setExtraInfo(imageFile);
			
			// Only missing files are queued; existing ones are shown right away, even if they
			// later fail to decode.
			if (!Helper.fileExists(imageFile)) {
				pendingEntries.add(item);
			}else{
				setImageResource(imageView, i);
			}
			
			if(item.resolveKind() == 7){
			    ViewHelper.applyToView(imageView);
			}
		}
	}

	/**
	 * Starts a task for the head of the queue only. onImageDownloaded removes that entry and calls
	 * back here, so downloads run one after another until the queue is empty.
	 */
	public void downloadPendingImages() {
		// Start download first image
		if (pendingEntries.size() > 0) {
			Logger.info(TAG, "StartDownloadImgae");
			DownloadImageTask task = new DownloadImageTask();
			task.execute(pendingEntries.get(0));
		}
	}
	
	public void onImageDownloaded(EveCategoryEntry entry, boolean success) {
		// Checks the first five list entries by reference, so onlineList must hold at least five.
		// The matched view is refreshed whether or not the download succeeded, and it shows the
		// default image if no readable file exists.
		for (int i=0; i<5; i++) {
			EveCategoryEntry item = onlineList.get(i);
			if(entry == item){
				ImageView imageView = null;
				if (i==0) {
					imageView = imageView1;
				} else if (i==1) {
					imageView = imageView2;
				} else if (i==2) {
					imageView = imageView3;
				} else if (i==3) {
					imageView = imageView4;
				} else if (i==4) {
					imageView = imageView5;
				}
				
				setImageResource(imageView, i);
				break;
			}
		}
		
		// The entry leaves the queue even after a failure, so a failed image is not retried in
		// this pass and does not stall the chain.
		pendingEntries.remove(entry);
		downloadPendingImages();
	}
	
	/**
	 * doInBackground runs off the UI thread to fetch the image, and onPostExecute runs on the UI
	 * thread, so onImageDownloaded can update the views.
	 */
	private class DownloadImageTask extends AsyncTask<EveCategoryEntry, Integer, Boolean> {
		private EveCategoryEntry entry;
		
		@Override
		public Boolean doInBackground(EveCategoryEntry... entries) {
			return downloadImage(entries);
		}
		
		@Override
		public void onPostExecute(Boolean result) {
			onDownloadFinished(result);
		}

		public Boolean downloadImage(EveCategoryEntry... entries) {
			// Kept in a field so that onDownloadFinished, which runs after the background step,
			// knows which entry finished.
			entry = entries[0];
			EveOnlineApiImpl oca = new EveOnlineApiImpl();
			// The entry's file key, id and priority identify the image, and its extra info is the
			// path that setImageResource later reads.
			if (oca.updateTrackWithDetails(entry.getFileKey(), entry.getId(), "", entry.getPriority(), entry.getExtraInfo())) {
				return true;
			}
			return false;
		}

		public void onDownloadFinished(Boolean result) {
			if (result) {
				Logger.debug(TAG, "DownloadImage success, imageFile="+entry.getExtraInfo());
			} else {
				Logger.debug(TAG, "DownloadImage failed, imageFile="+entry.getExtraInfo());
			}
			onImageDownloaded(entry, result);
		}
	}
	
	private OnClickListener imageClickListener = new OnClickListener(){
		@Override
		public void onClick(View view){
			if(clickListener == null){
				return;
			}
            // Any view other than image2 to image5 reports index 0, which covers image1.
            int index = 0;
            if (view.getId() == R.id.image2) {
                index = 1;
            } else if (view.getId() == R.id.image3) {
                index = 2;
            } else if (view.getId() == R.id.image4) {
                index = 3;
            } else if (view.getId() == R.id.image5) {
                index = 4;
            }
			clickListener.onImageClick(view, index);
		}
	};



}
