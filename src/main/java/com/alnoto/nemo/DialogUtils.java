package com.alnoto.nemo;

import android.app.Activity;
import android.content.DialogInterface;

import com.alnoto.nemo.dialog.AlertDialogBase;

/**
 * Alert and confirm dialogs in the app's dialog style.
 */
public class DialogUtils {

    public interface Callback {
        void onConfirm();

        void onCancel();
    }

    /** a message with one button that closes it */
    public static void showAlert(Activity activity, String title, String message, String button) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialogBase dialog = new AlertDialogBase(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton2(button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
            }
        });
        dialog.show();
    }

    /** a question: the button confirms, "取消" or Back cancels; the callback hears which */
    public static void showConfirm(Activity activity, String title, String message, String button,
                                   final Callback callback) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialogBase dialog = new AlertDialogBase(activity);
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        dialog.setButton(activity.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.cancel();
            }
        });
        dialog.setButton2(button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        dialog.show();
    }
}
