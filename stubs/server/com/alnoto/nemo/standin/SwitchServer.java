package com.alnoto.nemo.standin;

import com.sun.net.httpserver.HttpExchange;

import fenvifen.example.webtygo.JiaMiUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the fenvifen shell's switch server (KaiGuanTask, InstallAddTask). It answers each app
 * id from its own setting (stubs/server/data/switch.properties, changeable with set()), enciphered
 * as the shell expects, records the first-install reports, and serves the APKs of its download
 * answers (GET files/NAME, from stubs/server/data/switch/).
 */
public class SwitchServer extends StandInServer {

	private final Properties setting = new Properties();
	private final Map<String, List<String>> installs = new HashMap<>();

	public SwitchServer(int port) throws IOException {
		super(port);
		try (InputStreamReader in = new InputStreamReader(
				new FileInputStream("stubs/server/data/switch.properties"), StandardCharsets.UTF_8)) {
			setting.load(in);
		}
		server.createContext("/kaiguan", this::kaiguan);
		server.createContext("/install", this::install);
		server.createContext("/files/", this::file);
	}

	/** Changes what the server tells an app id: action app|web|download|update, and its URLs. */
	public synchronized void set(String appId, String action, String webUrl, String apkUrl) {
		setting.setProperty(appId + ".action", action);
		setting.setProperty(appId + ".webUrl", webUrl == null ? "" : webUrl);
		setting.setProperty(appId + ".apkUrl", apkUrl == null ? "" : apkUrl);
	}

	/** How many first-install reports an app id has sent. */
	public synchronized int installCount(String appId) {
		List<String> devices = installs.get(appId);
		return devices == null ? 0 : devices.size();
	}

	private synchronized String value(String appId, String name) {
		String own = setting.getProperty(appId + ".action") != null ? appId : "default";
		return setting.getProperty(own + "." + name, "");
	}

	private void kaiguan(HttpExchange ex) throws IOException {
		String appId = params(ex).getOrDefault("appId", "");
		JSONObject answer = new JSONObject();
		try {
			answer.put("action", value(appId, "action"));
			answer.put("webUrl", value(appId, "webUrl"));
			answer.put("apkUrl", value(appId, "apkUrl"));
			answer.put("version", value(appId, "version").isEmpty() ? 0 : Integer.parseInt(value(appId, "version")));
		} catch (Exception e) {
			throw new IOException(e);
		}
		send(ex, 200, "text/plain", JiaMiUtil.encrypt(answer.toString(), StandardCharsets.UTF_8, setting.getProperty("key")));
	}

	private void file(HttpExchange ex) throws IOException {
		File apk = new File("stubs/server/data/switch", new File(ex.getRequestURI().getPath()).getName());
		send(ex, apk.isFile() ? 200 : 404, "application/vnd.android.package-archive",
				apk.isFile() ? Files.readAllBytes(apk.toPath()) : new byte[0]);
	}

	private void install(HttpExchange ex) throws IOException {
		Map<String, String> q = params(ex);
		String appId = q.getOrDefault("appId", "");
		int count;
		synchronized (this) {
			installs.computeIfAbsent(appId, k -> new ArrayList<>()).add(q.getOrDefault("device", ""));
			count = installCount(appId);
		}
		send(ex, 200, "application/json", "{\"count\":" + count + "}");
	}
}
