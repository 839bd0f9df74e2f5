package com.alnoto.nemo.download;

import android.content.Context;
import android.content.Intent;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.service.EveDownloadService;

import java.util.ArrayList;

/**
 * The download queue reached through AppContext.getDownloadJobs(): each call is handed to
 * EveDownloadService, which runs the jobs of AppContext.getDownloadList() one at a time.
 */
public class DownloadJobManager implements DownloadJobRegistry {

	private Context context;

	public DownloadJobManager(Context context) {
		this.context = context;
	}

	private void sendJob(String action, DownloadJob job) {
		Intent intent = new Intent(context, EveDownloadService.class);
		intent.setAction(action);
		intent.putExtra(EveDownloadService.EXTRA_ENTRY, job.createdTime);
		context.startService(intent);
	}

	// called from the "delete download" confirmation: drops the job and its partial file
	@Override
	public void addJob(DownloadJob job) {
		sendJob(EveDownloadService.ACTION_REMOVE_DOWNLOAD, job);
	}

	@Override
	public ArrayList<DownloadJob> getJobs() {
		return AppContext.getInstance().getDownloadList();
	}

	@Override
	public DownloadJob getJob(EveCategoryEntry entry) {
		for (DownloadJob job : getJobs()) {
			if (job.jobType == DownloadJob.TYPE_SONG && entry.id != null && entry.id.equals(job.entryId)) {
				return job;
			}
		}
		return null;
	}

	// called from the "stop download" button
	@Override
	public void removeJob(DownloadJob job) {
		sendJob(EveDownloadService.ACTION_STOP_DOWNLOAD, job);
	}

	@Override
	public void addEntry(EveCategoryEntry entry) {
		Intent intent = new Intent(context, EveDownloadService.class);
		intent.setAction(EveDownloadService.ACTION_DOWNLOAD_MUSIC);
		intent.putExtra(EveDownloadService.EXTRA_ENTRY, entry);
		context.startService(intent);
	}

	@Override
	public void addJobFromEntries(String entryId, String groupName, String themeFolder,
			ArrayList<EveCategoryEntry> entries) {
		Intent intent = new Intent(context, EveDownloadService.class);
		intent.setAction(EveDownloadService.ACTION_DOWNLOAD_THEME);
		intent.putExtra(EveDownloadService.EXTRA_THEME_TITLE, groupName);
		intent.putExtra(EveDownloadService.EXTRA_THEME_IMAGE, entryId);
		intent.putExtra(EveDownloadService.EXTRA_THEME_DESC, themeFolder);
		if (entries.size() >= 3) {
			intent.putExtra(EveDownloadService.EXTRA_ENTRY_RING, entries.get(0));
			intent.putExtra(EveDownloadService.EXTRA_ENTRY_NOTIFY, entries.get(1));
			intent.putExtra(EveDownloadService.EXTRA_ENTRY_ALARM, entries.get(2));
		}
		context.startService(intent);
	}

	@Override
	public ArrayList<DownloadJob> getPendingJobs() {
		ArrayList<DownloadJob> pending = new ArrayList<DownloadJob>();
		for (DownloadJob job : getJobs()) {
			if (job.getState() == DownloadJob.STATE_WAITING) {
				pending.add(job);
			}
		}
		return pending;
	}

	@Override
	public void clear() {
		Intent intent = new Intent(context, EveDownloadService.class);
		intent.setAction(EveDownloadService.ACTION_STOP_ALL);
		context.startService(intent);
	}

	// called from the "continue download" button
	@Override
	public void updateJob(DownloadJob job) {
		sendJob(EveDownloadService.ACTION_START_DOWNLOAD, job);
	}

	// the queued job that downloads to this file, if any
	public DownloadJob findJob(String path) {
		for (DownloadJob job : getJobs()) {
			if (path != null && path.equals(job.destinationFile)) {
				return job;
			}
		}
		return null;
	}
}
