package com.alnoto.nemo.io.exception;

import java.io.IOException;

/** The sound file's header is malformed. */
public class InvalidHeaderException extends IOException {

	public InvalidHeaderException(String message) {
		super(message);
	}
}
