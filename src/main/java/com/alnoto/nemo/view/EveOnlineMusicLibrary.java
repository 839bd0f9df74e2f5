/*
 * A ViewFlipper page that shows a loading, error, empty or list child for one category, fetched
 * online or, for the short name "nemo_host", read from the device's MediaStore audio. Each
 * constructor sets either a short-name source or a key and type source; loadIfNeeded starts the
 * first query, and tapping the error or empty child retries. startQuery fills a reused
 * EveCategoryEntry, then LoadTask runs the request off the main thread and flips to the child that
 * matches its outcome. Local tracks are kept only with a valid path, sorted with TITLE_ORDER, and
 * turned into song entries.
 */
package com.alnoto.nemo.view;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.text.TextUtils;
import android.view.View;
import android.widget.ViewFlipper;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.MusicApi;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.io.Util;
import com.alnoto.nemo.media.AudioFormats;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.TrackQuery;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EveOnlineMusicLibrary extends ViewFlipper {
	private static final String TAG = "EveOnlineMusicLibrary";
	/**
	 * These four values are passed to setDisplayedChild as child indices, so they must match the
	 * order of children in the inflated layout.
	 */
	private static final int STATE_ERROR = 0;
	private static final int STATE_LOADING = 1;
	private static final int STATE_LIST = 2;
	private static final int STATE_EMPTY = 3;
	
	private Context context;
	private EveOnlineErrorView errorView;
	private EveOnlineEmptyView emptyView;
	private EveOnlineListView listView;
	private String category = null;
	private String categoryKey = null;
	private String categoryType = null;
	private String subCategory = null;
	private String subType = null;
	private boolean loaded = false;
	private boolean showHeader = false;
	
	private EveCategoryEntry categoryEntry;
	
	public EveOnlineMusicLibrary(Context context){
		super(context);
		this.context = context;
		View v = View.inflate(context, R.layout.eve_online_musiclibrary, this);
		 errorView = (EveOnlineErrorView) v.findViewById(R.id.errorView);
		 emptyView = (EveOnlineEmptyView) v.findViewById(R.id.emptyView);
		 listView = (EveOnlineListView) v.findViewById(R.id.listView);
		 // Every page starts on the loading child until a query finishes.
		 setDisplayedChild(STATE_LOADING);
		 errorView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setDisplayedChild(STATE_LOADING);
				startQuery();
			}
		});
		 emptyView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setDisplayedChild(STATE_LOADING);
					startQuery();
				}
			});
	}
	
	public EveOnlineMusicLibrary(Context context, String category){
		this(context, category, false);
	}
	/**
	 * Short-name constructors leave categoryKey null, so startQuery takes the short-name branch.
	 */
	public EveOnlineMusicLibrary(Context context, String category, boolean showHeader){
		this(context);
		this.category = category;
		this.showHeader = showHeader;
	}
	
	public EveOnlineMusicLibrary(Context context, String categoryKey, String categoryType){
		this(context, categoryKey, categoryType, false);
	}
	
	public EveOnlineMusicLibrary(Context context, String category, String subCategoryKey, String subCategoryType){
		this(context);
		this.category = category;
		this.subCategory = subCategoryKey;
		this.subType = subCategoryType;
	}
	
	public EveOnlineMusicLibrary(Context context, String categoryKey, String categoryType, boolean showHeader){
		this(context);
		this.categoryKey = categoryKey;
		this.categoryType = categoryType;
		this.showHeader = showHeader;
	}
	
	/**
	 * The flag is set before querying, so a failed first load is not repeated here; retries come
	 * only from taps on the error or empty child.
	 */
	public void loadIfNeeded() {
		if (!loaded) {
			loaded = true;
			startQuery();
		}
	}
	
	public void startQuery() {
		// With neither a short name nor a key there is nothing to query, and the loading child
		// stays shown.
		if (TextUtils.isEmpty(category) && TextUtils.isEmpty(categoryKey)) return;
		Logger.info(TAG, "QueryCategory");
		if (categoryEntry == null) {
			categoryEntry = new EveCategoryEntry();
		}
		// When both a short name and a key are set, the short name wins, since only an empty
		// category selects the key branch.
		if (TextUtils.isEmpty(category)) {
			categoryEntry.setId(categoryKey);
			categoryEntry.setType(categoryType);
			categoryEntry.setFileKey("category");
		} else {
			categoryEntry.setShortName(category);
			// "singer", compared ignoring case, gets its own type; every other short name also
			// copies subCategory and subType into the entry.
			if (category.equalsIgnoreCase("singer")) {
				categoryEntry.setType("singercategory");
			} else {
				categoryEntry.setType("category");
				categoryEntry.setAuthorUuid(subCategory);
				categoryEntry.setStatus(subType);
			}
		}
		// Each call starts a new task; earlier tasks still running are not cancelled.
		new LoadTask().execute();
	}
	
	public void setShortName(String shortName) {
		Logger.info(TAG, "setShortName");
		this.category = shortName;
	}
	
	public void showResults(ArrayList<EveCategoryEntry> results, EveCategoryEntry categoryEntry, ArrayList<EveCategoryEntry> recommended) {
		listView.setOnlineList(results, categoryEntry, recommended, false);
		setDisplayedChild(STATE_LIST);
	}
	
	/**
	 * results and recommended belong to one task run, so each query starts with empty lists.
	 */
	private class LoadTask extends AsyncTask<Void, Void, Boolean> {
		private ArrayList<EveCategoryEntry> results = new ArrayList<EveCategoryEntry>();
		private ArrayList<EveCategoryEntry> recommended = new ArrayList<EveCategoryEntry>();
		@Override
		public Boolean doInBackground(Void... params) {
			boolean success = false;
            MusicApi apiClient = new EveOnlineApiImpl();
			// The local short name reads device audio; any other short name asks the online API,
			// and an empty one falls back to the id-based request.
			if(!TextUtils.isEmpty(categoryEntry.getShortName())){
				if (categoryEntry.getShortName().equals("nemo_host")) {
					success = loadLocalTracks(results, categoryEntry);
				} else {
					success = apiClient.insertCategoryItemFull(categoryEntry.getShortName(), categoryEntry.getPage(), false, results, categoryEntry);
					// Recommendations are fetched only after the main request succeeds and only
					// for a page with a header; their success does not change the result.
					if (success && showHeader) {
						apiClient.insertCategoryItemFull("nemo_rec", 1, false, recommended, null);
					}
				}
			}else{
				success = apiClient.updateTrackFull(categoryEntry.getType(), categoryEntry.getFileKey(), categoryEntry.getId(), categoryEntry.getPage(), false, results, categoryEntry);
				if (success && showHeader) {
					apiClient.insertCategoryItemFull("nemo_rec", 1, false, recommended, null);
				}
			}
			return success;
		}
		
	    @Override
	    public void onPostExecute(Boolean result) {
	    	// Success with items shows the list, success with none shows the empty child, and
	    	// failure shows the error child.
	    	if (result && results.size() > 0) {
	    		showResults(results, categoryEntry, recommended);
	    	}else if(result && results.size() == 0){
	    		setDisplayedChild(STATE_EMPTY);
	    	}else{
	    		setDisplayedChild(STATE_ERROR);
	    	}
	    	super.onPostExecute(result);
	    }
	}
	
	public View getHeaderView() {
		if (!showHeader) return null;
		return listView.getHeaderView();
	}
	
	public void refreshList() {
		listView.release();
	}
	
	/**
	 * Queries with empty search text, so no title or artist filter applies, then copies the kept
	 * tracks into results and marks categoryEntry as local; it returns the hasResults field.
	 */
	private boolean loadLocalTracks(ArrayList<EveCategoryEntry> results, EveCategoryEntry categoryEntry) {
		Cursor cursor = queryMusicFiles("");
		ArrayList<TrackItem> list = new ArrayList<TrackItem>();
		// A null or empty cursor skips reading and sorting, leaving the list empty.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			final int idIdx = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
			final int titleIdx = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
			final int artistIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
			final int pathIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
			@SuppressWarnings("unused")
			final int mimeIdx = cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
			
				try{
					do {
						TrackItem track = new TrackItem();
						track.id = cursor.getLong(idIdx);
						track.title = cursor.getString(titleIdx);
						track.artist = cursor.getString(artistIdx);
						track.path = cursor.getString(pathIdx);
						// Rows whose path fails Util.isValidPath are left out of the results.
						if (Util.isValidPath(track.path)) {
							list.add(track);
						}
					} while(cursor.moveToNext());
				}catch(Exception e){
					e.printStackTrace();
					return hasResults;
				}
				Collections.sort(list, TITLE_ORDER);
		}
		// The cursor is closed here after normal reading, or when it had no rows.
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
		if (list.size() > 0) {
			for(int i = 0; i < list.size(); i++){
				EveCategoryEntry songEntry = new EveCategoryEntry();
				songEntry.id = String.valueOf(list.get(i).id);
				songEntry.name = list.get(i).title;
				songEntry.singer = list.get(i).artist;
				songEntry.fileUrl = list.get(i).path;
				songEntry.shortName = "nemo_host";
				songEntry.type = "song";
				songEntry.kind = EveCategoryEntry.toKindCode(songEntry.type);
				results.add(songEntry);
			}
			categoryEntry.shortName = "nemo_host";
			categoryEntry.alias = "nemo_host";
			categoryEntry.flags = 2;
			if (results != null && categoryEntry != null && results.size() > 0) {
				hasResults = true;
			}
		}
		return hasResults;
	}

    private Cursor queryMediaStore(String selection, String[] args) {
        return context.getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI,
                MEDIA_PROJECTION, selection, args, Audio.Media.DEFAULT_SORT_ORDER);
    }
    /**
     * Builds a LIKE selection over the file path: if getExtensions returned mp3 and ogg, the
     * selection is "(((_DATA LIKE ?) OR (_DATA LIKE ?))) AND (_DATA NOT LIKE ?)" with arguments
     * "%.mp3", "%.ogg" and "%espeak-data/scratch%".
     */
    private synchronized Cursor queryMusicFiles(String text){
        String selection = "";
        String[] selectionArgs = null;
        if (allFiles) {
            selection = "(_DATA LIKE ?)";
            selectionArgs = new String[] { "%" };
        } else {
            final ArrayList<String> list = new ArrayList<String>();
            String extsel = "(";
            final String[] exts = AudioFormats.getExtensions();
            final int len = exts.length;
            for (int i = 0; i < len; i++) {
                list.add("%." + exts[i]);
                // A length above 1 means a term already follows the opening bracket, so OR appears
                // only between terms.
                if (extsel.length() > 1) {
                    extsel += " OR ";
                }
                extsel += "(_DATA LIKE ?)";
            }
            extsel += ")";
            selection = "(" + extsel + ") AND (_DATA NOT LIKE ?)";
            
            list.add("%espeak-data/scratch%");
            selectionArgs = list.toArray(new String[list.size()]);
        }
        // Non-empty search text wraps the selection and appends three copies of the same pattern,
        // so "rain" adds "%rain%" for title, artist and album.
        if (text != null && text.length() > 0) {
            final String searchString = "%" + text + "%";
            selection = "(" + selection + " AND " + "((TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?)))";
            
            final int oldLength = selectionArgs.length;
            int newLength = selectionArgs != null ? oldLength : 0;
            newLength += 3;
            final String[] newSelectionArgs = new String[newLength];
            System.arraycopy(selectionArgs, 0, newSelectionArgs, 0, oldLength);
            newSelectionArgs[oldLength] = searchString;
            newSelectionArgs[oldLength+1] = searchString;
            newSelectionArgs[oldLength+2] = searchString;
            selectionArgs = newSelectionArgs;
        }
        return queryMediaStore(selection, selectionArgs);
    }

    /**
     * Left false, so queryMusicFiles always filters by audio extension.
     */
    private boolean allFiles = false;
    boolean hasResults = false;
    
    private static final String[] MEDIA_PROJECTION = new String[] {
        Audio.Media._ID,
        Audio.Media.DATA,
        Audio.Media.TITLE,
        Audio.Media.ARTIST,
        Audio.Media.ALBUM,
        Audio.Media.IS_RINGTONE,
        Audio.Media.IS_ALARM,
        Audio.Media.IS_NOTIFICATION,
        Audio.Media.IS_MUSIC,
        "\"" + Audio.Media.EXTERNAL_CONTENT_URI + "\"",
    };
    
    /**
     * Uses the default locale's collation for titles that fall into the same letter group.
     */
    private static final Collator collator = Collator.getInstance();
    /**
     * toString builds the sort key on first use by joining the artist field of each
     * TrackQuery.Track returned for the title, then caches it, so the query runs once per item
     * even when sorting compares it many times.
     */
    private static class TrackItem {
        public long id;
        public String title;
        public String artist;
        public String path;
        public String sortKey;
        // upper-case sort key built once from the title
        @Override
        public String toString() {
            if (sortKey == null) {
                final ArrayList<TrackQuery.Track> list = TrackQuery.getInstance().query(title);
                sortKey = "";
                for (TrackQuery.Track t : list) {
                    sortKey += t.artist;
                }        
                sortKey = sortKey.toUpperCase();
            }
            return sortKey;
        }
    }
    
    // keys starting with A-Z come before all others
    public static final Comparator<TrackItem> TITLE_ORDER = new Comparator<TrackItem>() {
		public int compare(TrackItem object1, TrackItem object2) {
			return compareItems(object1, object2);
		}

		// Empty keys sort after all others; a key starting with A to Z sorts before one that does
		// not; otherwise the collator decides. For example "ABC" against "" gives -1, and "9X"
		// against "B" gives 1.
		private int compareItems(TrackItem object1, TrackItem object2) {
			String name1 = object1.toString();
			String name2 = object2.toString();
			int result;
			if (TextUtils.isEmpty(name1) || TextUtils.isEmpty(name2)) {
				if (TextUtils.isEmpty(name1) && TextUtils.isEmpty(name2)) {
					result = 0;
				} else {
					result = TextUtils.isEmpty(name1) ? 1 : -1;
				}
			} else {
				char c1 = name1.charAt(0);
				char c2 = name2.charAt(0);
				if (c1 <= 'Z' && c1 >= 'A' && (c2 < 'A' || c2 > 'Z')) {
					result = -1;
				} else if ((c1 < 'A' || c1 > 'Z') && c2 <= 'Z' && c2 >= 'A') {
					result = 1;
				} else {
					result = collator.compare(name1, name2);
				}
			}
			return result;
		}
	};
}
