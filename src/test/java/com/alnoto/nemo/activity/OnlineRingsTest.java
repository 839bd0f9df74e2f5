package com.alnoto.nemo.activity;

import static com.alnoto.nemo.activity.Screens.await;
import static com.alnoto.nemo.activity.Screens.names;
import static com.alnoto.nemo.activity.Screens.next;
import static com.alnoto.nemo.activity.Screens.row;
import static com.alnoto.nemo.activity.Screens.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.dialog.LoadingDialog;
import com.alnoto.nemo.service.MediaPlaybackService2;
import com.alnoto.nemo.util.MusicUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The online tab, its listen button, search, a ring's page, a theme's page, a server error. */
public class OnlineRingsTest extends AppTest {

    @Test
    public void onlineTabListsTheRingsOfItsFirstCategoryFromTheServer() throws Exception {
        firstCategoryList(onlineTab());
    }

    /** the search screen, opened by the search button in the title of the main screen's first tab */
    private EveOnlineSearchActivity searchScreen() {
        Activity ringsTab = Screens.tab(Screens.startApp(), 0, MainOnlineRingActivity1.class);
        ringsTab.findViewById(R.id.iv_custom_seach).performClick();
        return next(ringsTab, EveOnlineSearchActivity.class);
    }

    /** types the keyword and presses the search button */
    private static void search(Activity screen, String keyword) {
        ((EditText) screen.findViewById(R.id.searchEdit)).setText(keyword);
        screen.findViewById(R.id.searchBtn).performClick();
    }

    @Test
    public void searchingAKeywordListsTheMatchingRings() throws Exception {
        String keyword = catalogue.getJSONArray("hotKeywords").getJSONObject(0).getString("name");
        List<String> matching = new ArrayList<String>();
        JSONArray rings = catalogue.getJSONArray("rings");
        for (int i = 0; i < rings.length(); i++) {
            JSONObject r = rings.getJSONObject(i);
            if (r.getString("name").contains(keyword) || r.getString("singer").contains(keyword))
                matching.add(r.getString("name"));
        }
        assertTrue(matching.size() > 0);

        EveOnlineSearchActivity screen = searchScreen();
        search(screen, keyword);
        EveOnlineListActivity results = next(screen, EveOnlineListActivity.class);
        assertEquals(matching, names((ListView) results.findViewById(R.id.categoryListView)));
    }

    @Test
    public void anEmptyKeywordIsRefusedAndAKeywordWithoutMatchOpensNothing() {
        EveOnlineSearchActivity screen = searchScreen();
        search(screen, "   ");
        assertFalse("no search started", Screens.dialog() instanceof LoadingDialog);
        Screens.idle();
        assertNull(shadowOf(screen).getNextStartedActivity());

        search(screen, "zzzz-no-such-ring");
        assertTrue("the search started", Screens.dialog() instanceof LoadingDialog);
        await(() -> "查询结果为空".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aRingsPageShowsItsNameSingerAndImageAndPlaysIt() throws Exception {
        Screens.startApp();
        JSONObject ring = catalogue.getJSONArray("rings").getJSONObject(0);
        // only NotificationService's ring push opens this page, and nothing shows that push (its showNotification
        // is only called for another kind): the ring as it fetches it and hands it on
        EveCategoryEntry entry = new EveCategoryEntry();
        assertTrue(new EveOnlineApiImpl().addEntry(ring.getString("id"), entry));
        Bundle extras = new Bundle();
        extras.putParcelable("ring", entry);
        Intent intent = new Intent(app, SingleRingActivity.class).putExtras(extras);

        SingleRingActivity page = Robolectric.buildActivity(SingleRingActivity.class, intent).setup().get();
        assertEquals(ring.getString("name"), ((TextView) page.findViewById(R.id.titleView)).getText().toString());
        assertEquals(ring.getString("singer"), ((TextView) page.findViewById(R.id.subTitleView)).getText().toString());
        final ImageView image = (ImageView) page.findViewById(R.id.iconView);
        await(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);

        assertFalse("the play progress is drawn", page.findViewById(R.id.play_progress).willNotDraw());
        Screens.Pcm pcm = new Screens.Pcm().hold(1);
        page.findViewById(R.id.textPlay).performClick();
        await(() -> pcm.writes.get() == 1);
        assertEquals(ring.getString("id"), MusicUtils.playbackService.getCurrentRing().onlineSongId);
        pcm.close();
    }

    /**
     * The gallery of the online tab shows the recommended categories, the theme first: its page lists its rings and
     * downloads them; the local themes (option menu) then list it, and their 设置 sets its rings.
     */
    @Test
    public void aThemeFromTheGalleryShowsItsRingsAndOnceDownloadedIsAppliedFromTheLocalThemes() throws Exception {
        MainActivity main = Screens.startApp();
        MainOnlineRingActivity tab = Screens.tab(main, AppContext.ORIGIN_ONLINE, MainOnlineRingActivity.class);
        firstCategoryList(tab);
        ((ViewGroup) tab.findViewById(R.id.scroll_screen)).getChildAt(0).performClick();
        EveThemeDetailActivity detail = next(tab, EveThemeDetailActivity.class);
        JSONObject category = category("key", "nemo_theme");
        int[] rows = {R.id.itemPhoneRing, R.id.itemSMSRing, R.id.itemAlarmRing};
        for (int i = 0; i < 3; i++) {
            TextView title = (TextView) detail.findViewById(rows[i]).findViewById(R.id.titleView);
            assertEquals(itemNames(category).get(i), title.getText().toString());
        }

        detail.findViewById(R.id.setThemeBtn).performClick();
        await(() -> !Screens.broadcasts("download_theme_finished").isEmpty());
        MoreActivity more = Screens.tab(main, 4, MoreActivity.class);
        Screens.openFromMenu(more, R.id.menu_theme_manager);
        ListView grid = (ListView) next(more, EveThemeManagerActivity.class).findViewById(R.id.themeGridView);
        String theme = category.getString("name");
        await(() -> Screens.shows(grid, theme));

        row(grid, theme).findViewById(R.id.optionBtn).performClick();
        row(grid, theme).findViewById(R.id.themeSetBtn).performClick();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            JSONObject ring = ring(category.getJSONArray("items").getString(i));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]); // the media store's title: the file's name
            assertEquals(ring.getString("singer") + " - " + ring.getString("name"), MusicUtils.queryRingWrapper(app, uri).title);
        }
    }

    @Test
    public void aServerErrorShowsTheErrorView() {
        nemo.stop();
        final View error = onlineTab().findViewById(R.id.errorView);
        await(error::isShown);
    }

    /** A ring's row plays it through MediaPlaybackService, which MusicUtils binds */
    @Test
    public void tappingARingPlaysItThroughTheBoundPlaybackService() throws Exception {
        Screens.Pcm pcm = new Screens.Pcm().hold(1);
        ListView list = firstCategoryList(onlineTab());
        JSONObject ring = ring(category("key", "nemo_remen").getJSONArray("items").getString(0));
        row(list, ring.getString("name")).findViewById(R.id.viewItem).performClick();

        final MediaPlaybackService2 service = MusicUtils.playbackService;
        await(() -> pcm.writes.get() == 1); // the writer held in its first write
        assertEquals(ring.getString("id"), service.getCurrentRing().onlineSongId);
        assertTrue(service.isPlaying());
        pcm.release();
        await(() -> service.getCurrentRing() == null); // streamed, decoded and played to its end
        pcm.close();
        assertTrue(pcm.bytes.get() >= 22050 * 2); // ring.mp3: 1 s, mono 22050 Hz
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/nemo/files", ring.getString("file"))),
                Files.readAllBytes(new File(StorageConfig.cacheFile).toPath()));
    }
}
