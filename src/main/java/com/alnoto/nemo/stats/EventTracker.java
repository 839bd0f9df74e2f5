package com.alnoto.nemo.stats;

import android.app.Activity;

/**
 * Statistics of the single-ring screen: the same events as StatEvents.
 */
public class EventTracker {

    public static void trackAudition(Activity activity, String id, String category, String source) {
        StatEvents.trackAudition(activity, id, category, source);
    }
}
