/*
 * Lists subjects, each row with a cover image, a name and one or two nested grids of its
 * sub-categories, each grid backed by an EveCategoryGridAdapter. Each bind calls prepareImageFile,
 * which computes the cover's file path and resets pendingEntries to just that entry when its file
 * is missing. The cover comes from the bitmap cache or the file; otherwise startImageDownloads
 * runs a SubjectImageDownloadTask for each pending entry. A successful download does not refresh
 * this adapter directly; it sends a REFRESH_ADAPTER broadcast and leaves the redraw to whatever
 * receives it.
 */
package com.alnoto.nemo.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

public class EveSubjectListAdapter extends SectionedListAdapter<EveCategoryEntry> {
    private Activity activity = null;
    /**
     * Rebuilt on every bind, so it holds at most the one entry being bound.
     */
    private ArrayList<EveCategoryEntry> pendingEntries;
    /**
     * A field reused by every bind and reset to null at the start of each, so it only ever holds
     * the cover of the row last bound.
     */
    private Bitmap placeholderBitmap = null;
    /**
     * Holds only the adapter from the most recent bind that used a single grid.
     */
    EveCategoryGridAdapter gridAdapter;

    public EveSubjectListAdapter(Context context, ArrayList<EveCategoryEntry> items) {
        super(context, items);
        activity = (Activity) context;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        SubjectHolder holder = null;
        final EveCategoryEntry entry = items.get(position);
        // Must run before the extra info is read below, since it sets the cover path on the entry.
        prepareImageFile(entry);
        LayoutInflater mInflater = activity.getLayoutInflater();
        final ArrayList<EveCategoryEntry> tempTopList = new ArrayList<EveCategoryEntry>();
        final ArrayList<EveCategoryEntry> tempBottomList = new ArrayList<EveCategoryEntry>();
        if (v == null) {
            holder = new SubjectHolder();
            v = mInflater.inflate(AppContext.getLayoutId("eve_online_listview_gridview"), null);
            holder.subjectLayout = (LinearLayout) v.findViewById(AppContext.getViewId("ll_subject"));
            holder.subjectImage = (ImageView) v.findViewById(AppContext.getViewId("iv_subjectImage"));
            holder.subjectName = (TextView) v.findViewById(AppContext.getViewId("tv_subjectName"));
            holder.rightGrid = (EveGridView) v.findViewById(AppContext.getViewId("rightLayout"));
            holder.bottomGrid = (EveGridView) v.findViewById(AppContext.getViewId("bottomLayout"));
            v.setTag(holder);
        } else {
            holder = (SubjectHolder) v.getTag();
        }

        int screenWidth = AppContext.getApplication().getResources().getDisplayMetrics().widthPixels;
        // The cover area is sized from the screen width. For example, a 1080px wide screen gives
        // 270 by 360 pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth / 4, screenWidth / 3);
        holder.subjectLayout.setLayoutParams(params);
        holder.subjectName.setText(entry.name);
        BitmapCache bitmapCache = AppContext.getBitmapCache();
        String fileName = entry.getExtraInfo();
        placeholderBitmap = null;
        if (bitmapCache.isCached(fileName)) {
            placeholderBitmap = (Bitmap) bitmapCache.get(fileName);
        } else if (Helper.fileExists(fileName)) {
            placeholderBitmap = BitmapFactory.decodeFile(fileName);
            if (placeholderBitmap != null) {
                bitmapCache.bitmapSize(fileName, placeholderBitmap);
            } else {
                // The undecodable file is deleted and a fresh download of this entry is started,
                // since prepareImageFile has just queued it.
                Helper.deleteFile(fileName);
                startImageDownloads();
            }
        } else {
            // The file is absent, so the entry is already queued by prepareImageFile and a
            // download starts now.
            startImageDownloads();
        }

        if (placeholderBitmap == null) {
            holder.subjectImage.setImageResource(R.drawable.cc_online_item_grid_default);
        } else {
            holder.subjectImage.setImageBitmap(placeholderBitmap);
        }

        // Rows with more than six sub-categories split them: the first six go to the right grid
        // and the rest to the bottom grid. For example, ten gives 6 and 4, while exactly six stay
        // in one grid.
        if (entry.subCategories.size() > 6) {
            for (int i = 0; i < entry.subCategories.size(); i++) {
                if (i < 6) {
                    tempTopList.add(entry.subCategories.get(i));
                } else {
                    tempBottomList.add(entry.subCategories.get(i));
                }
            }

            // New grid adapters are built on every bind, and each one assigns thumbnail paths and
            // starts its own download queue in its constructor.
            EveCategoryGridAdapter gridAdapter0 = new EveCategoryGridAdapter(activity, tempTopList);
            EveCategoryGridAdapter gridAdapter1 = new EveCategoryGridAdapter(activity, tempBottomList);
            holder.rightGrid.setAdapter(gridAdapter0);
            holder.bottomGrid.setAdapter(gridAdapter1);
            holder.bottomGrid.setVisibility(View.VISIBLE);
        } else {
            holder.bottomGrid.setVisibility(View.GONE);
            // The entry's own sub-category list is passed, so the grid adapter sets fileKey,
            // priority and path on those same entry objects.
            gridAdapter = new EveCategoryGridAdapter(activity, entry.subCategories);
            holder.rightGrid.setAdapter(gridAdapter);
        }

        return v;
    }

    @SuppressLint("DefaultLocale")
    private void prepareImageFile(EveCategoryEntry entry) {
        pendingEntries = new ArrayList<EveCategoryEntry>();
        // With no items the queue stays empty and the entry gets no path, so the getView lookup
        // then runs with whatever extra info the entry already had.
        if (items == null) {
            return;
        }

        entry.fileKey = "category";
        // Priority 240 appears in the file name, which keeps the cover file apart from the
        // 30-priority thumbnail the grid adapter builds for the same fileKey and id.
        entry.priority = 240;
        // File name format: <dir>/<fileKey>_<encrypted id>_<priority>.<format>
        String fileName = String.format("%s/%s_%s_%d.%s", StorageConfig.imageDir, entry.getFileKey(),
                CryptoHelper.encrypt(entry.getId()), entry.getPriority(), entry.getFormat());
        entry.setExtraInfo(fileName);
        if (!Helper.fileExists(fileName))
            pendingEntries.add(entry);
    }

    public void startImageDownloads() {
        // Starts one task per queued entry without waiting for any to finish.
        if (pendingEntries != null && pendingEntries.size() > 0) {
            for (int i = 0; i < pendingEntries.size(); i++) {
                new SubjectImageDownloadTask().execute(pendingEntries.get(i));
            }
        }
    }

    public class SubjectHolder {
        LinearLayout subjectLayout;
        ImageView subjectImage;
        TextView subjectName;
        EveGridView rightGrid;
        EveGridView bottomGrid;
    }

    public class SubjectImageDownloadTask extends AsyncTask<EveCategoryEntry, Integer, Boolean> {
        private static final String TAG = "DownloadImageTask";

        private EveCategoryEntry entry;

        @Override
        public Boolean doInBackground(EveCategoryEntry... params) {
            // Kept in a field so that onPostExecute can log the path of the entry that failed.
            entry = params[0];
            EveOnlineApiImpl api = new EveOnlineApiImpl();
            boolean success = HttpCaller.downloadFile(entry.url, entry.getExtraInfo());
            return success;
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (!result) {
                Logger.debug(TAG, "DownloadImage failed, imageFile=" + entry.getExtraInfo());
            } else {
                // Only a successful download broadcasts REFRESH_ADAPTER; a failure is only logged.
                Intent intent = new Intent("REFRESH_ADAPTER");
                activity.sendBroadcast(intent);
            }

        }
    }
}
