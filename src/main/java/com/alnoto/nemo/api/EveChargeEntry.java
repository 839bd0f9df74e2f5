/*
 * Holds one purchasable item, order or user-account record filled from server JSON, and carries
 * part of it across a Parcel. parseList builds catalog entries and drops incomplete ones.
 * parseFromJson fills an order and maps the pay-mode name onto a PAY_MODE constant. parseUserInfo
 * fills balance, VIP status and the VIP end date. Only purchaseType, name, price, productId and
 * desc survive parceling.
 */
package com.alnoto.nemo.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnoto.nemo.api.http.SafeJsonObject;
import com.alnoto.nemo.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值/付费条目的封装类
 */
public class EveChargeEntry implements Parcelable {

    /**
     * Reads the fields back in exactly the order writeToParcel writes them: string, string, int,
     * string, string. Changing either side alone shifts every later value.
     */
    public static final Creator<EveChargeEntry> CREATOR = new Creator() {

        @Override
        public Object createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newEntryArray(size);
        }

        public EveChargeEntry readFromParcel(Parcel source) {

            EveChargeEntry p = new EveChargeEntry();

            p.purchaseType = source.readString();
            p.name = source.readString();
            p.price = source.readInt();
            p.productId = source.readString();
            p.desc = source.readString();

            return p;
        }

        public EveChargeEntry[] newEntryArray(int size) {
            return new EveChargeEntry[size];
        }
    };
    /**
     * Values stored in payMode by parseFromJson, chosen from the paymode name.
     */
    public static int PAY_MODE_OTHER = 0;
    public static int PAY_MODE_YIXUN = 1;
    public static int PAY_MODE_FUMEI = 2;
    private static final String TAG = "EveChargeEntry";
    public String purchaseType = null;
    public String orderId;
    public String productId = null;
    public String name = null;
    public String desc = null;
    public int price = 0;

    public int payMode;
    public String appCode;
    public String channel;
    public String payCode;
    public String payName;
    public String code;
    public int klcoin;
    public String note;
    public String payModeName;

    public int balance;
    public boolean vip;
    public Date vipEndDate;

    public String getPurchaseType() {
        return purchaseType;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getProductId() {
        return productId;
    }

    public int getPrice() {
        return price;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only these five fields. After unparceling, orderId, the pay fields, balance, vip and
     * vipEndDate are back at their defaults.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(purchaseType);
        dest.writeString(name);
        dest.writeInt(price);

        dest.writeString(productId);
        dest.writeString(desc);

    }

    /**
     * Appends one entry per array element and returns true. On a JSONException, such as an element
     * that is not an object, it logs and returns false. Entries appended before the failing
     * element stay in outList. Here purchaseType comes from the "id" key, not "purtype".
     */
    public static boolean parseList(JSONArray array, ArrayList<EveChargeEntry> outList) {
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject jo = array.getJSONObject(i);
                EveChargeEntry p = new EveChargeEntry();
                p.purchaseType = SafeJsonObject.stringOrDefault(jo, "id", null);
                p.name = SafeJsonObject.stringOrDefault(jo, "name", null);
                p.price = SafeJsonObject.intOrDefault(jo, "price", 0);
                p.code = SafeJsonObject.stringOrDefault(jo, "code", null);
                p.klcoin = SafeJsonObject.intOrDefault(jo, "klcoin", 0);
                p.desc = SafeJsonObject.stringOrDefault(jo, "desc", null);

                // Incomplete items are skipped silently. For example, an item with price 600 but
                // klcoin 0 is dropped.
                if (p.purchaseType == null || p.name == null || p.price == 0 || p.klcoin == 0)
                    continue;
                outList.add(p);
            }
            return true;
        } catch (JSONException e) {
            Logger.error(TAG, "ParseJsonArray,error message is " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Returns true only when purtype, orderid and productid are present and price is nonzero.
     * appCode, channel and payCode take fixed defaults when their keys are missing.
     */
    public boolean parseFromJson(JSONObject jo) {
        purchaseType = SafeJsonObject.stringOrDefault(jo, "purtype", null);
        orderId = SafeJsonObject.stringOrDefault(jo, "orderid", null);
        price = SafeJsonObject.intOrDefault(jo, "price", 0);

        productId = SafeJsonObject.stringOrDefault(jo, "productid", null);
        desc = SafeJsonObject.stringOrDefault(jo, "feedesc", null);

        // A missing paymode counts as fumei. Matching ignores case, so "YiXun" gives
        // PAY_MODE_YIXUN, and any other name gives PAY_MODE_OTHER.
        payModeName = SafeJsonObject.stringOrDefault(jo, "paymode", "fumei");
        if (payModeName.equalsIgnoreCase("fumei"))
            payMode = PAY_MODE_FUMEI;
        else if (payModeName.equalsIgnoreCase("yixun"))
            payMode = PAY_MODE_YIXUN;
        else
            payMode = PAY_MODE_OTHER;
        appCode = SafeJsonObject.stringOrDefault(jo, "appcode", "00090001");
        channel = SafeJsonObject.stringOrDefault(jo, "channel", "000001");
        payCode = SafeJsonObject.stringOrDefault(jo, "paycode", "0001");
        payName = SafeJsonObject.stringOrDefault(jo, "payname", null);

        return (purchaseType != null && orderId != null && price != 0 && productId != null && appCode != null && channel != null);
    }

    /**
     * Fills out in place and always returns true. A missing VIP key defaults to 1, so the account
     * is treated as VIP.
     */
    public static boolean parseUserInfo(JSONObject jo, EveChargeEntry out) {
        out.purchaseType = SafeJsonObject.stringOrDefault(jo, "purtype", null);
        out.orderId = SafeJsonObject.stringOrDefault(jo, "orderid", null);
        out.productId = SafeJsonObject.stringOrDefault(jo, "productid", null);
        out.balance = SafeJsonObject.intOrDefault(jo, "balance", 0);
        out.desc = SafeJsonObject.stringOrDefault(jo, "desc", null);

        out.vip = (1 == SafeJsonObject.intOrDefault(jo, "VIP", 1));

        // A non-VIP record stops here, so out.vipEndDate keeps whatever value it had before.
        if (!out.vip) {
            return true;
        }
        String dateStr = SafeJsonObject.stringOrDefault(jo, "vipenddate", null);
        if (dateStr != null) {
            // The end date arrives date-only as yyyy-MM-dd, so the last second of the day is
            // appended before parsing with the pattern below.
            dateStr = dateStr + " 23:59:59";
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            try {
                // A parse failure is only logged. vipEndDate stays unchanged and the method still
                // returns true.
                out.vipEndDate = f.parse(dateStr);
            } catch (ParseException e) {
                Logger.debug(TAG, "LoadUserInfo failed," + e.getLocalizedMessage());
            }
        }

        return true;
    }
}
