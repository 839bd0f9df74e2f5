/*
 * Runs one DownloadJob on a background thread and reports the outcome back to it. A file already
 * on disk is registered in the ring database and counted as success without downloading; otherwise
 * a download URL is requested when the job has none, the destination path is built, and HttpCaller
 * fetches the file while the listener feeds sizes and byte counts into the job. A downloaded file
 * is then scanned into the media store and saved through MediaScanner. A theme job runs one task
 * per entry, chosen by themeIndex; entry 0 also writes the theme folder's path list and
 * description. onPostExecute hands the result to onDownloadFinished or onDownloadFailed.
 */
package com.alnoto.nemo.download;

import android.os.AsyncTask;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.api.ColorRingOrder;
import com.alnoto.nemo.api.MusicApi;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.api.http.HttpCaller;
import com.alnoto.nemo.database.RingDatabase;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.Logger;

import java.io.File;
import java.util.ArrayList;

public class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
	DownloadJob job;
	private static final String LOG_TAG = "EveDownloadTask";

	public DownloadTask(DownloadJob aJob) {
		this.job = aJob;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before the background work, so the listener sees the current
		// percent at once.
		this.job.refreshProgress();
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		if (AppContext.debugEnabled) {
		  Logger.debug(LOG_TAG, "download task doInBackground mJob.getJobType():" + this.job.getJobType() +" mJob = "  + this.job.groupName);
	    }
		HttpCaller.DownloadListener2 listener = new HttpCaller.DownloadListener2() {

			@Override
			public void onError() {
				// Only the state changes here; the boolean returned by downloadFile still decides
				// which job callback runs.
				job.setState(4);
			}

			@Override
			public boolean isCancelled() {
				// Lets HttpCaller stop once pause or cancel has called cancel(true) on this task.
				return DownloadTask.this.isCancelled();

			}

			@Override
			public void onProgress(int size, int aUpdated, String localFilePath) {
				// size is the current file's size; for a theme setTotalBytes triples it.
				job.setTotalBytes(size);
				job.updateProgress(aUpdated);
				job.notifyListener();
			}

			@Override
			public void onCancel() {
				
			}

			@Override
			public void onFinished(int size, String localFilePath) {
				
			}
		};

		// A task cancelled before it began does no work.
		if (isCancelled()) {
		  Logger.debug(LOG_TAG, "download task is cancelled");
			return false;
		}
		boolean isSuccess = false;
		String path = null;
		// Job type 0 is TYPE_SONG.
		if (this.job.getJobType() == 0) {
			// if the file already exists, there is no need to download it
			path = Helper.findSongPathAnyFormat(this.job.groupName, this.job.entryCode);
			if (path != null && Helper.fileExists(path)) {
				RingDatabase database = AppContext.getInstance().getThemeDatabase();
				//if already exist,we set the WrapperRing for ring Setting
				RingWrapper ring = database.findRingByName(path);
				// A missing ring, or one without a media-store id above 0, is scanned to obtain
				// one. Both branches save the job and return true, so the job finishes without a
				// download.
				if (ring == null || ring.mediaStoreId <= 0) {
					MediaScanner scanner = new MediaScanner(path, this.job);
					scanner.scanFile();
					if (ring == null) {
						database.insertRing(scanner.wrapper);
					} else {
						ring.mediaStoreId = scanner.wrapper.mediaStoreId;
						database.deleteRing(ring);
					}
					database.saveItem(this.job);
				} else {
					database.saveItem(this.job);
				}
				return true;
			}
			// if the file does not exist, get the download url first
			if (job.remoteUrl == null) {
				MusicApi api = new EveOnlineApiImpl();
				ColorRingOrder order = new ColorRingOrder();
				api.startDownload(this.job.entryId, order);
				if (order.downloadUrl == null) {
					return false;
				}
				String ext = Helper.getAudioExtension(order.downloadUrl);
				// 设置下载后的歌曲的路径
				job.setDestinationFile(Helper.buildSongPath(this.job.groupName, this.job.entryCode,ext));
				if (job.destinationFile == null || job.destinationFile.length() == 0) {
					Logger.info(LOG_TAG,"doInBackground failed because DestinationRingFile is empty");
					return false;
				}
				if (AppContext.debugEnabled) {
				  Logger.info(LOG_TAG, "doInBackground mDownRingURL=" + order.downloadUrl);
				}
				job.setRemoteUrl(order.downloadUrl);
				AppContext.getInstance().getThemeDatabase().updateItem(this.job);
			}
			// Fallback when the job arrived with a URL but no destination: the extension is kept
			// only if it is .aac or .m4a, so a null extension or ".wav" becomes ".mp3".
			if (job.destinationFile == null || job.destinationFile.length() == 0) {
				String ext = ".mp3";  
				if(job.remoteUrl  != null){
					ext = Helper.getAudioExtension(job.remoteUrl);
				}
				if (ext == null || (!ext.equals(".aac") && !ext.equals(".m4a"))) {
					ext = ".mp3";
				}
				if (this.job.getJobType() == DownloadJob.TYPE_SONG) {
					job.setDestinationFile(Helper.buildSongPath(this.job.groupName, this.job.entryCode,ext));
				} else {
					job.setDestinationFile(Helper.buildSongPathOption(this.job.groupName, this.job.entryCode, ext, true));
				}
			}

		} else if (this.job.getJobType() == DownloadJob.TYPE_THEME) {
			String groupName = null;
			String callerNumber = null;
			// Entry 0 is the first step of a theme, so the folder and its files are written once
			// here. The second and third entries are dereferenced too; any exception aborts with
			// false.
			if (this.job.themeIndex == 0) {
				if (this.job.firstEntry == null) {
					return false;
				}
				groupName = this.job.firstEntry.name;
				callerNumber = this.job.firstEntry.singer;
				try {
					File file = new File(StorageConfig.themeDir + "/"
							+ this.job.groupName);
					file.mkdirs();
					ArrayList<String> paths = new ArrayList<String>();
					paths.add(this.job.songName == null ? "empty" : this.job.songName);
					paths.add(Helper.buildSongPathDir(this.job.groupName,this.job.firstEntry.name, this.job.firstEntry.singer));
					paths.add(Helper.buildSongPathDir(this.job.groupName,this.job.secondEntry.name, this.job.secondEntry.singer));
					paths.add(Helper.buildSongPathDir(this.job.groupName,this.job.thirdEntry.name, this.job.thirdEntry.singer));
					Helper.writePathsToFile(StorageConfig.themeDir + "/"+ this.job.groupName, paths);
					Helper.writeDescToFile(StorageConfig.themeDir + "/"+ this.job.groupName, this.job.folderName); // 写名字到文件
				} catch (Exception e) {
					Logger.error(LOG_TAG,"doInBackground dir = " + StorageConfig.themeDir + "/"+ this.job.groupName + " Exception = "+ e.getLocalizedMessage());
					return false;
				}
			} else if (this.job.themeIndex == 1) {
				if (this.job.secondEntry == null) {
					return false;
				}
				groupName = this.job.secondEntry.name;
				callerNumber = this.job.secondEntry.singer;
			} else if (this.job.themeIndex == 2) {
				if (this.job.thirdEntry == null) {
					return false;
				}
				groupName = this.job.thirdEntry.name;
				callerNumber = this.job.thirdEntry.singer;
			}
			// Same reuse of an existing file as for songs, but the job is saved only at entry 2,
			// so a theme is recorded once.
			path = Helper.findSongPath(this.job.groupName, groupName, callerNumber);
			if (path != null && Helper.fileExists(path)) {
				RingDatabase database = AppContext.getInstance().getThemeDatabase();
				RingWrapper ring = database.findRingByName(path);
				if (ring == null || ring.mediaStoreId <= 0) {
					MediaScanner scanner = new MediaScanner(path, this.job);
					scanner.scanFile();
					if (ring == null) {
						database.insertRing(scanner.wrapper);
					} else {
						ring.mediaStoreId = scanner.wrapper.mediaStoreId;
						database.deleteRing(ring);
					}
					if (this.job.themeIndex == 2) {
						database.saveItem(this.job);
					}
				} else {
					if (this.job.themeIndex == 2) {
						database.saveItem(this.job);
					}
				}
				return true;
			}
			// Unlike the song branch, the job's stored item is removed here after the URL is set.
			if (this.job.remoteUrl == null) {
				MusicApi apiImpl = new EveOnlineApiImpl();
				ColorRingOrder order = new ColorRingOrder();
				apiImpl.startDownload(this.job.entryId, order);
				if (order.downloadUrl == null) {
					Logger.info(LOG_TAG, "EveDownloadTask do in background url is null");
					return false;
				}
				String ext = Helper.getAudioExtension(order.downloadUrl);
				this.job.setDestinationFile(Helper.buildSongPathWithExt(this.job.groupName, groupName, callerNumber,ext));
				if (job.destinationFile == null || job.destinationFile.length() == 0) {
					Logger.info(LOG_TAG,"doInBackground failed because DestinationRingFile is empty");
					return false;
				}
				if (AppContext.debugEnabled) {
				  Logger.info(LOG_TAG, "doInBackground mDownRingURL=" + order.downloadUrl);
				}
				job.setRemoteUrl(order.downloadUrl);
				AppContext.getInstance().getThemeDatabase().removeItem(this.job);
			}
		}
		job.setState(DownloadJob.STATE_DOWNLOADING);
		isSuccess = HttpCaller.downloadFile(job.remoteUrl, job.destinationFile, true, 0x32000, listener);
		// The media scan and database save run only for a completed, uncancelled download.
		if (isSuccess && !isCancelled()) {
			MediaScanner scanner = new MediaScanner(job.destinationFile, this.job);
			scanner.scanFile();
			scanner.saveToDatabase(scanner.wrapper);
		}
		return isSuccess;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A cancelled AsyncTask normally gets onCancelled instead of this call; the check also
		// keeps a cancelled job from being marked finished or failed.
		if (isCancelled()) {
			Logger.debug(LOG_TAG, "download task is cancelled");
			return;
		}
		if (result) {
			this.job.onDownloadFinished();
		} else {
			Logger.info(LOG_TAG, "onPostExecute download failed mJob.mDestinationRingFile="+ this.job.destinationFile + " songInfo.mDownRingURL="+ this.job.remoteUrl);
			this.job.onDownloadFailed();
		}
	}

}
