package com.alnoto.nemo.io.exception;

import java.io.IOException;

/** No decoder handles this sound type. */
public class UnknownDecoderException extends IOException {

	public UnknownDecoderException(String message) {
		super(message);
	}
}
