/*
 * Callbacks a DownloadJob fires on refresh, progress, completion and failure.
 */
package com.alnoto.nemo.download;

/**
 * 下载任务接口
 */
public interface DownloadJobListener {

	void onUpdated(DownloadJob job);

	void onProgress(int state, DownloadJob job);

	void onFinished(DownloadJob job);

	void onFailed();

}
