/*
 * Lets the user pick categories for a ring and then uploads it in two network stages. onCreate
 * reads the ring from the intent, and loadCategories fills the grid from a background task,
 * dropping categories the app already has. Confirm requires a selection and a logged-in user.
 * submitUpload then derives a storage key, and uploadFile fetches an upload token, shows a
 * progress dialog and hands the file to the app's Qiniu upload manager. When the transfer ends,
 * uploadCallback sends the ring name, author fields, stored key and a category id as a GET query.
 * The progress dialog, the cancelled flag and the author fields are shared across these steps.
 */
package com.alnoto.nemo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;
import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.adapter.CategoryAdapter;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.MusicApi;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.api.http.SafeJsonObject;
import com.alnoto.nemo.dialog.LoadingTask;
import com.alnoto.nemo.http.Http;
import com.alnoto.nemo.http.ResultCallback;
import com.alnoto.nemo.util.AppConfig;
import com.alnoto.nemo.util.CryptoHelper;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.PrefStore;
import com.alnoto.nemo.widget.CustomToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class EveUploadCategoryListActivity extends Activity {

    private GridView categoryGrid;
    private TextView cancelButton;
    private TextView confirmButton;
    /**
     * Holds the categories left after filtering in updateCategoryList. The same list object is
     * handed to the adapter, so it is cleared and refilled rather than replaced.
     */
    private ArrayList<EveCategoryEntry> categoryList = new ArrayList<EveCategoryEntry>();
    private CategoryAdapter categoryAdapter;
    /**
     * The ring to upload, taken from the intent extra uploadRing. Its name, local file path and
     * name-derived key drive every later step.
     */
    private EveCategoryEntry uploadRing;
    private Activity activity;
    /**
     * submitUpload fills the author fields from stored preferences just before an upload, and
     * uploadCallback reads them later when it builds the query.
     */
    private String authorNickname;
    private String authorIcon;
    private String authorMemberUuid;
    private String authorFlagId;
    private ProgressDialog progressDialog;
    /**
     * Set by the dialog's cancel button and reset by uploadFile. The upload manager reads it
     * through the cancellation signal in uploadProgressListener.
     */
    private boolean cancelled;
    private UploadOptions uploadProgressListener = new UploadOptions(null,
            null, false, new UpProgressHandler() {

        @Override
        public void progress(String s, double v) {

            // The upload library reports progress as a fraction from 0 to 1, so 0.37 becomes 37 on
            // a dialog whose max is 100.
            progressDialog.setProgress((int) (v * 100));
        }
    }, new UpCancellationSignal() {

        @Override
        public boolean isCancelled() {

            return cancelled;
        }
    });
    /**
     * Runs when the file transfer ends. On success it registers the upload with the server;
     * otherwise it closes the dialog and shows the response's error.
     */
    private UpCompletionHandler uploadCallback = new UpCompletionHandler() {

        @Override
        public void complete(String key, ResponseInfo responseInfo, JSONObject jsonData) {

            if (responseInfo.isOK()) {
                String fileUrl = null;
                try {
                    fileUrl = jsonData.getString("key");
                    if (fileUrl != null) {
                        // The stored key gets a leading slash, so cailing/app/<md5>.mp3 is sent as
                        // /cailing/app/<md5>.mp3.
                        fileUrl = "/" + fileUrl;
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }
                String uploadUrl = EveOnlineApiImpl.uploadRingUrl;
                StringBuilder sb = new StringBuilder();
                Map<String, String> params = new HashMap<String, String>();
                params.put("musicName", uploadRing.getName());
                params.put("authorNickname", authorNickname);
                params.put("authorFlagId", authorFlagId);
                params.put("authorMemberUuid", authorMemberUuid);
                params.put("fileUrl", fileUrl);
                params.put("icon", authorIcon);
                // The selection is read again from the adapter at completion time, not kept from
                // the confirm click.
                selectedCategories = categoryAdapter.getSelectedParams();
                for (Map.Entry<String, String> entryMap : selectedCategories.entrySet()) {
                    params.put("catId", entryMap.getValue());
                }
                String tmpUrl = uploadUrl + Helper.buildQueryString(sb, params);
                Http.get(tmpUrl, new ResultCallback.StringCallback() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        progressDialog.dismiss();
                        Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String response) {
                        progressDialog.dismiss();
                        if (response != null) {
                            try {
                                JSONObject jobj = new JSONObject(response).
                                        getJSONObject("contents");
                                String result = SafeJsonObject.stringOrDefault(
                                        jobj.getJSONObject("header"), "result", null);
                                // The reply is expected as contents.header.result plus
                                // contents.content.error. A result of ok in any letter case toasts
                                // success, broadcasts update_upload_msg so listeners can refresh,
                                // and closes the screen. Any other non-empty result shows the
                                // error text and also closes. An empty or missing result leaves
                                // the screen open, with only the dialog dismissed.
                                if (!TextUtils.isEmpty(result) && "ok".equalsIgnoreCase(result)) {
                                    Toast.makeText(activity, "上传成功",
                                            Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent("update_upload_msg");
                                    activity.sendBroadcast(intent);
                                    activity.finish();
                                } else if (!TextUtils.isEmpty(result)) {
                                    String error = SafeJsonObject.stringOrDefault(
                                            jobj.getJSONObject("content"), "error", null);
                                    Toast.makeText(activity, "上传失败:" + error,
                                            Toast.LENGTH_SHORT).show();
                                    activity.finish();
                                }

                            } catch (JSONException e) {
                                // A malformed reply is logged only in debug builds, and the screen
                                // still closes.
                                if (AppContext.debugEnabled) {
                                    e.printStackTrace();
                                }
                                activity.finish();
                            }
                        }
                    }
                });

            } else {
                // The transfer did not succeed, so the dialog is closed and the response's error
                // text is shown, with the screen left open.
                progressDialog.dismiss();
                Toast.makeText(activity, "上传失败:" + responseInfo.error, Toast.LENGTH_SHORT).show();
            }

        }
    };
    /**
     * The selected categories from the adapter; confirm refuses to proceed while this is null or
     * empty.
     */
    private Map<String, String> selectedCategories;
    private PrefStore prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        activity = this;
        // The window feature is requested before setContentView. The adapter is created before
        // loadCategories, whose task later binds it to the grid.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        prefs = new PrefStore(this);
        uploadRing = getIntent().getParcelableExtra("uploadRing");
        setContentView(R.layout.activity_uploadcategorylist);
        categoryAdapter = new CategoryAdapter(this);
        initViews();
        // 设置背景透明
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        bindListeners();
        loadCategories();
    }

    private void initViews() {

        // The grid is sized to three quarters of the screen width and half its height, e.g. 810 by
        // 960 pixels on a 1080 by 1920 display.
        int width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
        int height = getResources().getDisplayMetrics().heightPixels / 2;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                width, height);
        categoryGrid = (GridView) findViewById(R.id.gv_upload_categoryGrid);
        categoryGrid.setHorizontalSpacing(5);
        categoryGrid.setVerticalSpacing(40);
        categoryGrid.setLayoutParams(params);
        cancelButton = (TextView) findViewById(R.id.tv_cancel);
        confirmButton = (TextView) findViewById(R.id.tv_confirm);
    }

    /**
     * A fresh horizontal dialog with a 0 to 100 range is built for each upload, matching the
     * percent values set by the progress handler.
     */
    private void initProgressDialog() {

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("正在上传中...");
        progressDialog.setMax(100);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelled = true;
                    }
                });
    }

    private void bindListeners() {

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Nothing is uploaded until at least one category is selected; null and empty
                // selections are both rejected with a toast.
                selectedCategories = categoryAdapter.getSelectedParams();
                if (selectedCategories == null || selectedCategories.size() == 0) {
                    Toast.makeText(activity, "请先选择需要上传的栏目。", Toast.LENGTH_SHORT).show();
                    return;
                }
                submitUpload();
            }
        });
    }

    private void submitUpload() {

        // The upload needs both the cached user info JSON and a member UUID. If either is missing,
        // the user is sent to LoginActivity and nothing is uploaded.
        String inf = prefs.getString("CheckUserInfo", null);
        authorMemberUuid = prefs.getString(AppConfig.MEMBER_UUID_KEY, null);
        if (!TextUtils.isEmpty(inf) && !TextUtils.isEmpty(authorMemberUuid)) {
            try {
                JSONObject jobj = new JSONObject(inf);
                authorNickname = SafeJsonObject.stringOrDefault(jobj, "nickname", "匿名");
                authorIcon = SafeJsonObject.stringOrDefault(jobj, "person_img_url", null);
                // A missing flag_id becomes the string 0.
                authorFlagId = String.valueOf(SafeJsonObject.intOrDefault(jobj, "flag_id", 0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(activity, "请先登录。", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(activity, LoginActivity.class));
            return;
        }
        // get uploaded file type
        String[] names = uploadRing.fileUrl.split("\\/");
        // The extension comes from the last path segment, e.g. /sdcard/ring/song.mp3 gives
        // song.mp3 and then mp3. A name without a dot yields the whole name, because lastIndexOf
        // returns -1 and substring starts at 0.
        String fileName = names[names.length - 1];
        String names2 = fileName.substring(fileName.lastIndexOf('.') + 1);
        // The key is named by the MD5 of the ring name, so rings with equal names map to the same
        // storage key.
        String objectKey = "cailing/app/" + CryptoHelper.md5(uploadRing.name) + "." + names2;
        uploadFile(objectKey);

    }

    private void uploadFile(final String objectKey) {

        String tokenUrl = AppConfig.TOKEN_URL + objectKey;
        // Reset before each upload so that an earlier cancel does not abort this one.
        cancelled = false;
        initProgressDialog();
        progressDialog.show();
        Http.get(tokenUrl, new ResultCallback.StringCallback() {
            @Override
            public void onFailure(Call call, Exception e) {
                progressDialog.dismiss();
                Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String response) {
                // The whole token response body serves as the upload token. The file at the ring's
                // local path is stored under objectKey, with uploadCallback receiving completion
                // and uploadProgressListener receiving progress and cancellation checks.
                AppContext.getUploadManager()
                        .put(uploadRing.fileUrl, objectKey,
                                response, uploadCallback, uploadProgressListener);
            }
        });
    }

    public void loadCategories() {
        // A root entry with a non-null short name sends LoadCategoriesTask down the
        // insertCategoryItemFull branch for the nemo_cust listing.
        EveCategoryEntry entry = new EveCategoryEntry();
        entry.shortName = "nemo_cust";
        entry.name = "栏目";
        entry.id = "";
        entry.type = "category";
        new LoadCategoriesTask(this, R.string.online_loading, 0).execute(new EveCategoryEntry[]{entry});
    }

    private void updateCategoryList(ArrayList<EveCategoryEntry> results) {
        if (categoryList != null) {
            categoryList.clear();
        }
        // Skips entries that are null, have no name, or share a name with an entry in the app's
        // existingCategories. For example, results A, B, C with existing B leave A and C.
        ArrayList<EveCategoryEntry> existingItems = AppContext.getInstance().existingCategories;
        for (int i = 0; i < results.size(); i++) {
            EveCategoryEntry e = results.get(i);
            if (e == null || e.name == null || e.name.length() == 0) {
                continue;
            }
            boolean contained = false;
            for (int j = 0; j < existingItems.size(); j++) {
                EveCategoryEntry ee = existingItems.get(j);
                if (e.name.equals(ee.name)) {
                    contained = true;
                    break;
                }
            }
            if (!contained) {
                categoryList.add(e);
            }

        }

    }

    /**
     * Loads categories off the UI thread into results, then filters them and binds them to the
     * grid in onSuccess.
     */
    private class LoadCategoriesTask extends LoadingTask<EveCategoryEntry, Boolean> {

        EveCategoryEntry entry;
        ArrayList<EveCategoryEntry> results = new ArrayList<EveCategoryEntry>();
        MusicApi apiClient = new EveOnlineApiImpl();
        private Activity ownerActivity;

        public LoadCategoriesTask(Activity context, int mesgId, int errorMesgId) {
            super(context, mesgId, errorMesgId);
            ownerActivity = context;

        }

        @Override
        public Boolean doInBackground(EveCategoryEntry... params) {

            entry = params[0];
            boolean hasMore;
            if (entry.getShortName() != null) {
                hasMore = apiClient.insertCategoryItemFull(entry.getShortName(), entry.getPage(),
                        false, results, entry);
            } else {

                hasMore = apiClient.updateTrackFull(entry.getType(),
                        entry.getFileKey(), entry.getId(), entry.getPage(), false, results, entry);
            }
            return hasMore;
        }

        @Override
        public void onSuccess(Boolean hasMore) {
            // The API's boolean is treated as success. False means the request failed; true with
            // no items shows an empty-result toast.
            if (hasMore) {
                if (results.size() == 0) {
                    CustomToast
                            .makeToast(ownerActivity, "查询结果为空", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    updateCategoryList(results);
                    // The adapter is attached to the grid only after it holds the filtered list.
                    categoryAdapter.setItems(categoryList);
                    categoryGrid.setAdapter(categoryAdapter);
                }

            } else {
                CustomToast.makeToast(ownerActivity,
                        "获取列表失败，请检查网络或稍后再试", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCancelled() {

        }

    }
}
