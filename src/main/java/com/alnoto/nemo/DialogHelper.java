package com.alnoto.nemo;

import android.app.Activity;

/**
 * Alert dialogs of the single-ring screen: the same as DialogUtils.showAlert.
 */
public class DialogHelper {

    public static void showAlert(Activity activity, String title, String message, String button) {
        DialogUtils.showAlert(activity, title, message, button);
    }
}
