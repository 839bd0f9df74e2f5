/*
 * First-run guide built from swipeable image pages. EveScrollScreen calls back into createView
 * once for each entry of GUIDE_IMAGES, and the attached indicator shows the current page as
 * points. Only the last page shows an action that opens MainActivity and closes the guide.
 */
package com.alnoto.nemo.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.alnoto.nemo.R;
import com.alnoto.nemo.widget.EveScrollScreen;
import com.alnoto.nemo.widget.SimpleScreenIndicatorWidget;

public class GuideActivity extends EveBaseActivity implements EveScrollScreen.ViewFactory {
    private static final int[] GUIDE_IMAGES = { R.drawable.kaola_sing, R.drawable.kaola_sing,
            R.drawable.kaola_sing };
    private EveScrollScreen scrollScreen;
    private SimpleScreenIndicatorWidget screenIndicator;
    private LayoutInflater inflater;
    private int screenWidth, screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = getLayoutInflater();
        // The window feature must be requested before setContentView.
        requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.guide_activity);
        hideSystemUi();
        scrollScreen = (EveScrollScreen) findViewById(R.id.scroll_screen);
        screenIndicator = (SimpleScreenIndicatorWidget) findViewById(R.id.scroll_indicator);
        screenIndicator.setPointStyle(true);
        scrollScreen.setScreenIndicator(screenIndicator);
        scrollScreen.addViews(GUIDE_IMAGES.length, this);

    }

    @Override
    public View createView(int index) {
        View v = inflater.inflate(R.layout.guide_page, null);
        ImageView guideImage = (ImageView) v.findViewById(R.id.guide_image);
        guideImage.setImageResource(GUIDE_IMAGES[index]);
        // Only the last page, index 2 of three, shows the action. Finishing after starting
        // MainActivity means back does not return to the guide.
        if (index == GUIDE_IMAGES.length - 1) {
            View action = v.findViewById(R.id.guide_action);
            action.setVisibility(View.VISIBLE);
            action.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MainActivity.start(GuideActivity.this);
                    GuideActivity.this.finish();
                }
            });
        }
        return v;

    }

    private void cancelUpgradeNotification() {

        // Stores the full display size in screenWidth and screenHeight.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        screenWidth = width;
        screenHeight = height;
    }

}
