package com.alnoto.nemo.io.exception;

import java.io.IOException;

/** The sound's HTTP download could not be started. */
public class DownloadException extends IOException {

	public DownloadException() {
		super("download failed");
	}
}
