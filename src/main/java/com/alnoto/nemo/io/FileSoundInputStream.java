package com.alnoto.nemo.io;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * The compressed or PCM bytes of a local sound file. {@link #available()} is the count of bytes
 * not yet read, which the decoders take for the input's size.
 */
public class FileSoundInputStream extends FileInputStream {

	public FileSoundInputStream(String path, Context context) throws IOException {
		super(path);
	}
}
