/*
 * Keeps a "ring box" list of ringtones and rotates the system ringtone through it, either in list
 * order or in a shuffled order. A single shared instance holds the list in memory, loading it from
 * the theme database only while external storage is mounted. The enabled switch, mode, current
 * index, shuffled order and last applied ring are persisted in PrefStore. playNextRing picks a
 * ring through nextRing, applies it through MusicUtils and records it, so that isSystemRingChanged
 * can later notice a ringtone set elsewhere and switch the box off. Broadcast receivers refresh
 * the list on storage eject or mount, file deletion and finished downloads, and registered
 * listeners are told of each change.
 */
package com.alnoto.nemo.ringbox;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.stats.StatEvents;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.util.PrefStore;
import com.alnoto.nemo.media.RingWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class RingBoxManager {

    /**
     * Callbacks run on whichever thread made the change; a null ring argument means a bulk change
     * (a full reload, an eject or addRings) rather than a single ring.
     */
    public interface RingBoxListener {
        void onEnabledChanged(RingBoxManager rbm, boolean enabled);

        void onRingRemoved(RingBoxManager rbm, RingWrapper ring);

        void onRingUpdated(RingBoxManager rbm, RingWrapper ring);

        void onRingAdded(RingBoxManager rbm, RingWrapper ring);
    }

    /**
     * Created on the first getInstance call; the Context passed then is kept for the instance's
     * lifetime, and the contexts passed on later calls are ignored.
     */
    private static RingBoxManager instance;

    private static final boolean DEBUG = true;

    private static final String TAG = "RingBox";

    /**
     * Handler message codes; the two values only need to differ so that each media event can
     * cancel the other's pending message.
     */
    private static final int MSG_EJECT = 1;
    private static final int MSG_MOUNTED = MSG_EJECT + 1;

    private ArrayList<RingWrapper> rings;

    /**
     * A permutation of positions 0..rings.size()-1, used only in random mode and persisted as a
     * comma-separated string.
     */
    private ArrayList<Integer> randomIndexes;

    /**
     * Position of the last chosen ring: an index into rings in sequential mode, but an index into
     * randomIndexes in random mode.
     */
    private int index = 0;

    public static int MODE_SEQUENTIAL = 0;

    public static int MODE_RANDOM = MODE_SEQUENTIAL + 1;

    /**
     * Holds MODE_SEQUENTIAL or MODE_RANDOM; assigning it directly does not persist it until
     * saveMode is called.
     */
    public int mode = MODE_SEQUENTIAL;

    private ArrayList<RingBoxListener> listeners = new ArrayList<RingBoxListener>();

    /**
     * Static caches filled as side effects of getSystemRingId and loadLastRingId;
     * isSystemRingChanged calls both of those before reading them.
     */
    private static String systemRingUri;

    private static String lastRingUrl;

    public static RingBoxManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new RingBoxManager(ctx);
        }
        return instance;
    }

    private static boolean isEnabledPref(Context ctx) {
        return new PrefStore(ctx).getBoolean("key_ringbox_enabled", false);
    }

    /**
     * A null ring stores id 0 and an empty url. Both keys are committed so that a later
     * isSystemRingChanged compares against this ring.
     */
    private static void saveLastRing(Context ctx, RingWrapper ring) {
        Logger.info(TAG, "setLastRingMediaId ring = " + ring);
        long id = 0;
        String url = "";
        if (ring != null) {
            id = ring.mediaStoreId;
            url = ring.contentUri;
        }
        PrefStore s = new PrefStore(ctx);
        s.putLong("key_ringbox_last_mediastoreid", id).commit();
        s.putString("key_ringbox_last_ringboxurl", url).commit();
    }

    /**
     * Besides returning the saved id, this refreshes the static lastRingUrl, which stays null only
     * if no ring was ever saved.
     */
    private static long loadLastRingId(Context ctx) {
        PrefStore s = new PrefStore(ctx);
        lastRingUrl = s.getString("key_ringbox_last_ringboxurl", null);
        return s.getLong("key_ringbox_last_mediastoreid", 0L);
    }

    private Context context;

    /**
     * The constructor loads rings and mode but registers no receivers; registerRingReceiver must
     * be called separately.
     */
    private RingBoxManager(Context ctx) {
        this.context = ctx;
        initRings();
        loadMode();
    }

    /**
     * With storage unmounted the list is left empty. Otherwise the list is loaded, listeners are
     * notified, and the persisted shuffle order and index are restored; a new shuffle happens only
     * when no order was saved. A saved order whose size no longer matches the list is kept here
     * and reshuffled later by nextRing.
     */
    public void initRings() {
        boolean isRemoveSDCard = !Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
        Logger.info(TAG, "initRings isRemoveSDCard = " + isRemoveSDCard);
        // getRings hands out this same list object, so callers still holding it see it emptied
        // here.
        if (rings != null) {
            rings.clear();
            rings = null;
        }
        if (!isRemoveSDCard) {
            rings = AppContext.getInstance().getThemeDatabase().getDownloadingRings();
            notifyRingAdded(null);
            loadRandomIndexes();
            if (randomIndexes == null || randomIndexes.size() == 0) {
                shuffleRandomIndexes();
            }
            loadLastIndex();
        } else {
            rings = new ArrayList<RingWrapper>();
        }
    }

    /**
     * Debounces media events: each one cancels both pending messages and schedules its own 200 ms
     * later, so only the last event of a quick eject/mount burst is handled.
     */
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info(TAG, "registerExternalStorageListener.onReceive,action=" + action);
            if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                handler.removeMessages(MSG_EJECT);
                handler.removeMessages(MSG_MOUNTED);
                handler.sendEmptyMessageDelayed(MSG_EJECT, 200);
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                handler.removeMessages(MSG_EJECT);
                handler.removeMessages(MSG_MOUNTED);
                handler.sendEmptyMessageDelayed(MSG_MOUNTED, 200);
            }
        }

    };

    /**
     * Runs on the main looper, so the list is replaced and listeners are called on the main
     * thread. Neither case touches randomIndexes or index; nextRing reshuffles when the sizes
     * disagree.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Logger.info(TAG, "handleMessage,msg.what=" + msg.what);
            switch (msg.what) {
            case MSG_EJECT:
                rings = new ArrayList<RingWrapper>();
                notifyRingRemoved(null);
                break;
            case MSG_MOUNTED:
                rings = AppContext.getInstance().getThemeDatabase().getDownloadingRings();
                notifyRingAdded(null);
                break;
            }
        };
    };

    private void registerMediaReceiver() {
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentfilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media broadcasts carry a file: data URI, so without this scheme the filter would not
        // match them.
        intentfilter.addDataScheme("file");
        context.registerReceiver(mediaReceiver, intentfilter);
    }

    /**
     * Handles the app's own broadcasts: a ringtone set elsewhere switches the box off, a deleted
     * file is removed from the box, and a finished download replaces the matching ring with a
     * fresh copy from the database.
     */
    private BroadcastReceiver ringReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.alnoto.nemo.setringtone")) {
                // A missing extra defaults to 1, which is RingtoneManager.TYPE_RINGTONE. So type 1
                // passes both checks and disables an enabled box, while a type that also has the
                // 0x40 bit set is ignored.
                int type = intent.getIntExtra("type", 1);
                if ((type & RingtoneManager.TYPE_RINGTONE) == RingtoneManager.TYPE_RINGTONE) {
                    // a ringtone set by the ring box itself carries the 0x40 flag
                    if (((type & 0x40) != 0x40)) {
                        if (isEnabled()) {
                            Logger.info(TAG, "onReceive action = " + action
                                    + " type = " + type);
                            setEnabled(false);
                        }
                    }
                }
            } else if (action.equals("com.alnoto.nemo.deletefile")) {
                Parcelable mparcelable = intent
                        .getParcelableExtra("song");
                // The cast assumes the extra is a RingWrapper; any other Parcelable type throws
                // ClassCastException here.
                RingWrapper ring = (RingWrapper) mparcelable;
                if (ring != null) {
                    removeRing(ring);
                }
            } else if (action.equals("download_finished")) {
                String path = intent
                        .getStringExtra("download_finished");
                // The download key is looked up in the database; updateRing then replaces a ring
                // only if one with the same online song id is already in the box.
                RingWrapper ring = AppContext.getInstance().getThemeDatabase().findRingByKey(path);
                if (ring != null) {
                    updateRing(ring);
                }
            }
        }
    };

    /**
     * From API 33 the receiver is registered as not exported, so only broadcasts from this app
     * reach it. The media receiver is registered along with it.
     */
    public void registerRingReceiver() {
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("com.alnoto.nemo.setringtone");
        intentfilter.addAction("com.alnoto.nemo.deletefile");
        intentfilter.addAction("download_finished");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(ringReceiver, intentfilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(ringReceiver, intentfilter);
        }
        registerMediaReceiver();
    }

    /**
     * Exceptions are swallowed, so calling this when the receiver is not registered has no effect.
     */
    public void unregisterRingReceiver() {
        try {
            context.unregisterReceiver(ringReceiver);
        } catch (Exception e) {
        }
    }

    public boolean isEnabled() {
        return isEnabledPref(context);
    }

    /**
     * The preference is committed before playNextRing(true) runs. Enabling applies a ring right
     * away through the forced path, so the change check that could switch the box straight back
     * off is skipped.
     */
    public void setEnabled(boolean enabled) {
        new PrefStore(context).putBoolean("key_ringbox_enabled", enabled)
                .commit();
        Logger.info(TAG, "enable on = " + enabled);
        if (enabled) {
            playNextRing(true);
        }

        StatEvents.setRingboxEnabled(context, enabled);
        notifyEnabledChanged(enabled);
    }

    public void disableIfSystemRingChanged() {
        if (isEnabled() && isSystemRingChanged(context)) {
            setEnabled(false);
        }
    }

    /**
     * The listener list allows duplicates. Listeners must not add or remove listeners from inside
     * a callback, because the notify loops iterate with a for-each and would throw
     * ConcurrentModificationException.
     */
    public void addListener(RingBoxListener l) {
        listeners.add(l);
    }

    public void removeListener(RingBoxListener l) {
        listeners.remove(l);
    }

    private void notifyRingAdded(RingWrapper ring) {
        for (RingBoxListener l : listeners) {
            l.onRingAdded(this, ring);
        }
    }

    private void notifyRingRemoved(RingWrapper ring) {
        for (RingBoxListener l : listeners) {
            l.onRingRemoved(this, ring);
        }
    }

    private void notifyRingUpdated(RingWrapper ring) {
        for (RingBoxListener l : listeners) {
            l.onRingUpdated(this, ring);
        }
    }

    private void notifyEnabledChanged(boolean enabled) {
        for (RingBoxListener l : listeners) {
            l.onEnabledChanged(this, enabled);
        }
    }

    private RingWrapper findById(long _id) {
        for (RingWrapper w : rings) {
            if (w.mediaStoreId == _id) {
                return w;
            }
        }
        return null;
    }
    
    /**
     * Rings without an online id are skipped, and a null id matches nothing.
     */
    private RingWrapper findByOnlineId(String id){
        for (RingWrapper w : rings) {
            if ((w.onlineSongId != null)&&(w.onlineSongId.equals(id))) {
                return w;
            }
        }
        return null;
    }

    /**
     * An id of 0 means "no media store id" and falls back to the online id; for example, (12, "x")
     * searches only by id 12, while (0, "x") searches only by "x".
     */
    private RingWrapper findRing(long id,String onlinId) {
        if(id != 0){
            return findById(id);
        }else{
            return findByOnlineId(onlinId);
        }
    }

    /**
     * A non-empty contentUri takes priority; only without one are the media store id and online id
     * used.
     */
    public boolean containsRing(RingWrapper ring) {
        if(ring.contentUri != null && ring.contentUri.length() > 0){
            return findByUri(ring.contentUri) != null;
        }else{
            return findRing(ring.mediaStoreId, ring.onlineSongId) != null;
        }
    }

    public RingWrapper findByUri(String uri) {
        for (RingWrapper r : rings) {
            if (r.contentUri != null && r.contentUri.equals(uri)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Rejects the ring when the box already holds 50 (49 is still accepted). After the database
     * call, the ring is appended and listeners notified. The reshuffle then discards the previous
     * random order, though index keeps its value.
     */
    public boolean addRing(RingWrapper ring) {
        if (rings != null && rings.size() >= 50) {
            Logger.info(TAG, "ring box full!");
            return false;
        }
        AppContext.getInstance().getThemeDatabase().removeRing(ring); // the tb_ringbox INSERT
        rings.add(ring);
        notifyRingAdded(ring);
        shuffleRandomIndexes();
        return true;
    }

    /**
     * All or nothing: with 45 rings, adding 5 succeeds but adding 6 (51 > 50) rejects the whole
     * batch. Duplicates are not checked.
     */
    public boolean addRings(ArrayList<RingWrapper> songs) {
        if (songs == null) {
            Logger.info(TAG, "songs is null!");
            return false;
        }
        if (rings != null && rings.size() + songs.size() > 50) {
            Logger.info(TAG, "ring box full!");
            return false;
        }
        AppContext.getInstance().getThemeDatabase().removeRings(songs); // the tb_ringbox INSERT
        rings.addAll(songs);
        notifyRingAdded(null);
        shuffleRandomIndexes();
        return true;
    }

    /**
     * mediaStoreId is set to 0 so that findRing falls back to the online song id.
     */
    public void removeOnlineRing(String onlineId) {
        RingWrapper ring = new RingWrapper();
        ring.mediaStoreId = 0;
        ring.onlineSongId = onlineId;
        removeRing(ring);
    }

    /**
     * The found item is removed from the list, so the argument need not be the same instance; the
     * argument, not the found item, is what goes to the database and the listeners.
     */
    public void removeRing(RingWrapper ring) {
        RingWrapper item = null;
        if(ring.contentUri != null && ring.contentUri.length() != 0){
            item = findByUri(ring.contentUri);        
        }else{
            item = findRing(ring.mediaStoreId, ring.onlineSongId);       
        }
        if (item != null) {
            AppContext.getInstance().getThemeDatabase().updateRingInfo(ring); // the tb_ringbox DELETE
            rings.remove(item);
            notifyRingRemoved(ring);
            shuffleRandomIndexes();
        }
    }

    /**
     * Matching is by online id only, since the media store id is forced to 0. The new ring is
     * appended at the end, so it moves to the end of sequential order, and the random order is
     * rebuilt.
     */
    public void updateRing(RingWrapper ring) {
        RingWrapper curRing = findRing(0, ring.onlineSongId);
        if (curRing != null) {
            rings.remove(curRing);
            rings.add(ring);
            AppContext.getInstance().getThemeDatabase().saveRing(ring);
            notifyRingUpdated(ring);
            shuffleRandomIndexes();
        }
    }

    /**
     * Returns the live list, not a copy; reloads, ejects and mounts replace it, so a reference
     * held by a caller can go stale.
     */
    public ArrayList<RingWrapper> getRings() {
        return rings;
    }

    /**
     * Advances index with wraparound, so a saved index of 7 with 3 rings becomes 8, then 0.
     * Sequential mode returns rings[index] without checking playability. Random mode maps index
     * through randomIndexes, e.g. order [2,0,1] with index 1 yields rings[0]. It then skips rings
     * that have neither an id nor a uri, and returns null rather than wrapping if it runs past the
     * end.
     */
    private RingWrapper nextRing() {
        if (rings == null || rings.size() == 0) {
            if (DEBUG) {
                Logger.info(TAG, "getNextRing mRings is " + rings);
            }
            return null;
        }

        index++;
        if (index >= rings.size()) {
            if (DEBUG) {
                Logger.info(TAG, "getNextRing mRings.size():" + rings.size());
            }
            index = 0;
        }

        if (mode == MODE_SEQUENTIAL)//mode sequential
        {
            saveLastIndex();
            return rings.get(index);
        }

        // Reshuffling here keeps index, which is already below rings.size(), so it stays a valid
        // position in the new order.
        if ((randomIndexes == null ||randomIndexes.size() == 0) || (rings.size() != randomIndexes.size())) {
            if (DEBUG) {
                Logger.info(TAG,
                        "getNextRing mRingsRandom is " + randomIndexes);
            }
            shuffleRandomIndexes();
        }
        int listIndex= randomIndexes.get(index).intValue();
        RingWrapper ring = rings.get(listIndex);

        long mediaId = ring.mediaStoreId;
        String uri = ring.contentUri;

        // skip rings that have neither a media store id nor a uri
        while (mediaId <= 0 && (uri == null || uri.length() == 0)) {
            index++;
            if (index >= rings.size()) {
                ring = null;
                break;
            }
            listIndex = randomIndexes.get(index).intValue();
            ring = rings.get(listIndex);
            mediaId = ring.mediaStoreId;
            uri = ring.contentUri;
        }
        // index is persisted only when a playable ring was found.
        if(ring != null){
            saveLastIndex();
        }
        return ring;
    }

    public long getDefaultRingId() {
        return getSystemRingId(context);
    }

    /**
     * Returns 0 when there is no default ringtone or when ContentUris.parseId throws because the
     * last path segment is not numeric. systemRingUri is updated only for a non-null URI and
     * otherwise keeps its previous value.
     */
    private static long getSystemRingId(Context ctx) {
        try {
            Uri defUri = RingtoneManager.getActualDefaultRingtoneUri(ctx,
                    RingtoneManager.TYPE_RINGTONE);
            if (defUri == null) {
                return 0;
            }
            systemRingUri = defUri.toString();
            return ContentUris.parseId(defUri);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns null when there is no default ringtone or when the query throws.
     */
    private static RingWrapper getCurrentSystemRing(Context ctx) {
        try {
            Uri currentUri = RingtoneManager
                    .getActualDefaultRingtoneUri(ctx,
                            RingtoneManager.TYPE_RINGTONE);
            Logger.info(TAG, "getCurrentRing currentUri = " + currentUri);
            if (currentUri == null) {
                return null;
            }
            return MusicUtils.queryRingWrapper(ctx, currentUri);
        } catch (Exception e) {
            Logger.info(TAG, "getCurrentRing Exception e = "
                    + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Both loaders run first so that the static caches are current. URIs are compared when both
     * are known; otherwise ids are compared. For example, with nothing ever saved, the stored id 0
     * differs from a system id of 42, so the ringtone counts as changed.
     */
    private static boolean isSystemRingChanged(Context ctx) {
        long systemRingId = getSystemRingId(ctx);
        long lastRingId = loadLastRingId(ctx);
        if (systemRingUri != null && lastRingUrl != null) {
            return !systemRingUri.equals(lastRingUrl);
        }
        return (systemRingId != lastRingId);
    }

    /**
     * The non-forced path, used after incoming calls, first switches the box off if the system
     * ringtone was changed elsewhere, then returns unless the box is still enabled. The chosen
     * ring is applied by URI when it has one, otherwise by media store id. It is then saved as the
     * last ring so the next change check matches it.
     */
    public void playNextRing(boolean forcePlay) {
        if (forcePlay) {
            // play regardless of the current enabled state
        } else {
            disableIfSystemRingChanged();
            if (!isEnabled()) {
                return;
            }
        }

        RingWrapper newRing = nextRing();
        Logger.info(TAG, "randomNextRing next ring newRing:" + newRing
                + " mLastIndex:" + index);
        if (newRing != null) {
            if(newRing.contentUri != null && newRing.contentUri.length() != 0){
                MusicUtils.setRingtoneFromUri(context, newRing.contentUri, 65, false);
            }else{
                MusicUtils.setAllRingtones(context, newRing.mediaStoreId, true, 65, false);                
            }
            saveLastRing(context, newRing);
        }
    }

    /**
     * Fills an identity order, e.g. [0,1,2] for three rings. With an empty list it returns early
     * and leaves any previous contents untouched.
     */
    public void buildRandomIndexes() {
        if (rings == null ||rings.size() == 0) {
            return;
        }
        if (randomIndexes == null) {
            randomIndexes = new ArrayList<Integer>();
        } else {
            randomIndexes.clear();
        }

        for (int i = 0; i < rings.size(); ++i) {
            randomIndexes.add(i);
        }
    }

    /**
     * The order is seeded from the current time and persisted after shuffling.
     */
    public void shuffleRandomIndexes() {
        if (DEBUG) {
            Logger.info(TAG, "randomRings");
        }
        buildRandomIndexes();
        if (randomIndexes == null ||randomIndexes.size() == 0) {
            return;
        }
        Collections.shuffle(randomIndexes, new Random(System.currentTimeMillis()));
        saveRandomIndexes();
    }

    /**
     * Writes e.g. [2,0,1] as "2,0,1". An empty order is not written, so the previously saved
     * string stays.
     */
    public void saveRandomIndexes() {
        if (randomIndexes == null || randomIndexes.size() == 0) {
            return;
        }

        String data = ""+randomIndexes.get(0);
        for (int i = 1; i < randomIndexes.size(); ++i) {
            data += ("," + randomIndexes.get(i));
        }

        Logger.info(TAG, "saveRandomRings data = " + data);
        new PrefStore(context).putString("key_ringbox_list_random", data)
        .commit();
    }

    /**
     * Parses e.g. "2,0,1" into [2,0,1] and "0" into [0]. Missing or empty data leaves the current
     * list unchanged. A non-numeric entry throws inside the try, leaving the list holding only the
     * entries parsed before it.
     */
    public void loadRandomIndexes() {
        try {
            String data = new PrefStore(context).getString(
                    "key_ringbox_list_random", null);
            if (data == null || data.length() == 0) {
                return;
            }
            if (randomIndexes == null) {
                randomIndexes = new ArrayList<Integer>();
            } else {
                randomIndexes.clear();
            }
            if (data.contains(",")) {
                String[] indexs= data.split(",");
                
                for (String s: indexs) {
                    if(AppContext.debugEnabled) {
                        Logger.info(TAG, "loadRandomRings index: " + s);
                    }
                    randomIndexes.add(Integer.valueOf(s));
                }
            } else {
                randomIndexes.add(Integer.valueOf(data));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void saveLastIndex() {
        new PrefStore(context).putInt("key_ringbox_last_index", index).commit();
    }

    public void loadLastIndex() {
        index = new PrefStore(context).getInt("key_ringbox_last_index", 0);
    }

    /**
     * Read and written by CallStatReceiver to remember, across broadcasts, whether the current
     * call came in.
     */
    public static boolean isIncomingCallEnabled(Context ctx) {
        return new PrefStore(ctx).getBoolean("key_ringbox_incomingcall", false);
    }

    public static void setIncomingCallEnabled(Context ctx, boolean enabled) {
        new PrefStore(ctx).putBoolean("key_ringbox_incomingcall", enabled).commit();
    }

    public void saveMode() {
        new PrefStore(context).putInt("key_ringbox_mode", mode).commit();
    }

    public void loadMode() {
        // Defaults to MODE_RANDOM, so on a fresh install the constructor switches mode from its
        // MODE_SEQUENTIAL initializer to random.
        mode = new PrefStore(context).getInt("key_ringbox_mode", MODE_RANDOM);
    }

    /**
     * Maps the three identifying fields to the column names mediastore_id, online_songid and uri;
     * no other ring fields are included.
     */
    public static ContentValues toContentValues(RingWrapper ring){
        ContentValues values = new ContentValues();
        values.put("mediastore_id",ring.mediaStoreId);
        values.put("online_songid",ring.onlineSongId);
        values.put("uri",ring.contentUri);
        return values;
    }
}
