/*
 * Feedback form that sends the typed text to the server. Clicking send trims the text, ignores
 * blank input, and starts a LoadingTask that calls setTagValue with the text. The input box is
 * cleared and the keyboard hidden while the task runs. A true result shows a success toast and
 * closes the screen; false shows a failure toast and keeps it open. A HandlerThread lives from
 * onCreate to onDestroy.
 */
package com.alnoto.nemo.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.dialog.LoadingTask;

/**
 * feedback activity.
 */
public class FeedbackActivity extends EveBaseActivity {

    private static final String TAG = "FeedbackActivity";

    private String replyContent;
    private EditText replyEditText;
    private int count;
    private HandlerThread handlerThread;
    private Handler handler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestFeature(Window.FEATURE_CUSTOM_TITLE);
        // 自定义标题栏
        setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.custom_activity_title2);
        // The background HandlerThread started here is quit in onDestroy.
        handlerThread = new HandlerThread("Feedback");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        setContentView(R.layout.feedback);
        setTitleText(getString(R.string.menu_suggest));
        try {
            replyEditText = (EditText) findViewById(R.id.reply_content);
            findViewById(R.id.send).setOnClickListener(
                    new View.OnClickListener() {

                        public void onClick(View v) {
                            // The trimmed text is saved in replyContent before the box is cleared,
                            // so the background task still sends it after the input is emptied.
                            // Whitespace-only input sends nothing.
                            replyContent = replyEditText.getEditableText().toString().trim();
                            if (TextUtils.isEmpty(replyContent)) {
                                return;
                            }
                            cancelUpgradeNotification();
                            replyEditText.getEditableText().clear();
                            final InputMethodManager inputManager =
                                    (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                            if (inputManager != null)
                                inputManager.hideSoftInputFromWindow(replyEditText
                                                .getWindowToken(),  0);
                        }
                    });

        } catch (Exception e) {
            // Any failure while wiring the views closes the screen.
            e.printStackTrace();
            finish();
        }
    }

    // Should be called from UI thread
    private void cancelUpgradeNotification() {

        // Reads replyContent on the background thread. On false the screen stays open, so the user
        // can type again and retry.
        new LoadingTask<String, Boolean>(this, R.string.feedback_sending, R.string.feedback_fail) {

            @Override
            public Boolean doInBackground(String... params) {
                EveOnlineApiImpl mApi = new EveOnlineApiImpl();
                return mApi.setTagValue(replyContent, null, 1);
            }

            @Override
            public void onSuccess(Boolean result) {
                if (result) {
                    Toast.makeText(FeedbackActivity.this, R.string.feedback_success,
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(FeedbackActivity.this, R.string.feedback_fail,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }



    @Override
    protected void onDestroy() {
        handlerThread.quit();
        super.onDestroy();
    }


    /**
     *  计算View的大小
     * */
    private void measureView(View view) {
        // Missing layout params are treated as full width and wrapped height. The width spec comes
        // from an unspecified parent of size 0, so a fixed p.width is measured exactly while match
        // or wrap widths are unconstrained. Height is exact when positive, e.g. 120 gives EXACTLY
        // 120; otherwise it is unconstrained, so the view reports its natural height.
        ViewGroup.LayoutParams p = view.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
                0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        view.measure(childWidthSpec, childHeightSpec);
    }

}
