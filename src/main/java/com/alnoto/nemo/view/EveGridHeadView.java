/*
 * Shows the first four category entries as four image tiles, each half the screen wide and a
 * quarter of it tall, and reports taps by tile index 0 to 3. setOnlineList stores the list. When
 * the list holds at least four entries, setImageName builds a cache path for each image entry,
 * paints cached files at once and queues the missing ones. startDownload then fetches the queued
 * entries one at a time; each finished task calls onDownloadFinished, which paints that tile,
 * removes the entry from the queue and starts the next one. A tile whose file is missing or cannot
 * be decoded gets a default drawable, and a file that fails to decode is deleted.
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
import android.widget.TableRow;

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

public class EveGridHeadView extends LinearLayout {
	private String TAG = "EveGridHeadView";
	private ImageView imageView1;
	private ImageView imageView2;
	private ImageView imageView3;
	private ImageView imageView4;
	/**
	 * Only indexes 0 to 3 are read, so setImageName and onDownloadFinished need at least four
	 * entries.
	 */
	private ArrayList<EveCategoryEntry> categoryEntries = null;
	private EveCategoryEntry headerEntry = null;
	private OnCategoryClickListener itemClickListener;
	private Activity activity;
	/**
	 * Queue of entries whose cache file is missing. The head entry is the one downloading, and
	 * setImageName replaces the whole queue.
	 */
	private ArrayList<EveCategoryEntry> pendingImages;
	/**
	 * Any id other than image2, image3 or image4, including image1, maps to index 0. Taps are
	 * ignored until a listener is set.
	 */
	private OnClickListener imageClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (itemClickListener == null) {
				return;
			}
			int index = 0;
			if (v.getId() == R.id.image2) {
				index = 1;
			} else if (v.getId() == R.id.image3) {
				index = 2;
			} else if (v.getId() == R.id.image4) {
				index = 3;
			}
			itemClickListener.onCategoryClick(v, index);
		}
	};
	public EveGridHeadView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EveGridHeadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		Logger.debug(TAG, "EveGridHeadView");
		activity = (Activity)context;
		inflate(context, R.layout.eve_grid_head_view, this);
		imageView1 = (ImageView) findViewById(R.id.image1);
		imageView2 = (ImageView) findViewById(R.id.image2);
		imageView3 = (ImageView) findViewById(R.id.image3);
		imageView4 = (ImageView) findViewById(R.id.image4);

		imageView1.setOnClickListener(imageClickListener);
		imageView2.setOnClickListener(imageClickListener);
		imageView3.setOnClickListener(imageClickListener);
		imageView4.setOnClickListener(imageClickListener);

		// With a 1080-pixel screen width, each tile is 540 by 270 pixels.
		TableRow.LayoutParams tlp = new TableRow.LayoutParams(
				AppContext.screenWidth / 2, AppContext.screenWidth / 4);
		imageView1.setLayoutParams(tlp);
		imageView2.setLayoutParams(tlp);
		imageView3.setLayoutParams(tlp);
		imageView4.setLayoutParams(tlp);

	}

	public void setOnlineList(ArrayList<EveCategoryEntry> childList,
			EveCategoryEntry header) {
		Logger.debug(TAG, "setOnlineList");
		this.categoryEntries = childList;
		// A fresh entry typed "category" supplies the file-name prefix and the download key for
		// every tile.
		headerEntry = new EveCategoryEntry();
		headerEntry.setType("category");
		// A null list or one with fewer than four entries paints and downloads nothing.
		if (categoryEntries != null && categoryEntries.size() >= 4) {
			setImageName();
			startDownload();
		}
	}
	/**
	 * Uses the cached file at the entry's extraInfo path when it decodes. A file that exists but
	 * does not decode is deleted, so a later pass will queue it for download again.
	 */
	public void setImageResource(ImageView imageView, int index) {
		EveCategoryEntry track = categoryEntries.get(index);

		if (track != null && track.getExtraInfo() != null) {
			Bitmap bitMap = BitmapFactory
					.decodeFile(track.getExtraInfo());
			if (bitMap != null) {
				imageView.setBackgroundDrawable(new BitmapDrawable(activity
						.getResources(), bitMap));
				return;
			} else {
				if (Helper.fileExists(track.getExtraInfo())) {
					Helper.deleteFile(track.getExtraInfo());
				}
			}
		}
        Bitmap bitMap = BitmapFactory.decodeResource(getResources(), R.drawable.cc_online_defaultimage);
		imageView.setBackgroundDrawable(new BitmapDrawable(activity
				.getResources(), bitMap));
	}

	public static interface OnCategoryClickListener {
		public void onCategoryClick(View view, int position);
	}

	public void setOnItemClickListener(OnCategoryClickListener listener) {
		itemClickListener = listener;
	}
	/**
	 * The queue is reset first, so only entries from the current list are downloaded.
	 */
	public void setImageName(){
		pendingImages = new ArrayList<EveCategoryEntry>();
		if(categoryEntries == null){
			return;
		}
		for (int i = 0; i < 4; i++) {
			EveCategoryEntry entry = categoryEntries.get(i);
			ImageView imageView = null;
			if(i == 0){
				imageView = imageView1;
			}else if(i == 1){
				imageView = imageView2;
			}else if(i == 2){
				imageView = imageView3;
			}else if(i == 3){
				imageView = imageView4;
			}
			if (entry.isImage()) {
				int priority = 480;
				// With priority 480 and format jpg, the path is imageDir/category_<encrypted
				// id>_480.jpg. The same priority is also handed to the download.
				final String imageFile =String.format("%s/%s_%s_%d.%s",
						StorageConfig.imageDir, headerEntry.getType(),
						CryptoHelper.encrypt(entry.getId()), priority,
						entry.getFormat());
				entry.setExtraInfo(imageFile);
				// A missing file is queued, and its tile keeps its current background until
				// onDownloadFinished paints it.
				if (!Helper.fileExists(imageFile)) {	
					Logger.debug(TAG, "setImagName,imageFile="+imageFile);
                    entry.setPriority(priority);
                    entry.setFileKey(headerEntry.getType());
                    pendingImages.add(entry);
				} else {
					setImageResource(imageView, i);
				}
			}else{
				// A null path makes any later setImageResource call for this tile fall back to the
				// default drawable.
				entry.setExtraInfo(null);
			}
			final int kind = entry.resolveKind();
            if (kind == 7) {
                ViewHelper.applyToView(imageView);
            }
		}
	}
	/**
	 * Only the head entry is started. The next download begins from onDownloadFinished, so
	 * downloads run one at a time.
	 */
	public void startDownload() {
		if (pendingImages.size() > 0) {
			Logger.info(TAG, "StartDownloadImgae");
			new DownloadImageTask().execute(pendingImages.get(0));
		}
	}
    private class DownloadImageTask extends AsyncTask<EveCategoryEntry, String, Boolean> {
        /**
         * The entry is kept on the task, so onPostExecute, which runs on the main thread, can
         * report the same entry it downloaded.
         */
        private EveCategoryEntry entry;

        @Override
        protected Boolean doInBackground(EveCategoryEntry... params) {
            return downloadEntry(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	onDownloadResult(result);
        }

        public Boolean downloadEntry(EveCategoryEntry[] temp) {
        	entry = temp[0];
        	 EveOnlineApiImpl api = new EveOnlineApiImpl();
             boolean result = api.updateTrackWithDetails(entry.getFileKey(), 
            		 entry.getId(), "", entry.getPriority(), entry.getExtraInfo());
             // Only the API's boolean is returned. Whether the file is usable is checked later,
             // when setImageResource tries to decode it.
             if (result) {
 				return true;
 			}else{
 				return false;
 			}
        }
        

        private void onDownloadResult(Boolean result){
    		if (result) {
    			Logger.debug(TAG, "DownloadImage success, imageFile="+entry.getExtraInfo());
    		} else {
    			Logger.debug(TAG, "DownloadImage failed, imageFile="+entry.getExtraInfo());
    		}
    		onDownloadFinished(entry, result);
    	}
    }

    /**
     * Matches the entry by reference among the first four entries and paints its tile whether the
     * download succeeded or not. After a failure, the tile gets the default drawable.
     */
    public void onDownloadFinished(EveCategoryEntry entry, boolean result) {
		for (int i = 0; i < 4; i++) {
			if (entry != categoryEntries.get(i)) {
				continue;
			}
			ImageView imageView = imageView1;
			if(i == 1){
				imageView = imageView2;
			}else if(i == 2){
				imageView = imageView3;
			}else if(i == 3){
				imageView = imageView4;
			}
			setImageResource(imageView, i);
			break;
		}
		// The finished entry is removed before the next start, so the queue moves on. Without
		// this, the same head entry would be downloaded again and again.
		pendingImages.remove(entry);
		startDownload();
	}
}
