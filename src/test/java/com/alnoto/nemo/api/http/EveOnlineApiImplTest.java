package com.alnoto.nemo.api.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.preference.PreferenceManager;

import com.alnoto.nemo.api.ColorRingOrder;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.api.VersionInfo;
import com.alnoto.nemo.standin.NemoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** EveOnlineApiImpl's offline cache and its error path, against the app server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EveOnlineApiImplTest {
    private NemoServer server;
    private Application app;

    @Before
    public void startServer() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StorageConfig.setupDirectories(app);
        server = new NemoServer(0);
        server.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("nemo_server_url", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static ArrayList<String> names(ArrayList<EveCategoryEntry> entries) {
        ArrayList<String> names = new ArrayList<String>();
        for (EveCategoryEntry entry : entries) {
            names.add(entry.name);
        }
        return names;
    }

    /** EveOnlineView: the cached tab list first (none yet), then the fetch, which the next start reads offline. */
    @Test
    public void tabListIsFetchedThenReadFromTheCache() {
        assertFalse(new EveOnlineApiImpl().removeTrackFull("nemo_tab", 1, false, new ArrayList<EveCategoryEntry>(), null));

        ArrayList<EveCategoryEntry> tabs = new ArrayList<EveCategoryEntry>();
        assertTrue(new EveOnlineApiImpl().insertCategoryItemFull("nemo_tab", 1, false, tabs, null));
        assertEquals("[最热, 最新, 网络, 分类]", names(tabs).toString());
        assertEquals("101", tabs.get(0).id);
        assertEquals(EveCategoryEntry.KIND_SONGLIST, tabs.get(0).kind);

        server.stop();
        ArrayList<EveCategoryEntry> cached = new ArrayList<EveCategoryEntry>();
        assertTrue(new EveOnlineApiImpl().removeTrackFull("nemo_tab", 1, false, cached, null));
        assertEquals(names(tabs), names(cached));
    }

    /** With the server down every job reports failure, which the screens turn into their error toasts. */
    @Test
    public void stoppedServerGivesTheErrorPath() {
        server.stop();
        EveOnlineApiImpl api = new EveOnlineApiImpl();
        assertFalse(api.insertCategoryItemFull("nemo_hot", 1, false, new ArrayList<EveCategoryEntry>(), new EveCategoryEntry()));
        assertFalse(api.insertCategoryItems("海", 1, new ArrayList<EveCategoryEntry>()));
        ColorRingOrder order = new ColorRingOrder();
        assertFalse(api.startDownload("1002", order));
        assertNull(order.downloadUrl);
        assertFalse(api.registerListener(app, new VersionInfo()));
        assertFalse(api.setTagValue("反馈", null, 1));
    }
}
