/*
 * Registers an audio file with Android's media store and the app's ring database. scanFile blocks
 * its thread: it connects a MediaScannerConnection, ScannerClient requests the scan once connected
 * and, on completion, queries the row and sets scannedId, while scanFile polls every 200 ms for up
 * to 5 seconds. If no row was obtained it queries by path and finally inserts a new media record
 * built from the job. saveToDatabase then fills the ring's metadata from the job and writes it;
 * scanAsync runs both off the UI thread and broadcasts when done.
 */
package com.alnoto.nemo.download;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.database.RingDatabase;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.util.TrackQuery;

import java.util.ArrayList;

public class MediaScanner {
	private String path = null;
	private ScannerClient scannerClient;
	private MediaScannerConnection connection;
	/**
	 * -1 means no scan result yet; set by onScanCompleted and polled by scanFile.
	 */
	private long scannedId = -1;
	private static final String LOG_TAG = "EveMediaScanner";
	/**
	 * Result of the scan; once set, scanFile skips its fallback queries.
	 */
	public RingWrapper wrapper = null;
	public DownloadJob job;

	public MediaScanner(String aPath,DownloadJob job) {
		this.path = aPath;
		this.job = job;
	}

	/**
	 * Scans on a background thread, then saves and broadcasts "download_finished" with the job's
	 * entryId on the UI thread.
	 */
	public void scanAsync() {
		new ScanTask().execute();
	}

	private class ScanTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... arg0) {
			scanFile();
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// we scan the file,and save the related information
			saveToDatabase(wrapper);
			// broadcast so the UI can refresh
			Intent intent = new Intent();
			intent.setAction("download_finished");
			intent.putExtra("download_finished", job.entryId);
			AppContext.getApplication().sendBroadcast(intent);

		}
	}
	
	/**
	 * Title and artist come from the job, or from the current entry for a theme. A null ring
	 * writes nothing. sortKey concatenates the artists of tracks matching the title, so no matches
	 * leave it "". A rowId of -1 from countRingsByName leads to an insert and a second lookup. The
	 * job is saved only for a non-theme job or theme entry 2.
	 */
	public void saveToDatabase(RingWrapper ring) {
		Logger.debug(LOG_TAG, "saveDownloadedFile");
		AppContext dlg = AppContext.getInstance();

		String contactName = job.groupName;
		String artistName = job.entryCode;
		if (job.jobType == DownloadJob.TYPE_THEME) {
			if (job.themeIndex == 0) {
				contactName = job.firstEntry.name;
				artistName = job.firstEntry.singer;
			} else if (job.themeIndex == 1) {
				contactName = job.secondEntry.name;
				artistName = job.secondEntry.singer;
			} else if (job.themeIndex == 2) {
				contactName = job.thirdEntry.name;
				artistName = job.thirdEntry.singer;
			}
		}
		if (ring == null) {
			return;
		}
		ring.artist = artistName;
		ring.onlineFlag = 2;
		ring.onlineSongId = job.entryId;
		ring.title = contactName;
		// sortKey
		ArrayList<TrackQuery.Track> tracks = TrackQuery.getInstance().query(ring.title);
		ring.sortKey = "";
		for (TrackQuery.Track track : tracks) {
			ring.sortKey += track.artist;
		}
		ring.dateAdded = System.currentTimeMillis();
		RingDatabase ringDatabase = dlg.getThemeDatabase();
		ring.rowId = ringDatabase.countRingsByName(ring.filePath);
		if (ring.rowId == -1) {
			ringDatabase.insertRing(ring);
			ring.rowId = ringDatabase.countRingsByName(ring.filePath);
		} else {
			if (ring.duration > 0) {
				ringDatabase.deleteRing(ring);
			}
		}
		ringDatabase.isRingDownloaded(ring);
		if (job.jobType != DownloadJob.TYPE_THEME|| job.themeIndex == 2) {
			ringDatabase.saveItem(this.job);
		}
	}

	/**
	 * Must not run on the UI thread, since it sleeps. scannedId is reset each call, while the
	 * client and connection are reused. The wait loop allows about 25 checks of 200 ms; an
	 * interrupt is printed and waiting continues.
	 */
	public void scanFile() {
		String path = this.path;
		scannedId = -1;
		if (scannerClient == null) {
			scannerClient = new ScannerClient();
		}
		if (connection == null) {
			connection = new MediaScannerConnection(AppContext.getApplication(), scannerClient);
		}
		scannerClient.setScanPath(path);
		connection.connect();
		// there is no property for us to wait for scanner finish, wait with
		// timeout
		long start = System.currentTimeMillis();
		while (scannedId == -1
				&& (System.currentTimeMillis() - start) <= 5 * 1000) {
			try {
				// we wait until the scann is finished
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Disconnects when onScanCompleted has not already done so, for example after a timeout.
		if (connection.isConnected()) {
			connection.disconnect();
		}
		// 通过查询来获取MediaStore对应的文件
		if (wrapper == null) {
			wrapper = MusicUtils.queryRingWrapper(AppContext.getApplication(), this.path);
		}
		// 如果是下载，媒体库里并没有歌曲的信息，则重新创建到媒体库
		if (wrapper == null) {
			// Without a job, wrapper stays null.
			if (job != null) {
				wrapper = new RingWrapper(job);
				wrapper.filePath = this.path;
				Uri saveUri = MusicUtils.insertMediaDatabase(AppContext.getApplication(), wrapper, true);
				if (saveUri != null) {
					wrapper = MusicUtils.queryRingWrapper(AppContext.getApplication(), saveUri);
				}
			}
		}
	}

	private final class ScannerClient implements
			MediaScannerConnection.MediaScannerConnectionClient {

		private String scanPath;

		public void setScanPath(String path) {
			scanPath = path;
		}

		@Override
		public void onMediaScannerConnected() {
			// A null MIME type lets the scanner infer the type from the file.
			connection.scanFile(scanPath, null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			Logger.debug(LOG_TAG, "onScanCompleted");
			connection.disconnect();
			// Only the first result is kept; scannedId is set only when the query finds a row, and
			// that ends the wait loop in scanFile.
			if (uri != null && wrapper == null) {
				wrapper = MusicUtils.queryRingWrapper(AppContext.getApplication(), uri);
				if (wrapper != null) {
					scannedId = wrapper.mediaStoreId;
				}
			}
		}
	}
}
