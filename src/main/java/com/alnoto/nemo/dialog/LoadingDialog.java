/*
 * Plain Dialog that shows a progress layout with one message line, styled from the current theme.
 */
package com.alnoto.nemo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.alnoto.nemo.R;

public class LoadingDialog extends Dialog {

    private TextView messageView;

    public LoadingDialog(Context context) {
        super(context, getLoadingStyle(context));
        // Set before setContentView so the window is not an input target for the soft keyboard.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        setContentView(R.layout.loading_progress_dialog);
        messageView = (TextView) findViewById(R.id.loadingProgressDialogMessage);
    }

    /**
     * Reads the resource id at index 32 of the Theme styleable array from the current theme,
     * falling back to R.style.LoadingDialog when that entry is not set.
     */
    private static int getLoadingStyle(Context context) {
        TypedArray attributeArray = context.getTheme().obtainStyledAttributes(R.styleable.Theme);
        return attributeArray.getResourceId(32, R.style.LoadingDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public TextView getMessageView() {
        return messageView;
    }
}
