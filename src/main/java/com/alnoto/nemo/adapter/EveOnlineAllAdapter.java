/*
 * Feeds a sectioned list of categories, where each row shows a title, an image taken from memory
 * cache or disk, and a nested grid of subcategories. Construction gives each entry a local image
 * path, queues entries whose file is missing, starts the first download and builds one grid
 * adapter per entry in list order, so row index equals adapter index. Downloads run one at a time
 * through an AsyncTask guarded by the downloading flag. When a download finishes, the entry leaves
 * the queue; the list refreshes after a success and the next download starts, but only if
 * auto-download is on.
 */
package com.alnoto.nemo.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.api.http.HttpCaller;
import com.alnoto.nemo.util.BitmapCache;
import com.alnoto.nemo.util.CryptoHelper;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.widget.EveGridView;

import java.util.ArrayList;

// Adapter to show a list of EveEntries along with their images
public class EveOnlineAllAdapter extends SectionedListAdapter<EveCategoryEntry> {
	private Activity activity = null;
	public static final int PREVIEW_COUNT = 30;
	private ArrayList<EveCategoryGridAdapter> subAdapters = new ArrayList<EveCategoryGridAdapter>();
	/**
	 * Stays null when items is null or loading is disabled; startNextDownload checks for that.
	 */
	private ArrayList<EveCategoryEntry> pendingDownloads;
	private boolean downloading = false;
	private boolean autoDownload = false;
	private boolean loadEnabled = true;
	/**
	 * Set by buildDownloadQueue, so the later buildSubAdapters call in the constructor returns
	 * early and adapters are built once.
	 */
	private boolean adaptersBuilt = false;
	public EveOnlineAllAdapter(Context context, ArrayList<EveCategoryEntry> items) {
		super(context, items);
		activity = (Activity) context;
		buildDownloadQueue();
		// The first download starts even though autoDownload is still false here; later downloads
		// need setAutoDownload(true) before this task finishes.
		startNextDownload();
		buildSubAdapters();
	}
	
	public void setAutoDownload(boolean auto)
	{
		autoDownload = auto;
	}
	
	public class RowHolder {
		TextView title;
		ImageView image;
		LinearLayout container;
		EveGridView grid;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		EveCategoryEntry EveEntry = items.get(position);
		
		LayoutInflater layoutInflater = activity.getLayoutInflater();

		EveCategoryGridAdapter subAdapter = null;
		// Positions beyond the adapters built at construction get no grid.
		if(subAdapters.size()>position){
			subAdapter = subAdapters.get(position);
		}
		
		RowHolder holder = null;
		if (convertView == null) {
			holder = new RowHolder();
			convertView = layoutInflater.inflate(AppContext.getLayoutRes("eve_online_all_gridview"), null);
			holder.container = (LinearLayout)convertView.findViewById(AppContext.getIdRes("ll_subject")); 
			holder.image = (ImageView)convertView.findViewById(AppContext.getIdRes("iv_subjectImage")); 
			holder.title = (TextView)convertView.findViewById(AppContext.getIdRes("tv_subjectName"));
			holder.grid = (EveGridView)convertView.findViewById(AppContext.getIdRes("gridView"));
			convertView.setTag(holder);
		} else {
			holder = (RowHolder) convertView.getTag();
		}

		holder.title.setText(EveEntry.name);
		
		final BitmapCache bitmapCache = AppContext.getBitmapCache();
		String bitmapPath = EveEntry.getExtraInfo();
		Bitmap bm = null;
		// The memory cache is checked first; a file that exists but fails to decode is deleted and
		// the placeholder image is shown.
		if(bitmapCache.isCached(bitmapPath))
		{
			bm = (Bitmap) bitmapCache.get(bitmapPath);
		}else if(Helper.fileExists(bitmapPath)){
			bm = BitmapFactory.decodeFile(bitmapPath);
			if (bm != null) {
				bitmapCache.put(bitmapPath, bm);
			}else{
				Helper.deleteFile(bitmapPath);
			}
		}
		if(bm==null)
			holder.image.setImageResource(R.drawable.subtitleimg);
		else
			holder.image.setImageBitmap(bm);
		if(subAdapter!=null){
			// Two columns with 8dp spacing when the first subcategory has an image, otherwise
			// three columns with 5dp spacing.
			if(subAdapter.getColumnCount()==2){
				holder.grid.setNumColumns(2);
				holder.grid.setHorizontalSpacing((int) AppContext.dpToPx(8.0F));
				}
			else{
				holder.grid.setNumColumns(3);
				holder.grid.setHorizontalSpacing((int) AppContext.dpToPx(5.0F));
			}
			holder.grid.setAdapter(subAdapter);
		} else {
			// Clearing is needed because a recycled row may still hold another row's adapter.
			holder.grid.setAdapter(null);
		}
		return convertView;
	}
	

	@SuppressLint("DefaultLocale")
	private void buildDownloadQueue() {	
		if(items==null||!loadEnabled){
			return;
		}
		pendingDownloads = new ArrayList<EveCategoryEntry>();	
		for(int i=0;i<items.size();++i)
		{
			EveCategoryEntry entry = items.get(i);
			// Key and priority are overwritten on every entry, so each path has the form
			// imageDir/category_<encrypted id>_30.<format>.
			entry.fileKey = "category";
			entry.priority = PREVIEW_COUNT;
			String fileName = String.format("%s/%s_%s_%d.%s", StorageConfig.imageDir, entry.getFileKey(), CryptoHelper.encrypt(entry.getId()), entry.getPriority(), entry.getFormat());
			entry.setExtraInfo(fileName);
			
			Logger.info("EveOnlineAllAdapter", "categoryEntry = " + entry);
			// Only entries with no file on disk are queued; existing files are read directly by
			// getView.
			if(!Helper.fileExists(fileName)){
				pendingDownloads.add(entry);
			}
			buildSubAdapter(entry);
		}
		adaptersBuilt = true;
	}

	private void buildSubAdapters() {	
		if(items==null||adaptersBuilt){
			return;
		}
		for(int i=0;i<items.size();++i)
		{
			EveCategoryEntry entry = items.get(i);
			buildSubAdapter(entry);
		}
		adaptersBuilt = true;
	}
	
	private void buildSubAdapter(EveCategoryEntry entry){
		if(adaptersBuilt)
			return;
		EveCategoryGridAdapter subCatAdapter = null;
		Logger.info("EveOnlineAllAdapter", "setSubCatAdapter categoryEntry = " + entry + " categoryEntry.subCatList.size() = " + entry.subCategories.size());				
		// Entries without subcategories add null, which keeps subAdapters aligned with items by
		// index.
		if(entry.subCategories.size()>0)
		{
			subCatAdapter =  new EveCategoryGridAdapter(activity, entry.subCategories);
			if(entry.subCategories.get(0).image){
				subCatAdapter.setColumnCount(2);
			}else{
				subCatAdapter.setColumnCount(3);
			}
		}
		subAdapters.add(subCatAdapter);
	}
	
	public void onImageDownloaded(EveCategoryEntry entry, boolean success) {
		if(success && autoDownload)
			notifyDataSetChanged();
		// The entry is removed whether or not the download succeeded, so a failed image is not
		// retried.
		pendingDownloads.remove(entry);
		downloading = false;
		if(autoDownload){
			startNextDownload();
		}

	}

	public void startNextDownload() {
		if(pendingDownloads!=null&&pendingDownloads.size()>0 && !downloading && loadEnabled) {
			Logger.info("EveOnlineAllAdapter", "StartDownloadImgae");
			downloading = true;
			// The queue head stays queued while it downloads; onImageDownloaded removes it
			// afterwards.
			new DownloadImageTask().execute(new EveCategoryEntry[]{pendingDownloads.get(0)});
		}
	}

	// Async task that downloads the category images one at a time
	public class DownloadImageTask extends AsyncTask {
		private EveCategoryEntry mEveEntry;
		
		@Override
		public Object doInBackground(Object[] params) {
			return downloadImage((EveCategoryEntry[]) params);
		}

		@Override
		public void onPostExecute(Object result) {
			onDownloadFinished((Boolean) result);
		}

		public Boolean downloadImage(EveCategoryEntry... params) {
			// Kept in a field so onPostExecute can report which entry this task handled.
			mEveEntry = params[0];
			EveOnlineApiImpl onlineApi = new EveOnlineApiImpl();
			// Writes to the same extra-info path that getView later reads and caches.
			return HttpCaller.downloadFile(mEveEntry.url, mEveEntry.getExtraInfo());
		}

		public void onDownloadFinished(Boolean success) {
			if(!success){
				Logger.debug("EveOnlineAllAdapter", "DownloadImage failed, imageFile=" + mEveEntry.getExtraInfo());
			}
			
			onImageDownloaded(mEveEntry, success);
		}
	}
	
}
