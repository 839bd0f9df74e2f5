/*
 * Contract for a collection of DownloadJob objects: adding, updating, removing and clearing jobs,
 * and listing all or only pending ones.
 */
package com.alnoto.nemo.download;

import com.alnoto.nemo.api.EveCategoryEntry;

import java.util.ArrayList;

public interface DownloadJobRegistry {
	public abstract void addJob(DownloadJob mDownloadJob);

	public abstract ArrayList<DownloadJob> getJobs();

	/**
	 * Looks a job up by an EveCategoryEntry object, not by an id string.
	 */
	public abstract DownloadJob getJob(EveCategoryEntry entryId);

	public abstract void removeJob(DownloadJob job);

	public abstract void addEntry(EveCategoryEntry entry);

	/**
	 * Builds a job from a list of entries plus a group name and theme folder.
	 */
	public abstract void addJobFromEntries(String entryId, String groupName,
			String themeFolder, ArrayList<EveCategoryEntry> entries);

	public abstract ArrayList<DownloadJob> getPendingJobs();
	public abstract void clear();
	public abstract void updateJob(DownloadJob job);

}
