package com.alnoto.nemo.io;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;

/**
 * Plays the PCM written to it through a streaming {@link AudioTrack}. {@code write} blocks while
 * the track's buffer is full; {@code close} lets the written sound finish unless the writing
 * thread is interrupted, then releases the track.
 */
public class ProgressOutputStream extends SoundOutputStream {

	private AudioTrack track;
	private int frameSize;
	private long framesWritten = 0;
	private int bufferMillis;

	public ProgressOutputStream(SoundParams params) {
		super(null, params);
		int channelMask = params.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		int encoding = params.bitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		frameSize = params.channels * (params.bitsPerSample / 8);
		int bufferSize = Math.max(AudioTrack.getMinBufferSize(params.sampleRate, channelMask, encoding), 4096);
		bufferMillis = Util.bytesToMillis(bufferSize, params);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, params.sampleRate, channelMask, encoding,
				bufferSize, AudioTrack.MODE_STREAM);
		track.play();
	}

	@Override
	public void write(int oneByte) throws IOException {
		write(new byte[] { (byte) oneByte }, 0, 1);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		while (count > 0) {
			int written = track.write(buffer, offset, count);
			if (written < 0) {
				throw new IOException("AudioTrack write failed: " + written);
			}
			offset += written;
			count -= written;
			framesWritten += written / frameSize;
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() throws IOException {
		if (track == null) {
			return;
		}
		try {
			long waited = 0;
			while ((track.getPlaybackHeadPosition() & 0xffffffffL) < framesWritten && waited < bufferMillis + 200) {
				Thread.sleep(20);
				waited += 20;
			}
		} catch (InterruptedException e) {
			// stopped: no need to hear the rest
		}
		track.stop();
		track.release();
		track = null;
	}
}
