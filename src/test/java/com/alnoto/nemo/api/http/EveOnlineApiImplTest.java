package com.alnoto.nemo.api.http;

import static org.junit.Assert.assertArrayEquals;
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
import com.alnoto.nemo.api.EveSuggest;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.api.VersionInfo;
import com.alnoto.nemo.standin.NemoServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;

/** The online jobs as the screens call EveOnlineApiImpl, against the app server's stand-in. */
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

    /** A tapped category (EveMainOnlineView): page 1, then "more" asks page 2 until nextpage is 0. */
    @Test
    public void categoryPagesFollowPageAndNextPage() throws Exception {
        EveCategoryEntry category = new EveCategoryEntry();
        category.setId("101");
        category.setType("songlist");
        category.setFileKey("category");

        ArrayList<EveCategoryEntry> first = new ArrayList<EveCategoryEntry>();
        assertTrue(new EveOnlineApiImpl().updateTrackFull(category.getType(), category.getFileKey(), category.getId(),
                category.getPage(), false, first, category));
        assertEquals("[夜空, 海上日出, 晨光, Morning Bell, 海边的风]", names(first).toString());
        assertTrue(category.hasNextPage());
        assertEquals("最热", category.name);
        EveCategoryEntry ring = first.get(0);
        assertTrue(ring.isSongOrUpload());
        assertEquals("林夏", ring.singer);
        assertEquals(new File("stubs/server/data/nemo/files/ring.mp3").length(), ring.fileSize);
        assertEquals(server.url() + "files/ring.mp3", ring.fileUrl);
        assertEquals("101", ring.parentId);
        assertTrue(category.isCached());

        category.setPage(2);
        ArrayList<EveCategoryEntry> second = new ArrayList<EveCategoryEntry>();
        assertTrue(new EveOnlineApiImpl().updateTrackFull(category.getType(), category.getFileKey(), category.getId(),
                category.getPage(), false, second, category));
        assertEquals("[心跳]", names(second).toString());
        assertFalse(category.hasNextPage());
    }

    /** EveOnlineSearchView's SearchTask: the keyword's rings, "has more" from isLoggedIn(); nothing found is an empty success. */
    @Test
    public void searchFindsTheMatchingRingsOrNone() {
        EveOnlineApiImpl api = new EveOnlineApiImpl();
        ArrayList<EveCategoryEntry> results = new ArrayList<EveCategoryEntry>();
        assertTrue(api.insertCategoryItems("海", 1, results));
        assertEquals("[海边的风, 海上日出]", names(results).toString());
        assertFalse(api.isLoggedIn());

        ArrayList<EveCategoryEntry> none = new ArrayList<EveCategoryEntry>();
        assertTrue(api.insertCategoryItems("无此铃声", 1, none));
        assertEquals(0, none.size());
    }

    /** ColorRingOrder / DownloadTask: the download URL, the file itself, then the "download finished" report. */
    @Test
    public void downloadUrlFileAndReport() throws Exception {
        ColorRingOrder order = new ColorRingOrder();
        assertTrue(new EveOnlineApiImpl().startDownload("1002", order));
        assertEquals(server.url() + "files/ring.wav", order.downloadUrl);

        File dest = new File(app.getCacheDir(), "dl/1002.wav");
        assertTrue(HttpCaller.downloadFile(order.downloadUrl, dest.getPath(), true, 0x32000, null));
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/nemo/files/ring.wav").toPath()),
                Files.readAllBytes(dest.toPath()));

        EveCategoryEntry before = new EveCategoryEntry();
        assertTrue(new EveOnlineApiImpl().addEntry("1002", before));
        assertTrue(new EveOnlineApiImpl().setVolume("1002", 2, 0));
        EveCategoryEntry after = new EveCategoryEntry();
        assertTrue(new EveOnlineApiImpl().addEntry("1002", after));
        assertEquals(before.downloadTimes + 1, after.downloadTimes);
    }

    /** EveBaseActivity's VersionCheckTask: version 1 is offered 1.1, version 2 is up to date. */
    @Test
    public void versionCheckOffersTheUpgradeOnlyToOlderVersions() throws Exception {
        VersionInfo old = new VersionInfo();
        assertTrue(new EveOnlineApiImpl().registerListener(app, old));
        assertEquals(VersionInfo.TYPE_OPTIONAL, old.getUpgradeType());
        assertEquals(server.url() + "files/nemo-1.1.apk", old.getUpgradeUri());

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        VersionInfo current = new VersionInfo();
        assertTrue(new EveOnlineApiImpl().registerListener(app, current));
        assertEquals(0, current.getUpgradeType());
        assertNull(current.getUpgradeUri());
    }

    /** FeedbackActivity sends; the server's feedback list (read with a GET) then holds it. */
    @Test
    public void feedbackIsStored() throws Throwable {
        assertTrue(new EveOnlineApiImpl().setTagValue("希望多些闹铃", null, 1));

        JSONObject content = new JSONObject(HttpCaller.doGet(server.url() + "feedback"))
                .getJSONObject("contents").getJSONObject("content");
        ArrayList<EveSuggest> stored = new ArrayList<EveSuggest>();
        assertTrue(EveSuggest.parseList(content.getJSONArray("list"), stored));
        assertEquals(1, stored.size());
        assertEquals("希望多些闹铃", stored.get(0).question);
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

    /** A body without Content-Length, on a resume the server answers with the whole file (200, Range ignored). */
    @Test
    public void downloadWithoutLengthReadsToTheEndAndRestartsWhenRangeIsIgnored() throws Exception {
        final byte[] body = new byte[5000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 1000);
                out.flush();
                out.write(body, 1000, body.length - 1000);
            }
        });
        chunked.start();
        try {
            File dest = new File(app.getCacheDir(), "chunked.bin");
            Files.write(new File(dest.getPath() + ".tmp").toPath(), new byte[300]);
            String url = "http://127.0.0.1:" + chunked.getAddress().getPort() + "/f";
            assertTrue(HttpCaller.downloadFile(url, dest.getPath(), true, 1024, null));
            assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
        } finally {
            chunked.stop(0);
        }
    }
}
