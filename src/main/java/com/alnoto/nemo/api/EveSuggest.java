/*
 * Holds one feedback question and its answer. parseList reads a list of them from a JSON array,
 * and Parcel carries all ten fields in a fixed order.
 */
package com.alnoto.nemo.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnoto.nemo.api.http.SafeJsonObject;
import com.alnoto.nemo.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈问题详情
 *
 */
public class EveSuggest implements Parcelable {

    public static final Creator<EveSuggest> CREATOR = new Creator() {

        @Override
        public Object createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newEntryArray(size);
        }

        public EveSuggest readFromParcel(Parcel source) {

            EveSuggest p = new EveSuggest();

            // Must mirror writeToParcel exactly, including answererName coming after submitTime.
            p.asker = source.readString();
            p.question = source.readString();
            p.answererId = source.readString();
            p.answer = source.readString();
            p.submitTime = source.readString();
            p.answererName = source.readString();
            p.reply = source.readInt();
            p.owner = source.readInt();
            p.content = source.readString();
            p.createTime = source.readString();

            return p;
        }

        public EveSuggest[] newEntryArray(int size) {
            return new EveSuggest[size];
        }
    };
    public String asker;
    public String question; //用户反馈的问题
    public String answererId;
    public String answererName; //回答人的姓名
    public String answer;
    public String submitTime; //提交的时间
    public int reply; //是否有回复
    public int owner; //是否是该用户的问题
    public String content;
    public String createTime;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(asker);
        dest.writeString(question);
        dest.writeString(answererId);
        dest.writeString(answer);
        dest.writeString(submitTime);
        dest.writeString(answererName);
        dest.writeInt(reply);
        dest.writeInt(owner);
        dest.writeString(content);
        dest.writeString(createTime);
    }

    /**
     * Appends every element without checking any field, so missing keys leave null or 0. Returns
     * false on a JSONException. Entries appended before the failing element stay in outList.
     */
    public static boolean parseList(JSONArray array, ArrayList<EveSuggest> outList) {
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject jo = array.getJSONObject(i);
                EveSuggest p = new EveSuggest();
                // The question text is read from the "ask" key.
                p.question = SafeJsonObject.stringOrDefault(jo, "ask", null);
                p.asker = SafeJsonObject.stringOrDefault(jo, "asker", null);
                p.submitTime = SafeJsonObject.stringOrDefault(jo, "submittime", null);
                p.reply = SafeJsonObject.intOrDefault(jo, "reply", 0);
                p.answer = SafeJsonObject.stringOrDefault(jo, "answer", null);
                // answererId and answererName are both read from the "answerer" key, so they end
                // up holding the same string.
                p.answererId = SafeJsonObject.stringOrDefault(jo, "answerer", null);
                p.answererName = SafeJsonObject.stringOrDefault(jo, "answerer", null);
                p.owner = SafeJsonObject.intOrDefault(jo, "owner", 0);
                p.content = SafeJsonObject.stringOrDefault(jo, "content", null);
                p.createTime = SafeJsonObject.stringOrDefault(jo, "createtime", null);
                outList.add(p);
            }
            return true;
        } catch (JSONException e) {
            Logger.error("EveSuggest", "ParseJsonArray,error message is " + e.getLocalizedMessage());
            return false;
        }
    }
}
