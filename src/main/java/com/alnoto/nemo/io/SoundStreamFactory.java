/*
 * Builds a decoding SoundInputStream from a path that may carry a second part after the #*#*#*#
 * marker: for http and https this is the local cache path for HttpSoundInputStream, and for local
 * files it is an optional extension override. The chosen extension selects the decoder, and the
 * raw stream is closed if the decoder cannot be created.
 */
package com.alnoto.nemo.io;

import android.content.Context;

import com.alnoto.nemo.decoder.SoundDecoderFactory;
import com.alnoto.nemo.util.Helper;

import java.io.IOException;
import java.io.InputStream;

public class SoundStreamFactory {
	
	public static SoundInputStream create(String path, Context context) throws IOException {
		
		String pathWithoutDot = path.toLowerCase();
		String[] parts = pathWithoutDot.split("\\."); 
		if (parts.length < 2) {
			throw new IllegalArgumentException("path illegal");
		}
		
		InputStream in = null;
		if (path.toLowerCase().startsWith("http:") || path.toLowerCase().startsWith("https:")) {
			String[] infos = path.split("#\\*#\\*#\\*#");
			parts[parts.length - 1] = Helper.getAudioExtension(infos[0]).substring(1);
			in = new HttpSoundInputStream(infos[0], infos[1]);
		} else {
			String[] infos = path.split("#\\*#\\*#\\*#");
			if (infos.length > 1) {
				// The leading character is dropped; for example .mp3 gives mp3.
				parts[parts.length - 1] = infos[1].substring(1);
			}
			in = new FileSoundInputStream(infos[0], context);
		}

		try {
			return SoundDecoderFactory.createDecoder(
					path.split("#\\*#\\*#\\*#")[0], parts[parts.length - 1], in);
		} catch (IOException e) {
			in.close();
			throw e;
		}
	}
}
