// Stand-in for the app-wall (recommended apps) ad SDK that the app reaches through ViewHelper (ad
// service; not rebuilt): no ads are served, so the wall entry icon is hidden and opening the wall
// only says there is nothing to show.
package com.alnoto.nemo.stats;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

public class ViewHelper {

    /** opens the app wall */
    public static void release(Activity activity) {
        Toast.makeText(activity, "暂无推荐应用", Toast.LENGTH_SHORT).show();
    }

    /** shows the app-wall entry icon in the view */
    public static void applyToView(ImageView view) {
        view.setVisibility(View.GONE);
    }
}
