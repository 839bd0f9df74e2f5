/*
 * Loads phone contacts from the Android contacts provider and resolves each contact's custom
 * ringtone to a title and a file path. It also builds initials for ordering. Every loader runs
 * readFromCursor, then loadRingtone, then computeInitials on each item. loadRecentCalls builds on
 * loadContactByPhone, which builds on loadContactById. Lists are sorted with COMPARATOR: by call
 * count, then call duration, then initials. Parceling carries only the id, name and ringtone
 * fields.
 */
package com.alnoto.nemo.api;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.util.TrackQuery;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 本地联系人的封装类
 *
 */
public class EveContacts implements Parcelable {

    public static final String ACTION_CONTACT_UPDATE = "com.alnoto.ringexpert.contact.update";

    public static final Uri CONTACTS_URI = ContactsContract.Contacts.CONTENT_URI;

    /**
     * readFromCursor reads _ID, DISPLAY_NAME and CUSTOM_RINGTONE by column name, so the order of
     * this array does not matter.
     */
    public static final String[] PROJECTION = new String[]
            {
                BaseColumns._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.CUSTOM_RINGTONE,
                ContactsContract.Contacts.LAST_TIME_CONTACTED,
                ContactsContract.Contacts.HAS_PHONE_NUMBER
            };

    public static final Creator<EveContacts> CREATOR = new Creator() {

        @Override
        public Object createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newEntryArray(size);
        }

        public EveContacts readFromParcel(Parcel source) {

            EveContacts p = new EveContacts();

            // Must mirror writeToParcel. initials, callCount and callDuration are not carried, so
            // an unparceled contact has null initials and zero counts.
            p.contactId = source.readLong();
            p.displayName = source.readString();
            p.ringtoneName = source.readString();
            p.ringtoneUri = source.readString();
            p.ringtonePath = source.readString();

            return p;
        }

        public EveContacts[] newEntryArray(int size) {
            return new EveContacts[size];
        }
    };
    /**
     * Last tiebreak in COMPARATOR, used once both initials start on the same side of A–Z.
     */
    private static final Collator COLLATOR = AppContext.getCollator();
    public long contactId;
    public String displayName;
    public String initials;
    public String ringtoneName;
    public String ringtoneUri;
    public int callCount;
    public long callDuration;
    public String ringtonePath;

    public EveContacts() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(contactId);
        dest.writeString(displayName);
        dest.writeString(ringtoneName);
        dest.writeString(ringtoneUri);
        dest.writeString(ringtonePath);
    }

    /**
     * Queries only contacts with a phone number, most recently contacted first. The final order
     * comes from COMPARATOR, and since callCount and callDuration are zero here, that reduces to
     * the initials rules. A null cursor gives an empty list.
     */
    public static ArrayList<EveContacts> loadContacts(Context context) {
        ContentResolver cr = context.getContentResolver();

        Cursor c = cr.query(
                CONTACTS_URI, PROJECTION,
                ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1",
                null,
                ContactsContract.Contacts.LAST_TIME_CONTACTED + " desc"
                );

        ArrayList<EveContacts> result = new ArrayList<EveContacts>();
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    EveContacts item = new EveContacts();

                    item.readFromCursor(c);
                    item.loadRingtone(context);
                    item.computeInitials();
                    result.add(item);

                } while (c.moveToNext());
            }
            c.close();
        }

        Collections.sort(result, COMPARATOR);
        return result;
    }

    /**
     * Returns null when the query yields no cursor or no row. Otherwise it returns one fully
     * prepared contact with its ringtone and initials filled.
     */
    public static EveContacts loadContactById(Context context, long id) {

        ContentResolver cr = context.getContentResolver();
        EveContacts result = null;

        Cursor c = cr.query(
                CONTACTS_URI,
                PROJECTION,
                BaseColumns._ID + "=" + id,
                null, null
                );

        if (c != null) {
            if (c.moveToFirst()) {
                result = new EveContacts();
                result.readFromCursor(c);
                result.loadRingtone(context);
                result.computeInitials();
            }
            c.close();
        }
        return result;
    }

    /**
     * Resolves the number through the PhoneLookup filter URI and takes the first match's _ID. It
     * then reloads the full record with loadContactById, so each hit costs a second query. Returns
     * null when nothing matches.
     */
    public static EveContacts loadContactByPhone(Context context, String phoneNumber) {

        ContentResolver cr = context.getContentResolver();
        Uri u =Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor c = cr.query(
                u,
                new String[]
                        {
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup._ID
                                },
                null, null, null
                );

        EveContacts result = null;
        if (c != null) {
            if (c.moveToFirst()) {
                long id = c.getLong(c.getColumnIndex(ContactsContract.PhoneLookup._ID));
                result = loadContactById(context, id);
            }
            c.close();
        }

        return result;
    }

    /**
     * Walks call-log rows from the last 30 days and resolves each number to a contact. Rows whose
     * number matches no contact are skipped. Repeat calls are merged into one item per contactId.
     * The result is sorted with COMPARATOR.
     */
    public static ArrayList<EveContacts> loadRecentCalls(Context context) {
        ArrayList<EveContacts> result = new ArrayList<EveContacts>();
        ContentResolver cr = context.getContentResolver();
        long now = System.currentTimeMillis();
        // 2592000000 ms is 30 × 86,400,000 ms, which is 30 days.
        String selection = CallLog.Calls.DATE + ">" + (now - (2592000000L)); // 30天内
        String orderBy = CallLog.Calls.DEFAULT_SORT_ORDER;
        Cursor c = cr.query(
                CallLog.Calls.CONTENT_URI,
                new String[]
                        {
                CallLog.Calls.NUMBER,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.TYPE,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION
                                },
                selection,
                null, orderBy
                );

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    long duration = c.getLong(c.getColumnIndex(CallLog.Calls.DURATION));
                    String number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));

                    // Each call-log row costs one or two extra provider queries.
                    EveContacts contact = loadContactByPhone(context, number);
                    if (contact != null) {
                        contact.callDuration = duration;
                        contact.callCount = 1;

                        boolean found = false;
                        for (EveContacts itemInList : result) {
                            // Merges repeat calls by contact. For example, three calls of 60, 30
                            // and 10 seconds to one contact give callCount 3 and callDuration 100.
                            if (itemInList.contactId == contact.contactId) {
                                itemInList.callCount += contact.callCount;
                                itemInList.callDuration += contact.callDuration;
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            result.add(contact);
                            // The scan ends as soon as the 30th distinct contact is added. Later
                            // calls, even to contacts already in the list, are not counted.
                            if (result.size() >= 30)
                                break;
                        }
                    }
                } while (c.moveToNext());
            }
            c.close();
        }

        Collections.sort(result, EveContacts.COMPARATOR);
        return result;
    }

    /**
     * Expects a cursor positioned on a row that has the PROJECTION columns. ringtoneUri is null
     * when the contact has no custom ringtone.
     */
    private void readFromCursor(Cursor c) {

        contactId = c.getLong(c.getColumnIndex(BaseColumns._ID));
        displayName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        ringtoneUri = c.getString(c.getColumnIndex(ContactsContract.Contacts.CUSTOM_RINGTONE));
    }

    /**
     * When the ringtone cannot be resolved, or its file no longer exists, the label falls back to
     * "默认铃声" (default ringtone). ringtoneUri is cleared and ringtonePath is left unset.
     */
    private void loadRingtone(Context context) {

        RingWrapper rw = MusicUtils.getRingtoneInfo(context, ringtoneUri);
        if (rw == null) {
            ringtoneName = "默认铃声";
            ringtoneUri = null;
            return;
        }

        if (new File(rw.filePath).exists() == false) {
            ringtoneName = "默认铃声";
            ringtoneUri = null;
            return;
        }

        ringtoneName = rw.title;
        ringtonePath = rw.filePath;
    }

    /**
     * Concatenates the artist field of every Track that TrackQuery.query returns for displayName,
     * then upper-cases it. No tracks gives an empty string.
     */
    public void computeInitials() {
        TrackQuery ieq = TrackQuery.getInstance();
        ArrayList<TrackQuery.Track> infos = ieq.query(displayName);
        initials = "";
        for (TrackQuery.Track ti : infos) {
            initials += ti.artist;
        }
        initials = initials.toUpperCase();
    }

    @Override
    public String toString() {
        return initials + " " + displayName;
    }

    /**
     * Orders by higher callCount first, then longer callDuration. Next come non-empty initials
     * before empty ones, then initials starting with A–Z before others. Anything still tied goes
     * by COLLATOR.
     */
    public static final Comparator<EveContacts> COMPARATOR = new Comparator() {

        @Override
        public int compare(Object object1, Object object2) {
            return compareContacts((EveContacts) object1, (EveContacts) object2);
        }

        public final int compareContacts(EveContacts t1, EveContacts t2) {

            // First them by call counts in descending order.
            if (t1.callCount != t2.callCount) {
                // For example, counts 5 and 2 give 2 − 5 = −3, so the contact with 5 calls comes
                // first.
                return t2.callCount - t1.callCount;
            }

            // Second them by call durations in descending order.
            if (t1.callDuration != t2.callDuration) {
                // A negative value indicates t1 should come before t2.
                return (int) (t2.callDuration - t1.callDuration);
            }

            // Third them by their initials; a null string comes last.
            String ini1 = t1.initials;
            String ini2 = t2.initials;

            // Both empty gives 0. Only ini1 empty gives 1, placing t1 after t2. Only ini2 empty
            // gives −1.
            if (TextUtils.isEmpty(ini1) || TextUtils.isEmpty(ini2)) {
                return TextUtils.isEmpty(ini1) == TextUtils.isEmpty(ini2) ? 0 : TextUtils.isEmpty(ini1) ? 1 : -1;
            }

            // For example, "ZH" against "1A": Z lies in A–Z and 1 does not, so the result is −1
            // and "ZH" sorts first.
            if (ini1.charAt(0) <= 'Z' && ini1.charAt(0) >= 'A'
                    && (ini2.charAt(0) < 'A' || ini2.charAt(0) > 'Z')) {
                return -1;
            }

            if ((ini1.charAt(0) < 'A' || ini1.charAt(0) > 'Z')
                    && ini2.charAt(0) <= 'Z' && ini2.charAt(0) >= 'A') {
                return 1;
            }

            // Reached only when both initials start with a letter A–Z, or neither does.
            return COLLATOR.compare(ini1, ini2);
        }
    };
}
