/*
 * Describes scheduled app messages and builds lists of them from two sources. buildFromResources
 * turns four parallel resource arrays into entries with an absolute time, taken from a stored base
 * time or the install time, and sorts them by when. loadDefaults reads an asset XML through
 * parseXml and gives every entry one interval chosen by a stored period index. PERIOD_MILLIS is
 * the time unit for both: one minute when debugging is enabled, one day otherwise. icon and
 * noClear are not parceled.
 */
package com.alnoto.nemo.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.util.PrefStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 应用消息的封装类
 *
 */
public class NotificationEntry implements Parcelable {

    public static final long MINUTE_MILLIS = 60000;
    public static final long HOUR_MILLIS = 3600000;
    public static final long DAY_MILLIS = 86400000;

    public static final String TAG_CONTENTS = "contents";
    public static final String TAG_PERIODS = "periods";
    public static final String TAG_ITEM = "item";
    public static final String TAG_ID = "id";
    public static final String TAG_TITLE = "title";
    public static final String TAG_MESSAGE = "message";

    public static final int FLAG_NONE  = 0;
    public static final int FLAG_FIRST = 1;
    public static final int FLAG_ALT = 1;

    public static final int FLAG_SECOND = 2;
    public static final int FLAG_THIRD = 4;
    public static final int FLAG_FOURTH = 8;
    public static final int FLAG_FIFTH = 16;

    /**
     * Unit for ids and period values: a minute when AppContext.debugEnabled is set, a day
     * otherwise.
     */
    public static final long PERIOD_MILLIS = AppContext.debugEnabled ? MINUTE_MILLIS : DAY_MILLIS;

    /**
     * Sorts by when, earliest first. It compares longs directly instead of subtracting and casting
     * to int.
     */
    public static final Comparator<NotificationEntry> ORDER_BY_WHEN = new Comparator() {

        @Override
        public int compare(Object object1, Object object2) {
            return compareByWhen((NotificationEntry)object1, (NotificationEntry)object2);
        }

        public final int compareByWhen(NotificationEntry ne1, NotificationEntry ne2) {
            return ne1.when < ne2.when ? -1 : (ne1.when == ne2.when ? 0 : 1);
        }
    };


    public static final Creator<NotificationEntry> CREATOR = new Creator() {

        @Override
        public Object createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newEntryArray(size);
        }

        public NotificationEntry readFromParcel(Parcel source) {

            NotificationEntry p = new NotificationEntry();

            p.id = source.readLong();
            p.when = source.readLong();
            // Booleans travel as ints, 1 for true and 0 for false, matching writeToParcel.
            p.hasIcon = (1 == source.readInt());
            p.title = source.readString();
            p.message = source.readString();
            p.priority = source.readInt();
            p.enabled = (1 == source.readInt());

            return p;
        }

        public NotificationEntry[] newEntryArray(int size) {
            return new NotificationEntry[size];
        }
    };

    public long                 id;
    public long                 when;
    public boolean              hasIcon;
    public Drawable             icon;
    public String               title;
    public String               message;
    public int                  priority;
    public boolean              enabled;
    public boolean              noClear;

    public NotificationEntry() {
    }

    /**
     * All four arrays must be non-empty and of equal length, or IllegalArgumentException is
     * thrown. The base time comes from pref_notification_base_time, falling back to the package's
     * first install time. If that lookup fails, an empty list is returned.
     */
    public static ArrayList<NotificationEntry> buildFromResources(int idsRes, int iconsRes, int titlesRes, int messagesRes) {

        ArrayList<NotificationEntry> result = new ArrayList<NotificationEntry>();
        Context context = AppContext.getApplication();
        Resources res = context.getResources();

        TypedArray tIDs = res.obtainTypedArray(idsRes);
        TypedArray tIcons = res.obtainTypedArray(iconsRes);
        TypedArray tTitles = res.obtainTypedArray(titlesRes);
        TypedArray tMessages = res.obtainTypedArray(messagesRes);

        int length = tIDs.length();
        if (length <= 0
                || length != tIcons.length()
                || length != tTitles.length()
                || length != tMessages.length())
            throw new IllegalArgumentException("Size of each array MUST be the same!");

        PrefStore ps = new PrefStore(context);
        long baseTime = ps.getLong("pref_notification_base_time", -1L);
        if (baseTime == -1) {
            long installTime;

            PackageManager manager = context.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                installTime = info.firstInstallTime;
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }
            baseTime = installTime;
        }

        // When 0 < index < length, the id at index − 1 becomes the zero point. That shifts every
        // entry so the one at index − 1 falls exactly at baseTime.
        int index = ps.getInt("pref_next_notification_index", 0);
        int minValue = 0;
        if (index > 0 && index < length) {
            minValue = tIDs.getInt(index - 1, 0);
        }

        for (int i = 0; i < length; i++) {
            NotificationEntry item = new NotificationEntry();
            // For example, ids 0, 3 and 7 with stored index 2 give minValue 3. With daily periods
            // the entries land at baseTime minus 3 days, at baseTime, and at baseTime plus 4 days.
            item.when = (tIDs.getInt(i, Integer.MAX_VALUE) - minValue) * PERIOD_MILLIS + baseTime;
            item.icon = tIcons.getDrawable(i);
            item.title = tTitles.getString(i);
            item.message = tMessages.getString(i);
            if (item.icon != null)
                item.hasIcon = true;

            result.add(item);
        }

        // The TypedArrays are released only after every value has been read; they must not be used
        // afterwards.
        tIDs.recycle();
        tIcons.recycle();
        tTitles.recycle();
        tMessages.recycle();

        Collections.sort(result, ORDER_BY_WHEN);
        return result;
    }

    /**
     * Returns null if the asset cannot be opened; otherwise it returns parseXml's list. The stream
     * is closed in finally either way.
     */
    public static final ArrayList<NotificationEntry> loadDefaults(Context context) {

        ArrayList<NotificationEntry> result = null;

        AssetManager assetMgr = context.getAssets();
        InputStream is = null;
        try {
            is = assetMgr.open("default_notifications.xml");
            result = parseXml(context, is);
        } catch (IOException e) {
            // ignore
        } finally {
            if (is != null) {
                try { is.close(); } catch (IOException e) {}
            }
        }

        return result;
    }

    /**
     * Expects a document with one contents element and one periods element, each holding item
     * children. On SAX, IO or parser-configuration errors it returns the entries built so far.
     */
    public static final ArrayList<NotificationEntry> parseXml(Context context, InputStream is) {

        ArrayList<NotificationEntry> result = new ArrayList<NotificationEntry>();

        try {
            DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = domFactory.newDocumentBuilder();
            Document doc = builder.parse(is);

            Element contentsRoot = (Element)doc.getElementsByTagName(TAG_CONTENTS).item(0);
            NodeList contentsNodes = contentsRoot.getElementsByTagName(TAG_ITEM);
            Element periodsRoot = (Element)doc.getElementsByTagName(TAG_PERIODS).item(0);
            NodeList periodsNodes = periodsRoot.getElementsByTagName(TAG_ITEM);

            int length = contentsNodes.getLength();
            int lengthOfPeriods = periodsNodes.getLength();

            PrefStore ps = new PrefStore(context);
            // The stored period index is clamped to the last period. For example, index 5 with
            // three periods uses index 2.
            int index = ps.getInt("pref_notification_period_index", 0);
            if (index > lengthOfPeriods - 1)
                index = lengthOfPeriods - 1;

            Element entry = (Element)periodsNodes.item(index);
            // The period text is a count of PERIOD_MILLIS units. For example, "7" means 7 days, or
            // 7 minutes when debugging.
            long interval = Long.parseLong(entry.getFirstChild().getNodeValue()) * PERIOD_MILLIS;

            for (int i = 0; i < length; i++) {
                Node node = contentsNodes.item(i);

                NodeList subNodes = node.getChildNodes();
                NotificationEntry item = new NotificationEntry();
                // Child tags match case-insensitively. Other nodes, such as whitespace text, are
                // ignored.
                for (int j = 0; j < subNodes.getLength(); j++) {
                    Node n = subNodes.item(j);
                    String tag = n.getNodeName();
                    if (tag.equalsIgnoreCase(TAG_ID)) {
                        item.id = Long.parseLong(n.getFirstChild().getNodeValue());
                    } else if (tag.equalsIgnoreCase(TAG_TITLE)) {
                        item.title = n.getFirstChild().getNodeValue();
                    } else if (tag.equalsIgnoreCase(TAG_MESSAGE)) {
                        item.message = n.getFirstChild().getNodeValue();
                    }
                }

                // Every entry gets the same when: the interval length itself, not an absolute time
                // as in buildFromResources.
                item.when = interval;
                result.add(item);
            }
        } catch (SAXException e) {
            // ignore
        } catch (IOException e) {
            // ignore
        } catch (ParserConfigurationException e) {
            // ignore
        }

        return result;
    }

    @Override
    public String toString() {
        return "NotificationEntry: id=" + id + " when:" + when + " title:" + title + " message:" + message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(when);
        dest.writeInt(hasIcon ? 1 : 0);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeInt(priority);
        dest.writeInt(enabled ? 1 : 0);
    }

    public static int getSchemaVersion() {
        return 3;
    }
}
