/*
 * Estimates seconds of writing left at a byte rate, taking the smaller of what free storage allows
 * and what remains of an optional target file size. Between observed changes in free blocks or
 * file length, elapsed seconds are subtracted, so the estimate counts down while StatFs stays the
 * same. setBitrate must come first, as a zero rate divides by zero; reset restarts timing.
 */
package com.alnoto.nemo.activity;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

class StorageEstimator {

    public static final int STATE_INIT = 0;
    public static final int STATE_LIMITED = 1;
    public static final int STATE_FULL = 2;

    private long lastSpaceChangeTime;
    private long lastAvailableBlocks;
    private long lastFileChangeTime;
    private long lastFileLength;
    private int state = STATE_INIT;

    private File targetFile;
    private long targetSize;
    private File storageDir = Environment.getExternalStorageDirectory();
    private int bitrate;

    public StorageEstimator() {
    }

    @SuppressWarnings("deprecation")
	public long getRemainingSeconds() {
        StatFs fs = new StatFs(storageDir.getAbsolutePath());
        long blocks = fs.getAvailableBlocks();
        long size = fs.getBlockSize();

        long now = System.currentTimeMillis();
        if (lastSpaceChangeTime == -1 || blocks != lastAvailableBlocks) {
            lastSpaceChangeTime = now;
            lastAvailableBlocks = blocks;
        }
        // E.g. 1000 blocks of 4096 bytes at 16000 bytes/s give 256 s, minus 3 if the count last
        // changed 3 s ago.
        long bySpace = lastAvailableBlocks * size / bitrate - (now - lastSpaceChangeTime) / 1000;

        if (targetFile == null) {
            state = STATE_FULL;
            return bySpace;
        } else {
            targetFile = new File(targetFile.getAbsolutePath());
            long length = targetFile.length();
            if (lastFileChangeTime == -1 || length != lastFileLength) {
                lastFileChangeTime = now;
                lastFileLength = length;
            }
            long byTarget = (targetSize - length) / bitrate - (now - lastFileChangeTime) / 1000;
            // Keep one second in reserve.
            byTarget -= 1;
            // STATE_LIMITED when the target is the tighter bound, STATE_FULL when free space is or
            // no target is set.
            state = bySpace >= byTarget ? STATE_LIMITED : STATE_FULL;

            return Math.min(bySpace, byTarget);
        }

    }

    public void setTarget(File file, long size) {
        targetFile = file;
        targetSize = size;
    }

    public int getState() {
        return state;
    }

    public void reset() {
        state = STATE_INIT;
        lastSpaceChangeTime = -1;
        lastFileChangeTime = -1;
    }

    @SuppressWarnings("deprecation")
	public boolean hasFreeSpace() {
        StatFs fs = new StatFs(storageDir.getAbsolutePath());
        return fs.getAvailableBlocks() > 1;
    }

    public void setBitrate(int bitrate) {
        // Stored as bytes per second, e.g. 128000 becomes 16000.
        this.bitrate = bitrate / 8;
    }
}
