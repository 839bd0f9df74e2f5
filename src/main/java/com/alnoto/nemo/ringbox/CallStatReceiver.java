/*
 * Watches call broadcasts to decide when the ring box should rotate to its next ringtone. An
 * outgoing call clears a persisted incoming-call flag, a ringing state sets it, and an idle state
 * with the flag set asks the shared RingBoxManager to play the next ring if the box is enabled.
 * The flag is kept in preferences because it must carry across separate broadcasts.
 */
package com.alnoto.nemo.ringbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.util.Logger;

public class CallStatReceiver extends BroadcastReceiver {
    private static final String TAG = "CallStatReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Every other action falls through to the call-state branch, which reads the state from
        // TelephonyManager rather than from the intent.
        if (intent.getAction().equals(
                "android.intent.action.NEW_OUTGOING_CALL")) {
            // Clearing the flag here means the IDLE that follows an outgoing call does not rotate
            // the ringtone.
            RingBoxManager.setIncomingCallEnabled(context, false);
            String phoneNum = intent
                    .getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            Logger.info(TAG, "call OUT:" + phoneNum);
        } else {
            // listen phone state
            TelephonyManager telephony = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            switch (telephony.getCallState()) {
            case TelephonyManager.CALL_STATE_RINGING:
                RingBoxManager.setIncomingCallEnabled(context, true);
                String incomingNum = intent
                        .getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                Logger.info(TAG, "RINGING :" + incomingNum);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Logger.info(TAG, "incoming ACCEPT :");
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // an incoming call has ended: move on to the next ring
                if(RingBoxManager.isIncomingCallEnabled(context)) {
                    Logger.info(TAG, "incoming IDLE");
                    RingBoxManager rm = RingBoxManager.getInstance(AppContext.getApplication());
                    if (rm.isEnabled()) {
                        rm.playNextRing(false);
                    }
                }
                break;
            }
        }
    }
}
