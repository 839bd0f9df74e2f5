/*
 * Lists the rings held by RingBoxManager, followed by an "add" placeholder row while fewer than 50
 * rings are stored. Tapping a ring previews it through the shared playback service, tapping the
 * same ring again stops it, and tapping the placeholder opens the ringtone picker. Removing a row
 * stops playback if that ring is playing and then removes it from the manager. The manager
 * listener registered in the constructor rebuilds the list whenever a ring is added, updated or
 * removed.
 */
package com.alnoto.nemo.view;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.EveBaseActivity;
import com.alnoto.nemo.activity.EveRingToneSelectActivity;
import com.alnoto.nemo.adapter.EveRingSongAdapter;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.ringbox.RingBoxManager;
import com.alnoto.nemo.stats.StatEvents;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.widget.CustomToast;
import com.alnoto.nemo.widget.EveListView;

import java.util.ArrayList;

/**
 * 铃声盒
 * 
 *
 */
public class EveRingBoxListView extends LinearLayout {

    private static final String TAG = "EveRingBoxListView";

    private EveBaseActivity activity;
    private ViewFlipper viewFlipper;
    private EveListView listView;
    private EveRingSongAdapter adapter;

    private ArrayList<RingWrapper> ringWrappers = new ArrayList<RingWrapper>();

    public EveRingBoxListView(Context context) {
        this(context, null);
    }

    public EveRingBoxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an EveBaseActivity; the showAlert and startActivity calls rely on
        // it.
        activity = (EveBaseActivity)context;
        View view = View.inflate(context, R.layout.eve_favorite_view, this);
        viewFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);
        listView = (EveListView) view.findViewById(R.id.favoriteListView);
        // addRingItem and currentRing are set by field initializers, which run before this
        // constructor body, so the placeholder already exists here.
        addRingItem.title = "添加铃声";

        refreshList();
        RingBoxManager.getInstance(context).addListener(new RingBoxManager.RingBoxListener() {
            @Override
            public void onRingAdded(RingBoxManager mgr, RingWrapper ring) {
                refreshList();
            }

            @Override
            public void onRingUpdated(RingBoxManager mgr, RingWrapper ring) {
                refreshList();
            }

            @Override
            public void onRingRemoved(RingBoxManager mgr, RingWrapper ring) {
                refreshList();
            }

            @Override
            public void onEnabledChanged(RingBoxManager mgr, boolean enabled) {
                
            }
        });
    }

    private RingWrapper currentRing = null;
    /**
     * Rebuilds the rows from the manager on each call, so they follow the order of mgr.getRings().
     * With 50 or more rings, the placeholder is left out and no more rings can be added from here.
     */
    public void refreshList() {
        RingBoxManager mgr = RingBoxManager.getInstance(activity);

        ringWrappers.clear();
        ringWrappers.addAll(mgr.getRings());
        if (ringWrappers.size() < 50) {
            ringWrappers.add(addRingItem);
        }
        setupAdapter();
        if (ringWrappers.size() > 0) {
            viewFlipper.setDisplayedChild(1);
        } else {
            viewFlipper.setDisplayedChild(0);
        }
    }
    
    private void setupAdapter() {
        // The adapter is created only once; later calls swap in the rebuilt items, replace the
        // action listener and reattach the adapter to the list.
        if (adapter == null) {
            adapter = new EveRingSongAdapter(activity);
            adapter.attachListView(listView);
            adapter.setCurrentRing(addRingItem);
        }
        adapter.setItems(ringWrappers);
        adapter.setOnSongActionListener(new EveRingSongAdapter.OnSongActionListener() {
            @Override
            public void onSongAction(int position, int action) {
                RingWrapper item = (RingWrapper)adapter.getItem(position);
                if (item == null) {
                    return;
                }
                
                switch(action){
                case ACTION_PLAY:
                    // The placeholder is recognised by reference, so it never reaches playRing.
                    if (item == addRingItem) {
                        activity.startActivity(new Intent(activity, EveRingToneSelectActivity.class));
                    } else {
                        playRing(item);
                    }
                    break;
                case ACTION_REMOVE:
                    Logger.info(TAG, "index=" + position + "size=" + ringWrappers.size());
                    // Stops playback first when the removed row is the one playing, matched by row
                    // id against the current song id.
                    if (item.rowId == MusicUtils.getCurrentSongId()) {
                        stopPlayback();
                    }
                    // Removal goes through the manager, and the rows are rebuilt by refreshList
                    // when the manager reports the removal to the registered listener.
                    removeRing(item);
                    break;
                }
            }
        });
        listView.setAdapter(adapter);
    }

    private void removeRing(RingWrapper ringWrapper) {
        RingBoxManager.getInstance(activity).removeRing(ringWrapper);
        CustomToast.makeToast(activity, "铃声\"" + ringWrapper.title + "\"已移出铃声盒", Toast.LENGTH_LONG).show();
    }

    /**
     * A RemoteException from the playback service is only printed, so a failed stop goes unnoticed
     * by the user.
     */
    private void stopPlayback() {
        try {
            MusicUtils.playbackService.stop();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    private void playRing(RingWrapper ring) {
        if (ring == null) {
            return;
        }
        
        RingWrapper current = MusicUtils.getCurrentSong();
        // The same ring instance as the one now playing makes the tap act as a stop.
        if (current == ring) {
            try {
                MusicUtils.playbackService.stop();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // A false result from resolveFilePath means there is no local copy, so playback needs
            // the network; the SD card check below applies in either case.
            boolean resolved = ring.resolveFilePath();
            if (!resolved && !Helper.isNetworkConnectingOrConnected()) {
                activity.showAlert("网络未连接", "请先连接网络后再重新点击试听!", "确定");
                return;
            }

            if (Helper.isSdCardMounted() == false) {
                activity.showAlert("SD卡不存在", "请检查SD卡是否已插入!", "确定");
                return;
            }

            if (!resolved) {
                if (Helper.isStorageLow()) { // 如果不存在已经缓存好的话，检查下存储器空间
                    activity.showAlert("存储卡空间已满", "手机的存储卡空间已满，请清理空间后再重新点击试听!", "确定");
                    return;
                }
            }

            if (!resolved) {
                // Only previews that must be fetched are tracked as auditions, tagged with the
                // local_ringbox source.
                StatEvents.trackAudition(activity, ring != null ? ring.onlineSongId : "", "local_ringbox", AppContext.source);
            }

            // If the service reference is still null after the bind call, the method returns
            // without playing anything or showing a message.
            if (MusicUtils.playbackService == null) {
                MusicUtils.bindToService(activity);
            }
            if (MusicUtils.playbackService != null) {
                // Records the ring handed to the service. The service is stopped before the new
                // ring is set and played, and the adapter is then notified so it can redraw the
                // rows.
                currentRing = ring;
                try {
                    MusicUtils.playbackService.stop();
                    MusicUtils.playbackService.setRing(currentRing);
                    MusicUtils.playbackService.play();
                    adapter.notifyDataSetChanged();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static final int ACTION_PLAY = 0;
    private static final int ACTION_REMOVE = 1;

    /**
     * Placeholder row appended by refreshList; it carries only a title and is told apart from real
     * rings by reference.
     */
    private RingWrapper addRingItem = new RingWrapper();
}
