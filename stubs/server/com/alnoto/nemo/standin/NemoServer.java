/*
 * Stand-in for the app's own catalogue server (setting nemo_server_url), which can't be had.
 * Answers what EveOnlineApiImpl asks, computed from the catalogue in
 * stubs/server/data/nemo/catalogue.json, the files beside it, and what clients sent (feedback,
 * uploads, download and listen reports, kept while it runs).
 * Answers: {"contents":{"header":{"result":"ok"|"error"},"content":{...}}}.
 *   GET list?key=&page=&uuid=      list of a category key (nemo_approval: the uuid's uploads)
 *   GET category?type=&id=&page=   list of a category id
 *     (in both lists, a category whose items are categories lists them, as items, in its "subCatList")
 *   GET search?keyword=&page=      rings whose name or singer holds the keyword
 *   GET suggest?keyword=, GET hotkeys?page=   search suggestions, hot keywords
 *   GET ring?id=, GET download?id= a ring's details (its listen url absolute), its file URL
 *   GET report?action=download|listen|order&id=...   counted into dltimes / kept
 *   GET image?type=&id=&size=, GET files/NAME (Range bytes=N- honoured)
 *   GET version?package=&versionCode=&versionName=
 *   POST feedback (form content=&contact=&type=)    kept: feedback()
 *   GET user?uuid=                 a member's nickname and picture
 *   GET upload/token?key=KEY       an upload token for KEY that UploadServer accepts (body = the token)
 *   GET upload/register?musicName=&authorNickname=&authorFlagId=&authorMemberUuid=&fileUrl=&icon=&catId=
 *   GET upload/delete?memberUuid=&ringId=
 */
package com.alnoto.nemo.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NemoServer extends StandInServer {
    static final String DATA = "stubs/server/data/nemo/";

    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final JSONObject catalogue;
    private final Properties uploadKeys = new Properties();
    private final Map<String, JSONObject> rings = new LinkedHashMap<>();
    private final Map<String, JSONObject> categories = new LinkedHashMap<>();
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, Integer> downloads = new HashMap<>();
    private final Map<String, Integer> listens = new HashMap<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private final List<JSONObject> uploads = new ArrayList<>();
    private int nextUploadId = 5001;

    public NemoServer(int port) {
        super(port);
        try {
            catalogue = new JSONObject(new String(Files.readAllBytes(new File(DATA + "catalogue.json").toPath()),
                    StandardCharsets.UTF_8));
            index(catalogue.getJSONArray("rings"), rings, "id");
            index(catalogue.getJSONArray("categories"), categories, "id");
            index(catalogue.getJSONArray("users"), users, "uuid");
            try (InputStream in = new FileInputStream("stubs/server/data/upload.properties")) {
                uploadKeys.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad catalogue", e);
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    private static void index(JSONArray array, Map<String, JSONObject> map, String key) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            map.put(array.getJSONObject(i).getString(key), array.getJSONObject(i));
        }
    }

    @Override
    public void stop() {
        super.stop();
        executor.shutdownNow();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = params(ex);
            String host = "http://" + ex.getRequestHeaders().getFirst("Host");
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                sendFile(ex, path.substring("/files/".length()));
            } else if (path.equals("/image")) {
                sendFile(ex, imageOf(q.get("type"), q.get("id")));
            } else if (path.equals("/upload/token") && q.get("key") != null) {
                send(ex, 200, "text/plain", UploadServer.token(uploadKeys, q.get("key"), System.currentTimeMillis() / 1000 + 3600));
            } else {
                send(ex, 200, "application/json; charset=utf-8", answer(path, q, host).toString());
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private JSONObject answer(String path, Map<String, String> q, String host) throws JSONException {
        switch (path) {
            case "/list":
                if ("nemo_approval".equals(q.get("key")))
                    return approvalList(q.get("uuid"), page(q), host);
                return categoryList(categoryByKey(q.get("key")), page(q), host);
            case "/category":
                return categoryList(categories.get(q.get("id")), page(q), host);
            case "/search":
                return search(q.get("keyword"), page(q), host);
            case "/suggest":
                return suggest(q.get("keyword"));
            case "/hotkeys":
                return hotKeywords(page(q));
            case "/ring":
                JSONObject ring = rings.get(q.get("id"));
                return ring != null ? ok(ringItem(ring).put("url", host + "/files/" + ring.getString("file"))) : error("no such ring");
            case "/download":
                return downloadUrl(q.get("id"), host);
            case "/report":
                return report(q);
            case "/version":
                return version(q, host);
            case "/feedback":
                return addFeedback(q);
            case "/user":
                return user(q.get("uuid"), host);
            case "/upload/register":
                return registerUpload(q);
            case "/upload/delete":
                return deleteUpload(q.get("memberUuid"), q.get("ringId"));
            default:
                return error("unknown request " + path);
        }
    }

    /** a data file, from the offset of a "bytes=N-" Range when there is one */
    private static void sendFile(HttpExchange ex, String name) throws IOException {
        File file = name == null || name.contains("/") || name.contains("..") ? null : new File(DATA + "files/" + name);
        if (file == null || !file.isFile()) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= bytes.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            byte[] part = new byte[bytes.length - from];
            System.arraycopy(bytes, from, part, 0, part.length);
            send(ex, 206, type, part);
        } else {
            send(ex, 200, type, bytes);
        }
    }

    // ---- answers ----

    private static JSONObject ok(JSONObject content) throws JSONException {
        return envelope("ok", content);
    }

    private static JSONObject error(String message) throws JSONException {
        return envelope("error", new JSONObject().put("error", message));
    }

    private static JSONObject envelope(String result, JSONObject content) throws JSONException {
        return new JSONObject().put("contents",
                new JSONObject().put("header", new JSONObject().put("result", result)).put("content", content));
    }

    private static int page(Map<String, String> q) {
        try {
            return Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private JSONObject categoryByKey(String key) {
        for (JSONObject category : categories.values()) {
            if (category.optString("key").equals(key))
                return category;
        }
        return null;
    }

    /** one page of items as a list content: the list fields and "list" */
    private JSONObject page(List<JSONObject> items, int page, int size, String host) throws JSONException {
        int from = Math.min((page - 1) * size, items.size());
        int to = Math.min(from + size, items.size());
        JSONArray list = new JSONArray();
        for (JSONObject item : items.subList(from, to)) {
            list.put(item);
        }
        return new JSONObject().put("urlhost", host).put("page", page).put("nextpage", to < items.size() ? 1 : 0)
                .put("list", list);
    }

    private int pageSize() {
        return catalogue.optInt("pageSize", 10);
    }

    private JSONObject categoryList(JSONObject category, int page, String host) throws JSONException {
        if (category == null)
            return error("no such category");
        List<JSONObject> items = new ArrayList<>();
        JSONArray ids = category.optJSONArray("items");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String id = ids.getString(i);
            items.add(rings.containsKey(id) ? ringItem(rings.get(id)) : categoryItem(categories.get(id)));
        }
        synchronized (this) {
            for (JSONObject upload : uploads) {
                if (upload.getString("catId").equals(category.getString("id")))
                    items.add(upload);
            }
        }
        return ok(page(items, page, pageSize(), host).put("id", category.getString("id"))
                .put("name", category.getString("name")).put("desc", category.optString("desc", category.getString("name")))
                .put("listtype", category.optInt("listtype", 0)));
    }

    private synchronized JSONObject approvalList(String uuid, int page, String host) throws JSONException {
        if (uuid == null)
            return error("not logged in");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject upload : uploads) {
            if (upload.getString("authorMemberUuid").equals(uuid))
                mine.add(upload);
        }
        return ok(page(mine, page, pageSize(), host).put("name", "nemo_approval").put("listtype", 4));
    }

    private JSONObject search(String keyword, int page, String host) throws JSONException {
        if (keyword == null || keyword.trim().isEmpty())
            return error("no keyword");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject ring : rings.values()) {
            if (matches(ring, keyword))
                found.add(ringItem(ring));
        }
        return ok(page(found, page, pageSize(), host).put("name", keyword).put("listtype", 4));
    }

    private static boolean matches(JSONObject ring, String keyword) {
        String k = keyword.trim().toLowerCase();
        return ring.optString("name").toLowerCase().contains(k) || ring.optString("singer").toLowerCase().contains(k);
    }

    private JSONObject suggest(String keyword) throws JSONException {
        JSONArray list = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (JSONObject ring : rings.values()) {
            if (keyword == null || !matches(ring, keyword))
                continue;
            for (String word : new String[]{ring.getString("name"), ring.getString("singer")}) {
                if (word.toLowerCase().contains(keyword.trim().toLowerCase()) && !seen.contains(word)) {
                    seen.add(word);
                    list.put(keyword(word, 0, 0));
                }
            }
        }
        return ok(new JSONObject().put("list", list));
    }

    private static JSONObject keyword(String word, int rise, int hot) throws JSONException {
        return new JSONObject().put("id", word).put("name", word).put("type", "search").put("iconid", rise).put("hotKeyFlag", hot);
    }

    private JSONObject hotKeywords(int page) throws JSONException {
        JSONArray hot = catalogue.getJSONArray("hotKeywords");
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < hot.length(); i++) {
            JSONObject k = hot.getJSONObject(i);
            items.add(keyword(k.getString("name"), k.optInt("rise"), k.optInt("hot")));
        }
        return ok(page(items, page, 10, ""));
    }

    private synchronized JSONObject ringItem(JSONObject ring) throws JSONException {
        String id = ring.getString("id");
        JSONObject item = new JSONObject().put("id", id).put("name", ring.getString("name"))
                .put("singer", ring.getString("singer")).put("type", "song")
                .put("duration", ring.optInt("duration"))
                .put("filesize", new File(DATA + "files/" + ring.getString("file")).length())
                .put("fileurl", "files/" + ring.getString("file"))
                .put("dltimes", ring.optInt("dltimes") + downloads.getOrDefault(id, 0));
        for (String key : new String[]{"opmusicid", "vipOpmusicid", "cuMusicCode", "provider"}) {
            if (ring.has(key))
                item.put(key, ring.getString(key));
        }
        // a ring's "url" is where it is listened to (RingWrapper); a category's is its image
        return withImage(item, ring).put("url", "files/" + ring.getString("file"));
    }

    private JSONObject categoryItem(JSONObject category) throws JSONException {
        JSONObject item = new JSONObject().put("id", category.getString("id")).put("name", category.getString("name"))
                .put("type", category.getString("type")).put("desc", category.optString("desc", category.getString("name")));
        JSONArray ids = category.optJSONArray("items"), subCategories = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (categories.containsKey(ids.getString(i)))
                subCategories.put(categoryItem(categories.get(ids.getString(i))));
        }
        if (subCategories.length() > 0)
            item.put("subCatList", subCategories);
        return withImage(item, category);
    }

    private static JSONObject withImage(JSONObject item, JSONObject source) throws JSONException {
        String image = source.optString("image", null);
        item.put("image", image != null ? 1 : 0);
        if (image != null)
            item.put("url", "files/" + image).put("format", image.substring(image.lastIndexOf('.') + 1));
        return item;
    }

    /** the image file of a ring (singer/album images too) or a category */
    private String imageOf(String type, String id) {
        JSONObject source = rings.get(id);
        if (source == null && !"singer".equals(type) && !"album".equals(type))
            source = categories.get(id);
        return source != null ? source.optString("image", null) : null;
    }

    private JSONObject downloadUrl(String id, String host) throws JSONException {
        JSONObject ring = rings.get(id);
        if (ring == null)
            return error("no such ring");
        return ok(new JSONObject().put("id", id).put("url", host + "/files/" + ring.getString("file")));
    }

    private synchronized JSONObject report(Map<String, String> q) throws JSONException {
        String action = q.getOrDefault("action", "");
        String id = q.get("id");
        if (action.equals("download") || action.equals("listen")) {
            if (!rings.containsKey(id))
                return error("no such ring");
            Map<String, Integer> counts = action.equals("download") ? downloads : listens;
            counts.merge(id, 1, Integer::sum);
            return ok(new JSONObject().put("id", id).put("count", counts.get(id)));
        } else if (action.equals("order")) {
            orders.add(new JSONObject(q));
            return ok(new JSONObject().put("count", orders.size()));
        }
        return error("unknown report " + action);
    }

    private JSONObject version(Map<String, String> q, String host) throws JSONException {
        JSONObject latest = catalogue.getJSONObject("version");
        int code;
        try {
            code = Integer.parseInt(q.getOrDefault("versionCode", ""));
        } catch (NumberFormatException e) {
            return error("no versionCode");
        }
        int upgrade = code < latest.optInt("forceBelow") ? 2 : code < latest.getInt("versionCode") ? 1 : 0;
        JSONObject content = new JSONObject().put("upgrade", upgrade).put("verdesc", latest.getString("verdesc"));
        if (upgrade > 0)
            content.put("uri", host + "/files/" + latest.getString("apk"));
        return ok(content);
    }

    private synchronized JSONObject addFeedback(Map<String, String> q) throws JSONException {
        String content = q.get("content");
        if (content == null || content.trim().isEmpty())
            return error("empty feedback");
        feedback.add(new JSONObject().put("content", content).put("contact", q.getOrDefault("contact", ""))
                .put("type", q.getOrDefault("type", "1")));
        return ok(new JSONObject().put("count", feedback.size()));
    }

    /** the feedback clients sent, oldest first */
    public synchronized String feedback() {
        return new JSONArray(feedback).toString();
    }

    private JSONObject user(String uuid, String host) throws JSONException {
        JSONObject user = uuid != null ? users.get(uuid) : null;
        if (user == null)
            return error("no such member");
        return ok(new JSONObject().put("nickname", user.getString("nickname"))
                .put("person_img_url", host + "/files/" + user.getString("image")).put("flag_id", user.optInt("flagId")));
    }

    private synchronized JSONObject registerUpload(Map<String, String> q) throws JSONException {
        JSONObject category = categories.get(q.get("catId"));
        if (category == null || !category.optBoolean("uploads"))
            return error("no such upload category");
        for (String key : new String[]{"musicName", "authorMemberUuid", "fileUrl"}) {
            if (q.get(key) == null || q.get(key).isEmpty())
                return error("missing " + key);
        }
        JSONObject upload = new JSONObject().put("id", String.valueOf(nextUploadId++)).put("type", "uploadringdetails")
                .put("musicName", q.get("musicName")).put("fileUrl", q.get("fileUrl"))
                .put("authorMemberUuid", q.get("authorMemberUuid")).put("authorNickname", q.getOrDefault("authorNickname", ""))
                .put("authorFlagId", q.getOrDefault("authorFlagId", "0")).put("authorIcon", q.getOrDefault("icon", ""))
                .put("catId", category.getString("id")).put("categoryName", category.getString("name"))
                .put("status", "审核中").put("checkDesc", "")
                .put("uploadTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        uploads.add(upload);
        return ok(new JSONObject().put("id", upload.getString("id")));
    }

    private synchronized JSONObject deleteUpload(String memberUuid, String ringId) throws JSONException {
        for (JSONObject upload : uploads) {
            if (upload.getString("id").equals(ringId)) {
                if (!upload.getString("authorMemberUuid").equals(memberUuid))
                    return error("not the author");
                uploads.remove(upload);
                return ok(new JSONObject().put("id", ringId));
            }
        }
        return error("no such ring");
    }
}
