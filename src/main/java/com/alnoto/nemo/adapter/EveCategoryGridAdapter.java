/*
 * Shows category entries as grid cells with a name, an optional thumbnail and a hot marker, and
 * downloads missing thumbnails one at a time. The constructor gives every entry a local image path
 * and queues the entries whose file is absent. startNextDownload runs an ItemImageDownloadTask for
 * the head of that queue. The task's onPostExecute calls onImageDownloaded, which refreshes the
 * grid, drops that entry and starts the next. The shared downloading flag keeps it to one task at
 * a time. getView reads each thumbnail from the shared bitmap cache or its file and nudges the
 * queue when none is available.
 */
package com.alnoto.nemo.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.alnoto.nemo.view.EveOnlineListView;

import java.util.ArrayList;

public class EveCategoryGridAdapter extends SectionedListAdapter<EveCategoryEntry> {
    Activity activity = null;
    /**
     * True while a download task is in flight; only onImageDownloaded clears it, so a task that
     * never posts back stops the queue from advancing.
     */
    private boolean downloading = false;
    /**
     * Stays null when items is null or downloads are disabled; startNextDownload treats null the
     * same as an empty queue.
     */
    private ArrayList<EveCategoryEntry> pendingEntries;
    private int columnCount = 3;
    private boolean downloadEnabled = true;

    public EveCategoryGridAdapter(Context context, ArrayList<EveCategoryEntry> items) {
        super(context, items);
        activity = (Activity) context;
        // Must run before startNextDownload and before any getView, because it sets the extra-info
        // path that both the tasks and getView read, and it fills the queue.
        buildImageFileNames();
        startNextDownload();
    }

    public void setColumnCount(int count) {
        columnCount = count;
    }

    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        LayoutInflater mInflater;
        final EveCategoryEntry entry = (EveCategoryEntry) items.get(position);
        ViewHolder holder = null;

        if (v == null) {
            mInflater = activity.getLayoutInflater();
            holder = new ViewHolder();
            v = mInflater.inflate(AppContext.getLayoutId("eve_online_all_grid_item"), null);
            holder.nameView = (TextView) v.findViewById(AppContext.getViewId("tv_categoryName"));
            holder.imageView = (ImageView) v.findViewById(AppContext.getViewId("tv_categoryImage"));
            holder.hotView = (ImageView) v.findViewById(AppContext.getViewId("iv_hotImage"));
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        Bitmap bitmap = null;
        // Entries without the image flag never show a thumbnail and never touch the cache or the
        // queue.
        if (entry.image) {
            BitmapCache bitmapCache = AppContext.getBitmapCache();
            String fileName = entry.getExtraInfo();
            if (bitmapCache.isCached(fileName)) {
                bitmap = (Bitmap) bitmapCache.get(fileName);
            } else if (Helper.fileExists(fileName)) {
                bitmap = BitmapFactory.decodeFile(fileName);
                if (bitmap != null) {
                    bitmapCache.bitmapSize(fileName, bitmap);
                } else {
                    // The undecodable file is deleted, but the entry is not added back to the
                    // queue here, so startNextDownload only advances whatever is already pending.
                    Helper.deleteFile(fileName);
                    startNextDownload();
                }
            }
            // The image stays hidden until a download finishes; onImageDownloaded then calls
            // notifyDataSetChanged, which rebinds this cell.
            if (bitmap == null) {
                holder.imageView.setVisibility(View.GONE);
                startNextDownload();
            } else {
                ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
                // The thumbnail is drawn as a square no larger than 27dp. For example, at 2 px per
                // dp the limit is 54px, so a 40x20 bitmap gives width 40, height 20 and size 20.
                int dwidth = (int) AppContext.dpToPx(27);
                int width = bitmap.getWidth() < dwidth ? bitmap.getWidth() : dwidth;
                int height = bitmap.getHeight() < dwidth ? bitmap.getHeight() : dwidth;
                int size = width < height ? width : height;
                params.height = size;
                params.width = size;
                holder.imageView.setLayoutParams(params);
                holder.imageView.setImageBitmap(bitmap);
                holder.imageView.setVisibility(View.VISIBLE);
                holder.nameView.setGravity(Gravity.CENTER_VERTICAL);
                // The 65dp left padding keeps the name text clear of the image area; the vertical
                // padding is 17dp on each side.
                holder.nameView.setPadding((int) AppContext.dpToPx(65), (int) AppContext.dpToPx(17), 0,
                        (int) AppContext.dpToPx(17));
            }
        } else {
            holder.imageView.setVisibility(View.GONE);
        }

        if (entry.categoryHot) {
            holder.hotView.setVisibility(View.VISIBLE);
        } else {
            holder.hotView.setVisibility(View.GONE);
        }

        holder.nameView.setText(entry.name);
        // The listener is set again on every bind, so a recycled cell always queries the entry it
        // currently shows.
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These fields are written on the shared entry object before the query task
                // receives it.
                entry.fileKey = "category";
                entry.parentId = "nemo_main";
                new EveOnlineListView.QueryCategoryTask(activity, R.string.online_loading, 0)
                        .execute(new EveCategoryEntry[]{entry});
            }
        });

        return v;
    }

    /**
     * Used as the priority for every entry here, so the priority part of each thumbnail file name
     * is always 30.
     */
    public final static int THUMBNAIL_SIZE = 30;

    @SuppressLint("DefaultLocale")
    private void buildImageFileNames() {
        if (items == null || !downloadEnabled)
            return;

        pendingEntries = new ArrayList<EveCategoryEntry>();
        for (int i = 0; i < items.size(); i++) {
            // Every item has its fileKey and priority overwritten before its path is built, so the
            // path depends only on the id and the format.
            EveCategoryEntry categoryEntry = items.get(i);
            categoryEntry.fileKey = "category";
            categoryEntry.priority = THUMBNAIL_SIZE;
            // File name format: <dir>/<fileKey>_<encrypted id>_<priority>.<format>
            String fileName = String.format("%s/%s_%s_%d.%s", StorageConfig.imageDir, categoryEntry.getFileKey(),
                    CryptoHelper.encrypt(categoryEntry.getId()), categoryEntry.getPriority(), categoryEntry.getFormat());
            categoryEntry.setExtraInfo(fileName);
            Logger.info("EveOnlineItemGridAdapter", "setSubImageName categoryEntry = " + categoryEntry);
            // The check runs only at construction, so a file deleted later is not queued again by
            // this adapter.
            if (!Helper.fileExists(fileName)) {
                pendingEntries.add(categoryEntry);
            }
        }
    }

    /**
     * On failure the grid is not refreshed, but the entry is still removed, so a failed thumbnail
     * is not retried by this adapter.
     */
    public void onImageDownloaded(EveCategoryEntry entry, boolean success) {
        if (success)
            notifyDataSetChanged();

        pendingEntries.remove(entry);
        downloading = false;
        startNextDownload();
    }

    public void startNextDownload() {
        // This returns early while a task is running, which is why getView can call it on every
        // bind without starting parallel downloads.
        if (pendingEntries == null || pendingEntries.size() <= 0 || downloading || !downloadEnabled)
            return;
        Logger.info("EveOnlineAllAdapter", "StartDownloadImgae");
        downloading = true;
        // Always downloads the head of the queue; onImageDownloaded removes that same entry before
        // it calls here again.
        new ItemImageDownloadTask().execute(pendingEntries.get(0));
    }

    public class ViewHolder {
        TextView nameView;
        ImageView imageView;
        ImageView hotView;
    }

    public class ItemImageDownloadTask extends AsyncTask<EveCategoryEntry, Integer, Boolean> {
        private EveCategoryEntry entry;

        @Override
        public Boolean doInBackground(EveCategoryEntry... params) {
            entry = params[0];
            EveOnlineApiImpl api = new EveOnlineApiImpl();
            // The result is the downloader's success flag, which is written to the same path
            // getView later decodes.
            boolean success = HttpCaller.downloadFile(entry.url, entry.getExtraInfo());
            return success;
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (!result) {
                Logger.debug("EveOnlineAllAdapter", "DownloadImage failed, imageFile=" + entry.getExtraInfo());
            }
            onImageDownloaded(entry, result);
        }
    }
}
