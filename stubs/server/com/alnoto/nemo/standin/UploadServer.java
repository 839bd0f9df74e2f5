package com.alnoto.nemo.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Qiniu storage upload host that the Qiniu Android SDK's UploadManager talks to
 * (form upload). POST / takes a multipart form with "token", "key", "file" (and "crc32"): the token
 * is "accessKey:sign:policy" with sign = urlsafe-base64(HMAC-SHA1(secretKey, policy)) and policy =
 * urlsafe-base64({"scope":"bucket[:key]","deadline":seconds}); the keys are in
 * stubs/server/data/upload.properties. It stores the file and answers {"key","hash"} (hash = the
 * Qiniu etag) with an X-Reqid header, or {"error"} with the status Qiniu uses. GET /key gives the
 * stored file back.
 */
public class UploadServer extends StandInServer {

	private static final int BLOCK = 4 * 1024 * 1024;

	private final Path storage;
	private final Properties keys = new Properties();
	private final AtomicLong requests = new AtomicLong();

	public UploadServer(int port) throws IOException {
		super(port);
		try (InputStream in = Files.newInputStream(Path.of("stubs/server/data/upload.properties"))) {
			keys.load(in);
		}
		storage = Files.createTempDirectory("nemo-upload");
		server.createContext("/", this::handle);
	}

	/** the upload host, as the upload_server_url setting names it (no trailing slash) */
	@Override
	public String url() {
		return super.url().substring(0, super.url().length() - 1);
	}

	/** An upload token for the bucket of upload.properties, as the app's server hands it out. */
	public static String token(Properties keys, String key, long deadlineSeconds) {
		String scope = keys.getProperty("bucket") + (key == null ? "" : ":" + key);
		String policy = base64(("{\"scope\":\"" + scope + "\",\"deadline\":" + deadlineSeconds + "}")
				.getBytes(StandardCharsets.UTF_8));
		return keys.getProperty("access_key") + ":" + sign(keys.getProperty("secret_key"), policy) + ":" + policy;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			if ("GET".equals(ex.getRequestMethod())) {
				Path file = storage.resolve(ex.getRequestURI().getPath().substring(1).replace('/', '_'));
				if (ex.getRequestURI().getPath().length() > 1 && Files.exists(file)) {
					reply(ex, 200, "application/octet-stream", Files.readAllBytes(file));
				} else {
					error(ex, 404, "no such file");
				}
				return;
			}
			Map<String, byte[]> form = parseMultipart(ex);
			if (form == null || !form.containsKey("token")) {
				error(ex, 401, "token not specified");
				return;
			}
			if (!form.containsKey("file")) {
				error(ex, 400, "file not specified");
				return;
			}
			byte[] data = form.get("file");
			String key = form.containsKey("key") ? new String(form.get("key"), StandardCharsets.UTF_8) : null;
			String tokenError = checkToken(new String(form.get("token"), StandardCharsets.UTF_8), key);
			if (tokenError != null) {
				error(ex, tokenError.startsWith("key") ? 403 : 401, tokenError);
				return;
			}
			if (form.containsKey("crc32")) {
				CRC32 crc = new CRC32();
				crc.update(data);
				if (!String.valueOf(crc.getValue()).equals(new String(form.get("crc32"), StandardCharsets.UTF_8))) {
					error(ex, 406, "crc32 not match");
					return;
				}
			}
			String hash = etag(data);
			if (key == null) {
				key = hash;
			}
			Path file = storage.resolve(key.replace('/', '_'));
			if (Files.exists(file) && !etag(Files.readAllBytes(file)).equals(hash)) {
				error(ex, 614, "file exists");
				return;
			}
			Files.write(file, data);
			reply(ex, 200, "application/json", ("{\"key\":\"" + key + "\",\"hash\":\"" + hash + "\"}")
					.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			error(ex, 400, String.valueOf(e.getMessage()));
		}
	}

	/** null when the token is good for this key, else Qiniu's error text. */
	private String checkToken(String token, String key) {
		String[] parts = token.split(":");
		if (parts.length != 3 || !parts[0].equals(keys.getProperty("access_key"))
				|| !parts[1].equals(sign(keys.getProperty("secret_key"), parts[2]))) {
			return "bad token";
		}
		String policy = new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8);
		String scope = field(policy, "scope");
		String deadline = field(policy, "deadline");
		if (deadline == null || Long.parseLong(deadline) < System.currentTimeMillis() / 1000) {
			return "expired token";
		}
		String bucket = keys.getProperty("bucket");
		if (scope == null || !(scope.equals(bucket) || scope.equals(bucket + ":" + key))) {
			return "key doesn't match with scope";
		}
		return null;
	}

	/** The value of a string or number field of a flat JSON object. */
	private static String field(String json, String name) {
		int at = json.indexOf("\"" + name + "\"");
		if (at < 0) {
			return null;
		}
		int start = json.indexOf(':', at) + 1;
		while (json.charAt(start) == ' ') {
			start++;
		}
		if (json.charAt(start) == '"') {
			return json.substring(start + 1, json.indexOf('"', start + 1));
		}
		int end = start;
		while (end < json.length() && (Character.isDigit(json.charAt(end)) || json.charAt(end) == '-')) {
			end++;
		}
		return json.substring(start, end);
	}

	private static Map<String, byte[]> parseMultipart(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.startsWith("multipart/form-data") || !type.contains("boundary=")) {
			return null;
		}
		String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, byte[]> form = new HashMap<>();
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delimiter, headersEnd);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			int nameAt = headers.indexOf("name=\"");
			if (nameAt >= 0) {
				String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
				int contentStart = headersEnd + 4;
				int contentEnd = next - 2;
				byte[] value = new byte[Math.max(0, contentEnd - contentStart)];
				System.arraycopy(body, contentStart, value, 0, value.length);
				form.put(name, value);
			}
			pos = next;
		}
		return form;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** Qiniu's etag: sha1 of the data (of the sha1s of its 4 MB blocks when larger), prefixed, urlsafe base64. */
	static String etag(byte[] data) throws Exception {
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		if (data.length <= BLOCK) {
			return prefixed((byte) 0x16, sha1.digest(data));
		}
		ByteArrayOutputStream blocks = new ByteArrayOutputStream();
		for (int off = 0; off < data.length; off += BLOCK) {
			MessageDigest block = MessageDigest.getInstance("SHA-1");
			block.update(data, off, Math.min(BLOCK, data.length - off));
			blocks.write(block.digest());
		}
		return prefixed((byte) 0x96, sha1.digest(blocks.toByteArray()));
	}

	private static String prefixed(byte prefix, byte[] digest) {
		byte[] out = new byte[digest.length + 1];
		out[0] = prefix;
		System.arraycopy(digest, 0, out, 1, digest.length);
		return base64(out);
	}

	private static String sign(String secret, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return base64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String base64(byte[] data) {
		return Base64.getUrlEncoder().encodeToString(data);
	}

	private void error(HttpExchange ex, int status, String message) throws IOException {
		reply(ex, status, "application/json",
				("{\"error\":\"" + message.replace("\"", "'") + "\"}").getBytes(StandardCharsets.UTF_8));
	}

	/** every answer carries the X-Reqid header the SDK requires of a Qiniu answer */
	private void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("X-Reqid", "nemo" + requests.incrementAndGet());
		send(ex, status, type, body);
	}
}
