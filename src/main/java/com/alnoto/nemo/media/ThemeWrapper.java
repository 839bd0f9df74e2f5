/*
 * Groups a named theme with up to three RingWrapper sounds for the ringtone, notification and
 * alarm roles; any role may stay null, and the no-argument constructor leaves all six fields null.
 */
package com.alnoto.nemo.media;

public class ThemeWrapper {
    public static String TAG = "ThemeWrapper";

    public RingWrapper ringtone = null;
    public RingWrapper notification = null;
    public RingWrapper alarm = null;

    public String name = null;
    public String description = null;
    public String label = null;

    public ThemeWrapper() {

    }

    public ThemeWrapper(String name, String description, String label, RingWrapper ringtone, RingWrapper notification, RingWrapper alarm) {
        this.name = name;
        this.description = description;
        this.label = label;
        this.ringtone = ringtone;
        this.notification = notification;
        this.alarm = alarm;
    }
}
