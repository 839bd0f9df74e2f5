/*
 * A panel for the ring box screen, inflated from the ringbox layout, that keeps three controls in
 * step with ring box state. A one-time tip stays hidden once its button is tapped, and that choice
 * is stored in preferences. The mode switch reads and writes the random or sequential mode on the
 * shared AppContext.ringBox. If that object is not ready yet, a handler polls every 200 ms until
 * it is. The call button reflects whether the ring box is already the call ringtone and whether it
 * holds any rings, and it is refreshed by a RingBoxManager listener.
 */
package com.alnoto.nemo.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alnoto.nemo.R;
import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.activity.EveBaseActivity;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.ringbox.RingBoxManager;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.PrefStore;
import com.alnoto.nemo.widget.CustomToast;
import com.alnoto.nemo.widget.EveSwitch;

import java.util.ArrayList;

public class EveRingBoxView extends LinearLayout {
    private static final String TAG = "EveRingBoxView";

    /**
     * Set by init() so that initRings() runs at most once per view.
     */
    private boolean initialized = false;

    private View rootView;
    private EveSwitch modeSwitch;
    private Button ringCallButton;

    private EveBaseActivity activity;

    public EveRingBoxView(Context context) {
        this(context, null);
    }

    public EveRingBoxView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an EveBaseActivity, or this cast throws; the activity is later used
        // for the processing dialog and toasts.
        activity = (EveBaseActivity) context;
        rootView = View.inflate(context, R.layout.ringbox, this);

        rootView.findViewById(R.id.ringBoxTipBtn).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rootView.findViewById(R.id.ringBoxTip).setVisibility(View.GONE);
                        markTipShown(context);
                    }
                });
        // The preference defaults to false, so the tip shows on first use and stays hidden once
        // markTipShown has stored true.
        if (shouldShowTip(context)) {
            rootView.findViewById(R.id.ringBoxTip).setVisibility(View.VISIBLE);
        }

        // 音序
        modeSwitch = (EveSwitch) rootView.findViewById(R.id.btnMode);
        // The switch is set before its checked-change listener is attached below, so this first
        // sync does not call saveMode. When the ring box is still null, the handler applies the
        // state later instead.
        if (AppContext.ringBox != null) {
            Logger.info(TAG, "EveRingBoxView RingExpert.mRingbox.mSetMode = "
                    + AppContext.ringBox.mode);
            modeSwitch.setChecked(AppContext.ringBox.mode == RingBoxManager.MODE_RANDOM);
        } else {
            syncHandler.sendEmptyMessageDelayed(MSG_CHECK_STATE, 200);
        }
        modeSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click only flips the checked state. Writing the mode and saving it happen in
                // the checked-change listener.
                modeSwitch.setChecked(!modeSwitch.isChecked());
            }
        });
        modeSwitch.setOnCheckedChangeListener(new EveSwitch.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                // With no ring box yet, the toggle changes only the switch and nothing is stored.
                if (AppContext.ringBox == null) {
                    return;
                }

                if (isChecked) {
                    AppContext.ringBox.mode = RingBoxManager.MODE_RANDOM;
                } else {
                    AppContext.ringBox.mode = RingBoxManager.MODE_SEQUENTIAL;
                }
                Logger.info(TAG, "EveRingBoxView onCheckedChanged = "
                        + AppContext.ringBox.mode);
                AppContext.ringBox.saveMode();
            }
        });

        ringCallButton = (Button) rootView.findViewById(R.id.btnRingCall);
        ringCallButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enabling the manager should fire onEnabledChanged, which runs updateRingCallBtn
                // and disables this button.
                RingBoxManager.getInstance(context).setEnabled(true);
                CustomToast.makeToast(activity, "铃声盒已设置为来电铃声",
                        Toast.LENGTH_LONG).show();
            }
        });

        // listen ring box change
        RingBoxManager.getInstance(context).addListener(
                new RingBoxManager.RingBoxListener() {

                    // Left empty because the button state depends only on the enabled flag and on
                    // whether any rings exist, and an update changes neither.
                    @Override
                    public void onRingUpdated(RingBoxManager manager,
                                              RingWrapper ringWrapper) {
                    }

                    @Override
                    public void onRingRemoved(RingBoxManager manager,
                                              RingWrapper ringWrapper) {
                        updateRingCallBtn();
                    }

                    @Override
                    public void onRingAdded(RingBoxManager manager,
                                            RingWrapper ringWrapper) {
                        Logger.info(TAG, "onRingAdd");
                        updateRingCallBtn();
                    }

                    @Override
                    public void onEnabledChanged(RingBoxManager manager,
                                                 boolean enabled) {
                        Logger.info(TAG, "onEnable:" + enabled);
                        updateRingCallBtn();
                    }
                });
        updateRingCallBtn();
    }

    private static final int MSG_CHECK_STATE = 0;

    /**
     * Makes showListLoading act only on its first call. The dialog it opens is closed by the
     * handler once the ring box appears.
     */
    private boolean loadingShown = false;

    public void showListLoading() {
        if (loadingShown) {
            return;
        }

        loadingShown = true;

        if (AppContext.ringBox == null) {
            activity.showProcessing(true, true).setMessage("铃声盒列表正在初始化中...");
        }
    }

    public void cancelSync() {
        // Stops any pending poll; without this the handler keeps re-posting every 200 ms while
        // AppContext.ringBox stays null.
        syncHandler.removeMessages(MSG_CHECK_STATE);
    }

    // polls until the ring box is available, then syncs the mode switch
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CHECK_STATE) {
                // Clears any other queued check so that only one poll is ever pending.
                removeMessages(MSG_CHECK_STATE);
                if (AppContext.ringBox == null) {
                    sendEmptyMessageDelayed(MSG_CHECK_STATE, 200);
                } else {
                    // Closes the loading dialog that showListLoading may have opened, then applies
                    // the stored mode to the switch.
                    activity.showProcessingDialog(false);
                    modeSwitch.setChecked(AppContext.ringBox.mode == RingBoxManager.MODE_RANDOM);
                }
            }
        }
    };

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

    }

    public void init() {
        if (initialized) {
            return;
        }

        // initialized is set only after initRings returns, so if initRings throws, a later init()
        // call tries again.
        RingBoxManager.getInstance(activity).initRings();
        updateRingCallBtn();
        initialized = true;
    }

    /**
     * The button has three outcomes. If the ring box is enabled, the button is disabled and shows
     * its already-set text. If it is not enabled and holds rings, for example 3, the button is
     * enabled. If it is not enabled and holds 0 rings, the button is disabled with the set text.
     */
    public void updateRingCallBtn() {
        RingBoxManager ringBox = RingBoxManager.getInstance(activity);
        if (ringBox.isEnabled()) {
            ringCallButton.setEnabled(false);
            ringCallButton.setText("已设置为来电铃声");
        } else {
            ArrayList<RingWrapper> rings = ringBox.getRings();
            Logger.info(TAG, "updateRingCallBtn: rings.size=" + rings.size());
            if (rings != null && rings.size() != 0) {
                ringCallButton.setText("设置为来电铃声");
                ringCallButton.setEnabled(true);
            } else {
                ringCallButton.setEnabled(false);
                ringCallButton.setText("设置为来电铃声");
            }
        }
    }

    private boolean shouldShowTip(Context context) {
        return !new PrefStore(context).getBoolean("key_ringbox_tip_showed", false);
    }

    private void markTipShown(Context context) {
        // commit() writes synchronously, so the flag is saved before the tip could be shown again.
        new PrefStore(context).putBoolean("key_ringbox_tip_showed", true).commit();
    }
}
