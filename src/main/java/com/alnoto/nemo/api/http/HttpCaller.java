/*
 * Performs HTTP requests and file downloads, and starts the phone-number login flow. Each request
 * first percent-encodes '#' and spaces in the URL, and most call configureProxy, which sets or
 * clears process-wide proxy properties that every later connection shares. doGet and doGetEx
 * follow WAP forward pages recursively until the body has no forward marker or points at an mp3
 * link. downloadFile writes into a ".tmp" file, can resume with a byte range, renames it to the
 * target once complete, and reports through DownloadListener2. requestIdentifyCode and
 * requestUserToken build signed query paths and run LoginTask, whose JSON result updates stored
 * login preferences.
 */
package com.alnoto.nemo.api.http;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.activity.EveBaseActivity;
import com.alnoto.nemo.api.ApiException;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.dialog.LoadingTask;
import com.alnoto.nemo.cmmusic.MusicApiWrapper;
import com.alnoto.nemo.util.ApnSwitcher;
import com.alnoto.nemo.util.AppConfig;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.PrefStore;
import com.alnoto.nemo.widget.CustomToast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpCaller {
	private final static String logTag = "HttpCaller";
	/**
	 * Captured once when the class initializes, so later changes to AppContext.debugEnabled do not
	 * change logging here.
	 */
	private final static boolean debugEnabled = AppContext.debugEnabled;

	/**
	 * Sends content as UTF-8 followed by CRLF and returns the whole response body; any exception
	 * is logged and null is returned instead of throwing. opt must not be null because equals is
	 * called on it.
	 */
	public static String doPost(String url, String content, String opt)
			throws ApiException {
		// Only '#' and ' ' are encoded, e.g. "a b#c" becomes "a%20b%23c"; other reserved
		// characters pass through unchanged.
		url = url.replaceAll("#", "%23");
		url = url.replaceAll(" ", "%20");
		if (debugEnabled) {
			Logger.debug(logTag, "enter HttpCaller.doPost,url=" + url
					+ ",content=" + content);
		}
		try {
			URL serverUrl = new URL(url);
			// Proxy properties are set before the connection is opened.
			configureProxy();
			HttpURLConnection conn = (HttpURLConnection) serverUrl
					.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			// Only these two operations send a form-encoded body; every other opt is sent as
			// "application/text".
			if (opt.equals("setRingTon") || "qryBoxMem".equals(opt)) {
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
			} else {
				conn.setRequestProperty("Content-Type", "application/text");
			}
			// These properties are process-wide; unlike doGet, no per-connection timeout is set on
			// conn here.
			System.setProperty("sun.net.client.defaultConnectTimeout", "10000");
			System.setProperty("sun.net.client.defaultReadTimeout", "10000");
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.write(content.getBytes("utf-8"));
			dos.writeBytes("\r\n");
			dos.flush();
			// readStream closes the response stream; the output stream is closed only after the
			// body has been read.
			String result = readStream(conn.getInputStream());
			dos.close();
			return result;
		} catch (Exception e) {
			Logger.error(logTag, "doPost error," + e.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * Returns the body only for status 200; any other status or failure ends as an ApiException
	 * carrying the message, because the catch rewraps even the exception thrown for a non-200
	 * status.
	 */
	public static String doGet(String url) throws ApiException {
		url = url.replaceAll("#", "%23");
		url = url.replaceAll(" ", "%20");
		InputStream inStream = null;
		HttpURLConnection conn = null;
		try {
			URL serverUrl = new URL(url);
			configureProxy();
			conn = (HttpURLConnection) serverUrl.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "application/text");
			System.setProperty("sun.net.client.defaultConnectTimeout", "10000");
			System.setProperty("sun.net.client.defaultReadTimeout", "10000");
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			conn.connect();
			if (conn.getResponseCode() == 200) {
				inStream = conn.getInputStream();
				String result = readStream(inStream);
				// Follow WAP forward pages unless they point at an mp3
				if (result != null && result.indexOf("onenterforward") > 0) {
					if (debugEnabled) {
						Logger.debug(logTag, "get result, data is," + result);
					}
					String redirectUrl = Helper
							.extractBetween(result, "<go href=\"", "\"");
					if (redirectUrl != null) {
						if (redirectUrl.indexOf(".mp3?") > 0) {
							return result;
						}
						// The nested call completes before this call's finally block disconnects
						// the outer connection.
						return doGet(redirectUrl.replaceAll("&amp;", "&"));
					}
				}
				return result;
			} else {
				Logger.error(logTag, "HttpCaller.doGet getStatusCode!=200,"
						+ "code=" + conn.getResponseCode());
				ApiException exception = new ApiException();
				exception.setMessage(conn.getResponseMessage());
				throw exception;
			}
		} catch (Exception e) {
			ApiException exception = new ApiException();
			exception.setMessage(e.getMessage());
			throw exception;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Uses HttpClient with a 10 s connect and 15 s read timeout, and returns null instead of
	 * throwing when execution fails or the status is not 200.
	 */
	public static String doGetEx(String url) throws ApiException {
		url = url.replaceAll("#", "%23");
		url = url.replaceAll(" ", "%20");
		if (debugEnabled) {
			Logger.debug(logTag, "enter HttpCaller.doGetEx " + url);
		}
		String result = null;
		// Only proxySet is reset; http.proxyHost and http.proxyPort left by an earlier
		// configureProxy call stay in place.
		System.getProperties().put("proxySet", "false");
		HttpClient client = new HttpClient(url);
		client.setConnectTimeout(10000);
		client.setReadTimeout(15000);
		if (client.execute()) {
			if (client.getStatusCode() == 200) {
				result = client.getResponseBody();
			}
		}
		if (result != null && result.indexOf("onenterforward") > 0) {
			if (debugEnabled) {
				Logger.debug(logTag, "get result, data is," + result);
			}
			String redirectUrl = Helper.extractBetween(result, "<go href=\"",
					"\"");
			if (redirectUrl != null) {
				if (redirectUrl.indexOf(".mp3?") > 0) {
					return result;
				}
				return doGetEx(redirectUrl.replaceAll("&amp;", "&"));
			}
		}
		return result;
	}

	/**
	 * Non-resuming download with no listener.
	 */
	public static boolean downloadFile(String sourceURL, String filename) {
		return downloadFile(sourceURL, filename, false, null);
	}

	public static boolean downloadFile(String sourceURL, String filename,
			boolean continuous, DownloadListener2 listener) {
		// Buffer is 200 KB (204800 bytes) on Wi-Fi, otherwise 160 KB (163840 bytes).
		return downloadFile(sourceURL, filename, continuous, ApnSwitcher
				.isWifiConnected() ? 200 * 1024 : 160 * 1024, listener);
	}

	/**
	 * Returns true when the file is complete or the listener cancelled; every error path returns
	 * false.
	 */
	public static boolean downloadFile(String sourceURL, String filename,
			boolean continuous, int bufferSize, DownloadListener2 listener) {
		if (debugEnabled) {
			Logger.debug(logTag, "downloadFile,sourceURL=" + sourceURL);
		}
		try {
			String tempFileName = filename + ".tmp";
			// filename must contain '/'; otherwise lastIndexOf yields -1, substring throws, and
			// the catch returns false.
			String dirName = tempFileName.substring(0,
					tempFileName.lastIndexOf("/"));
			File dir = new File(dirName);
			dir.mkdirs();
			int downloadedBytes = 0;
			if (continuous) {
				// The resume offset is the current length of the temp file, narrowed to int.
				downloadedBytes = (int) Helper.fileLength(tempFileName);
			}
			configureProxy();
			URL url = new URL(sourceURL);
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			// The RANGE header is sent only when resuming with bytes already on disk.
			if (downloadedBytes > 0) {
				urlConnection.addRequestProperty("RANGE",
						String.format("bytes=%d-", downloadedBytes));
			}
			System.setProperty("sun.net.client.defaultConnectTimeout", "10000");
			System.setProperty("sun.net.client.defaultReadTimeout", "10000");
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(10000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(true);
			urlConnection.connect();
			// Cancellation is checked after connecting and before reading; onCancel is called and
			// true returned.
			if (listener != null && listener.isCancelled()) {
				Logger.debug(logTag, "download task is cancelled");
				listener.onCancel();
				return true;
			}
			Logger.debug(logTag, "downloadFile, responseCode=" + urlConnection.getResponseCode());
			if (urlConnection.getResponseCode() == 302) {
				Logger.debug(logTag, "downloadFile, Location=" + urlConnection.getHeaderField("Location"));
			}
			// totalSize counts bytes already on disk, e.g. 4000 on disk plus Content-Length 6000
			// gives 10000. With an unknown length (-1), totalSize is downloadedBytes - 1 and
			// sizeUnknown is true.
			int totalSize = urlConnection.getContentLength() + downloadedBytes;
			boolean sizeUnknown = urlConnection.getContentLength() < 0;
			int responseCode = urlConnection.getResponseCode();
			if (downloadedBytes > 0 && responseCode == HttpURLConnection.HTTP_OK) {
				// Range was ignored, so the full content is sent again
				Helper.deleteFile(tempFileName);
				downloadedBytes = 0;
				totalSize = urlConnection.getContentLength();
			}
			// Status must be below 300, and a continuous download must have an unknown size or a
			// total of at least 3072 bytes; a continuous 1000-byte total falls through to the
			// error branch.
			if (responseCode < 300 && (!continuous || totalSize < 0 || totalSize >= 3072)) {
				if (listener != null) {
					listener.onProgress(totalSize, downloadedBytes, tempFileName);
				}
				InputStream inputStream = urlConnection.getInputStream();
				byte tempBytes[] = new byte[bufferSize];
				boolean reachedEnd = false;
				while (listener == null || !listener.isCancelled()) {
				    // Each read gets its own Timer; cancelling it after the read stops that
				    // timer's thread.
				    Timer readTimer = new Timer();
				    // Disconnects when a single read blocks for more than 5 seconds
				    class ReadTimeoutTask extends TimerTask {
				        Boolean timedOut = false;

                        @Override
                        public void run() {
                            urlConnection.disconnect();
                            timedOut = true;
                            Logger.error(logTag, "reading timeout.");
                        }
                    }
                    ReadTimeoutTask timerTask = new ReadTimeoutTask();
                    readTimer.schedule(timerTask, 5 * 1000);
					int length = inputStream.read(tempBytes);
					readTimer.cancel();
					// End of stream counts only when read returned -1 without the timer firing.
					reachedEnd = length < 0 && !timerTask.timedOut;
					if (length > 0 && !timerTask.timedOut) {
						// Each chunk is written at offset downloadedBytes, so the file position
						// matches the running count and a resumed download continues after the
						// existing bytes.
						RandomAccessFile randomAccessFile = new RandomAccessFile(
								tempFileName, "rw");
						randomAccessFile.seek(downloadedBytes);
						randomAccessFile.write(tempBytes, 0, length);
						randomAccessFile.close();
						downloadedBytes += length;
						if (listener != null) {
							listener.onProgress(totalSize, downloadedBytes,
									tempFileName);
						}
						// A known size stops the loop once the count reaches totalSize; an unknown
						// size keeps reading until end of stream.
						if (sizeUnknown || downloadedBytes < totalSize) {
							continue;
						}
					} 
					// Reached on end of stream, a zero-length read, a timeout, or a finished
					// known-size download.
					break;
				}
				if (listener != null) {
                    listener.onProgress(totalSize, downloadedBytes,
                            tempFileName);
                }
				// Unknown size requires a real end of stream; known size requires downloadedBytes
				// >= totalSize.
				if (sizeUnknown ? reachedEnd : downloadedBytes >= totalSize) {
					File file = new File(tempFileName);
					// renameTo is attempted up to four times with a 100 ms sleep after each of the
					// first three failures; the loop ends after the fourth attempt whether or not
					// it succeeded.
					for (int i = 3; !file.renameTo(new File(filename)) && i > 0; i--) {
						if (debugEnabled) {
							Logger.error(logTag,
									"download file rename failed,filename="
											+ filename);
						}
						Thread.sleep(100);
					}
					urlConnection.disconnect();
					if (debugEnabled) {
						Logger.debug(logTag,
								"download file finished,filename=" + filename);
					}
					if (listener != null) {
						// The byte count is passed as the listener's total argument.
						listener.onFinished(downloadedBytes, filename);
					}
					return true;
				} else if (listener != null && listener.isCancelled()) {
					Logger.debug(logTag, "download task is cancelled");
					listener.onCancel();
					return true;
				} else {
					if (listener != null) {
						listener.onError();
					}
					Logger.error(
									logTag,
									String.format(
											"download file failed,total=%d,downloaded=%d",
											totalSize, downloadedBytes));
				}
			} else if (responseCode == 416 && downloadedBytes >= totalSize
					&& totalSize > 3072) {
				// Handles a 416 answer to a resume whose temp file is already complete. With 5000
				// bytes on disk and a Content-Length of 0, totalSize is 5000, so 5000 >= 5000 and
				// 5000 > 3072 pass and the file is renamed as finished.
				if (listener != null) {
					listener.onProgress(totalSize, downloadedBytes, tempFileName);
				}
				File file = new File(tempFileName);
				for (int i = 3; !file.renameTo(new File(filename)) && i > 0; i--) {
					if (debugEnabled) {
						Logger.error(logTag,
								"download file rename failed,filename="
										+ filename);
					}
					Thread.sleep(100);
				}
				urlConnection.disconnect();
				if (debugEnabled) {
					Logger.debug(logTag, "download file finished,filename="
							+ filename);
				}
				if (listener != null) {
					listener.onProgress(totalSize, downloadedBytes,
							tempFileName);
					listener.onFinished(downloadedBytes, filename);
				}
				return true;
			} else {
				// A 400 on a resumed request deletes the temp file so the next attempt starts from
				// zero; a failed delete is ignored.
				if (responseCode == 400 && downloadedBytes > 0) {
					try {
						Helper.deleteFile(tempFileName);
					} catch (Exception e) {
					}
				}
				if (listener != null) {
					listener.onError();
				}
				Logger.error(
						logTag,
						String.format(
								"download file failed,total=%d,downloaded=%d,responseCode=%d",
								totalSize, downloadedBytes, responseCode));
			}
		} catch (Exception e) {
			Logger.error(logTag,
					"download file failed," + e.getLocalizedMessage());
			if (listener != null) {
				listener.onError();
			}
		}
		return false;
	}

	/**
	 * These are process-wide properties, so every URL connection opened afterwards uses the proxy
	 * chosen here: host and port 80 on a WAP network without Wi-Fi, otherwise no proxy.
	 */
	public static void configureProxy() {
		// proxy
		Properties prop = System.getProperties();
		if (ApnSwitcher.isWapNetwork() && !ApnSwitcher.isWifiConnected()) {
			System.getProperties().put("proxySet", "true");
			prop.setProperty("http.proxyHost", "10.0.0.172");
			prop.setProperty("http.proxyPort", "80");
		} else {
			System.getProperties().put("proxySet", "false");
			prop.remove("proxySet");
			prop.remove("http.proxyHost");
			prop.remove("http.proxyPort");
		}
	}

	/**
	 * Decodes with the platform default charset and appends "\n" after every line, so "a\r\nb"
	 * becomes "a\nb\n" and an empty stream gives "". On an IOException, whatever was read so far
	 * is returned; inStream is closed in every case.
	 */
	public static String readStream(InputStream inStream) {
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(inStream));
		String line = "";
		StringBuilder result = new StringBuilder();
		try {
			while ((line = reader.readLine()) != null) {
				result.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				inStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result.toString();
	}

	/**
	 * Encodes with the platform default charset.
	 */
	public static InputStream toStream(String data) {
		return new ByteArrayInputStream(data.getBytes());
	}

	/**
	 * The same timestamp goes into the digest and the query, in the order appId, phone, code,
	 * timestamp. Values are concatenated without URL encoding. The login request and the
	 * phone-number check run as separate asynchronous tasks.
	 */
	public static void requestIdentifyCode(Activity activity,
			String phoneNumber, String verifyCode) {
		String timestamp = Helper.currentTimestamp();
		String[] params = { Helper.appIdMain, phoneNumber, verifyCode,
				timestamp };
		String digest = Helper.signCallRequest(params);
		String urlPath = "/v1/verifyCode/sendLoginCode"
				+ "?" + "appkey=" + Helper.appIdMain + "&"
				+ "callnumber=" + phoneNumber + "&"
				+ "content=" + verifyCode + "&"
				+ "digest=" + digest + "&" + "timestamp="
				+ timestamp;
		// 开始发送数据请求
		LoginTask request = new LoginTask(activity, urlPath, null,
				"getIdentifyCode");
		request.execute();
		new PhoneNumberSaveTask(activity).execute(phoneNumber);
	}

	/**
	 * The digest and the query string are built from the same map, so both carry identical
	 * parameters; bf and urlbf are scratch builders for the helpers, and digest is appended after
	 * the query.
	 */
	public static void requestUserToken(Activity activity, String phoneNumber,
			String identifyCode, EveCategoryEntry entry) {
		final Map<String, String> phoneParams = new HashMap<String, String>();
		StringBuilder bf = new StringBuilder();
		StringBuilder urlbf = new StringBuilder();
		phoneParams.put("appkey", Helper.appIdMain);
		phoneParams.put("callnumber", phoneNumber);
		phoneParams.put("timestamp", Helper.currentTimestamp());
		phoneParams.put("verifycode", identifyCode);
		String digest = Helper.signParams(bf, phoneParams);
		String urlPath = "/v1/token/codeAuthToken"
				+ Helper.buildQueryString(urlbf, phoneParams) + "&" + "digest="
				+ digest;
		// 开始发送数据请求
		LoginTask request = new LoginTask(activity, urlPath, entry,
				"getUserToken");
		request.execute();
	}

	/**
	 * Runs orderProduct for the stored path and action in the background, then handles the
	 * returned text in onSuccess.
	 */
	private static class LoginTask extends LoadingTask<Void, String> {
		private MusicApiWrapper zjclient = new MusicApiWrapper();
		private EveCategoryEntry entry;
		private String action;
		private String url;

		public LoginTask(Activity activity, String url,
				EveCategoryEntry entry, String action) {
			super(activity, AppContext
					.getStringResId("cuu_loading"), 0);
			this.url = url;
			this.action = action;
			this.entry = entry;
		}

		public String requestToken(Void... p) {
			return zjclient.orderProduct(activity, url, action);
		}

		/**
		 * A result of "000" (case-insensitive) is ignored. Otherwise a missing returnCode defaults
		 * to "000", which fails the "000000" check and shows the failure toast. A JSONException,
		 * such as a missing "token" object, is only printed and shows no toast.
		 */
		public void handleLoginResponse(String result) {
			if (result.equalsIgnoreCase("000")) {
				return;
			}
			String returnCode = null;
			try {
				PrefStore prefs = new PrefStore(activity);
				// 给全局变量赋值
				JSONObject jo = new JSONObject(result);
				returnCode = SafeJsonObject.stringOrDefault(jo, "returnCode",
						"000");
				String cuMsisdn = null;
				if (returnCode.equals("000000")) {
					JSONObject jo1 = jo.getJSONObject("token");
					String cuAccess_token = jo1.getString("access_token");
					cuMsisdn = jo1.getString("callNumber");
					prefs.putString("cuAccess_token",
							cuAccess_token);
					prefs.putBoolean("cuIsLogin", true);
					prefs.putBoolean("cuNoFirst_login", true);
					prefs.putString("cuPhoneNumber", cuMsisdn);
					prefs.putBoolean(AppConfig.LOGIN_SUCCESS_KEY, true);
					prefs.putBoolean(AppConfig.QUIT_LOGIN_HUMAN_KEY, false);
					prefs.commit();
					Intent intent = new Intent(
							"CU_LOGIN_SUCC_UPDATE_TITLE");
					activity.sendBroadcast(intent);

					EveBaseActivity.startCuLogin(activity, cuAccess_token, entry);
					CustomToast.makeToast(activity,
							"\u767b\u5f55\u6210\u529f", 0).show();
					// 退出登录框
					activity.finish();
				} else {
					CustomToast.makeToast(activity,
							"\u767b\u5f55\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u5c1d\u8bd5\u3002", 0).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public String doInBackground(Void... params) {
			return requestToken(params);
		}

		@Override
		public void onSuccess(String result) {
			handleLoginResponse(result);
		}

	}

	/**
	 * Stores the phone number under "cuPhoneNumber", the key LoginTask also writes, only when
	 * isOrdered returns true.
	 */
	private static class PhoneNumberSaveTask extends
			AsyncTask<String, Void, Boolean> {

		private String phoneNumber;
		private PrefStore prefs;
		private MusicApiWrapper zjclient = new MusicApiWrapper();

		public PhoneNumberSaveTask(Activity activity) {
			this.prefs = new PrefStore(activity);
		}

		@Override
		protected Boolean doInBackground(String... phoneNumber) {
			// Only the first argument is used.
			this.phoneNumber = phoneNumber[0];
			return zjclient.isOrdered(this.phoneNumber);
		}

		@Override
		protected void onPostExecute(Boolean orderResult) {
			super.onPostExecute(orderResult);
			if (orderResult) {
				prefs.putString("cuPhoneNumber", phoneNumber);
				prefs.commit();
			}
		}
	}


	/**
	 * downloadFile calls onProgress before reading, after each chunk and after the loop. It polls
	 * isCancelled before reading and on each iteration, and ends with one of onFinished, onCancel
	 * or onError on the paths that report.
	 */
	public interface DownloadListener2 {
		void onProgress(int total, int downloaded, String filename);

		/**
		 * downloadFile passes the downloaded byte count as total and the final, renamed file name.
		 */
		void onFinished(int total, String filename);

		boolean isCancelled();

		void onCancel();
		
		void onError();
	}
}
