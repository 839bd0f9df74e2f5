/*
 * Holds one catalog item (a category, singer list, song list, song, search entry or uploaded ring,
 * per its kind) and moves it between JSON replies, Android Parcels, SQLite rows and local file
 * names. The static parsers parseCategoryArray and parseSongArray build new entries from a JSON
 * array and append them to the caller's list. They also update a referral or header entry that
 * describes the page being loaded, such as its paging and flags. The string type is turned into
 * the integer kind through toKindCode, and kind then drives filtering and later checks.
 * writeToParcel and readFromParcel must keep the same field order, and each cursor reader must use
 * the same column constants as its ContentValues writer.
 */
package com.alnoto.nemo.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.api.http.SafeJsonObject;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.TrackQuery;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable data holder: fields are public and also reachable through getters and setters, so the
 * parsers write them directly.
 */
public class EveCategoryEntry implements Parcelable {
    public String id;
    public String shortName;
    public String name;
    public String desc;
    public String type;
    /**
     * -1 (INVALID) means the kind is not resolved yet, and resolveKind then derives it from type;
     * other values are the KIND_ constants returned by toKindCode.
     */
    public int kind;
    /**
     * Bit field tested by the isBitNFlag helpers; parseCategoryArray fills it on a referral from
     * the listtype key, and parseSongArray replaces it with FLAG_TWO.
     */
    public int flags;
    public boolean image;
    public String format;
	public String extraInfo;
	public String extraText;
	public String fileKey;
	public String singer;
	public String prefix;
    /**
     * 1-based page index kept on a referral entry and overwritten from the page key of each parsed
     * reply.
     */
    public int page;
    public int priority;
    public boolean hasNextPage = false;
    public boolean locked;
    public boolean advertised;
    public String subscribeDate;
    public String validDate;
    public int duration;
    public String resourceId;
    public String url;
    public String fileUrl;
    public boolean local;
    public String localPath;
    public String alias = null;
    /**
     * Stays -1 until a parser sets it; the list parsers fall back to 200 and the JSON constructor
     * to 2000 when the reply has no price.
     */
    public int price = -1;
    public int sourceType = 0;
    public int sequenceNum = 0;
    /**
     * Parceled as a length followed by the values, so the reader can allocate an array of that
     * length before filling it.
     */
    public long[] idList = new long[1];
    public String weeklyNum;
    public String weeklyYd;
    public String parentId;
    public String opMusicId;
    public String ringFileUrl;
    public int provider;
    public String contentId;
    public long ringId;
    public String authorUuid;
    public int authorFlagId;
    public String authorNickname;
    public String status;
    public String categoryName;
    public String checkDesc;
    public String uploadTime;
    public String authorIcon;
    public boolean categoryHot;
    public String listImageUrl;
    public int fileSize;
    public int iconId;
    public int downloadTimes;
    public int hotKeyFlag;
    public boolean newFlag;
    public int categoryId = -1;

    /**
     * Set only by parseCategoryArray from a subCatList array, and not parceled, so it is lost
     * across writeToParcel and readFromParcel.
     */
    public ArrayList<EveCategoryEntry> subCategories;

    /**
     * Returned by isReady.
     */
    public boolean loaded = false;
    public boolean pending;
    public int retryCount = 0;
    public int failCount = 0;
    
    private static final String TAG = "EveCategoryEntry";

    public static final int INVALID = -1;

    // query type
	public static final int KIND_CATEGORY = 0;
	public static final int KIND_SINGERLIST = 2;
    public static final int KIND_SONGLIST = 3;
    public static final int KIND_SONG = 4;
    public static final int KIND_SEARCH = 5;
    public static final int KIND_SIX = 6;
    public static final int KIND_SEVEN = 7;
    public static final int KIND_UPLOAD_RING = 8;
    
    public static final int FLAG_ONE = 0x01;
    public static final int FLAG_TWO = 0x02;
    public static final int FLAG_FOUR = 0x04;
    public static final int FLAG_EIGHT = 0x08;
    public static final int FLAG_SIXTEEN = 0x10;
    public static final int FLAG_THIRTY_TWO = 0x20;
    public static final int FLAG_SIXTY_FOUR = 0x40;
    public static final int FLAG_ONE_TWENTY_EIGHT = 0x80;
    
    public static final String UNKNOWN_VALUE = "unknown";

    public static final int PROVIDER_CM = 1;
    public static final int PROVIDER_CU = 2;
    public static final int PROVIDER_CT = 3;
    
    // construction
    public EveCategoryEntry() {
        // Starts with kind -1 and page 1: the unresolved kind that resolveKind recognises and the
        // first page for paging.
        this.id = null;
        this.name = null;
        this.desc = null;
        this.singer = null;
        this.image = false;
        this.categoryHot = false;
        this.format = null;
        this.type = null;
        this.kind = -1;
        this.fileKey = null;
        this.flags = 0;
        this.page = 1;
        this.hasNextPage = false;
    }

    /**
     * Builds a song entry from a subscription record: the id is the caller's number as text, price
     * falls back to 2000, kind is KIND_SONG, and provider is fixed at 2, the value of PROVIDER_CU.
     */
    public EveCategoryEntry(JSONObject jsonEntry, long id) {
        this.id = "" + id;
        this.opMusicId = SafeJsonObject.stringOrDefault(jsonEntry, "ringID", null);
        this.name = SafeJsonObject.stringOrDefault(jsonEntry, "ringName", null);
        this.price = SafeJsonObject.intOrDefault(jsonEntry, "ringPrice", 2000);
        this.singer = SafeJsonObject.stringOrDefault(jsonEntry, "ringSinger", null);
        this.subscribeDate = SafeJsonObject.stringOrDefault(jsonEntry, "subcribeDate", null);
        this.validDate = SafeJsonObject.stringOrDefault(jsonEntry, "validDate", null);
        this.local = false;
        this.desc = null;
        this.image = false;
        this.categoryHot = false;
        this.format = null;
        this.type = "song";
        this.kind = KIND_SONG;
        this.fileKey = null;
        this.flags = 0;
        this.page = 1;
        this.hasNextPage = false;
        this.provider = 2;
    }

    /**
     * Copies six fields from a RingWrapper; every other field keeps its Java or initializer
     * default, so kind is 0 (KIND_CATEGORY) and page is 0 here, unlike the no-argument
     * constructor, which sets -1 and 1.
     */
    public EveCategoryEntry(RingWrapper aRing) {
        this.id = String.format("%d", aRing.rowId);
        this.name = aRing.title;
        this.singer = aRing.artist;
        this.ringId = aRing.mediaStoreId;
        this.opMusicId = aRing.subtitle;
        this.provider = aRing.categoryType;
    }

    // Parcelable Interface

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * Writes fields in a fixed order that readFromParcel reads back one for one; adding, removing
     * or reordering a write without the matching read shifts every later value. Booleans go as 1
     * or 0. Fields not written here, such as price, priority, locked, localPath and subCategories,
     * come back with constructor defaults.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(opMusicId);
        out.writeString(resourceId);
        out.writeString(contentId);
        out.writeString(type);
        out.writeInt(kind);
        out.writeString(shortName);
        out.writeString(name);
        out.writeString(desc);
        out.writeString(singer);
        out.writeString(fileUrl);
        out.writeInt(image ? 1 : 0);
        out.writeString(format);
        out.writeString(extraInfo);
        out.writeString(fileKey);
        out.writeInt(this.flags);
        out.writeInt(page);
        out.writeInt(hasNextPage ? 1 : 0);
        out.writeInt(advertised ? 1 : 0);
        out.writeInt(duration);
        out.writeInt(fileSize);
        out.writeInt(iconId);
        out.writeInt(downloadTimes);
        out.writeInt(sourceType);

        // The count is written separately so the reader can size the array before calling
        // readLongArray, which fills an existing array instead of creating one.
        out.writeInt(idList.length);
        out.writeLongArray(idList);

        out.writeString(weeklyNum);
        out.writeString(weeklyYd);
        out.writeString(parentId);
        out.writeInt(sequenceNum);
        out.writeString(ringFileUrl);
        out.writeInt(provider);
        out.writeString(url);
        out.writeString(authorUuid);
        out.writeInt(authorFlagId);
        out.writeString(authorNickname);
        out.writeString(status);
        out.writeString(categoryName);
        out.writeString(checkDesc);
        out.writeString(uploadTime);
        out.writeString(authorIcon);
        out.writeInt(categoryHot ?  1 : 0);
        out.writeString(extraText);
        out.writeString(listImageUrl);
        out.writeInt(hotKeyFlag);
    }

    /**
     * Android looks up this static field by the exact name CREATOR to rebuild entries from a
     * Parcel.
     */
    public static final Parcelable.Creator<EveCategoryEntry> CREATOR
    = new Parcelable.Creator<EveCategoryEntry>() {
        public EveCategoryEntry createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public EveCategoryEntry[] newArray(int size) {
            return newEntryArray(size);
        }
    };

    private static EveCategoryEntry readFromParcel(Parcel in) {
        // Starts from the no-argument constructor, so any field not read below keeps that
        // constructor's defaults.
        EveCategoryEntry entry = new EveCategoryEntry();

        entry.id = in.readString();
        entry.opMusicId = in.readString();
        entry.resourceId = in.readString();
        entry.contentId = in.readString();
        entry.type = in.readString();
        entry.kind = in.readInt();
        entry.shortName = in.readString();
        entry.name = in.readString();
        entry.desc = in.readString();
        entry.singer = in.readString();
        entry.fileUrl = in.readString();
        entry.image = in.readInt() == 1;
        entry.format = in.readString();
        entry.extraInfo = in.readString();
        entry.fileKey = in.readString();
        entry.flags = in.readInt();
        entry.page = in.readInt();
        entry.hasNextPage = in.readInt() == 1;
        entry.advertised = in.readInt() == 1;
        entry.duration = in.readInt();
        entry.fileSize = in.readInt();
        entry.iconId = in.readInt();
        entry.downloadTimes = in.readInt();
        entry.sourceType = in.readInt();

        // Must mirror the two idList writes in writeToParcel: first the count, then the array.
        final int idListLength = in.readInt();
        entry.idList = new long[idListLength];
        in.readLongArray(entry.idList);

        entry.weeklyNum = in.readString();
        entry.weeklyYd = in.readString();
        entry.parentId = in.readString();
        entry.sequenceNum = in.readInt();
        entry.ringFileUrl = in.readString();
        entry.provider = in.readInt();
        entry.url = in.readString();
        entry.authorUuid = in.readString();
        entry.authorFlagId = in.readInt();
        entry.authorNickname = in.readString();
        entry.status = in.readString();
        entry.categoryName = in.readString();
        entry.checkDesc = in.readString();
        entry.uploadTime = in.readString();
        entry.authorIcon = in.readString();
        entry.categoryHot = in.readInt() == 1;
        entry.extraText = in.readString();
        entry.listImageUrl = in.readString();
        entry.hotKeyFlag = in.readInt();
        return entry;
    }

    private static EveCategoryEntry[] newEntryArray(int size) {
        return new EveCategoryEntry[size];
    }

    // JSON parsing

    public static boolean parseSongArray(JSONArray aJsonArray,
                                         JSONObject aJsonObject,
                                         ArrayList<EveCategoryEntry> aList, EveCategoryEntry entry) {
        // Returns true only when the whole array was walked without a JSONException; on failure,
        // items added before the bad element stay in aList and the header changes stay in entry.
        boolean result = false;
        try {
            // The optional entry is the list header: its id, url and validDate are replaced, its
            // name keeps its old value when billboard_name is absent, and flags becomes FLAG_TWO,
            // dropping any other bits.
            if (entry != null) {
                entry.id = SafeJsonObject.stringOrDefault(aJsonObject, "billboard_id", null);
                entry.name = SafeJsonObject.stringOrDefault(aJsonObject, "billboard_name", entry.name);
                entry.url = SafeJsonObject.stringOrDefault(aJsonObject, "image_url", null);
                entry.validDate = SafeJsonObject.stringOrDefault(aJsonObject, "invalidate_date", null);
                entry.flags = EveCategoryEntry.FLAG_TWO;
            }
            
            for (int j = 0; j < aJsonArray.length(); j++) {
                JSONObject jsonObject = aJsonArray.getJSONObject(j);

                EveCategoryEntry categoryEntry = new EveCategoryEntry();
                categoryEntry.id = SafeJsonObject.stringOrDefault(jsonObject, "id", null);
                categoryEntry.opMusicId = SafeJsonObject.stringOrDefault(jsonObject, "crbt_id", "");
                // An item without id uses the crbt_id value instead, and that value defaults to an
                // empty string.
                if (categoryEntry.id == null) categoryEntry.id = categoryEntry.opMusicId;
                categoryEntry.resourceId = SafeJsonObject.stringOrDefault(jsonObject, "resource_id", "");
                categoryEntry.contentId = SafeJsonObject.stringOrDefault(jsonObject, "content_id", null);

                categoryEntry.name = SafeJsonObject.stringOrDefault(jsonObject, "song_name", null);
                categoryEntry.singer = SafeJsonObject.stringOrDefault(jsonObject, "singer_name", null);
                categoryEntry.fileUrl = SafeJsonObject.stringOrDefault(jsonObject, "file_url", null);
                categoryEntry.url = categoryEntry.fileUrl; // what a ring's listen button plays (RingWrapper reads url)
                categoryEntry.format = SafeJsonObject.stringOrDefault(jsonObject, "file_format", null);

                categoryEntry.price = SafeJsonObject.intOrDefault(jsonObject, "price", 200);
                categoryEntry.validDate = SafeJsonObject.stringOrDefault(jsonObject, "invalidity_date", null);

                // Every item here is a song, so toKindCode gives KIND_SONG (4).
                categoryEntry.type = "song";
                if (categoryEntry.type.equalsIgnoreCase("singer")) {
                    categoryEntry.type = "singerlist";
                } else if (categoryEntry.type.equalsIgnoreCase("album")) {
                    categoryEntry.type = "albumlist";
                }

                categoryEntry.kind = EveCategoryEntry.toKindCode(categoryEntry.type);

                // In restricted mode, items whose opMusicId is empty or missing are dropped before
                // being added.
                if (AppContext.restrictedMode && !categoryEntry.hasOpMusicId()) {
                    continue;
                }
                categoryEntry.kind = EveCategoryEntry.toKindCode(categoryEntry.type);
                categoryEntry.desc = SafeJsonObject.stringOrDefault(jsonObject, "desc", null);

                // When desc is absent, the singer name is used instead.
                if (categoryEntry.desc == null && categoryEntry.singer != null) {
                    categoryEntry.desc = categoryEntry.singer;
                }

                aList.add(categoryEntry);
            }

            result = true;
        } catch (JSONException e) {
            Logger.error(TAG, "ParseJsonArray,error message is " + e.getLocalizedMessage());
        }

        return result;
    }
    
    public static boolean parseCategoryArray(JSONArray aJsonArray,
                                             JSONObject aJsonObject,
                                             ArrayList<EveCategoryEntry> aList, EveCategoryEntry aReferral) {
        // Returns true only when every element was read without a JSONException; on failure,
        // entries added so far remain in aList and any changes already made to aReferral stay.
        boolean result = false;
        try {
            String urlHost = SafeJsonObject.stringOrDefault(aJsonObject, "urlhost", "");
            
            // The referral describes the page being loaded; each absent key keeps the referral's
            // current value, and the boolean keys are read as ints where only 1 counts as true.
            if (aReferral != null) {
                aReferral.hasNextPage = SafeJsonObject.intOrDefault(aJsonObject, "nextpage",
                        aReferral.hasNextPage ? 1 : 0) == 1;
                aReferral.page = SafeJsonObject.intOrDefault(aJsonObject, "page", aReferral.page);
                aReferral.flags = SafeJsonObject.intOrDefault(aJsonObject, "listtype", aReferral.flags);
                aReferral.name = SafeJsonObject.stringOrDefault(aJsonObject, "name", aReferral.name);
                aReferral.desc = SafeJsonObject.stringOrDefault(aJsonObject, "desc", aReferral.desc);
                aReferral.singer = SafeJsonObject.stringOrDefault(aJsonObject, "singer", aReferral.singer);
                aReferral.advertised = SafeJsonObject.intOrDefault(aJsonObject, "adv",
                        aReferral.advertised ? 1 : 0) == 1;
                // id and listImageUrl are filled only while still null, so a later page does not
                // replace them.
                if (aReferral.id == null) {
                    aReferral.id = SafeJsonObject.stringOrDefault(aJsonObject, "id", null);
                }
                if (aReferral.listImageUrl == null) {
                    aReferral.listImageUrl = SafeJsonObject.stringOrDefault(aJsonObject, "listImageUrl", null);
                    if (!TextUtils.isEmpty(aReferral.listImageUrl) && !aReferral.listImageUrl.contains("http://")) {
                        aReferral.listImageUrl = urlHost + "/" + aReferral.listImageUrl;
                    }
                }
            }
            
            // Page-level content_ defaults apply to every item that omits its own type, singer,
            // image or format.
            final String defaultType = SafeJsonObject.stringOrDefault(aJsonObject,
                    "content_type", null);
            final String defaultSinger = SafeJsonObject.stringOrDefault(aJsonObject,
                    "content_singer", null);
            final int defaultImage = SafeJsonObject.intOrDefault(aJsonObject,
                    "content_image", 0);
            final String defaultFormat = SafeJsonObject.stringOrDefault(aJsonObject,
                    "content_format", "jpg");
            // Bit 0x80 on the referral marks a page whose items are kept even without an id.
            boolean ringDetailPage = (aReferral != null && (aReferral.flags & FLAG_ONE_TWENTY_EIGHT) != 0);

            for (int j = 0; j < aJsonArray.length(); j++) {
                JSONObject jsonObject = aJsonArray.getJSONObject(j);
                
                EveCategoryEntry categoryEntry = new EveCategoryEntry();
                categoryEntry.id = SafeJsonObject.stringOrDefault(jsonObject, "id", null);
                categoryEntry.opMusicId = SafeJsonObject.stringOrDefault(jsonObject, "opmusicid",
                        "");
                categoryEntry.authorUuid = SafeJsonObject.stringOrDefault(jsonObject, "authorMemberUuid", null);
                categoryEntry.authorIcon = SafeJsonObject.stringOrDefault(jsonObject, "authorIcon", null);
                categoryEntry.resourceId = SafeJsonObject.stringOrDefault(jsonObject, "vipOpmusicid",
                        "");
				categoryEntry.contentId = SafeJsonObject.stringOrDefault(jsonObject, "cuMusicCode", null);
				categoryEntry.provider = providerFromCode(SafeJsonObject.stringOrDefault(jsonObject, "provider", ""));
                categoryEntry.authorFlagId = SafeJsonObject.intOrDefault(jsonObject, "authorFlagId", 0);
                categoryEntry.categoryName = SafeJsonObject.stringOrDefault(jsonObject, "categoryName", null);

                categoryEntry.duration = SafeJsonObject.intOrDefault(jsonObject, "duration", 0);
                categoryEntry.fileSize = SafeJsonObject.intOrDefault(jsonObject, "filesize", 0);
                categoryEntry.price = SafeJsonObject.intOrDefault(jsonObject, "price", 200);
                categoryEntry.validDate = SafeJsonObject.stringOrDefault(jsonObject, "expire", null);

                categoryEntry.name = SafeJsonObject.stringOrDefault(jsonObject, "name", null);
                if (TextUtils.isEmpty(categoryEntry.name)) {
                    categoryEntry.name = SafeJsonObject.stringOrDefault(jsonObject, "musicName", null);
                }

                categoryEntry.type = SafeJsonObject.stringOrDefault(jsonObject, "type", null);
                categoryEntry.iconId = SafeJsonObject.intOrDefault(jsonObject, "iconid", -1);
                categoryEntry.hotKeyFlag = SafeJsonObject.intOrDefault(jsonObject, "hotKeyFlag", 0);
                categoryEntry.downloadTimes = SafeJsonObject.intOrDefault(jsonObject, "dltimes", 0);
                categoryEntry.weeklyNum = SafeJsonObject.stringOrDefault(jsonObject, "weeklynum", "");
                categoryEntry.weeklyYd = SafeJsonObject.stringOrDefault(jsonObject, "weeklyyd", "");
                categoryEntry.url = SafeJsonObject.stringOrDefault(jsonObject, "url", null);
                if (!TextUtils.isEmpty(categoryEntry.url) && !categoryEntry.url.contains("http://")) {
                    categoryEntry.url = urlHost + "/" + categoryEntry.url;
                }
                categoryEntry.fileUrl = SafeJsonObject.stringOrDefault(jsonObject, "fileurl", null);
				if (TextUtils.isEmpty(categoryEntry.fileUrl)) {
					categoryEntry.fileUrl = SafeJsonObject.stringOrDefault(jsonObject, "fileUrl", null);
				}
                if (!TextUtils.isEmpty(categoryEntry.fileUrl) && !categoryEntry.fileUrl.contains("http://")) {
                    categoryEntry.fileUrl = urlHost + "/" + categoryEntry.fileUrl;
                }

                // type falls back to the page default, then singer and album are renamed;
                // toKindCode has no mapping for "albumlist", so such items get kind -1.
                if (categoryEntry.type == null) {
                    categoryEntry.type = defaultType;
                }
                if ("singer".equalsIgnoreCase(categoryEntry.type)) {
                    categoryEntry.type = "singerlist";
                } else if ("album".equalsIgnoreCase(categoryEntry.type)) {
                    categoryEntry.type = "albumlist";
                }
                
                categoryEntry.kind = EveCategoryEntry.toKindCode(categoryEntry.type);

                // Drops an item when its id is missing (except on a 0x80 page), when name or type
                // is missing, or when type maps to no kind.
                if ((!ringDetailPage && categoryEntry.id == null) ||
                        categoryEntry.name == null ||
                        categoryEntry.type == null ||
                        categoryEntry.kind == -1) {
                    continue;
                }
                
                // Uploaded rings also keep the resolved fileUrl as ringFileUrl.
                if (categoryEntry.kind == KIND_UPLOAD_RING) {
                    categoryEntry.ringFileUrl = categoryEntry.fileUrl;
                }

                // For the two listed channel ids, items whose name contains the listed text are
                // skipped.
                if (AppContext.channelId.equals("NEMO_ANZHI") || AppContext.channelId.equals("NEMO_GOOGLE")) {
                    if (categoryEntry.name.contains("好声音")) continue;
                }
                
                if (AppContext.restrictedMode && !categoryEntry.hasOpMusicId()) {
                    continue;
                }
                categoryEntry.kind = EveCategoryEntry.toKindCode(categoryEntry.type);
                // The fields below are set only for items that passed every filter; image is true
                // only when the item's value, or the page's content_image default, equals 1.
                categoryEntry.image = SafeJsonObject.intOrDefault(jsonObject, "image", defaultImage) == 1;
                categoryEntry.categoryHot = SafeJsonObject.intOrDefault(jsonObject, "categoryHot", 0) == 1;
                categoryEntry.format = SafeJsonObject.stringOrDefault(jsonObject, "format", defaultFormat);
                categoryEntry.singer = SafeJsonObject.stringOrDefault(jsonObject, "singer", defaultSinger);
                categoryEntry.authorNickname = SafeJsonObject.stringOrDefault(jsonObject, "authorNickname", null);


                categoryEntry.desc = SafeJsonObject.stringOrDefault(jsonObject, "desc", null);
                categoryEntry.checkDesc = SafeJsonObject.stringOrDefault(jsonObject, "checkDesc", null);
                categoryEntry.status = SafeJsonObject.stringOrDefault(jsonObject, "status", null);
                categoryEntry.uploadTime = SafeJsonObject.stringOrDefault(jsonObject, "uploadTime", null);
                if (categoryEntry.desc == null && categoryEntry.singer != null) {
                    categoryEntry.desc = categoryEntry.singer;
                }

                // Children record the referral's id as parentId, or its shortName when that id is
                // null.
                if (aReferral != null) {
                    categoryEntry.parentId = (aReferral.id != null) ? aReferral.id : aReferral.shortName;
                }

                // Sub-categories skip the filters above: image is true exactly when url is
                // non-empty after host prefixing, and kind may stay -1.
                if (SafeJsonObject.stringOrDefault(jsonObject, "subCatList", null) != null) {
                    JSONArray subCatArray = jsonObject.getJSONArray("subCatList");

                    if (subCatArray != null) {
                        categoryEntry.subCategories = new ArrayList<EveCategoryEntry>();

                        for (int k = 0; k < subCatArray.length(); k++) {
                            final EveCategoryEntry cuc = new EveCategoryEntry();
                            JSONObject subCatObject = subCatArray.getJSONObject(k);
                            cuc.id = SafeJsonObject.stringOrDefault(subCatObject, "id", null);
                            cuc.name = SafeJsonObject.stringOrDefault(subCatObject, "name", null);
                            cuc.url = SafeJsonObject.stringOrDefault(subCatObject, "url", null);
                            if (!TextUtils.isEmpty(cuc.url) && !cuc.url.contains("http://")) {
                                cuc.url = urlHost + "/" + cuc.url;
                            }
                            cuc.format = SafeJsonObject.stringOrDefault(subCatObject, "format", defaultFormat);
                            cuc.desc = SafeJsonObject.stringOrDefault(subCatObject, "desc", null);
                            cuc.type = SafeJsonObject.stringOrDefault(subCatObject, "type", null);
                            cuc.image = !TextUtils.isEmpty(cuc.url);
                            cuc.categoryHot = SafeJsonObject.intOrDefault(subCatObject, "categoryHot", 0) == 1;
                            cuc.kind = EveCategoryEntry.toKindCode(cuc.type);

                            categoryEntry.subCategories.add(cuc);
                        }
                    }
                }

				// Only items that passed every filter reach the list, in array order.
				aList.add(categoryEntry);
            }

            result = true;
        } catch (JSONException e) {
            Logger.error(TAG, "ParseJsonArray,error message is " + e.getLocalizedMessage());
        }

        return result;
    }
    
    /**
     * TYPE_ONE and TYPE_THREE hold the same values as PROVIDER_CM and PROVIDER_CT, and
     * providerFromCode returns them.
     */
    public static final int TYPE_CATEGORY_ZERO = 0;
    public static final int TYPE_ONE = 1;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_FOUR = 4;
    public static final int TYPE_FIFTY = 50;

    /**
     * Case-insensitive mapping: "cu" gives 2 and "ct" gives 3, while "cm", null, empty or any
     * other code gives 1.
     */
    public static int providerFromCode(String aCode) {
        if (aCode == null || TextUtils.isEmpty(aCode)) return TYPE_ONE;
        if (aCode.equalsIgnoreCase("cm")) return TYPE_ONE;
        if (aCode.equalsIgnoreCase("cu")) return PROVIDER_CU;
        if (aCode.equalsIgnoreCase("ct")) return TYPE_THREE;
        return TYPE_ONE;
    }

    /**
     * On success fills id, name, counts, type, kind, image, format, singer and desc, and returns
     * true. When id or name is missing it returns false early: the fields read so far are already
     * overwritten, and kind, image, format, singer and desc stay unchanged. type defaults to
     * "song".
     */
    public boolean parseFromJson(JSONObject categoryObject) {
        this.id = SafeJsonObject.stringOrDefault(categoryObject, "id", null);
        this.opMusicId = SafeJsonObject.stringOrDefault(categoryObject, "opmusicid", null);
        this.duration = SafeJsonObject.intOrDefault(categoryObject, "duration", 0);
        this.fileSize = SafeJsonObject.intOrDefault(categoryObject, "filesize", 0);
                        
        this.name = SafeJsonObject.stringOrDefault(categoryObject, "name", null);
        this.type = SafeJsonObject.stringOrDefault(categoryObject, "type", "song");
        
        this.iconId = SafeJsonObject.intOrDefault(categoryObject, "iconid", -1);
        this.hotKeyFlag = SafeJsonObject.intOrDefault(categoryObject, "hotKeyFlag", 0);
        this.downloadTimes = SafeJsonObject.intOrDefault(categoryObject, "dltimes", 0);

        // Applies the same singer and album renames as the list parsers.
        if (this.type.equalsIgnoreCase("singer")) {
            this.type = "singerlist";
        } else if (this.type.equalsIgnoreCase("album")) {
            this.type = "albumlist";
        }

        if ((this.id == null) || (this.name == null) || (this.type == null)) {
            return false;
        }
        this.kind = EveCategoryEntry.toKindCode(this.type);

        this.image = SafeJsonObject.intOrDefault(categoryObject, "image", 0) == 1;
        this.categoryHot = SafeJsonObject.intOrDefault(categoryObject, "categoryHot", 0) == 1;
        this.format = SafeJsonObject.stringOrDefault(categoryObject, "format", "jpg");
        this.singer = SafeJsonObject.stringOrDefault(categoryObject, "singer", null);

        this.desc = SafeJsonObject.stringOrDefault(categoryObject, "desc", null);
        if (this.desc == null && this.singer != null) { 
            this.desc = this.singer; 
        }

        return true;
    }
    
    public String getId() {
        return this.id;
    }

    public void setId(String aId) {
        this.id = aId;
    }
    
    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getName() {
        return this.name;
    }
    
    public void setName(String aName) {
        this.name = aName;
    }

    public String getDesc() {
        return this.desc;
    }

    public void setDesc(String aDesc) {
        this.desc = aDesc;
    }
    
    public String getType() {
        return this.type;
    }
    
    /**
     * Keeps kind in step with the new type, whereas setKind alone changes only kind.
     */
    public void setType(String aType) {
        this.type = aType;
        setKind(EveCategoryEntry.toKindCode(aType));
    }

    /**
     * Does not store the result, so an entry with kind -1 recomputes it from type on every call.
     */
    public int resolveKind() {
        if (this.kind == -1) {
            return EveCategoryEntry.toKindCode(this.type);
        } else {
            return this.kind;
        }
    }

	public void setAuthorUuid(String uuid) {
		this.authorUuid = uuid;
	}

	public String getAuthorUuid() {
		return this.authorUuid;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return this.status;
	}

    public void setKind(int aKind) {
        this.kind = aKind;
    }

    public int getKind() {
        return this.kind;
    }
    
    public int getFlags() {
        return this.flags;
    }
    
    public void setFlags(int aFlags) {
        this.flags = aFlags;
    }
    
    public boolean isImage() {
        return this.image;
    }
    
    public void setImage(boolean aImage) {
        this.image = aImage;
    }
    
    public String getFormat() {
        return this.format;
    }
    
    public void setFormat(String aFormat) {
        this.format = aFormat;
    }

    public String getExtraInfo() {
        return this.extraInfo;
    }

    public void setExtraInfo(String aInfo) {
        this.extraInfo = aInfo;
    }

    public String getExtraText() {
        return this.extraText;
    }

    public void setExtraText(String aText) {
        this.extraText = aText;
    }
    
    public String getFileKey() {
        return this.fileKey;
    }

    public void setFileKey(String aFileKey) {
        this.fileKey = aFileKey;
    }
    
    public String getSinger() {
        return this.singer;
    }
    
    public void setSinger(String aSinger) {
        this.singer = aSinger;
    }

    public int getPage() {
        return this.page;
    }

    public void setPage(int aPage) {
        this.page = aPage;
    }

    public void setNextPage(boolean hasNP) {
        this.hasNextPage = hasNP;
    }

    public boolean hasNextPage() {
        return this.hasNextPage;
    }

    public void setPriority(int color) {
        this.priority = color;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setAdvertised(boolean advertised) {
        this.advertised = advertised;
    }

    public boolean isAdvertised() {
        return this.advertised;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return this.locked;
    }

    /**
     * Writes the same field as setNextPage.
     */
    public void setMoreAvailable(boolean moreAvailable) {
        this.hasNextPage = moreAvailable;
    }

    public boolean isSingleFlag() {
        return ((this.flags & FLAG_ONE) == FLAG_ONE);
    }

    public boolean isBit16Flag() {
        return ((this.flags & FLAG_SIXTEEN) == FLAG_SIXTEEN);
    }

    public boolean isBit32Flag() {
        return ((this.flags & FLAG_THIRTY_TWO) == FLAG_THIRTY_TWO);
    }

    public boolean isBit64Flag() {
        return ((this.flags & FLAG_SIXTY_FOUR) == FLAG_SIXTY_FOUR);
    }

    public boolean isBit2Flag() {
        return ((this.flags & FLAG_TWO) == FLAG_TWO);
    }

    public boolean isBit4Flag() {
        return ((this.flags & FLAG_FOUR) == FLAG_FOUR);
    }

    public boolean isBit8Flag() {
        return ((this.flags & FLAG_EIGHT) == FLAG_EIGHT);
    }

    /**
     * True when any of bits 0x04, 0x08, 0x20 or 0x40 is set; for example, flags 0x82 gives false
     * and 0x84 gives true.
     */
    public boolean isPlayable() {
        return isBit8Flag() || isBit4Flag() || isBit32Flag() || isBit64Flag();
    }

    public boolean isSongOrUpload() {
        return (kind == KIND_SONG || kind == KIND_UPLOAD_RING);
    }

    /**
     * Case-insensitive mapping in which "appwall" shares KIND_SEARCH with "search". null and any
     * other string, including "albumlist", yield -1, and no string maps to KIND_SIX or KIND_SEVEN.
     */
    public static int toKindCode(String aRegular) {
        if (aRegular == null) {
            return -1;
        }
        
        if (aRegular.equalsIgnoreCase("category")) {
            return KIND_CATEGORY;
        } else if (aRegular.equalsIgnoreCase("songlist")) {
            return KIND_SONGLIST;
        } else if (aRegular.equalsIgnoreCase("singerlist")) {
            return KIND_SINGERLIST;
        } else if (aRegular.equalsIgnoreCase("song")) {
            return KIND_SONG;
        } else if (aRegular.equalsIgnoreCase("search")) {
            return KIND_SEARCH;
        } else if (aRegular.equalsIgnoreCase("appwall")) {
            return KIND_SEARCH;
        } else if (aRegular.equalsIgnoreCase("uploadringdetails")) {
		    return KIND_UPLOAD_RING;
        }
        return -1;
    }
    
    /**
     * An entry counts as cached only when it has a fileKey, the file cacheDir/<fileKey>_<id>.001
     * exists, and EveOnlineApiImpl.readCache accepts it for this entry's type; any failing step
     * returns false.
     */
    public boolean isCached() {

        if (getFileKey() == null)
			return false;

        String fileName = StorageConfig.cacheDir +
                String.format("/%s_%s.001",
                        getFileKey(), getId());

        File targetFile = new File(fileName);

        if (!targetFile.isFile()) {
            return false;
        }

		EveOnlineApiImpl impl = new EveOnlineApiImpl();
		if (!impl.readCache(fileName, getType(), true)) {
			return false;
		} else {
			return true;
		}
    }

	/**
	 * On first call builds and stores prefix by joining, with no separator, the artists of every
	 * TrackQuery match for name; later calls reuse it. For matches by artists A and B the result
	 * is "AB " + name, and with no match it is a space followed by name.
	 */
	@Override
	public String toString() {
		if (prefix == null) {
			ArrayList<TrackQuery.Track> trackMatches = TrackQuery.getInstance().query(name);
			prefix = "";
			for (TrackQuery.Track track : trackMatches) {
				prefix += track.artist;
			}
		}
		return prefix + " " + name;
	}

	/**
	 * Parses a file name of the form [singer]_[name]_[id]_[rest]: the directory is cut off, the
	 * rest is split on "]_[", and anything other than exactly four pieces returns null. Example:
	 * "/d/[S]_[T]_[7]_[x].mp3" gives singer "S" (leading bracket dropped), name "T" and id "7";
	 * the fourth piece is ignored.
	 */
	public static EveCategoryEntry fromFileName(String fileName) {
		if (fileName == null)
			return null;
		int slash = fileName.lastIndexOf("/");
		fileName = fileName.substring(slash + 1);
		if (fileName == null)
			return null;
		String parts[] = fileName.split("\\]_\\[");
		if (parts.length != 4)
			return null;
		EveCategoryEntry entry = new EveCategoryEntry();
		entry.singer = parts[0].substring(1);
		entry.name = parts[1];
		entry.id = parts[2];
		return entry;
	}

	/**
	 * Both resolvers store a found path in localPath and return true; when nothing is found,
	 * localPath keeps its previous value. They differ only in which Helper lookup they use.
	 */
	public boolean resolveLocalPath() {
		String path = Helper.findSongPathAnyFormat(name, singer);
		if (path != null) {
			localPath = path;
			return true;
		}
		return false;
	}

	public boolean resolveLocalPathAlt() {
		String path = Helper.findFullTrackPath(name, singer);
		if (path != null) {
			localPath = path;
			return true;
		}
		return false;
	}

	public boolean isReady() {
		if (loaded) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasNewFlag() {
		return newFlag;
	}

	/**
	 * null and an empty string both count as no opMusicId; the parsers use this to drop items in
	 * restricted mode.
	 */
	public boolean hasOpMusicId() {
		if (TextUtils.isEmpty(opMusicId)) {
			return false;
		} else {
			return true;
		}
	}

	// SQLite

	public static final String COLUMN_MUSIC_ID = "musicid";
	/**
	 * Column names must match the table schema exactly as spelled, so none of these strings can be
	 * changed on its own.
	 */
	public static final String COLUMN_MUSIC_NAME = "muiscname";
	public static final String COLUMN_SINGER = "singer";
	public static final String COLUMN_OPMUSIC_ID = "opmusicid";
	public static final String COLUMN_ENCRYPT_MUSIC_ID = "encryptmusicid";
	public static final String COLUMN_MUSIC_PROVIDER = "musicprovider";
	public static final String COLUMN_LISTEN_RES = "yyg_listenres";
	public static final String COLUMN_RING_RESOURCE = "ringresource";
	public static final String COLUMN_ID = "_id";

	public static final String COLUMN_CATEGORY_ID = "categoryid";
	public static final String COLUMN_CATEGORY_NAME = "categoryname";
	public static final String COLUMN_CATEGORY_TYPE = "categorytype";
	public static final String COLUMN_CATEGORY_SHORT_NAME = "categoryshortname";

	public static final String[] CATEGORY_COLUMNS =  {
		COLUMN_CATEGORY_ID, COLUMN_CATEGORY_NAME, COLUMN_CATEGORY_TYPE,
		COLUMN_CATEGORY_SHORT_NAME
	};

	/**
	 * Only four of these columns are read by readMusicFromCursor and written by toMusicValues.
	 */
	public static final String[] MUSIC_COLUMNS = {
		COLUMN_ID, COLUMN_MUSIC_ID, COLUMN_MUSIC_NAME, COLUMN_SINGER,
		COLUMN_OPMUSIC_ID, COLUMN_ENCRYPT_MUSIC_ID, COLUMN_MUSIC_PROVIDER,
		COLUMN_LISTEN_RES, COLUMN_RING_RESOURCE
	};

	/**
	 * The cursor must be positioned on a row and contain these four columns; all other fields of
	 * this entry are left as they were.
	 */
	public void readMusicFromCursor(Cursor cursor) {
		id = cursor.getString(cursor.getColumnIndex(COLUMN_MUSIC_ID));
		name = cursor.getString(cursor.getColumnIndex(COLUMN_MUSIC_NAME));
		singer = cursor.getString(cursor.getColumnIndex(COLUMN_SINGER));
		opMusicId = cursor.getString(cursor.getColumnIndex(COLUMN_OPMUSIC_ID));
	}

	/**
	 * Mirror of readMusicFromCursor: it uses the same four columns, so a row written here reads
	 * back into the same four fields.
	 */
	public ContentValues toMusicValues() {
		ContentValues values = new ContentValues();
		values.put(COLUMN_MUSIC_ID, id);
		values.put(COLUMN_MUSIC_NAME, name);
		values.put(COLUMN_SINGER, singer);
		values.put(COLUMN_OPMUSIC_ID, opMusicId);
		return values;
	}

	/**
	 * Category counterpart over the four CATEGORY_COLUMNS; kind is not updated from the type read
	 * here, so resolveKind is needed to get it.
	 */
	public void readCategoryFromCursor(Cursor cursor) {
		id = cursor.getString(cursor.getColumnIndex(COLUMN_CATEGORY_ID));
		name = cursor.getString(cursor.getColumnIndex(COLUMN_CATEGORY_NAME));
		type = cursor.getString(cursor.getColumnIndex(COLUMN_CATEGORY_TYPE));
		shortName = cursor.getString(cursor.getColumnIndex(COLUMN_CATEGORY_SHORT_NAME));
	}

	public ContentValues toCategoryValues() {
		ContentValues values = new ContentValues();
		values.put(COLUMN_CATEGORY_ID, id);
		values.put(COLUMN_CATEGORY_NAME, name);
		values.put(COLUMN_CATEGORY_TYPE, type);
		values.put(COLUMN_CATEGORY_SHORT_NAME, shortName);
		return values;
	}
}
