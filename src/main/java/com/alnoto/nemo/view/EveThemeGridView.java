/*
 * Shows the app-wide themeList through a ThemeListAdapter and routes row taps and adapter option
 * actions to apply, delete or open a theme. Opening starts EveThemeDetailActivity with the theme's
 * fields as extras. Deletion asks for confirmation, then on a static worker thread updates ring
 * flags in the theme database, deletes the theme's files, removes it from the shared list and
 * reloads ringtones. uiHandler shows a processing dialog only if the work outlasts 500 ms, then
 * refreshes the adapter and hides the dialog.
 */
package com.alnoto.nemo.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.EveBaseActivity;
import com.alnoto.nemo.activity.EveThemeDetailActivity;
import com.alnoto.nemo.adapter.ThemeListAdapter;
import com.alnoto.nemo.database.RingDatabase;
import com.alnoto.nemo.dialog.AlertDialogBase;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.media.ThemeWrapper;
import com.alnoto.nemo.stats.StatEvents;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.widget.EveListView;

public class EveThemeGridView extends EveListView{
    
    private String logTag  = "EveThemeGridView";
    private EveBaseActivity activity = null;
    public ThemeListAdapter adapter;
    /**
     * Serializes this instance's deletion tasks on the worker thread.
     */
    private Object          lock = new Object();
    /**
     * Static, so every grid instance shares one background thread, started when the class loads.
     */
    private static final HandlerThread workerThread = new HandlerThread("listMediator-database");
    static {
        workerThread.start();
    }
    private static final Handler workerHandler = new Handler(workerThread.getLooper());
    private static final int MSG_SHOW_LOADING = 1;     // show loading indicator
    private static final int MSG_HIDE_LOADING = 2;     // hide loading indicator

    public EveThemeGridView(Context context) {
        this(context, null);
    }
    
    public EveThemeGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * defStyle is accepted but not passed to the superclass. The context must be an
     * EveBaseActivity because of the cast.
     */
    public EveThemeGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        Logger.debug(logTag, "EveThemeGridView");
        activity = (EveBaseActivity) context;
        adapter = new ThemeListAdapter(activity);
        // The adapter is seeded from the shared list; after a deletion it is reset from the same
        // list.
        adapter.setItems(AppContext.getInstance().themeList);
        setAdapter(adapter);
        setOnItemClickListener(itemClickListener);
        adapter.setOptionListener(adapterListener);
        adapter.attachListView(this);
    }
    
    private OnItemClickListener  itemClickListener   = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // The position is checked against the shared list so a tap on a row outside it does
            // nothing.
            if (position >= 0
                    && position < AppContext.getInstance().themeList.size()) {
                ThemeWrapper tw = AppContext.getInstance().themeList.get(position);
                openThemeDetail(tw);
            }
        }
    };
    
    /**
     * Action codes from the adapter: 1 applies the theme, 3 asks to delete it, 0 and 2 open its
     * detail, and any other value is ignored.
     */
    private ThemeListAdapter.ThemeOptionListener adapterListener = new ThemeListAdapter.ThemeOptionListener() {
        @Override
        public void onOptionSelected(int postion, int action) {
            ThemeWrapper theme = adapter.getItem(postion);
            switch (action) {
            case 1:
                StatEvents.trackEnableTheme(getContext());
                setThemeToRing(theme);
                break;
            case 3:
                confirmDelete(theme);
                break;
            case 2:
            case 0:
                openThemeDetail(theme);
                break;
            }
        }
    };
    
    /**
     * Only redraws the rows from the current items.
     */
    public void cancelEvent() {
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Sets call, notification and alarm sounds from the theme's three rings; only the alarm call
     * passes true as the last flag.
     */
    protected void setThemeToRing(ThemeWrapper tw){
        MusicUtils.setAllRingtones(activity, tw.ringtone.mediaStoreId, true, RingtoneManager.TYPE_RINGTONE, false);            
        MusicUtils.setAllRingtones(activity, tw.notification.mediaStoreId, true, RingtoneManager.TYPE_NOTIFICATION, false);
        MusicUtils.setAllRingtones(activity, tw.alarm.mediaStoreId, true, RingtoneManager.TYPE_ALARM, true);
    }
    
    public void openThemeDetail(ThemeWrapper theme) {
        Intent intent = new Intent();
        intent.setClass(AppContext.getApplication(),
                EveThemeDetailActivity.class);
        intent.putExtra("theme_title", theme.name);
        intent.putExtra("theme_image", theme.description);
        intent.putExtra("theme_desc", theme.label);
        intent.putExtra("entry_ring", theme.ringtone);
        intent.putExtra("entry_notify", theme.notification);
        intent.putExtra("entry_alarm", theme.alarm);
        activity.startActivity(intent);
    }
    
    /**
     * The confirmation text is built from the theme name; confirming starts the deletion described
     * in the overview, and cancelling does nothing.
     */
    protected void confirmDelete(final ThemeWrapper theme) {
        View confirmView = activity.getLayoutInflater().inflate(R.layout.confirm_delete_file, null);
        TextView confirmText = (TextView)confirmView.findViewById(R.id.confirm_message);
        String message = activity.getString(R.string.message_delete_theme_confirm, theme.name);
        String title = activity.getString(R.string.title_delete_theme);
        confirmText.setText(message);
        showConfirmDialog(title, null, confirmView, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                final RingDatabase db = AppContext.getInstance().getThemeDatabase();
                dialog.dismiss();
                // Delayed so a quick deletion finishes first; MSG_HIDE_LOADING then removes this
                // message and no dialog appears.
                uiHandler.sendEmptyMessageDelayed(MSG_SHOW_LOADING, 500);
                workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Flag updates, file removal, list removal and ringtone reload run as one
                        // unit under the lock.
                        synchronized (lock) {
                            RingWrapper rw1 = theme.ringtone; 
                            RingWrapper rw2 = theme.notification;
                            RingWrapper rw3 = theme.alarm;
                        
                            if (db!=null) {
                                db.updateRingFlag(rw1, true);
                                db.updateRingFlag(rw2, true);
                                db.updateRingFlag(rw3, true);
                            }
                        
                            Helper.deleteTheme(theme.name);
                            AppContext.getInstance().themeList.remove(theme);
                            MusicUtils.reloadAllRingtones();
                        }
                        
                        // Sent after the lock is released, so the adapter reload sees the list
                        // without the deleted theme.
                        uiHandler.sendEmptyMessage(MSG_HIDE_LOADING);
                        Intent intent = new Intent();
                        // Notifies other components that a theme was removed; the intent carries
                        // no extras.
                        intent.setAction("com.alnoto.nemo.theme.delete");
                        AppContext.getApplication().sendBroadcast(intent);
                    }
                });

            }            
        });

    }
    
    private void showConfirmDialog(final String title, String text, View view,
            DialogInterface.OnClickListener okListener) {
        Resources resource = getResources();
        AlertDialogBase alertDialog = new AlertDialogBase(
                activity);
        alertDialog.setTitle(title);
        alertDialog.setMessage(text);
        if (view != null)
            alertDialog.setView(view);
        // The first button only closes the dialog, since it has no listener; the second runs
        // okListener.
        alertDialog.setButton(
                resource.getString(R.string.dialog_cancel), (DialogInterface.OnClickListener) null);
        alertDialog.setButton2(
                resource.getString(R.string.dialog_ok), okListener);
        alertDialog.show();
    }

    /**
     * Created on the thread that builds the view, so these messages from the worker thread are
     * handled there.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SHOW_LOADING:
                activity.showProcessingDialog(true);
                break;
                
            case MSG_HIDE_LOADING:
                // Reset from the shared list before the loading dialog is hidden, so the deleted
                // row is gone when the dialog closes.
                adapter.setItems(AppContext.getInstance().themeList);
                // Cancels a show that is still pending, in case the work finished within 500 ms.
                removeMessages(MSG_SHOW_LOADING);
                activity.showProcessingDialog(false);
                break;
            }
        }
    };
}
