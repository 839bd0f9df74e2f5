/*
 * Streams an audio file to a reader while the file is still being downloaded over HTTP into a
 * temporary file next to the target path. The constructor opens the connection, resuming from the
 * temporary file's length with a Range header. It then posts a download task to one background
 * handler thread that all instances share; the task appends chunks to the temporary file and
 * renames it to the target once the byte count reaches the expected total. Reads reopen whichever
 * file exists, seek to the current read position and block on the shared lock while no new bytes
 * are on disk. Download, read, close and the player-stop broadcast coordinate through fileLock
 * notifications and the closed, playerStopped, downloadFailed, downloadComplete and static
 * stopThread flags.
 */
package com.alnoto.nemo.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.api.http.HttpCaller;
import com.alnoto.nemo.io.exception.DownloadException;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.Logger;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class HttpSoundInputStream extends FilterInputStream {

	public final static String TAG = "SoundHttpInputStream";

	/**
	 * Starts at the expected total set by connect and drops by each successful read, so
	 * available() reports the bytes still to come; it is -1 when the length is unknown.
	 */
	private int availableBytes = 0;
	/**
	 * Full file size in bytes: the server's content length plus the resumed offset, or -1 when a
	 * success response gives no length.
	 */
	private int totalLength = 0;
	
	/**
	 * Byte offset of the next read in the temporary or final file; only readFile2 advances it.
	 */
	private int readPosition = 0;
	/**
	 * Bytes already on disk; the download task writes each chunk at this offset, and readers
	 * compare it with readPosition to decide whether to wait.
	 */
	private int downloadedLength = 0;
	private boolean downloadFailed = false;
	private boolean downloadComplete = false;
	
	private HttpURLConnection httpConnection = null;
	
	private boolean closed = false;
	private boolean playerStopped = false;
	private boolean threadQuit = false;
	
	/**
	 * Shared by all instances: a new constructor sets it to end any earlier instance's download
	 * loop and pending reads, and the handler thread clears it once the queue reaches the marker
	 * runnable.
	 */
	private static boolean stopThread = false;

	/**
	 * One thread and handler serve every instance, so download tasks run one after another.
	 */
	private static HandlerThread downloadThread = null;
	private static Handler downloadHandler = null;
	
	private String filePath;
	private String url;
	
	private String tempPath;
	
	/**
	 * Static lock around file writes, renames and downloadedLength updates; a notify on it wakes a
	 * reader waiting in readFile2.
	 */
	private static Object fileLock = new Object();
	
	/**
	 * Serializes construction so that only one instance at a time cancels and replaces the running
	 * download.
	 */
	private static Object startLock = new Object();
	
	public HttpSoundInputStream(String url, String filePath) throws DownloadException {
		super(null);
		
		HttpURLConnection connection = null;
		
		// Registered first so that a stop broadcast for this url and path is seen from the start;
		// close unregisters it.
		registerStopReceiver();
		
		synchronized (startLock) {
			
			// The stop broadcast may already have arrived after registration; in that case no
			// download is started.
			if (playerStopped) {
				return;
			}
			
			if (downloadThread == null){
				downloadThread = new HandlerThread("SoundHttpInputStream");
				downloadThread.start();
				downloadHandler = new Handler(downloadThread.getLooper());
			}
			
			// Drops queued tasks from earlier instances; a task that is already running stops only
			// when it sees stopThread.
			downloadHandler.removeCallbacksAndMessages(null);
			
			// Raise stopThread so a running download loop exits, then post a marker that clears
			// it; the handler runs tasks in order, so the marker runs only after the previous task
			// has returned.
			stopThread = true;
			
			final Object done = new Object();
			
			downloadHandler.post(new Runnable() {

				@Override
				public void run() {
					synchronized (done) {
						stopThread = false;
						done.notify();
					}
				}
				
			});
			
			synchronized (done) {
				// Polls in 200 ms steps until the marker has run, so the old download no longer
				// writes when this instance measures the temporary file.
				while(stopThread) {
					try {
						done.wait(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			// The download goes to filePath plus .tmp, and the directory up to the last slash is
			// created; for example /a/b/c.mp3 gives /a/b/c.mp3.tmp in /a/b.
			String tempPath = filePath + ".tmp";
			String path = tempPath.substring(0,tempPath.lastIndexOf("/"));
			File dir = new File(path);
			dir.mkdirs();
			
			this.tempPath = tempPath;
			this.filePath = filePath;
			this.url = url;
			
			// The existing temporary file's length becomes the resume offset passed to connect.
			int downloaded = (int) Helper.fileLength(this.tempPath);

			HttpCaller.configureProxy();
			
			try {
				connection = connect(url, downloaded);
			} catch (Exception e) {
				Logger.error(TAG, "download file failed," + e.getLocalizedMessage());
				downloadFailed = true;
			}

			// connect sets downloadComplete when the server answers 416 for a temporary file that
			// is already full and renames it; reads then use the final file and no task is posted.
			if (downloadComplete) {
				return;
			}
			
			// connect returns null after an exception, or a connection with downloadFailed set for
			// a rejected response; both cases end construction with DownloadException.
			if (downloadFailed || connection == null) {
				if(connection != null) {
					connection.disconnect();
				}
				Logger.error(TAG, "download failed=" + downloadFailed + ",httpConnection=" + connection);
				throw new DownloadException();
			} else {
				httpConnection = connection;
			}
			
			downloadHandler.post(new Runnable() {
				@Override
				public void run() {
					Logger.info(TAG, "download task start");
					// start download file
					InputStream inputStream = null;
					Timer timer = null;
					try {	
						inputStream = httpConnection.getInputStream();
						byte[] buff = new byte[8192];
						int bufflens = buff.length;
						int readed = 0;
						while (!closed && !playerStopped && !stopThread) {
							// A fresh timer for each read disconnects and clears httpConnection if
							// that read has not returned within 5 seconds; a chunk that arrives
							// afterwards is not written, and the loop ends.
							timer = new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									httpConnection.disconnect();
									httpConnection = null;
									Logger.error(TAG, "reading timeout.");
								}
							}, 5000);
							readed = inputStream.read(buff, 0, bufflens);
							timer.cancel();
							// Each chunk is written at offset downloadedLength through a newly
							// opened file, so a resumed download appends after the bytes already
							// on disk.
							if (readed > 0 && httpConnection != null) {
								synchronized (fileLock) {
									Logger.debug(TAG, "downloadThread() writing file...." + readed);
									RandomAccessFile file = new RandomAccessFile(HttpSoundInputStream.this.tempPath, "rw");
									file.seek(downloadedLength);
									file.write(buff, 0, readed);
									file.close();
									downloadedLength += readed;
									
									fileLock.notify();
	
									// Keep reading while the total is unknown (-1) or not yet
									// reached; a reached total, end of stream or a timed-out read
									// falls through to the break.
									if (totalLength < 0 || downloadedLength < totalLength) {
										continue;
									}
									
								}
							}
							break;
						}
					} catch (IOException e) {
						Logger.error(TAG, "download file failed," + e.getLocalizedMessage());
						downloadFailed = true;
						if (timer != null) {
							timer.cancel();
						}
					}
					
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// Uses the field, which the timeout may already have cleared.
					if (HttpSoundInputStream.this.httpConnection != null) {
						HttpSoundInputStream.this.httpConnection.disconnect();
					}
					
					// A cancelled run wakes a waiting reader and quits without renaming, so the
					// partial temporary file stays for a later resume.
					if (playerStopped || closed || stopThread) {
						synchronized (fileLock) {
							fileLock.notify();
						}
						Logger.debug(TAG, "download task is cancelled 1");
						Logger.info(TAG, "download task quit");
						threadQuit = true;
						return;
					}
					
					// A short download counts as a failure only when the total is known; with
					// totalLength -1, downloadedLength < -1 is false, so an unknown-length stream
					// that ends normally is treated as complete.
					if (downloadFailed || downloadedLength < totalLength) {
						if (HttpSoundInputStream.this.closed) {
							Logger.debug(TAG, "download task is cancelled");
							Logger.info(TAG, "download task quit");
							threadQuit = true;
							return;
						}
						// Set under the lock so the waiting reader sees the failure and stops
						// after it has consumed the bytes already on disk.
						synchronized (fileLock) {
							downloadFailed = true;
							fileLock.notify();
						}
						if (AppContext.debugEnabled) {
							Logger.error(TAG, String.format(
									"download file failed,total=%d,downloaded=%d",
									totalLength, downloadedLength));
						}
						Logger.info(TAG, "download task quit");
						threadQuit = true;
						return;
					}
					
					// The rename happens under the lock, so a reader that holds it never sees a
					// half-finished switch of paths.
					synchronized (fileLock) {
						File f = new File(tempPath);
						File targetFile = new File(filePath);
						if (!f.renameTo(targetFile)) {
							Logger.error(TAG, "download file rename failed,filename=" + filePath);
						}
						downloadComplete = true;
						fileLock.notify();
					}
					if (AppContext.debugEnabled) {
						Logger.debug(TAG, "download file finished,filename=" + filePath);
					}
					Logger.info(TAG, "download task quit");
					threadQuit = true;
				}
			});
		}
	}

	@Override
	public int available() throws IOException {
		return availableBytes;
	}

	@Override
	public int read() throws IOException {
		// The single-byte read goes through the block read; the mask maps the signed byte to
		// 0..255, so only end of stream yields -1.
		byte[] one = new byte[1];
		int readed = read(one, 0, 1);
		return readed > 0 ? one[0] & 0xff : -1;
	}

	@Override
	public long skip(long byteCount) throws IOException {
		// Skips by reading and discarding in chunks of at most 4096 bytes, so it blocks on the
		// download just like read; for example, skipping 10000 reads 4096, 4096, then 1808.
		long skipped = 0;
		byte[] buff = new byte[4096];
		while (skipped < byteCount) {
			int readed = read(buff, 0, (int) Math.min(buff.length, byteCount - skipped));
			if (readed <= 0) {
				break;
			}
			skipped += readed;
		}
		return skipped;
	}

	/**
	 * Matches a player-stop broadcast whose path extra equals url, the #*#*#*# marker and
	 * filePath, which is the combined form SoundStreamFactory splits; on a match it flags the stop
	 * and wakes a blocked reader.
	 */
	private BroadcastReceiver stopReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.alnoto.nemo.playerstop")) {
				String stopped = intent.getStringExtra("path");
				if ((HttpSoundInputStream.this.url + "#*#*#*#" + filePath).equals(stopped)) {
					playerStopped = true;
					synchronized (fileLock) {
						fileLock.notify();
					}
				}
			}
		}
		
	};
	
	@Override
	public void close() throws IOException {
		// The connection is not touched here; the download loop sees closed and ends on its own,
		// and the notify wakes a blocked reader.
		closed = true;
		
		unregisterStopReceiver();
		
		synchronized (fileLock) {
			fileLock.notify();
		}
	}

	@Override
	public int read(byte[] buffer, int offset, int byteCount) throws IOException {
		// A zero result, for example from a zero byteCount, is reported as -1, end of stream.
		int readed = readFile2(buffer, offset, byteCount);
		if (readed > 0) {
			availableBytes -= readed;
		}
		return readed == 0? -1 : readed;
	}

	// read from the download file
	private int readFile2(byte[] buffer, int offset, int byteCount) throws IOException {
		
		// After a failed download, once every downloaded byte has been read, end of stream is
		// returned without taking the lock.
		if (downloadFailed && downloadedLength - readPosition <= 0) {
			Logger.error(TAG, "download file failed");
			return -1;
		}
		
		synchronized (fileLock) {
			boolean waited = false;
			// Waits in 200 ms steps while no unread bytes are on disk and nothing has ended the
			// download; each pass broadcasts the waiting state, and the timeout rechecks flags
			// that can change without a notify.
			while(!Thread.interrupted() && !playerStopped && !downloadFailed && !downloadComplete && !closed && !stopThread && !threadQuit && downloadedLength - readPosition <= 0) {
				if (AppContext.debugEnabled) {
					Logger.debug(TAG, "readFile() waiting....");
				}
				waited = true;
				try {
					sendPlayState("waiting");
					fileLock.wait(200);
				} catch (InterruptedException e) {
					Logger.info(TAG, "interrupted.");
					return -1;
				}
			}
			
			// Ends the stream on cancellation, or on failure with no unread bytes left; after a
			// failure, the bytes that remain on disk are still read first.
			if (closed || Thread.interrupted() || (downloadFailed && downloadedLength - readPosition <= 0) || playerStopped || stopThread) {
				Logger.error(TAG, "read canceled, isClosed:" + closed + ",downloadFailed:" + downloadFailed + ",palyerStop:" + playerStopped + ",stopThread:" + stopThread + ",threadQuit:" + threadQuit);
				if (downloadFailed) {
					sendPlayState("dl_failed");
				}
				return -1;
			}
			
			// After completion the data is in the final file, otherwise in the temporary one; if
			// opening fails, the other path is tried, which covers a rename between the check and
			// the open.
			String filename = downloadComplete ? filePath : tempPath;
			RandomAccessFile file = null;

			try {
				file = new RandomAccessFile(filename, "r");
			} catch (Exception e) {

				filename = filename.equals(filePath) ? tempPath : filePath;
				try {
					file = new RandomAccessFile(filename, "r");
				} catch (Exception ex) {
					Logger.error(TAG, "reading file:" + filename + " failed");
					return -1;
				}
			}
			// The file is reopened and sought on each call because the download task writes it
			// through its own handles.
			file.seek(readPosition);
			int readed = file.read(buffer, offset, byteCount);
			if (readed > 0) {
				readPosition += readed;
			}
			file.close();

			// Only reads that had to wait announce playing again, so every playing broadcast
			// follows a waiting one.
			if (waited) {
				sendPlayState("playing");
			}

			return readed;
		}
	}
	
	public void registerStopReceiver() {
		// receive the player stop intent
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("com.alnoto.nemo.playerstop");
		AppContext.getApplication().registerReceiver(stopReceiver, iFilter);
	}
	
	/**
	 * Ignores the exception raised when the receiver is not registered, so close can run more than
	 * once.
	 */
	public void unregisterStopReceiver() {
		try {
			AppContext.getApplication().unregisterReceiver(stopReceiver);
		} catch (Exception e) {}
	}
	
	/**
	 * Broadcasts the state with url, target path and total size so listeners can show buffering or
	 * failure.
	 */
	private void sendPlayState(String state) {
		Intent intent = new Intent();
		intent.setAction("com.alnoto.nemo.updateplaystate");
		intent.putExtra("state", state);
		intent.putExtra("url", url);
		intent.putExtra("filePath", filePath);
		intent.putExtra("total", totalLength);
		AppContext.getApplication().sendBroadcast(intent);
	}
			
	/**
	* connect to url
	* 
	* @param url
	* @return HttpURLConnection
	* @throws IOException
	*/
	private HttpURLConnection connect(String url, int downloaded) throws IOException {
		
		HttpURLConnection httpConnection = null;
		
		try {
			URL tUrl = new URL(url);
			httpConnection = (HttpURLConnection) tUrl.openConnection();
			if (downloaded > 0) {
				// For a resume, request only the bytes from the downloaded offset onward.
				httpConnection.addRequestProperty("RANGE", String.format("bytes=%d-", downloaded));
			}
			System.setProperty("sun.net.client.defaultConnectTimeout", "15000");
			System.setProperty("sun.net.client.defaultReadTimeout", "15000");
			httpConnection.setReadTimeout(15000);
			httpConnection.setConnectTimeout(15000);
			httpConnection.setRequestMethod("GET");
			httpConnection.connect();
			if (AppContext.debugEnabled) {
				Logger.debug(TAG, "downloadFile, responseCode=" + httpConnection.getResponseCode());
			}
			if (httpConnection.getResponseCode() == 302) {
				if (AppContext.debugEnabled) {
					Logger.debug(TAG, "downloadFile, Location=" + httpConnection.getHeaderField("Location"));
				}
			}
			Logger.info(TAG, "readtimeout: " + httpConnection.getReadTimeout());
			// A 200 answer to a range request means the whole file follows, so the partial
			// temporary file is deleted and the offset reset to 0.
			if (downloaded > 0 && httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// range ignored, full content follows
				new File(tempPath).delete();
				downloaded = 0;
			}
			downloadedLength = downloaded;
			int contentLength = httpConnection.getContentLength();
			// With a range, the content length covers only the rest, so the offset is added; for
			// example, 100000 on disk plus 400000 remaining gives 500000.
			int total = (contentLength < 0 && httpConnection.getResponseCode() < 300) ? -1 : contentLength + downloaded;
			availableBytes = totalLength = total;
			int responseCode = httpConnection.getResponseCode();
			File targetFile;
			// Success codes are accepted when the size is unknown or at least 3072 bytes; smaller
			// bodies fall through as failures.
			if (responseCode < 300 && (total < 0 || total >= 3072)) {
				return httpConnection;
			} else if (responseCode == 416 && downloaded >= total && total > 3072) {
				// finished already
				File f = new File(tempPath);
				// A 416 with the offset at or past a total above 3072 means the temporary file is
				// complete: rename it, mark it complete and return null, so the constructor posts
				// no task.
				synchronized(fileLock) {
					targetFile = new File(filePath);
					if (!f.renameTo(targetFile)) {
						Logger.error(TAG, "download file rename failed,filename=" + filePath);
					}
					downloadedLength = total;
					downloadComplete = true;
				}
				httpConnection.disconnect();
				if (AppContext.debugEnabled) {
					Logger.debug(TAG, "download file finished,filename=" + filePath);
				}
				return null;
			} else if (responseCode == 416) {
				// Any other 416 deletes the temporary file and, if a range was sent, retries once
				// from offset 0.
				targetFile = new File(tempPath);
				targetFile.delete();
				if (downloaded > 0) {
					httpConnection.disconnect();
					return connect(url, 0);
				}
			}
			// Other responses set the failure flag but still return the connection, which the
			// constructor disconnects before throwing.
			downloadFailed = true;
			if (AppContext.debugEnabled) {
				Logger.error(TAG, String.format("download file failed,total=%d,downloaded=%d,responseCode=%d", total, downloaded, responseCode));
			}
			return httpConnection;
		} catch (Exception e) {
			Logger.error(TAG, "connect failed:" + e.getLocalizedMessage());
			if (AppContext.debugEnabled) {
				e.printStackTrace();
			}
		}
		// Reached only after an exception; the connection is dropped and null returned.
		if (httpConnection != null) {
			httpConnection.disconnect();
			httpConnection = null;
		}
		return httpConnection;
	}

}
