package com.alnoto.nemo.media;

/**
 * The sound file types the players handle.
 */
public class AudioFormats {

	private static final String[] EXTENSIONS = { "mp3", "wav", "aac", "m4a" };

	/** Extensions without the dot. */
	public static String[] getExtensions() {
		return EXTENSIONS.clone();
	}
}
