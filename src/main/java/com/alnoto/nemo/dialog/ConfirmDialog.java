/*
 * Abstract confirm dialog that fills AlertDialogBase from its constructor. setupContent sets the
 * title, inflates a custom layout as the content view, writes the message into that layout's text
 * view and registers the buttons. Subclasses implement onConfirm and may override onCancelPressed.
 * With okOnly, a single OK button sits in the positive slot; otherwise Cancel takes the positive
 * slot and OK the negative slot.
 */
package com.alnoto.nemo.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alnoto.nemo.R;

public abstract class ConfirmDialog extends AlertDialogBase {
    private boolean okOnly = false;
    private int titleResId;
    private int messageResId;
    private TextView messageView2;
    private String message;
    private Activity activity;
    private String title2;
    private View view;

    public ConfirmDialog(Activity activity, int message, int title) {
        this(activity, message, title, false);
    }

    public ConfirmDialog(Activity activity, int message, int title, boolean okOnly) {
        super(activity);
        this.okOnly = okOnly;
        messageResId = message;
        titleResId = title;
        this.activity = activity;
        setupContent();
    }

    public ConfirmDialog(Activity activity, String title, String message) {
        this(activity, title, message, false);
    }

    public ConfirmDialog(Activity activity, String title, String message,
            boolean okOnly) {
        super(activity);
        this.okOnly = okOnly;
        title2 = title;
        this.message = message;
        this.activity = activity;
        setupContent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * A string title or message wins over its resource id; an id of 0 means none, leaving that
     * part unset.
     */
    private void setupContent() {
        if (null != title2) {
            setTitle(title2);
        } else if (0 != titleResId) {
            setTitle(titleResId);
        }
        view = View.inflate(activity, R.layout.eve_confirm_dialog, null);
        setView(view);
        messageView2 = (TextView) view.findViewById(R.id.textMessage);
        if (message != null) {
            messageView2.setText(message);
        } else if (0 != messageResId) {
            messageView2.setText(messageResId);
        }
        // Each handler calls dialog.cancel(), which also dismisses the dialog and fires any cancel
        // listener, before running its callback.
        if (okOnly) {
            setButton(activity.getResources().getString(R.string.dialog_ok),
                    new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            onConfirm();
                        }
                    });
        } else {
            setButton(activity.getResources().getString(R.string.dialog_cancel),
                    new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            onCancelPressed();
                        }
                    });
            setButton2(activity.getResources().getString(R.string.dialog_ok),
                    new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            onConfirm();
                        }
                    });
        }
    }

    /**
     * Both setters write into the inflated layout's text view rather than the base message, so
     * they take effect before or after showing.
     */
    public void setMessageRes(int message) {
        messageView2.setText(message);
    }

    public void setMessage2(String message) {
        messageView2.setText(message);
    }

    public abstract void onConfirm();

    /**
     * No-op hook run after the Cancel button is clicked; it is not called in okOnly mode or when
     * the dialog is cancelled in another way.
     */
    protected void onCancelPressed() {

    }
}
