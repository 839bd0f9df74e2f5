/*
 * Base activity that wraps each subclass's content in one shared root layout and supplies the
 * title bar, a home-made options menu with action and overflow panels, action mode, dialogs,
 * toasts and background tasks. The order of calls matters: onCreate runs initActivity, which
 * applies the theme and binds the playback service. The subclass then requests features and calls
 * setContentView, which routes to attachToRoot and looks up the root views. Only after that does
 * onPostCreate feed an ActionMenu through onCreatePanelMenu and onPrepareOptionsMenu, and
 * refreshActionMenu turns it into buttons. Static state is shared by every instance: the live
 * activity count, the set of image paths being downloaded, the sliding listeners, one reused Toast
 * and the PrefStore read by the static login tasks. The version check leads to the upgrade dialog,
 * then the download task, the progress notification and finally the package installer intent.
 */
package com.alnoto.nemo.activity;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.umeng.message.PushAgent;
import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.DialogUtils;
import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.MusicApi;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.api.UserInfo;
import com.alnoto.nemo.api.VersionInfo;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.api.http.HttpCaller;
import com.alnoto.nemo.cmmusic.MusicApiWrapper;
import com.alnoto.nemo.dialog.AlertDialogBase;
import com.alnoto.nemo.dialog.LoadingDialog;
import com.alnoto.nemo.dialog.LoadingTask;
import com.alnoto.nemo.service.NotificationService;
import com.alnoto.nemo.stats.StatEvents;
import com.alnoto.nemo.util.CryptoHelper;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.util.PrefStore;
import com.alnoto.nemo.widget.ActionMenu;
import com.alnoto.nemo.widget.ActionModeBase;
import com.alnoto.nemo.widget.CustomToast;
import com.alnoto.nemo.widget.MenuItemImpl;
import com.alnoto.nemo.widget.PopupMenuHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

public class EveBaseActivity extends AppCompatActivity implements ActionMenu.MenuCallback {


    /**
     * Set by attachToRoot when FEATURE_NO_TITLE was requested, or by enableFullscreenLayout; it
     * hides the title flipper, which startActionMode shows again and ActionModeImpl.invalidate
     * hides.
     */
    private boolean titleBarHidden;
    /**
     * Set by attachToRoot when FEATURE_CUSTOM_TITLE was requested; the root's left title area is
     * then filled from customTitleLayoutRes instead of the default title layout.
     */
    private boolean customTitleFeature;
    public static final String START_FROM_HOME = "start_from_home";
    public static final String START_FROM_WECHAT = "start_from_wechat";
    public static final String EXTRA_ICON = "extra_icon";
    public static final String KEEP_RECORDING = "keep_recording";
    public static final String ORIGIN_FILENAME = "origin_filename";
    public static final String TRACK_INDEX = "track_index";
    public static final String EFFECT_INDEX = "effect_index";
    /**
     * Layout id passed to setFeatureInt for FEATURE_CUSTOM_TITLE; it is kept here rather than
     * given to the window and is only read by attachToRoot, so it must be set before
     * setContentView.
     */
    private int customTitleLayoutRes;
    /**
     * Static, so shared by every activity: holds the target file path of each image download in
     * flight. fetchImage adds a path before starting a CategoryImageTask and the task removes it
     * in onPostExecute, so a second request for the same path does not start another download.
     */
    private static HashSet<String> loadingUrls = new HashSet<String>();


    private boolean titleActionShown;


    /**
     * Namespace used by XmlMenuInflater to read android:id and android:showAsAction from menu XML,
     * which the framework inflater does not expose on the items of an ActionMenu.
     */
    private static final String ANDROID_NS =
            "http://schemas.android.com/apk/res/android";
    private static final String ATTR_ID = "id";
    private static final String ATTR_SHOW_AS_ACTION = "showAsAction";

    /**
     * Static listener list notified by setSlidingEnabled with the new sliding state; it outlives
     * activities, so whoever registers a callback must remove it with removeResultCallback.
     */
    private static ArrayList<ResultCallback> resultCallbacks = new ArrayList<ResultCallback>();

    /**
     * One Toast shared by all instances, created from the application context in showToast; later
     * messages reuse it by changing text and duration instead of stacking new toasts.
     */
    static private Toast toast;


    /**
     * True while the normal menu panel is showing; onKeyUp, onBackPressed and the blur layer check
     * it, together with actionModeShown, to decide whether a key or touch closes a panel or acts
     * on the screen.
     */
    protected boolean actionBarMenuShown;
    protected boolean actionModeShown;
    protected TextView titleView;
    /**
     * The subclass's own view, added inside the root layout's content container; showActionBarMenu
     * also uses its window token to hide the soft keyboard.
     */
    private View contentView;
    private ViewFlipper menuFlipper;
    private ViewGroup normalMenuContainer;
    private ViewGroup actionMenuContainer;
    private LinearLayout actionBarContainer;
    private OverflowButton overflowButton;
    private ViewFlipper titleFlipper;
    private ActionModeImpl actionMode;
    private ViewGroup normalTitleContainer;
    private ViewGroup actionTitleContainer;
    private TextView rightButton;
    private PopupWindow popupWindow;
    private LoadingDialog processingDialog;
    private ImageView blurLayer;
    /**
     * The menu last passed to onPrepareOptionsMenu, first set from onPostCreate; showOverflowMenu
     * and ActionModeImpl.finish2 reuse it, and showOverflowMenu casts it to ActionMenu.
     */
    private Menu optionsMenu;

    private GestureDetector gestureDetector;
    private OverflowPopup overflowPopup;
    /**
     * Non-null only while a popup show is posted and has not run yet; showOverflowMenu checks it
     * so that repeated menu presses cannot post two popups.
     */
    private OverflowMenuRunnable overflowRunnable;
    /**
     * Token from MusicUtils.bindToService in initActivity; onDestroy passes it back to
     * unbindFromService.
     */
    private MusicUtils.ServiceToken mToken;

    // title flip child index
    protected static int titleChildNormal = 0;
    /**
     * Child indexes shared by titleFlipper and menuFlipper: 0 shows the normal title or menu, 1
     * the action-mode title or menu.
     */
    protected static int titleChildAction = 1;

    // menu item ids from xml
    protected Set<Integer> actionItemIds = new HashSet<Integer>();
    /**
     * Ids whose XML showAsAction is never, filled by XmlMenuInflater next to actionItemIds;
     * onKeyUp treats an empty set as "only action items" and toggles the overflow popup instead of
     * the menu panel.
     */
    protected Set<Integer> overflowItemIds = new HashSet<Integer>();

    /**
     * One bit per window feature id, set by requestFeature as 1 << featureId; for example
     * FEATURE_NO_TITLE (1) sets bit value 2 and FEATURE_CUSTOM_TITLE (7) sets 128, which
     * hasFeature tests later.
     */
    private int featureFlags;
    /**
     * When true on Honeycomb and later, with a framework ActionBar present, attachToRoot puts the
     * default title into the ActionBar as a custom view instead of into the root layout.
     */
    private boolean actionBarMenuOnly = true;
    /**
     * Set only by enableFullscreenLayout on Honeycomb and later; onPostCreate and
     * onPrepareOptionsMenu then hand menus to the framework and build no ActionMenu.
     */
    private boolean fullscreenLayout = false;

    // flag for menu update, dirty flag to update menu items
    private boolean menuDirty = true;


    /**
     * When true, attachToRoot hides the default title's back-button container, disables its first
     * child and shows the logo view if the layout has one; it must be set before setContentView.
     */
    private boolean noTitleBar = false;

    // number of live activities
    public static int mActivityCount = 0;
    public static int reservedCount = 0;
    public static int spareCount = 0;

    // sliding menu
    private boolean slidingAllowed = false;
    /**
     * Current sliding state. It changes only through setSlidingEnabled, which first requires
     * slidingAllowed.
     */
    private boolean slidingOpen = false;

    private String logTag = "EveBaseActivity";

    /**
     * The remote views and notification are built on the first sendUpgradeNotification call,
     * updated on every later call and dropped by cancelUpgradeNotification, so the next download
     * builds them again with the layout chosen for its hostTitle.
     */
    private RemoteViews upgradeViews = null;

    private NotificationManager mNM = null;
    private Notification upgradeNotification = null;

    /**
     * Clears the exit-pending state; onBackPressed posts it 2000 ms after the first back press
     * inside a parent activity, so only a second press within those two seconds finishes.
     */
    private Runnable resetBackPressed = new Runnable() {

        @Override
        public void run() {
            exitPending = false;
        }
    };

    /**
     * True only while onBackButtonPressed is running onBackPressed, so a subclass override can
     * tell the title's back button apart from the hardware back key.
     */
    protected boolean backPressedFromButton = false;

    private boolean exitPending = false;
    /**
     * Handler made on the thread that constructs the activity; it delays resetBackPressed.
     */
    private Handler handler = new Handler();

    /**
     * Static and replaced by every initActivity call; the static CuLoginTask and OpenMouthTask
     * write through it, so it is null until some activity of this type has been created.
     */
    protected static PrefStore prefStore;

    /**
     * Does the work of onCreate, including the single super.onCreate call, so subclasses call
     * either this or onCreate but not both. The theme is set before super.onCreate so the window
     * is built with it, and the dialog style, when asked for, replaces the app theme.
     */
    protected void initActivity(Bundle bundle, boolean hasDialogStyle) {
        setTheme(AppContext.getInstance().getThemeResId());
        if (hasDialogStyle) {
            // use dialog style for activities started as dialog
            setTheme(R.style.ThemeDialog);
        }

        super.onCreate(bundle);

        // Counts live instances; onDestroy decrements it and ends the process when it reaches
        // zero.
        mActivityCount++;

        // Pauses playback through the service when it is already bound, as each new activity
        // starts.
        if (MusicUtils.playbackService != null) {        //刷新播歌状态
            try {
                MusicUtils.playbackService.pause();
            } catch (RemoteException e) {
                if (AppContext.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }

        AppContext.getInstance().scanMedia();

        // Binds each activity to the playback service; the matching unbind happens in onDestroy
        // with the same token.
        mToken = MusicUtils.bindToService(this);

        Logger.info(logTag, "onCreate this=" + this);

        /**
         * 存入时间点*/
        PrefStore store = new PrefStore(this).putLong("pref_notification_base_time", System.currentTimeMillis());
        store.commit();


        // Vertical scrolls, in dp scaled by screen density, drive the sliding state. With density
        // 2, a scroll with distanceY above 10 px and |distanceX| below 20 px opens it, and one
        // with distanceY below -10 px closes it. A change in sign between two scroll steps of more
        // than 2 px toggles it.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            private float lastDistance;
            private float density = getResources().getDisplayMetrics().density;

            @Override
            public boolean onDown(MotionEvent e) {
                // Resets the last scroll step on each down event, so the direction-change test
                // never compares against the previous gesture.
                lastDistance = 0.0f;
                return super.onDown(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (lastDistance * distanceY < 0.0f && Math.abs(distanceY) > 1.0f * density) {
                    setSlidingEnabled(!slidingOpen);
                } else if (distanceY > 5.0f * density && Math.abs(distanceX) < 10 * density) {
                    setSlidingEnabled(true);
                } else if (distanceY < -5.0f * density && Math.abs(distanceX) < 10 * density) {
                    setSlidingEnabled(false);
                }

                lastDistance = distanceY;
                // Returns false so the detector never claims the scroll; dispatchTouchEvent
                // ignores the result anyway.
                return false;
            }
        });

        // Only acts when the custom-title bit was already recorded by requestFeature at this
        // point; on API 14 and later the first content child then fits system windows.
        if (hasFeature(Window.FEATURE_CUSTOM_TITLE)) {

            View v = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            if (v != null && Build.VERSION.SDK_INT >= 14) {
                v.setFitsSystemWindows(true);
            }
        }


        prefStore = new PrefStore(this);

        // Tells the push library that the app started; this happens on each activity creation, not
        // once per process.
        PushAgent.getInstance(this).onAppStart();
    }

    /**
     * Sets or clears FLAG_TRANSLUCENT_STATUS in a copy of the window attributes; the change takes
     * effect only when setAttributes writes them back.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Default path with the app theme; a subclass that wants the dialog theme calls initActivity
     * with true instead of this.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        initActivity(bundle, false);
    }

    /**
     * After the subclass's onCreate, builds the menu from an ActionMenu whose callback is this
     * activity, so changes mark the menu dirty. It goes through onCreatePanelMenu, which reaches
     * onCreateOptionsMenu, and then onPrepareOptionsMenu, which renders the buttons into views
     * that setContentView created. In fullscreen mode on Honeycomb this is skipped.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        if (AppContext.isHoneycomb && fullscreenLayout) {
            super.onPostCreate(savedInstanceState);
        } else {
            ActionMenu menu = new ActionMenu(this);
            menu.setCallback(this);
            this.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
            this.onPrepareOptionsMenu(menu);

            // Copies the current title into the custom title text, since a title set before the
            // views existed did not reach it through onTitleChanged.
            TextView tv = (TextView) findViewById(R.id.custom_title_normal_text);
            if (tv != null) {
                tv.setText(getTitle());
            }
            super.onPostCreate(savedInstanceState);
        }
    }

    /**
     * Reports the pause to statistics, pauses playback and calls AppContext.resumeDownloadsFlag;
     * onResume makes the matching pauseDownloads call.
     */
    @Override
    protected void onPause() {
        super.onPause();

        StatEvents.onPauseStat(this);

        if (MusicUtils.playbackService != null) {
            try {
                MusicUtils.playbackService.pause();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        AppContext.getInstance().resumeDownloadsFlag();
    }

    /**
     * Closes the sliding menu (a no-op unless sliding is allowed and open), calls pauseDownloads
     * and cancels notification 1 through NotificationService on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        StatEvents.onResumeStat(this);


        setSlidingEnabled(false);

        AppContext.getInstance().pauseDownloads();

        NotificationService.cancelNotification(this, 1);
    }


    /**
     * When the last counted instance is destroyed, AppContext.exitApp runs and System.exit(0) ends
     * the process, so no code after that point in the app runs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        MusicUtils.unbindFromService(mToken);


        Logger.info(logTag, "onDestroy this=" + this + " mActivityCount=" + mActivityCount);
        mActivityCount--;

        if (mActivityCount == 0) {
            AppContext.exitApp();
            System.exit(0);
        }

        System.gc();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Feeds every touch to the gesture detector before normal dispatch; the detector's answer is
     * ignored, so views still get every event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * For the menu key the checks run in order. With no overflow-only XML items and a visible
     * overflow button, the overflow popup is toggled. Otherwise an active action mode is ended, or
     * else the normal menu panel is toggled. The key is passed to super afterwards in every case.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (overflowItemIds.size() == 0 && overflowButton != null && overflowButton.isShown()) {
                // if only action menu items are present, toggle overflow button instead
                if (isOverflowShown()) {
                    overflowPopup.dismiss();
                } else {
                    showOverflowMenu();
                }
            } else if (actionModeShown && actionMode != null) {
                // if actionMode is shown, invalidate it instead
                // action dialog will be dismissed in invalidation
                actionMode.invalidate();
            } else if (actionBarMenuShown) {
                hideActionBarMenu();
            } else {
                showActionBarMenu();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    public boolean isActionModeShown() {
        return actionModeShown;
    }

    /**
     * Base returns false; subclasses override it to inflate their items into the ActionMenu that
     * onPostCreate passes through onCreatePanelMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Rebuilds the views when the menu is dirty and remembers the menu passed in. It returns true
     * outside the fullscreen path, so the same menu can be prepared again by showActionBarMenu and
     * showOverflowMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (AppContext.isHoneycomb && fullscreenLayout) {
            return super.onPrepareOptionsMenu(menu);
        } else {
            refreshActionMenu(menu);
            optionsMenu = menu;
            return true;
        }
    }

    /**
     * The menu panel is hidden before the item is handled. Item ids not listed are ignored, but
     * true is still returned, so subclasses overriding this handle their own ids and pass the rest
     * here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        hideActionBarMenu();
        int iId = item.getItemId();

        if (iId == R.id.menu_online) {
            AppContext.originTab = AppContext.ORIGIN_ONLINE;
            MainActivity.startWithTag(this, "start_from_plugin");
        } else if (iId == R.id.menu_search) {
            startActivity(new Intent(this, EveOnlineSearchActivity.class));
        } else if (iId == R.id.menu_ring_manager) {
            startActivity(new Intent(this, EveRingToneManagerActivity.class));
        } else if (iId == R.id.menu_ringbox) {
            startActivity(new Intent(this, EveRingBoxActivity.class));
        } else if (iId == R.id.menu_contacts) {
            startActivity(new Intent(this, EveContactsMgrActivity.class));
        } else if (iId == R.id.menu_theme_manager) {
            startActivity(new Intent(this, EveThemeManagerActivity.class));
        } else if (iId == R.id.menu_checkversion) {
            // Starts the version check, whose loading dialog uses the online_loading message.
            showProgressDialog(R.string.online_loading);
        } else if (iId == R.id.menu_about) {
            startActivity(new Intent(this, EveAboutActivity.class));
        }
        return true;
    }

    /**
     * Runs VersionCheckTask with messageId as its loading message; a messageId of 0 also turns off
     * the up-to-date and error toasts, because onSuccess checks that value.
     */
    public void showProgressDialog(int messageId) {
        new VersionCheckTask(this, messageId).execute(this);
    }

    /**
     * Reflectively calls a static hasSmartBar method on Build, which only some vendor builds
     * provide; any exception falls through to the device-name check, where only "mx2" gives true.
     */
    public boolean hasSmartBar() {
        try {
            Method method = Class.forName("android.os.Build").getMethod(
                    "hasSmartBar");
            return ((Boolean) method.invoke(null)).booleanValue();
        } catch (Exception e) {

        }
        if (Build.DEVICE.equals("mx2")) {
            return true;
        } else if (Build.DEVICE.equals("mx") || Build.DEVICE.equals("m9")) {
            return false;
        }
        return false;
    }


    /**
     * Shows the upgrade prompt from the values held in UserInfo's static fields.
     */
    public void showUpdateDialog() {
        showUpgradeDialog(UserInfo.forceUpgrade, UserInfo.upgradeUrl, UserInfo.upgradeDesc);
    }

    /**
     * A forced upgrade gets a single-button dialog with no cancel button; any other type gets
     * update and later buttons. On confirm, a missing SD card or low storage shows an alert and
     * stops; otherwise the download starts with a null hostTitle, which selects this app's own
     * notification and messages.
     */
    public void showUpgradeDialog(int forceUpgrade, final String url, String description) {
        ConfirmListener listener = new ConfirmListener() {

            @Override
            public void onConfirm() {
                if (!Helper.isSdCardMounted()) {
                    showAlert("SD卡不存在", "请检查SD卡是否已插入!",
                            "确定");
                } else if (Helper.isStorageLow()) {
                    showAlert("存储卡空间已满", "手机的存储卡空间已满，请清理空间后再更新!",
                            "确定");
                } else {
                    startUpgradeDownload(url, null);
                }
            }

            @Override
            public void onCancel() {

            }
        };

        if (forceUpgrade == VersionInfo.TYPE_FORCE) {
            showAlertWithListener(getResources().getString(R.string.ringexpert_name) + "有更新了", description, "确定", listener);
        } else {
            showAlertWithCancel(getResources().getString(R.string.ringexpert_name) + "有更新了", description, "立即更新", "下次再说", listener);
        }
    }

    /**
     * ActionMenu callback: marks the menu dirty so the next onPrepareOptionsMenu rebuilds the
     * buttons.
     */
    @Override
    public void onChanged() {
        menuDirty = true;
    }

    /**
     * Back closes an action mode first, then the menu panel. A top-level activity finishes with
     * the reverse slide, but one hosted in a parent activity needs a second press within 2 s. The
     * exception is a parent started with a true start_from_plugin extra, which finishes at once
     * unless the sliding menu is open.
     */
    @Override
    public void onBackPressed() {
        if (actionModeShown && actionMode != null) {
            actionMode.invalidate();
        } else if (actionBarMenuShown) {
            hideActionBarMenu();
        } else {

            if (getParent() == null) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else {

                if (exitPending) {
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

                } else {

                    boolean fromKeyguard = getParent().getIntent().getBooleanExtra(
                            "start_from_plugin", false);
                    exitPending = true;
                    handler.postDelayed(resetBackPressed, 2000);
                    if (!fromKeyguard) {
                        CustomToast.makeToast(this, getString(R.string.message_prompt_exit_app), Toast.LENGTH_SHORT).show();
                    } else {
                        if (!slidingOpen) {
                            finish();
                            handler.removeCallbacks(resetBackPressed);
                        }
                    }

                    // Closes the sliding menu after the exit prompt has been armed.
                    setSlidingEnabled(false);
                }
            }
        }
    }

    /**
     * Applies the slide-from-right transition after each launch; when nested, the transition goes
     * to the parent activity instead.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        Activity a = getParent();
        if (a == null) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            a.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        Activity a = getParent();
        if (a == null) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            a.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Meant for a layout onClick; the flag is true only while onBackPressed runs.
     */
    public void onBackButtonPressed(View v) {
        backPressedFromButton = true;
        onBackPressed();
        backPressedFromButton = false;
    }

    /**
     * Finishes directly, skipping onBackPressed's panel checks and transition.
     */
    public void back(View v) {
        finish();
    }

    /**
     * Mirrors each title change into the custom title text view when the current layout has one.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        TextView tv = (TextView) findViewById(R.id.custom_title_normal_text);
        if (tv != null) {
            tv.setText(title);
        }
        super.onTitleChanged(title, color);
    }

    /**
     * Expects both title views in the current layout. A non-null subtitle shows it and switches
     * the title to the smaller with-subtitle size; null hides it and restores the other size.
     * Sizes come from dimen resources in pixels.
     */
    public void setSubtitleText(CharSequence subtitle) {
        TextView subtitleTv = (TextView) findViewById(R.id.custom_title_normal_sub_text);
        TextView titleTv = (TextView) findViewById(R.id.custom_title_normal_text);

        Resources r = this.getResources();

        if (subtitle != null) {
            subtitleTv.setVisibility(View.VISIBLE);
            subtitleTv.setText(subtitle);
            titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.title_textsize_with_subtitle));
        } else {
            subtitleTv.setVisibility(View.GONE);
            titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.title_textsize_without_subtitle));
        }
    }

    /**
     * Sets the title size from a dimen resource, converted to pixels by getDimension.
     */
    public void setTitleTextSize(int resId) {
        TextView tv = (TextView) findViewById(R.id.custom_title_normal_text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(resId));
    }

    /**
     * Widths are in pixels, r for the title and l for the subtitle; a value of 0 leaves that
     * view's width unchanged.
     */
    public void setTitleMaxWidths(int r, int l) {
        TextView tv = (TextView) findViewById(R.id.custom_title_normal_text);
        TextView stv = (TextView) findViewById(R.id.custom_title_normal_sub_text);

        if (r != 0) {
            tv.setMaxWidth(r);
        }

        if (l != 0) {
            stv.setMaxWidth(l);
        }
    }

    /**
     * rightButton is found only when attachToRoot uses the default title layout. A null title
     * hides the button; otherwise the listener, text and visibility are set.
     */
    public void setRightButton(String title, OnClickListener onClickListener) {
        if (title != null) {
            rightButton.setOnClickListener(onClickListener);
            rightButton.setText(title);
            rightButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the normal title container of the menu panel and fills its text and icon.
     */
    public void setNormalTitle(CharSequence title, Drawable icon) {
        normalTitleContainer.setVisibility(View.VISIBLE);

        TextView titleText = (TextView) findViewById(R.id.custom_menu_normal_title_text);
        titleText.setText(title);

        ImageView titleIcon = (ImageView) findViewById(R.id.custom_menu_normal_title_icon);
        titleIcon.setImageDrawable(icon);
    }

    public void setNormalTitleRes(int titleResId, int iconResId) {
        Resources r = getResources();
        setNormalTitle(r.getString(titleResId), r.getDrawable(iconResId));
    }

    /**
     * Calls showTitleNormal first, which sets titleActionShown, so a later startActionMode keeps
     * the normal title instead of flipping to the action title.
     */
    public void setActionTitle(CharSequence title, Drawable icon) {
        showTitleNormal();
        actionTitleContainer.setVisibility(View.VISIBLE);

        TextView titleText = (TextView) findViewById(R.id.custom_menu_action_title_text);
        titleText.setText(title);

        ImageView titleIcon = (ImageView) findViewById(R.id.custom_menu_action_title_icon);
        titleIcon.setImageDrawable(icon);
    }

    public void setActionTitleRes(int titleResId, int iconResId) {
        Resources r = getResources();
        setActionTitle(r.getString(titleResId), r.getDrawable(iconResId));
    }

    /**
     * Looks the view up again on each call and keeps it in titleView; nothing happens when the
     * layout has no such view.
     */
    public void setTitleText(String title) {
        titleView = (TextView) findViewById(R.id.tv_custom_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Records the feature bit for hasFeature. The custom title is not passed to the window because
     * attachToRoot builds it inside the root layout. Call this before setContentView.
     */
    public boolean requestFeature(int featureId) {
        featureFlags |= 1 << featureId;
        if (featureId != Window.FEATURE_CUSTOM_TITLE) {
            return requestWindowFeature(featureId);
        } else {
            return true;
        }
    }

    public boolean hasFeature(int featureId) {
        return (featureFlags & (1 << featureId)) != 0;
    }

    /**
     * For the custom title, value is the layout to inflate in attachToRoot; other features go
     * straight to the window.
     */
    public void setFeatureInt(int featureId, int value) {
        if (featureId == Window.FEATURE_CUSTOM_TITLE) {
            customTitleLayoutRes = value;
        } else {
            getWindow().setFeatureInt(featureId, value);
        }
    }

    // sets the layout directly, without the custom root layout
    public void setContentViewNoRoot(int rootResId) {
        // Skips attachToRoot, so none of the root's title, menu or blur views are looked up for
        // this activity.
        super.setContentView(rootResId);
    }

    /**
     * Inflates with a null parent, so the XML root's layout params are dropped; attachToRoot then
     * gives the view MATCH_PARENT params with weight 1.
     */
    @Override
    public void setContentView(int resId) {
        contentView = getLayoutInflater().inflate(resId, null);
        attachToRoot(null);
    }

    @Override
    public void setContentView(View view) {
        this.contentView = view;
        attachToRoot(null);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        this.contentView = view;
        attachToRoot(params);
    }

    /**
     * Must run before onPostCreate, which needs the containers found here. The requested features
     * are turned into flags, with custom title taking priority over no-title. The root is
     * inflated, the content is added, and the root is installed through super to avoid recursion.
     * The theme is applied and the member views are found. Last comes the title setup for
     * ActionBar, default or custom layouts.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void attachToRoot(ViewGroup.LayoutParams params) {
        if (hasFeature(Window.FEATURE_CUSTOM_TITLE)) {
            customTitleFeature = true;
        } else if (hasFeature(Window.FEATURE_NO_TITLE)) {
            titleBarHidden = true;
        }

        // setup activity root layout
        ViewGroup rootView = (ViewGroup) getLayoutInflater().inflate(R.layout.custom_activity_root, null);
        ViewGroup contentView = (ViewGroup) rootView.findViewById(R.id.content);

        if (params != null) {
            contentView.addView(this.contentView, params);
        } else {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            contentView.addView(this.contentView, param);
        }

        // call base class setContentView directly to prevent override
        super.setContentView(rootView);

        // apply theme for rootView
        AppContext.applyThemeToRoot(this, rootView);

        // setup member variables
        menuFlipper = (ViewFlipper) findViewById(R.id.custom_menu);
        normalMenuContainer = (ViewGroup) findViewById(R.id.custom_menu_normal);
        actionMenuContainer = (ViewGroup) findViewById(R.id.custom_menu_action);
        actionBarContainer = (LinearLayout) findViewById(R.id.action_bar_container);

        titleFlipper = (ViewFlipper) findViewById(R.id.custom_title);
        normalTitleContainer = (ViewGroup) findViewById(R.id.custom_menu_normal_title);
        actionTitleContainer = (ViewGroup) findViewById(R.id.custom_menu_action_title);

        blurLayer = (ImageView) findViewById(R.id.blur_layer);
        // The blur layer sits over content while a panel is open and consumes every touch: it ends
        // the action mode or hides the menu panel, acting as tap-outside-to-close.
        blurLayer.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (actionModeShown) {
                    actionMode.invalidate();
                } else {
                    hideActionBarMenu();
                }

                return true;
            }
        });

        if (titleBarHidden) {
            titleFlipper.setVisibility(View.GONE);
        }

        // init title bar
        if (!customTitleFeature) {
            View titleBarLayout = null;
            // The framework ActionBar path is used on Honeycomb and later when actionBarMenuOnly
            // is set and the window has an ActionBar.
            if (AppContext.isHoneycomb && actionBarMenuOnly && getActionBar() != null) {
                ActionBar actionBar = getActionBar();
                int options = actionBar.getDisplayOptions();
                options |= ActionBar.DISPLAY_SHOW_CUSTOM;
                // Value DISPLAY_SHOW_CUSTOM with a mask of all current options plus that flag: the
                // custom view is turned on and every other option that was set is cleared. For
                // example SHOW_HOME|SHOW_TITLE becomes SHOW_CUSTOM only.
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, options);

                titleBarLayout = getLayoutInflater().inflate(R.layout.custom_activity_default_title, null);
                actionBar.setCustomView(titleBarLayout);
                rightButton = (TextView) titleBarLayout.findViewById(R.id.right_button);
            }

            // Without an ActionBar the default title goes first into the left title area, laid out
            // to the left of the action button container.
            if (titleBarLayout == null) {
                ViewGroup leftTitleArea = (ViewGroup) findViewById(R.id.custom_title_normal);
                titleBarLayout = getLayoutInflater().inflate(R.layout.custom_activity_default_title, null);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

                lp.addRule(RelativeLayout.LEFT_OF, R.id.action_bar_container);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                leftTitleArea.addView(titleBarLayout, 0, lp);
                rightButton = (TextView) leftTitleArea.findViewById(R.id.right_button);
            }

            if (noTitleBar) {
                titleBarLayout.findViewById(R.id.back_button_container).setVisibility(View.GONE);
                ((ViewGroup) titleBarLayout).getChildAt(0).setEnabled(false);
                View ivLogo = titleBarLayout.findViewById(R.id.imageLogo);
                if (ivLogo != null) {
                    ivLogo.setVisibility(View.VISIBLE);
                }
            }

        } else {
            // The left title area is emptied and unpadded, then filled from customTitleLayoutRes,
            // which setFeatureInt must have set.
            RelativeLayout leftTitleArea = (RelativeLayout) findViewById(R.id.custom_title_normal);
            leftTitleArea.removeAllViews();

            View titleBarLayout = getLayoutInflater().inflate(customTitleLayoutRes, null);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            leftTitleArea.setPadding(0, 0, 0, 0);
            leftTitleArea.addView(titleBarLayout, 0, lp);
        }

    }

    /**
     * Read only in attachToRoot, so it has to be called before setContentView.
     */
    public void setNoTitleBar() {
        noTitleBar = true;
    }

    // shows or hides the framework action bar (the custom title bar stays)
    public void setTitleBarVisible(boolean visible) {
        // Only the framework ActionBar is affected; when the window has none, nothing happens.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (visible) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    // the navigation mode of the action bar on SmartBar (Meizu) devices
    public void setNavigationMode(int mode) {
        if (hasSmartBar() && getActionBar() != null) {
            getActionBar().setNavigationMode(mode);
        }
    }

    // shows or hides the SmartBar (Meizu) that holds the action bar's items
    public void setSmartBarVisible(boolean visible) {
        if (hasSmartBar()) {
            setTitleBarVisible(visible);
        }
    }

    // shows or hides the option (search) button of the custom title
    public void setTitleOption(boolean shown) {
        View option = findViewById(R.id.iv_custom_seach);
        if (option != null) {
            option.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Refreshes the menu, then posts the popup to the action bar container so it shows after
     * pending layout. A post happens only when none is pending, the ActionMenu has with-text items
     * and an overflow button exists. True means posted, not shown; exceptions, for example a menu
     * that is not an ActionMenu, are logged and give false.
     */
    public boolean showOverflowMenu() {
        onPrepareOptionsMenu(optionsMenu);

        try {
            if (overflowRunnable == null && !((ActionMenu) optionsMenu).getWithTextItems().isEmpty() && overflowButton != null) {
                OverflowPopup popup = new OverflowPopup(this, (ActionMenu) optionsMenu, overflowButton);
                overflowRunnable = new OverflowMenuRunnable(popup);
                actionBarContainer.post(overflowRunnable);

                return true;
            }
        } catch (Exception e) {
            Logger.error(logTag, "showOverflowMenu exception e=" + e.getLocalizedMessage());
        }
        return false;
    }

    // whether the overflow popup is showing
    public boolean isOverflowShown() {
        return overflowPopup != null && overflowPopup.isShowing();
    }

    /**
     * Skipped when not dirty. Otherwise all three containers are cleared, then each visible action
     * item gets an ImageButton, hidden when with-text, and an overflow button is appended if any
     * with-text item was seen. Overflow items become text views in the normal panel. For action
     * items A and B with B with-text, the bar shows A's button and the overflow button.
     */
    private void refreshActionMenu(Menu menu) {
        if (!menuDirty) {
            return;
        }

        // remove action buttons and text items
        if (menu instanceof ActionMenu && actionMenuContainer != null) {
            actionMenuContainer.removeAllViews();
            normalMenuContainer.removeAllViews();

            actionBarContainer.removeAllViews();

            ActionMenu actionMenu = (ActionMenu) menu;
            ArrayList<MenuItemImpl> actionItems = actionMenu.getActionItems();

            boolean hasOverflowItems = false;
            int actions = actionItems.size();
            if (actions >= 0) {
                actionBarContainer.setVisibility(View.VISIBLE);
                for (int i = 0; i < actions; i++) {
                    final MenuItemImpl item = actionItems.get(i);
                    if (item.isVisible()) {
                        View view = createActionButton(item, actionBarContainer);
                        if (!item.isEnabled()) {
                            view.setEnabled(false);
                        }
                        if (item.isWithText()) {
                            view.setVisibility(View.GONE);
                        }
                        item.setActionViewInternal(view);
                        // Once a visible with-text item has been seen the flag stays true for the
                        // rest of the loop.
                        if (hasOverflowItems || item.isWithText()) {
                            hasOverflowItems = true;
                        }
                    }
                }

                if (hasOverflowItems) {
                    LinearLayout.LayoutParams overflowParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    overflowButton = new OverflowButton(this);
                    overflowButton.setLayoutParams(overflowParam);
                    // The overflow icon comes from the theme's styled attributes, and the
                    // TypedArray is recycled right after the read.
                    TypedArray a = obtainStyledAttributes(R.styleable.Theme);
                    overflowButton.setImageDrawable(a.getDrawable(33));
                    a.recycle();

                    actionBarContainer.addView(overflowButton);
                }
            } else {
                actionBarContainer.removeAllViews();
                overflowButton = null;
                actionBarContainer.setVisibility(View.GONE);
            }

            ArrayList<MenuItemImpl> overflowItems = actionMenu.getOverflowItems();
            int overflows = overflowItems.size();
            for (int i = 0; i < overflows; i++) {
                MenuItemImpl item = overflowItems.get(i);
                if (item.isVisible()) {
                    View view = createTextItem(item, normalMenuContainer);
                    if (!item.isEnabled()) {
                        view.setEnabled(false);
                    }
                    item.setActionViewInternal(view);
                }
            }
        }

        menuDirty = false;
    }

    /**
     * Returns null when there is no parent. The click listener goes to the action mode callback
     * while action mode is on, and otherwise through onMenuItemSelected to onOptionsItemSelected.
     * It is stored on the item as well, and the item is kept as the button's tag.
     */
    private View createActionButton(final MenuItem item, ViewGroup parent) {
        if (parent == null) {
            return null;
        }

        LinearLayout.LayoutParams actionBtnParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        ImageButton button = new ImageButton(this, null, R.attr.titleBtnStyle);
        button.setLayoutParams(actionBtnParam);
        button.setScaleType(ScaleType.CENTER);

        button.setImageDrawable(item.getIcon());
        // set title as content description
        button.setContentDescription(item.getTitle());
        button.setClickable(true);

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionModeShown) {
                    if (actionMode != null) {
                        actionMode.performItem(item);
                    }
                } else {
                    onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                }
            }
        };
        button.setOnClickListener(listener);
        ((MenuItemImpl) item).setClickListener(listener);
        button.setTag(item);

        parent.addView(button);
        return button;
    }

    /**
     * Same click routing as createActionButton, but the item is shown as a single-line,
     * end-ellipsized label with its icon on top in the normal menu panel.
     */
    private View createTextItem(final MenuItem item, ViewGroup parent) {
        if (parent == null) {
            return null;
        }

        LinearLayout.LayoutParams textViewParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

        TextView textView = new TextView(this);
        textView.setLayoutParams(textViewParam);
        textView.setGravity(Gravity.CENTER);

        // The top padding is 5 px more than the bottom one; both come from dpToPx(5).
        int padding = (int) AppContext.dpToPx(5);
        textView.setPadding(0, padding + 5, 0, padding);
        textView.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
        textView.setText(item.getTitle());
        textView.setClickable(true);
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextAppearance(this, R.style.MenuTextStyle_OptionMenu);
        textView.setBackgroundResource(R.drawable.list_item_bg);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionModeShown) {
                    if (actionMode != null) {
                        actionMode.performItem(item);
                    }
                } else {
                    onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                }
            }
        });
        textView.setTag(item);

        parent.addView(textView);
        return textView;
    }

    /**
     * Each call wraps the framework inflater, so inflating into an ActionMenu also records
     * showAsAction and the id sets.
     */
    @Override
    public MenuInflater getMenuInflater() {
        return new XmlMenuInflater(this, super.getMenuInflater());
    }


    /**
     * An existing mode is ended first. The menu is marked dirty, the title flips to the action
     * child unless showTitleNormal was called, a hidden title bar is revealed, and the callback's
     * onCreate runs. Only then is the mode stored and flagged, and the action menu panel shown.
     */
    public ActionModeBase startActionMode(ActionModeBase.ActionModeCallback callback, ActionModeBase.ActionModeListener listener) {
        if (actionMode != null) {
            actionMode.invalidate();
            actionMode = null;
        }
        onChanged();

        ActionModeImpl impl = new ActionModeImpl(callback);
        impl.setCallback(listener);

        if (!titleActionShown) {
            titleFlipper.setDisplayedChild(titleChildAction);
        }
        if (titleBarHidden) {
            titleFlipper.setVisibility(View.VISIBLE);
        }

        impl.start();
        actionMode = impl;
        actionModeShown = true;

        // always show action menu
        showActionBarMenu();

        return actionMode;
    }

    /**
     * In action mode the action panel is shown whether or not it has items. Otherwise the normal
     * panel opens only when it has at least one item; opening it hides the keyboard and shows the
     * blur layer. Note that actionBarMenuShown is set only on the normal path.
     */
    public void showActionBarMenu() {
        onPrepareOptionsMenu(optionsMenu);

        if (actionModeShown) {
            menuFlipper.setVisibility(View.VISIBLE);
            menuFlipper.setDisplayedChild(titleChildAction);
        } else {
            menuFlipper.setDisplayedChild(titleChildNormal);
            if (normalMenuContainer.getChildCount() > 0) {
                InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMgr.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
                menuFlipper.setVisibility(View.VISIBLE);
                actionBarMenuShown = true;
                blurLayer.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideActionBarMenu() {
        // dismiss the overflow popup if it is showing
        if (isOverflowShown()) {
            overflowPopup.dismiss();
        }

        // Hides the panel and the blur layer whether or not they were showing; closeOptionsMenu
        // below then closes any framework options menu too.
        menuFlipper.setVisibility(View.GONE);
        actionBarMenuShown = false;
        blurLayer.setVisibility(View.GONE);

        // force hide overflow menu
        closeOptionsMenu();
    }

    // show normal title in title area
    public void showTitleNormal() {
        // Setting titleActionShown here makes startActionMode keep the normal title;
        // showTitleAction clears it again.
        titleActionShown = true;
        titleFlipper.setDisplayedChild(titleChildNormal);
    }

    public void showTitleAction() {
        titleActionShown = false;
        titleFlipper.setDisplayedChild(titleChildAction);
    }

    // sliding menu related
    public void setSlidingAllowed(boolean slideAllowed) {
        this.slidingAllowed = slideAllowed;
    }

    /**
     * Does nothing when sliding is not allowed or the state is unchanged; otherwise stores the
     * state and notifies every registered callback, including ones added by other activities.
     */
    public void setSlidingEnabled(boolean slidingEnabled) {
        if (!slidingAllowed || slidingOpen == slidingEnabled) {
            return;
        }

        slidingOpen = slidingEnabled;

        for (ResultCallback callback : resultCallbacks) {
            callback.onResult(slidingEnabled);
        }
    }

    /**
     * The list is a plain ArrayList, so adding the same callback twice makes it fire twice per
     * change.
     */
    public static void addResultCallback(ResultCallback callback) {
        resultCallbacks.add(callback);
    }

    public static void removeResultCallback(ResultCallback callback) {
        resultCallbacks.remove(callback);
    }

    /**
     * Short-duration toast for a string resource, through the shared Toast.
     */
    public void showToastRes(int resId) {
        showToastResWithDuration(resId, Toast.LENGTH_SHORT);
    }

    public void showToastResWithDuration(int resId, int duration) {
        this.showToast(getText(resId), duration);
    }

    /**
     * One confirm button, no cancel button and no listener.
     */
    public void showAlert(String title, String msg, String button) {
        new ConfirmDialog(this, title, msg, button, null, true, null).show();
    }

    public void showAlertWithListener(String title, String msg, String button, ConfirmListener listener) {
        new ConfirmDialog(this, title, msg, button, null, true, listener).show();
    }

    /**
     * Adds a fixed cancel label; the listener gets onConfirm or onCancel.
     */
    public void showCancelableAlert(String title, String msg, String button, ConfirmListener listener) {
        new ConfirmDialog(this, title, msg, button, "取消", false, listener).show();
    }

    public void showAlertWithCancel(String title, String msg, String button1, String button2, ConfirmListener listener) {
        new ConfirmDialog(this, title, msg, button1, button2, false, listener).show();
    }

    /**
     * Single OK button; with a null listener the button only dismisses.
     */
    public AlertDialogBase showDialog(String title, String msg, View detailsView, DialogInterface.OnClickListener listener) {
        return showDialogWithButtons(title, msg, detailsView, listener, getString(R.string.dialog_ok), null);
    }

    /**
     * btnText goes to setButton2 with the given listener, or a dismiss-only one when that is null;
     * btnTextNeutral, when not null, adds a setButton button that only dismisses.
     */
    public AlertDialogBase showDialogWithButtons(String title, String msg, View detailsView,
                                                 DialogInterface.OnClickListener listener, String btnText, String btnTextNeutral) {

        AlertDialogBase dialog = new AlertDialogBase(this);

        dialog.setTitle(title);
        dialog.setMessage(msg);

        if (detailsView != null) {
            dialog.setView(detailsView);
        }

        DialogInterface.OnClickListener defaultListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        if (btnTextNeutral != null) {
            dialog.setButton(btnTextNeutral, defaultListener);
        }
        dialog.setButton2(btnText, listener != null ? listener : defaultListener);
        dialog.show();

        return dialog;
    }

    /**
     * True while a CategoryImageTask for this path has not finished.
     */
    public static boolean isDownloading(String path) {
        return loadingUrls.contains(path);
    }

    /**
     * Returns false when the path was already marked, as HashSet.add does for duplicates.
     */
    public static boolean markDownloading(String path) {
        return loadingUrls.add(path);
    }


    /**
     * Callback for ConfirmDialog: onConfirm from the confirm button, onCancel from the cancel
     * button or any cancel of the dialog.
     */
    public interface ConfirmListener {
        public void onConfirm();

        public void onCancel();
    }

    /**
     * Callback for progress given as a number and a message.
     */
    public interface ProgressListener {
        public void onProgress(int progress, String message);
    }

    /**
     * Buttons and texts are set from the constructor. Cancelling the dialog, for example with the
     * back key, also calls the listener's onCancel, while the cancel button calls onCancel and
     * then dismisses, so it does not report twice.
     */
    private class ConfirmDialog extends AlertDialogBase {
        private String title;
        private String message;
        private String confirmText;
        private String cancelText;
        private ConfirmListener listener;
        private boolean cancelHidden;

        public ConfirmDialog(Activity activity, String title, String message, String confirmText, String cancelText,
                             boolean cancelHidden, ConfirmListener listener) {
            super(activity);
            this.title = title;
            this.message = message;
            this.confirmText = confirmText;
            this.cancelText = cancelText;
            this.listener = listener;
            this.cancelHidden = cancelHidden;

            setupButtons();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void cancel() {
            super.cancel();

            if (listener != null) {
                listener.onCancel();
            }
        }

        private void setupButtons() {
            setTitle(title);
            setMessage(message);

            // The cancel button is added only when cancelHidden is false, with cancelText as its
            // label.
            if (!cancelHidden) {
                setButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                        dialog.dismiss();
                    }
                });
            }

            setButton2(confirmText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onConfirm();
                    }
                    dialog.dismiss();
                }
            });
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////
    ////             XmlMenuInflater
    /////////////////////////////////////////////////////////////////////////////////////////

    private class XmlMenuInflater extends MenuInflater {
        /**
         * The framework inflater that actually creates the items; this wrapper only adds a second
         * XML pass.
         */
        MenuInflater delegate;

        public XmlMenuInflater(Context context, MenuInflater delegate) {
            super(context);
            this.delegate = delegate;
        }

        /**
         * Items are created by the delegate first, so the parse below can look them up by id;
         * plain menus skip that parse.
         */
        @Override
        public void inflate(int menuRes, Menu menu) {
            delegate.inflate(menuRes, menu);
            if (menu instanceof ActionMenu) {
                parseMenuItems(menuRes, (ActionMenu) menu);
            }
        }

        /**
         * Walks the menu XML's events and handles each item tag with an android:id, including
         * nested ones. The item is looked up by id and gets its showAsAction, which is -1 when the
         * attribute is absent. Parse errors become InflateException, and the parser is closed in
         * every case.
         */
        private void parseMenuItems(int menuRes, ActionMenu menu) {
            XmlResourceParser parser = null;
            try {
                parser = getResources().getXml(menuRes);

                int eventType = parser.getEventType();

                boolean done = false;
                while (!done) {
                    switch (eventType) {
                        case XmlResourceParser.START_TAG:
                            String tagName = parser.getName();
                            if (tagName.equals("item")) {
                                int itemId = parser.getAttributeResourceValue(
                                        ANDROID_NS, ATTR_ID, 0);
                                if (itemId != 0) {
                                    MenuItemImpl mi = (MenuItemImpl) menu.findItem(itemId);
                                    int showAsAction = parser.getAttributeIntValue(
                                            ANDROID_NS, ATTR_SHOW_AS_ACTION, -1);
                                    mi.setShowAsAction(showAsAction);

                                    // Exact values only: always (2) and ifRoom (1) mark action
                                    // items and never (0) marks overflow items. A combined value
                                    // such as ifRoom|withText (5), or a missing attribute (-1),
                                    // lands in neither set.
                                    if (showAsAction == MenuItem.SHOW_AS_ACTION_ALWAYS
                                            || showAsAction == MenuItem.SHOW_AS_ACTION_IF_ROOM) {
                                        actionItemIds.add(itemId);
                                    } else if (showAsAction == MenuItem.SHOW_AS_ACTION_NEVER) {
                                        overflowItemIds.add(itemId);
                                    }
                                }
                            }
                            break;

                        case XmlResourceParser.END_DOCUMENT:
                            done = true;
                            break;
                    }
                    eventType = parser.next();
                }
            } catch (XmlPullParserException e) {
                throw new InflateException("Error inflating menu XML", e);
            } catch (IOException e) {
                throw new InflateException("Error inflating menu XML", e);
            } finally {
                if (parser != null) {
                    parser.close();
                }
            }
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////
    ////             ActionModeImpl
    /////////////////////////////////////////////////////////////////////////////////////////
    public class ActionModeImpl extends ActionModeBase {
        /**
         * Client callback that receives create, prepare, item-click and destroy events for this
         * mode.
         */
        ActionModeBase.ActionModeCallback modeCallback;
        TextView titleText;
        TextView menuTitleText;
        TextView selectAllText;

        /**
         * The title views are found once, from the root installed by attachToRoot; the setters
         * below skip any that are missing.
         */
        public ActionModeImpl(ActionModeBase.ActionModeCallback callback) {
            this.modeCallback = callback;
            titleText = ((TextView) EveBaseActivity.this.findViewById(R.id.custom_title_action_text));
            menuTitleText = (TextView) EveBaseActivity.this.findViewById(R.id.custom_menu_action_title_text);
            selectAllText = (TextView) EveBaseActivity.this.findViewById(R.id.custom_title_action_select_all);
        }

        /**
         * Mode 1 disables the title back button; invalidate enables it again when the mode is
         * still 1.
         */
        @Override
        public void setMode(int mode) {
            if (mode == 1) {
                View backButton = EveBaseActivity.this.findViewById(R.id.back_button);
                if (backButton != null) {
                    backButton.setEnabled(false);
                }
            }
            super.setMode(mode);
        }

        /**
         * The client's onCreate gets a null menu; the listener set through setCallback is told
         * that the mode started.
         */
        public boolean start() {
            boolean started = modeCallback.onCreate(this, (Menu) null);
            if (callback != null) {
                callback.onStart(this);
            }
            return started;
        }


        /**
         * Title setters write to the action title text; the subtitle setters write to the
         * select-all text view.
         */
        @Override
        public void setTitle2(CharSequence title) {
            if (titleText != null) {
                titleText.setText(title);
            }
        }

        @Override
        public void setTitleResource(int resId) {
            if (titleText != null) {
                titleText.setText(resId);
            }
        }

        @Override
        public void setSubtitle(CharSequence subtitle) {
            if (selectAllText != null) {
                selectAllText.setText(subtitle);
            }
        }

        @Override
        public void setSubtitleResource(int resId) {
            if (selectAllText != null) {
                selectAllText.setText(resId);
            }
        }

        /**
         * Content description and custom-view resource both set the action menu title text.
         */
        @Override
        public void setContentDescription(CharSequence description) {
            if (menuTitleText != null) {
                menuTitleText.setText(description);
            }
        }


        @Override
        public void setCustomViewResource(int resId) {
            if (menuTitleText != null) {
                menuTitleText.setText(resId);
            }
        }

        /**
         * Custom views are ignored by this mode.
         */
        @Override
        public void setCustomView(View view) {
        }

        /**
         * Runs the client's prepare step again with the current options menu; it does not end the
         * mode.
         */
        @Override
        public void finish2() {
            modeCallback.onPrepare(this, EveBaseActivity.this.optionsMenu);
        }

        /**
         * Ends the mode: the listener's onFinish and the client's onDestroy run, the normal title
         * returns and is hidden again if the bar was hidden, the panel closes and the back button
         * is re-enabled for mode 1. The activity's actionMode field keeps this object until the
         * next startActionMode.
         */
        @Override
        public void invalidate() {
            if (callback != null) {
                callback.onFinish(this);
            }

            modeCallback.onDestroy(this);

            titleFlipper.setDisplayedChild(titleChildNormal);
            if (titleBarHidden) {
                titleFlipper.setVisibility(View.GONE);
            }

            //and action buttons and menu options
            hideActionBarMenu();


            // Cleared after hideActionBarMenu so that back and menu keys go back to handling the
            // normal menu.
            actionModeShown = false;
            if (getMode() == 1) {
                View backButton = EveBaseActivity.this.findViewById(R.id.back_button);
                if (backButton != null) {
                    backButton.setEnabled(true);
                }
            }
        }

        /**
         * Passes a clicked button or text item to the client callback.
         */
        public void performItem(MenuItem item) {
            modeCallback.onItemClicked(this, item);
        }


        /**
         * The mode exposes no menu, title, subtitle, custom view or inflater; each getter returns
         * null.
         */
        @Override
        public Menu getMenu() {
            return null;
        }

        @Override
        public CharSequence getTitle2() {
            return null;
        }

        @Override
        public CharSequence getSubtitle() {
            return null;
        }

        @Override
        public View getCustomView() {
            return null;
        }

        @Override
        public MenuInflater getMenuInflater2() {
            return null;
        }

    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    ////            OverflowButton
    ////////////////////////////////////////////////////////////////////////////////////////////
    private class OverflowButton extends ImageButton {
        /**
         * Styled like the other title buttons, clickable, focusable, visible and enabled from
         * creation.
         */
        public OverflowButton(Context context) {
            super(context, null, R.attr.titleBtnStyle);
            setClickable(true);
            setFocusable(true);
            setVisibility(View.VISIBLE);
            setEnabled(true);
        }

        /**
         * If a click listener handles the click, that is all; otherwise it plays the click sound
         * and opens the overflow popup itself.
         */
        @Override
        public boolean performClick() {
            // Let the framework handle the sound effect playing
            // and call onClick()
            if (super.performClick()) {
                return true;
            }

            playSoundEffect(SoundEffectConstants.CLICK);

            showOverflowMenu();
            return true;
        }
    }


    /**
     * ***********************************************************************************
     * OverflowPopup
     * ************************************************************************************
     */
    private class OverflowPopup extends PopupMenuHelper {

        /**
         * Popup that lists the ActionMenu's items, anchored to the overflow button.
         */
        public OverflowPopup(Context context, ActionMenu menu, View anchor) {
            super(context, menu, anchor);
        }

        /**
         * Clears the activity's reference, so isOverflowShown turns false and a new popup can be
         * shown.
         */
        @Override
        public void onDismiss() {
            super.onDismiss();
            overflowPopup = null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    ////            OverflowMenuRunnable
    ////////////////////////////////////////////////////////////////////////////////////////////
    private class OverflowMenuRunnable implements Runnable {

        /**
         * Popup built when the runnable was posted; it is shown only when run.
         */
        private OverflowPopup popup;

        public OverflowMenuRunnable(OverflowPopup popup) {
            this.popup = popup;
        }

        /**
         * The popup is stored only when show succeeds, and the pending marker is cleared either
         * way so later menu presses can post again.
         */
        @Override
        public void run() {
            if (popup.show()) {
                overflowPopup = popup;
            }

            overflowRunnable = null;
        }
    }


    /**
     * Path format: for contentId 42 and imageType 1 the result is imageDir/singer_ followed by
     * CryptoHelper.encrypt("42") and then _1.jpg; album paths use album_, and category paths use
     * the content type as prefix.
     */
    public String getSingerImagePath(String contentId, int imageType) {
        String imageUri = String.format("%s/singer_%s_%d.jpg", StorageConfig.imageDir, CryptoHelper.encrypt(contentId), imageType);
        return imageUri;
    }

    public String getAlbumImagePath(String contentId, int imageType) {
        String imageUri = String.format("%s/album_%s_%d.jpg", StorageConfig.imageDir, CryptoHelper.encrypt(contentId), imageType);
        return imageUri;
    }

    public String getCategoryImagePath(String contentId, String contentType, int imageType) {
        String imageUri = String.format("%s/%s_%s_%d.jpg", StorageConfig.imageDir, contentType, CryptoHelper.encrypt(contentId), imageType);
        return imageUri;
    }

    // ///////////////////////////////////////
    // /// Image assembling related
    // ///////////////////////////////////////
    public interface ImageCallback {
        /**
         * success is true with the local path, or false with a null path, or with the task's path
         * when a download fails.
         */
        public void onResult(boolean success, String path);
    }

    /**
     * Types 0, 1 and 2 pick the singer, album or category path here and the matching request in
     * CategoryImageTask.
     */
    public String fetchSingerImage(String contentId, int imageType, ImageCallback callback) {
        return fetchImage(0, contentId, null, imageType, callback);
    }

    public String fetchAlbumImage(String contentId, int imageType, ImageCallback callback) {
        return fetchImage(1, contentId, null, imageType, callback);
    }

    public String fetchCategoryImage(String contentId, String contentType, int imageType, ImageCallback
            callback) {
        Logger.debug(logTag, String.format("getRemoteCategoryImage,contentId=%s,onlineType=%s,size=%d",
                contentId, contentType, imageType));
        // A content type of "search", in any case, gets an immediate failure callback and a null
        // return, with no path and no download.
        if (contentType.equalsIgnoreCase("search")) {
            if (callback != null) {
                callback.onResult(false, null);
            }
            return null;
        } else {
            return fetchImage(2, contentId, contentType, imageType, callback);
        }
    }

    /**
     * Returns the expected local path at once in all three cases. An existing file calls back true
     * synchronously, and a path already downloading calls back false with no path. Otherwise the
     * path is marked and a task reports later from onPostExecute.
     */
    private String fetchImage(int type, String contentId, String contentType, int imageType, ImageCallback
            callback) {
        String fullPath;
        if (type == 0) {
            fullPath = getSingerImagePath(contentId, imageType);
        } else if (type == 1) {
            fullPath = getAlbumImagePath(contentId, imageType);
        } else {
            fullPath = getCategoryImagePath(contentId, contentType, imageType);
        }

        if (Helper.fileExists(fullPath)) {    //则直接返回
            if (callback != null) {
                callback.onResult(true, fullPath);
            }
        } else if (EveBaseActivity.isDownloading(fullPath)) {
            if (callback != null) {
                callback.onResult(false, null);
            }
        } else {
            EveBaseActivity.markDownloading(fullPath);

            CategoryImageTask task = new CategoryImageTask(type, contentId, contentType, imageType, fullPath, callback);
            task.execute();
        }
        return fullPath;
    }

    /**
     * Static, so it keeps no activity reference; the callback is its only link back to the caller.
     */
    public static class CategoryImageTask extends AsyncTask<Void, Void, Boolean> {
        private int type;
        private String contentId;
        private String contentType;
        private int imageType;
        private String path;
        private ImageCallback callback;

        public CategoryImageTask(int type, String contentId, String contentType, int imageType, String path,
                                 ImageCallback callback) {
            this.type = type;
            this.contentId = contentId;
            this.contentType = contentType;
            this.imageType = imageType;
            this.path = path;
            this.callback = callback;
        }

        /**
         * Types 0, 1 and 2 select one of three MusicApi calls, each given the target path; any
         * other type gives false.
         */
        @Override
        public Boolean doInBackground(Void... params) {
            MusicApi
                    musicApi = new EveOnlineApiImpl();
            if (type == 0) {
                return musicApi.addTrackToList(contentId, imageType, path);
            } else if (type == 1) {
                return musicApi.removeTrack(contentId, imageType, path);
            } else if (type == 2) {
                return musicApi.updateTrackWithDetails(contentType, contentId, "", imageType, path);
            } else {
                return false;
            }
        }

        /**
         * The path is unmarked before the callback runs, so the callback may request the same
         * image again.
         */
        @Override
        public void onPostExecute(Boolean result) {
            loadingUrls.remove(path);
            if (callback != null) {
                callback.onResult(result, path);
            }
        }
    }

    /**
     * Processing dialog that the user cannot cancel.
     */
    public LoadingDialog showProcessingDialog(boolean show) {
        return showProcessing(show, false);
    }

    /**
     * Any previous dialog is cancelled first, so at most one is tracked; show false only closes it
     * and returns null. Touching outside never closes the new dialog, and back closes it only when
     * canCancel is true.
     */
    public LoadingDialog showProcessing(boolean show, boolean canCancel) {
        if (processingDialog != null) {
            processingDialog.cancel();
            processingDialog = null;
        }
        if (show) {
            LoadingDialog dialog = new LoadingDialog(this);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(canCancel);
            dialog.setMessage(getString(R.string.message_processing));
            dialog.show();

            processingDialog = dialog;
            return dialog;
        }
        return null;
    }

    /**
     * Checks for a newer version in the background; showMessages is both the loading-dialog
     * message and the switch for result toasts.
     */
    private class VersionCheckTask extends LoadingTask<EveBaseActivity, Boolean> {
        VersionInfo versionInfo;
        private EveBaseActivity activity;
        private int showMessages;

        public VersionCheckTask(Activity activity, int showMessages) {
            super(activity, showMessages, 0);
            this.versionInfo = new VersionInfo();

            this.showMessages = showMessages;
        }

        /**
         * The activity is passed through execute and kept for the toasts; the API call's boolean
         * result is the task result, and onSuccess then reads versionInfo's fields.
         */
        @Override
        public Boolean doInBackground(EveBaseActivity... activities) {
            this.activity = activities[0];
            EveOnlineApiImpl
                    musicApi = new EveOnlineApiImpl();
            return musicApi.registerListener(activity, versionInfo);
        }

        /**
         * An optional or forced upgrade opens the upgrade dialog. Otherwise a success toast, or a
         * failure toast, appears only when showMessages is not 0.
         */
        @Override
        public void onSuccess(Boolean result) {
            if (result) {
                if (versionInfo.getUpgradeType() == VersionInfo.TYPE_OPTIONAL || versionInfo.getUpgradeType() == VersionInfo.TYPE_FORCE) {
                    showUpgradeDialog(versionInfo.upgradeType, versionInfo.upgradeUri, versionInfo.verDesc);
                } else if (showMessages != 0) {
                    CustomToast.makeToast(activity, "当前已是最新版本, 不需要升级!", Toast.LENGTH_SHORT).show();
                }
            } else {
                if (showMessages != 0) {
                    CustomToast.makeToast(activity, "获取版本信息出错, 请检查网络或稍候重试", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * A null hostTitle means this app's own update, with its name in the toast; a non-null one
     * selects the other toast text and notification layout. The toast appears as soon as the task
     * starts.
     */
    public void startUpgradeDownload(String url, String hostTitle) {
        new UpgradeDownloadTask(this, hostTitle).execute(url);
        if (hostTitle != null) {
            CustomToast.makeToast(this, "开始下载咪咕客户端", Toast.LENGTH_LONG).show();

        } else {
            CustomToast.makeToast(this, "开始下载" + getResources().getString(getStringResId("ringexpert_name")) + "新版本", Toast.LENGTH_LONG).show();
        }
    }

    private class UpgradeDownloadTask extends AsyncTask<String, Integer, Boolean> {
        String downloadUrl = null;
        String destFile = null;
        /**
         * lastBytes is the byte count at the last notification update; progressStep is the
         * estimated percentage used when the total size is unknown.
         */
        int lastBytes = 0;
        int progressStep = 0;
        private EveBaseActivity activity;

        String hostTitle;

        public UpgradeDownloadTask(EveBaseActivity activity, String hostTitle) {
            this.activity = activity;
            this.hostTitle = hostTitle;
        }

        @Override
        public Boolean doInBackground(String... params) {
            downloadUrl = params[0];
            if (downloadUrl == null) {
                return false;
            }

            HttpCaller.DownloadListener2 listener = new HttpCaller.DownloadListener2() {
                @Override
                public void onProgress(int totalBytes, int progressBytes, String url) {
                    // Updates the notification only after more than 10 KiB (10240 bytes) since the
                    // last update. When the total is unknown (negative), the step rises by one per
                    // update up to 100 and the total is estimated so the shown percent equals the
                    // step. For example, 30720 bytes at step 3 gives 1024000 bytes, or 3%.
                    if (progressBytes - lastBytes > 10 * 1024) {
                        if (totalBytes < 0) {
                            if (progressStep < 100) {
                                progressStep++;
                            }

                            totalBytes = progressBytes * 100 / progressStep;
                        }
                        sendUpgradeNotification(hostTitle, totalBytes, progressBytes);
                        lastBytes = progressBytes;
                    }
                }

                @Override
                public void onFinished(int totalBytes, String url) {
                    sendUpgradeNotification(hostTitle, totalBytes, totalBytes);
                }

                // Always false, so this listener never stops the download.
                @Override
                public boolean isCancelled() {
                    return false;
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError() {
                }
            };

            // A fixed file name in the download directory, so each upgrade download writes to the
            // same file. The 0% notification is posted before the transfer begins.
            destFile = String.format("%s/RingExpert_UpgradePackage.apk", StorageConfig.downloadDir);
            sendUpgradeNotification(hostTitle, 0, 0);
            return HttpCaller.downloadFile(downloadUrl, destFile, false, 200 * 1024, listener);
        }

        /**
         * The progress notification is removed first. On success the package installer opens; on
         * failure a toast shows the message for the kind of download.
         */
        @Override
        public void onPostExecute(Boolean success) {
            cancelUpgradeNotification();
            if (success) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Logger.info("mDestinationFile", "mDestinationFile : " + destFile);
                File ringExpertPkg = new File(destFile);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri;
                // From API 24 on, the file is shared as a FileProvider content URI, with a read
                // grant; earlier versions use a plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // 从 Android 7.0 起通过 FileProvider 生成 content URI
                    uri = FileProvider.getUriForFile(getApplicationContext(),
                            "com.alnoto.nemo.fileprovider",
                            ringExpertPkg);
                    // 给目标应用一个临时授权。
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Logger.info("mDestinationFile", "mDestinationFile contentUri : " + uri);
                } else {
                    uri = Uri.fromFile(ringExpertPkg);
                }
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                activity.startActivity(intent);
            } else {
                if (hostTitle != null) {
                    CustomToast.makeToast(activity, "开始下载咪咕客户端失败", Toast.LENGTH_LONG).show();
                } else {
                    CustomToast.makeToast(activity, "下载" + getResources().getString(R.string.ringexpert_name) + "新版本失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The layout is looked up by name and chosen by hostTitle when first built. The notification
     * uses the legacy ongoing fields before API 24 and a builder with a custom view from 24 on;
     * from 26 on it uses a channel that is created once with the manager. Each call reposts under
     * id 1 and replaces the previous one.
     */
    private void sendUpgradeNotification(String hostTitle, int totalBytes, int progressBytes) {
        if (upgradeViews == null) {
            if (hostTitle != null) {
                upgradeViews = new RemoteViews(getPackageName(), getLayoutResId("updgrade_statusbar2"));
            } else {
                upgradeViews = new RemoteViews(getPackageName(), getLayoutResId("updgrade_statusbar"));
            }
        }

        // Percent is progress times 100 over total, in integer division: 500000 of 2000000 bytes
        // gives 25%. A total of 0 or less stays at 0%.
        int progress = 0;
        String progressText = "0%";
        if (totalBytes > 0) {
            progress = progressBytes * 100 / totalBytes;
            progressText = String.format("%d%%", progress);
        }

        upgradeViews.setTextViewText(getIdResId("progressText"), progressText);
        upgradeViews.setProgressBar(getIdResId("progressBar"), 100, progress, false);
        Logger.debug(logTag, String.format("sendUpgradeNotification,total=%d,downloaded=%d,progress=%s",
                totalBytes, progressBytes, progressText));

        if (upgradeNotification == null) {
            int icon = getDrawableResId("logo");
            String tickText = "咪咕客户端下载";
            if (hostTitle == null) {
                icon = getDrawableResId("notification_icon");
                tickText = getResources().getString(getStringResId("ringexpert_name")) + "更新";
            }

            PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED), 0);
            if (Build.VERSION.SDK_INT < 24) {
                upgradeNotification = new Notification();
                upgradeNotification.contentView = upgradeViews;
                upgradeNotification.flags |= Notification.FLAG_ONGOING_EVENT;
                upgradeNotification.icon = icon;
                upgradeNotification.tickerText = tickText;
                upgradeNotification.contentIntent = intent;
            } else {
                Notification.Builder builder = new Notification.Builder(this);
                builder.setSmallIcon(icon);
                builder.setTicker(tickText);
                builder.setContentIntent(intent);
                builder.setCustomContentView(upgradeViews);

                if (Build.VERSION.SDK_INT >= 26) {
                    builder.setChannelId("my_download_apk");
                }
                upgradeNotification = builder.build();
            }
        }

        if (mNM == null) {
            mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= 26) {
                String CHANNEL_ID = "my_download_apk";
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        AppContext.notificationChannelName,
                        NotificationManager.IMPORTANCE_LOW);

                mNM.createNotificationChannel(channel);
            }
        }

        mNM.notify(1, upgradeNotification);
    }

    /**
     * mNM exists only after a notification was sent. Clearing the views and notification makes the
     * next download build fresh ones for its own hostTitle.
     */
    private void cancelUpgradeNotification() {
        // the manager is only created once a notification was sent
        if (mNM != null) {
            mNM.cancel(1);
        }

        upgradeViews = null;
        upgradeNotification = null;
    }


    /**
     * Starts the background check for the given account; results arrive as broadcasts, not as a
     * return value.
     */
    public static void startCuLogin(Context context, String accountId, EveCategoryEntry ring) {
        new CuLoginTask(context, accountId, ring).execute();
    }

    /**
     * Static task that queries details for a phone number and records the result in the shared
     * prefStore. It broadcasts a success or not-open intent, with a fromWhere extra chosen by the
     * type of the starting context.
     */
    private static class CuLoginTask extends AsyncTask<Void, Void, String> {
        private MusicApiWrapper api = new MusicApiWrapper();
        private Context context;
        private String phoneNumber;
        EveCategoryEntry ring;

        public CuLoginTask(Context context, String phoneNumber, EveCategoryEntry ring) {
            this.context = context;
            this.phoneNumber = phoneNumber;
            this.ring = ring;
        }

        @Override
        public String doInBackground(Void... params) {
            return loginInBackground(params);
        }

        /**
         * Without a phone number no request is made and the state stays null.
         */
        public String loginInBackground(Void... arg0) {
            String state = null;
            if (phoneNumber != null) {
                state = api.fetchDetail(context, phoneNumber);
            }
            return state;
        }

        @Override
        public void onPostExecute(String state) {
            handleResult(state);
        }

        /**
         * A null state does nothing. The one listed state code stores true and sends
         * OPEN_MOUTH_SUCCESS, adding the ring as song only for EveShowCuLoginDialogActivity. Every
         * other code stores false and sends NOT_OPEN_CUMOUTH.
         */
        public void handleResult(String state) {
            if (state == null) {
                return;
            }
            if ("0000001628".equals(state)) {
                prefStore.putBoolean("cuIsOpenMouth", true);
                prefStore.commit();
                Intent intent = new Intent("OPEN_MOUTH_SUCCESS");
                if (context instanceof  LoginActivity) {
                    intent.putExtra("fromWhere", "fromLoginActivity");
                }else if(context instanceof  EveShowCuLoginDialogActivity){
                    intent.putExtra("song",ring);
                    intent.putExtra("fromWhere","fromOrderRing");
                }
                context.sendBroadcast(intent);
            } else {
                prefStore.putBoolean("cuIsOpenMouth", false);
                prefStore.commit();
                Intent intent = new Intent("NOT_OPEN_CUMOUTH");
                if (context instanceof LoginActivity) {
                    intent.putExtra("fromWhere", "fromLoginActivity");
                } else if (context instanceof EveShowCuLoginDialogActivity) {
                    intent.putExtra("fromWhere", "fromOrderRing");
                }
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Read only in attachToRoot, so set it before setContentView.
     */
    public void setActionBarMenuOnly(boolean b) {
        actionBarMenuOnly = b;
    }

    /**
     * Sets only the hide-navigation flag on the decor view, on Honeycomb and later.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void hideSystemUi() {
        if (AppContext.isHoneycomb) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Must run before setContentView and onPostCreate. On Honeycomb and later it hides the title,
     * drops the back button and hands menus back to the framework.
     */
    public void enableFullscreenLayout() {
        if (AppContext.isHoneycomb) {
            titleBarHidden = true;
            this.fullscreenLayout = true;
            noTitleBar = true;
        }
    }

    /**
     * Meant for a layout onClick attribute; the view argument is not read.
     */
    public void startSearchActivity(View v) {
        startActivity(new Intent(this, EveOnlineSearchActivity.class));
    }

    public void startUploadActivity(View v) {
        startActivity(new Intent(this, EveUploadMsuicActivity.class));
    }

    /**
     * Loading-dialog task whose message string is looked up by resource name; its result comes
     * from MusicApiWrapper.getErrorCode for the account.
     */
    public static class OpenMouthTask extends LoadingTask<Void, Integer> {
        private MusicApiWrapper api = new MusicApiWrapper();
        String account;
        private Activity activity;

        public OpenMouthTask(Activity activity, String account) {
            super(activity, AppContext.getStringIdentifier("online_openmouth"), 0);
            this.account = account;
            this.activity = activity;
        }

        @Override
        public Integer doInBackground(Void... params) {
            return openMouth(params);
        }

        @Override
        public void onSuccess(Integer state) {
            handleResult(state);

        }

        public Integer openMouth(Void... params) {

            return api.getErrorCode(account);
        }

        /**
         * Result 0 stores true, broadcasts OPEN_MOUTH_SUCCESS and shows a dialog whose buttons
         * both finish the activity. Any other result is a failure: a toast, then the activity
         * finishes.
         */
        public void handleResult(Integer state) {
            if (state == 0) {//开通成功
                EveBaseActivity.prefStore.putBoolean("cuIsOpenMouth", true);
                EveBaseActivity.prefStore.commit();
                Intent intent = new Intent("OPEN_MOUTH_SUCCESS");
                activity.sendBroadcast(intent);
                DialogUtils.Callback callback = new DialogUtils.Callback() {
                    @Override
                    public void onConfirm() {
                        activity.finish();
                    }

                    @Override
                    public void onCancel() {
                        activity.finish();
                    }
                };
                DialogUtils.showConfirm(activity, null, "恭喜您已成为会员，您可以免费使用所有炫铃。", "确定", callback);
            } else if (803009 == state) {
                EveBaseActivity.prefStore.putBoolean("cuIsOpenMouth", true);
                EveBaseActivity.prefStore.commit();
                Intent intent = new Intent("OPEN_MOUTH_SUCCESS");
                activity.sendBroadcast(intent);
                DialogUtils.Callback callback = new DialogUtils.Callback() {
                    @Override
                    public void onConfirm() {

                    }

                    @Override
                    public void onCancel() {

                    }
                };
                DialogUtils.showConfirm(activity, null, "您已是会员，无需再次开通即可免费使用所有炫铃。", "确定", callback);
            } else {
                CustomToast.makeToast(activity, "非常抱歉，开通会员失败，请检查网络连接。", Toast.LENGTH_LONG).show();
                activity.finish();
            }
        }
    }

    /**
     * These lookups resolve resources by name at run time; the ones built on getIdentifier give 0
     * when no resource of that name and type exists.
     */
    public int getLayoutResId(String name) {
        return AppContext.getLayoutResId(this, name);
    }

    public int getStringResId(String name) {
        return AppContext.getStringResId(this, name);
    }

    public int getDrawableResId(String name) {
        return AppContext.getDrawableResId(this, name);
    }

    public int getColorResId(String name) {
        return AppContext.getColorResId(this, name);
    }

    public int getIdResId(String name) {
        return AppContext.getIdResId(this, name);
    }

    public int getStyleResId(String name) {
        return AppContext.getStyleResId(this, name);
    }

    public int getStyleableResId(String name) {
        return AppContext.getStyleableResId(this, name);
    }

    public int getAnimResId(String name) {
        return getResources().getIdentifier(name, "anim", getPackageName());
    }


    public int getAttrResId(String name) {
        return getResources().getIdentifier(name, "attr", getPackageName());
    }

    public int getDimenResId(String name) {
        return getResources().getIdentifier(name, "dimen", getPackageName());
    }

    public void showToast(CharSequence text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    /**
     * The first call creates the shared Toast from the application context; later calls, from any
     * activity, change its duration and text and show it again.
     */
    public void showToast(CharSequence text, int length) {
        if (null == toast) {
            toast = Toast.makeText(getApplicationContext(), text, length);
            toast.show();
        } else {
            toast.setDuration(length);
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * One PopupWindow per activity, created on first use at full width and wrap-content height.
     * Later calls swap content and dismiss listener and show it at the bottom of the window
     * holding the anchor.
     */
    public void showPopup(View contentView, View anchor, OnDismissListener listener) {
        if (popupWindow == null) {
            popupWindow = new PopupWindow(this);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(true);

            popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.window_background));
        }

        popupWindow.setContentView(contentView);
        popupWindow.setOnDismissListener(listener);
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
    }

    /**
     * Returns whether a showing popup was closed, so back handling can use it.
     */
    public boolean dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return true;
        } else {
            return false;
        }
    }

    /**
     * handle error and fatal error
     */
    public void handleError(Exception e, CharSequence message) {
        // A null message becomes empty. With an exception, the message and stack trace are logged,
        // the failure title is used and the result is set to RESULT_CANCELED. Without one, the
        // success title is used. Both cases end in a one-button dialog.
        if (message == null) {
            message = "";
        }

        String title = null;
        if (e != null) {
            Logger.error(logTag, "Error: " + message);

            // output stackTrace
            Logger.error(logTag, stackTraceToString(e));

            title = getResources().getString(R.string.alert_title_failure);
            setResult(Activity.RESULT_CANCELED, new Intent());
        } else {
            Logger.info(logTag, "Success: " + message);
            title = getResources().getString(R.string.alert_title_success);
        }

        showDialog(title, message.toString(), null, null);
    }

    /**
     * Loads the message from a resource and handles it like handleError.
     */
    public void handleErrorRes(Exception e, int messageId) {
        handleError(e, getResources().getText(messageId));
    }

    /**
     * Logs the call, then handles the exception and message through handleError.
     */
    public void handleFatalError(CharSequence title, CharSequence message, Exception e) {
        Logger.info(logTag, "handleFatalError");
        handleError(e, message);
    }

    /**
     * The PrintWriter flushes on each line printStackTrace writes, so the buffer holds the full
     * trace when it is read.
     */
    public String stackTraceToString(Exception e) {
        // output stackTrace
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        e.printStackTrace(new PrintWriter(out, true));
        String stackTrace = out.toString();
        return stackTrace;
    }

    /**
     * Calls Activity.finish directly, bypassing any finish override in a subclass.
     */
    public void superFinish() {
        super.finish();
    }


}
