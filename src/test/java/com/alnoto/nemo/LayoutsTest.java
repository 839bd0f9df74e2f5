package com.alnoto.nemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import com.alnoto.nemo.activity.EveBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The layouts the code inflates hold the views it looks up, as the classes it casts them to. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * One entry a layout: "name [^RootClass] [<ParentClass] [%]: id=Class[@page] ... !id".
     * ^ = class of the root; < = inflated into (attached to) a parent of that class; % = a RemoteViews
     * layout; @page = index of the ViewFlipper page that holds the view; id=ROOT = the root's own id;
     * !id = an id that must not be there (the code tells recycled rows apart by it).
     * Classes: w. = com.alnoto.nemo.widget, v. = com.alnoto.nemo.view, else android.widget/view/webkit.
     */
    private static final String LAYOUTS = """
            activity_dialog_openmouth: edt_identify=EditText ll_getIdentify=LinearLayout
                ll_openMouth=LinearLayout openMouth_decrition=TextView tv_getIdentify=TextView
            activity_more: alarmring=TextView approval=TextView incallring=TextView lineShortcut=View
                more_user_quitLogin=TextView msgring=TextView myring=View rl_more_user_info=RelativeLayout
                textAbout=View textClearCache=View textCreateShortcut=View textErWeiMa=View textOpenMarket=View
                textOrderRing=View textShare=View textSuggest=View textVersion=View
            activity_open_ringbox: list_ringbox=ListView tv_orderRingBox=TextView
                tv_orderRingBox_detail=TextView tv_unOrderRingBox=TextView
            activity_orderring: edttxt_content=EditText edttxt_email=EditText txt_content_count=TextView
            activity_single_ring: iconView=ImageView loadingView=ProgressBar play_progress=w.CircularProgressBar
                subTitleView=TextView textClose=View textDesc=TextView textDownloadCount=TextView
                textDuration=TextView textHome=View textPhoneRing=View textPlay=Button titleView=TextView
            activity_uploadcategorylist: gv_upload_categoryGrid=GridView tv_cancel=TextView tv_confirm=TextView
            activity_uploadmusic: tv_upload_host=TextView tv_upload_luzhi=TextView
            activity_webview: h5_webview=WebView
            alert_dialog: alertTitle=TextView button1=Button button2=Button button3=Button buttonPanel=View
                centerBottomDivider=View contentPanel=LinearLayout customPanel=FrameLayout leftSpacer=View
                message=TextView rightSpacer=View scrollView=ScrollView separateline1=ImageView
                separateline2=ImageView
            confirm_delete_file: confirm_message=TextView
            custom_activity_default_title ^ViewGroup: back_button=View back_button_container=View
                custom_title_normal_sub_text=TextView custom_title_normal_text=TextView imageLogo=View
                right_button=TextView
            custom_activity_root ^ViewGroup: action_bar_container=LinearLayout blur_layer=ImageView
                content=ViewGroup custom_menu=ViewFlipper custom_menu_action=ViewGroup@1
                custom_menu_action_title=ViewGroup custom_menu_action_title_icon=ImageView
                custom_menu_action_title_text=TextView custom_menu_normal=ViewGroup@0
                custom_menu_normal_title=ViewGroup custom_menu_normal_title_icon=ImageView
                custom_menu_normal_title_text=TextView custom_title=ViewFlipper
                custom_title_action_select_all=TextView custom_title_action_text=TextView
                custom_title_normal=RelativeLayout@0
            custom_activity_title2: iv_custom_seach=ImageView iv_custom_title_back=ImageView
                tv_custom_title=TextView
            custom_footerview: tv_addFooter=TextView
            dialog_cu_openringbox_tips: btn_dialog_noOpen=View btn_dialog_open=View openRingbox_tips=TextView
            dialog_downloading: progressBar=ProgressBar textBytes=TextView textHint=TextView
                textProgress=TextView
            eve_about_view: versionView=TextView
            eve_confirm_dialog: textMessage=TextView
            eve_contacts_entry: btnChangeRing=TextView btnOption=ImageButton btnRemove=TextView
                contact_img=ImageView subTitleView=TextView titleAdd=TextView titleView=TextView viewItem=View
                viewOption=View
            eve_contacts_mgr_view: favoriteListView=w.EveListView
            eve_contacts_row: checkbox=CheckBox subTitleView=TextView titleView=TextView
            eve_crbt_row: btnDelete=TextView btnOption=ImageButton btnSetDefault=TextView
                loadingView=ProgressBar numberView=TextView play_progress=w.CircularProgressBar
                progressBar=ProgressBar subTitleView=TextView textDuration=TextView titleView=TextView viewItem=View
                viewOption=View !more
            eve_crbt_view <ViewFlipper: errorView=v.EveOnlineErrorView@0 listView=v.EveCRBTListView@2
                notLoginView=v.EveCuNotLoginView@4
            eve_ctlogininfor_view: more_user_header=v.CircleImageView more_user_loginState=TextView
                rl_more_user_info=RelativeLayout
            eve_cu_notlogin:
            eve_culogininfor_view: ll_openRingBox=LinearLayout more_openRingBox=View
                more_user_header=v.CircleImageView more_user_loginState=TextView more_user_mumber_detail=View
                more_user_mumber_unOpenMouth=TextView more_user_openMouth=TextView
                more_user_showOpenMouthState=LinearLayout rl_more_user_info=RelativeLayout
            eve_favorite_view: favoriteListView=w.EveListView@1 viewFlipper=ViewFlipper
            eve_grid_head_view: image1=ImageView image2=ImageView image3=ImageView image4=ImageView
            eve_group_title_row: titleView=TextView
            eve_main_online_view: add_btn=ImageView hor_tab=HorizontalScrollView onlinescroll=w.EveScrollScreen
            eve_online_all_grid_item: iv_hotImage=ImageView tv_categoryImage=ImageView tv_categoryName=TextView
            eve_online_all_gridview: gridView=w.EveGridView iv_subjectImage=ImageView ll_subject=LinearLayout
                tv_subjectName=TextView
            eve_online_approval_detial: tv_approvale_flag=TextView tv_approvale_reason=TextView
                tv_upload_time=TextView
            eve_online_category_gallery: screen_indicator=w.EveScrollScreen$ScreenIndicator
                scroll_screen=w.EveScrollScreen
            eve_online_custom_item_textview: tv_categoryName=TextView
            eve_online_double_entry: iconView=ImageView numberView=TextView subTitleView=TextView
                titleView=TextView !more
            eve_online_empty:
            eve_online_error:
            eve_online_gallery_entry: iconDownloaded=ImageView iconFore=ImageView iconView=ImageView
                textSpace=TextView titleView=TextView
            eve_online_listview: categoryGridView=v.EveCategoryGridView categoryListView=v.EveCategoryListView
                categoryListView1=ListView
            eve_online_listview_gridview: bottomLayout=w.EveGridView iv_subjectImage=ImageView
                ll_subject=LinearLayout rightLayout=w.EveGridView tv_subjectName=TextView
            eve_online_listview_header_gallery: galleryView=v.EveCategoryGalleryView head_hotest=TextView
                head_newest=TextView head_people=TextView head_upfast=TextView
            eve_online_listview_header_infotitle ^ViewGroup: iconView=ImageView subTitleView=TextView
                titleView=TextView
            eve_online_listview_recyclerview2:
            eve_online_listview_recyclerview_header_item ^ImageView:
            eve_online_loading:
            eve_online_more_entry: more=View@0 viewFlipper=ViewFlipper !btnSet
            eve_online_musiclibrary <ViewFlipper: emptyView=v.EveOnlineEmptyView@3
                errorView=v.EveOnlineErrorView@0 listView=v.EveOnlineListView@2
            eve_online_search_keyword1: imghot=ImageView imgRise=ImageView txtName=TextView txtRank=TextView
            eve_online_search_view1: clearBtn=ImageView layoutBack=View listKeyword=GridView
                ll_title_hot=LinearLayout searchBtn=TextView searchEdit=EditText searchView=View
            eve_online_search_view_header: clearBtn=ImageView searchBtn=TextView searchEdit=EditText
            eve_online_single_entry: iconView=ImageView numberView=TextView subTitleView=TextView
                titleView=TextView !more
            eve_online_song_entry1: btnCailing=ImageView btnDownFullSong=TextView btnDownRing=TextView
                btnOption=ImageButton btnPresent=ImageView btnToRingBox=TextView btnToRingtone=ImageView
                btnToShare=ImageView btnUpload=ImageView crbtIcon=ImageView downloadCount=TextView
                downloadedIcon=ImageView loadingView=ProgressBar numberView=TextView
                play_progress=w.CircularProgressBar progressBar=ProgressBar rankIcon=ImageView
                subAuthorImage=v.CircleImageView subTitleView=TextView textDuration=TextView titleView=TextView
                viewItem=View viewOption=View !more
            eve_online_theme_entry: imageIcon=ImageView loadingView=ProgressBar
                play_progress=w.CircularProgressBar subTitleView=TextView titleView=TextView !more
            eve_online_theme_grid_row: iconDownloaded0=ImageView iconDownloaded1=ImageView iconView0=ImageView
                iconView1=ImageView space0=LinearLayout space1=LinearLayout theme1=RelativeLayout
                titleView0=TextView titleView1=TextView !more
            eve_online_uploadsong_entry: btnDeleteRing=ImageView btnOption=ImageButton btnRingDetail=ImageView
                btnToRingtone=ImageView downloadCount=TextView downloadedIcon=ImageView listenIcon=View
                loadingView=ProgressBar numberView=TextView play_progress=w.CircularProgressBar
                progressBar=ProgressBar rankIcon=ImageView subTitleView=TextView textDuration=TextView
                titleView=TextView viewItem=View viewOption=View !more
            eve_order_category_row: optionBtn=ImageView titleView=TextView
            eve_order_category_view: orderGridView=v.EveOrderCategoryGridView orderListView=w.EveListView
            eve_order_grid_textview: text=TextView
            eve_recycler_grid_head_view: image1=ImageView image2=ImageView image3=ImageView image4=ImageView
                image5=ImageView
            eve_ringbox_cu_mouth: loadingView=ProgressBar numberView=TextView
                play_progress=w.CircularProgressBar titleView=TextView
            eve_ringbox_song_entry: addView=TextView btnRemove=Button loadingView=ProgressBar
                play_progress=w.CircularProgressBar subTitleView=TextView textDuration=TextView titleView=TextView
                viewItem=View
            eve_ringtone_activity: expandablelist=w.PinnedHeaderExpandableListView
            eve_ringtone_group_empty_title: !titleView
            eve_ringtone_group_title: group_divider=ImageView titleView=TextView
            eve_ringtone_list_row: btnSet=Button play_progress=w.CircularProgressBar radioBtn=ImageView
                timeView=TextView titleView=TextView
            eve_ringtone_listview: alphabet_index=w.FastScrollerIndex header=LinearLayout
                ringtoneListView=w.EveListView@1 viewFlipper=ViewFlipper
            eve_ringtone_row_online: btnDownload=Button imageSelected=ImageView loadingView=ProgressBar
                numberView=TextView play_progress=w.CircularProgressBar progressBar=ProgressBar
                subTitleView=TextView titleView=TextView !more !btnSet
            eve_ringtone_select_row: play_progress=w.CircularProgressBar progressBar=ProgressBar selectCheckbox=CheckBox
                timeView=TextView titleView=TextView
            eve_select_sim_dialog: sim1=RadioButton
            eve_setringtone_dialog: alarmCheckBox=CheckBox contactBtn=TextView notificationCheckBox=CheckBox
                notificationCheckBox2=CheckBox ringtoneCheckBox=CheckBox ringtoneCheckBox2=CheckBox
                smsCheckBox=CheckBox
            eve_tab_textview ^TextView:
            eve_theme_detail_view: head_contanier=LinearLayout itemAlarmRing=View itemPhoneRing=View
                itemSMSRing=View setThemeBtn=TextView
            eve_theme_header: ringThemeBtn=Button
            eve_theme_manager_view: themeGridView=v.EveThemeGridView@1 viewFlipper=ViewFlipper
            eve_theme_row: operate_layout=View optionBtn=ImageView themeDeleteBtn=TextView
                themeDetailBtn=TextView themeIcon=ImageView themeSetBtn=TextView titleView=TextView viewItem=View
            feedback: reply_content=EditText send=View
            guide_activity: scroll_indicator=w.SimpleScreenIndicatorWidget scroll_screen=w.EveScrollScreen
            guide_page: guide_action=View guide_image=ImageView
            inputphone_ct: et_input_phnum=EditText
            list_header_search_view: search_button=ImageView text=EditText
            loading_progress_dialog: loadingProgressDialogMessage=TextView
            progress_bar: ProgressTextView=TextView
            ringbox: btnMode=w.EveSwitch btnRingCall=Button ringBoxTip=View ringBoxTipBtn=View
            ringtone_manager_activity: expandablelist=w.PinnedHeaderExpandableListView
            ringtone_manager_row ^ViewFlipper: alarmImg=ImageView alarmText=TextView contectText=TextView
                deleteBtn=ImageView deleteText=TextView downloadStatus=TextView@1 notifyImg=ImageView
                notifyText=TextView operate_layout=LinearLayout play_progress=w.CircularProgressBar
                progressBar=ProgressBar radioBtn=ImageView ringText=TextView ringtoneImg=ImageView
                ringtoneTitleView=TextView ringtoneView=TextView@3 smsImg=ImageView subTitleView=TextView
                timeView=TextView titleView=TextView ToRingBox=TextView viewItem=View@0
            share_msg: msgToShare=EditText text=TextView
            share_to: qqFriend=View qZone=View sina_weibo=View wechat=View wechat_timeline=View
            status_bar_push_message %: icon=ImageView text=TextView title=TextView
            updgrade_statusbar %: progressBar=ProgressBar progressText=TextView
            updgrade_statusbar2 %: progressBar=ProgressBar progressText=TextView
            weekly_content_detail: btnCailing=View btnOption=ImageButton btnToShare=View desc=TextView
                details=View downloadedIcon=TextView duration=TextView entry_content=ROOT listenCount=TextView
                loadingView=ProgressBar play_progress=w.CircularProgressBar progressBar=ProgressBar title=TextView
                viewOption=ViewGroup weekly_title_indi=View !more
            weekly_content_infotitle: image_container=ViewGroup info_title=TextView quote_end=ImageView
                quote_start=ImageView title_detail=TextView
            weekly_content_type: entry_type=ROOT title=TextView !more
            weekly_magazine_entry: content=TextView date=TextView iconView=ImageView issue=TextView
                title=TextView weekly_magazine_entry=ROOT !more
            """;


    /** The screen every layout is inflated in: EveBaseActivity, the base of the app's screens. */
    private static Activity host() {
        return Robolectric.buildActivity(EveBaseActivity.class).setup().get();
    }

    @Test
    public void everyLayoutHoldsTheViewsTheCodeLooksUp() {
        Activity activity = host();
        List<String> failures = new ArrayList<>();
        int layouts = 0;
        String entry = null;
        for (String line : (LAYOUTS + "\n").split("\n", -1)) {
            if (line.contains(":") || line.isBlank()) {
                if (entry != null) {
                    layouts++;
                    try {
                        check(activity, entry);
                    } catch (Throwable t) {
                        failures.add(entry.substring(0, entry.indexOf(':')) + ": " + t);
                    }
                }
                entry = line.isBlank() ? null : line.trim();
            } else {
                entry += " " + line.trim();
            }
        }
        assertEquals(95, layouts);
        assertTrue(failures.size() + " layouts fail:\n" + String.join("\n", failures), failures.isEmpty());
    }

    @Test
    public void attributesReadByRawIndexHoldTheirPlaces() {
        Activity activity = host();
        // the indexes EveBaseActivity, LoadingDialog and the ringtone adapters read from the theme
        TypedArray theme = activity.obtainStyledAttributes(R.styleable.Theme);
        assertNotNull(theme.getDrawable(19));
        assertEquals(R.style.LoadingDialog, theme.getResourceId(32, 0));
        assertNotNull(theme.getDrawable(33));
        assertNotNull(theme.getDrawable(43));
        theme.recycle();
        // CircularProgressBar reads 0..10, EveSwitch 0
        int[] progressBar = {R.styleable.CircularProgressBar_background,
                R.styleable.CircularProgressBar_loadingDrawable, R.styleable.CircularProgressBar_idleIcon,
                R.styleable.CircularProgressBar_progressIcon, R.styleable.CircularProgressBar_progress,
                R.styleable.CircularProgressBar_progressBackground,
                R.styleable.CircularProgressBar_progressBackgroundColor,
                R.styleable.CircularProgressBar_progressColor, R.styleable.CircularProgressBar_progressDrawable,
                R.styleable.CircularProgressBar_diameter, R.styleable.CircularProgressBar_progressStrokeWidth};
        for (int i = 0; i < progressBar.length; i++) {
            assertEquals(i, progressBar[i]);
        }
        assertEquals(0, R.styleable.EveSwitch_checked);
    }

    private static void check(Activity activity, String entry) throws Exception {
        String[] head = entry.substring(0, entry.indexOf(':')).split(" ");
        String pkg = activity.getPackageName();
        int layout = activity.getResources().getIdentifier(head[0], "layout", pkg);
        assertTrue("no layout", layout != 0);
        View root = null;
        Class<?> rootClass = null;
        for (int i = 1; i < head.length; i++) {
            if (head[i].equals("%")) {
                root = new RemoteViews(pkg, layout).apply(activity, new FrameLayout(activity));
            } else if (head[i].startsWith("<")) {
                ViewGroup parent = (ViewGroup) viewClass(head[i].substring(1))
                        .getConstructor(Context.class).newInstance(activity);
                activity.getLayoutInflater().inflate(layout, parent, true);
                root = parent;
            } else if (head[i].startsWith("^")) {
                rootClass = viewClass(head[i].substring(1));
            }
        }
        if (root == null) {
            root = activity.getLayoutInflater().inflate(layout, null);
        }
        if (rootClass != null) {
            assertTrue("root is " + root.getClass().getName(), rootClass.isInstance(root));
        }
        for (String item : entry.substring(entry.indexOf(':') + 1).trim().split("\\s+")) {
            if (item.isEmpty()) {
                continue;
            }
            boolean absent = item.startsWith("!");
            String name = absent ? item.substring(1) : item.substring(0, item.indexOf('='));
            int id = activity.getResources().getIdentifier(name, "id", pkg);
            assertTrue("no id " + name, id != 0);
            if (absent) {
                assertNull(name + " must not be here", root.findViewById(id));
                continue;
            }
            String spec = item.substring(item.indexOf('=') + 1);
            if (spec.equals("ROOT")) {
                assertEquals(name + " is not the root's id", id, root.getId());
                continue;
            }
            String[] cls = spec.split("@");
            View view = root.findViewById(id);
            assertNotNull(name + " missing", view);
            assertTrue(name + " is " + view.getClass().getName(), viewClass(cls[0]).isInstance(view));
            if (cls.length > 1) {
                assertEquals(name + " page", Integer.parseInt(cls[1]), flipperPage(view));
            }
        }
    }

    /** Index of the page of the nearest ViewFlipper that holds the view. */
    private static int flipperPage(View view) {
        View child = view;
        ViewParent parent = view.getParent();
        while (parent != null && !(parent instanceof ViewFlipper)) {
            child = (View) parent;
            parent = parent.getParent();
        }
        return parent == null ? -1 : ((ViewGroup) parent).indexOfChild(child);
    }

    private static Class<?> viewClass(String name) throws ClassNotFoundException {
        if (name.startsWith("w.")) {
            return Class.forName("com.alnoto.nemo.widget." + name.substring(2));
        }
        if (name.startsWith("v.")) {
            return Class.forName("com.alnoto.nemo.view." + name.substring(2));
        }
        for (String p : new String[] {"android.widget.", "android.view.", "android.webkit."}) {
            try {
                return Class.forName(p + name);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new ClassNotFoundException(name);
    }
}
