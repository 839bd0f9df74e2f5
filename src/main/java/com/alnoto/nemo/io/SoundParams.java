package com.alnoto.nemo.io;

import com.alnoto.nemo.util.Logger;

/**
 * class <code>SoundParams</code> includes the following parameters :
 * <ul>
 * <li>channels = 2</li>
 * <li>sampleRate = 44100</li>
 * <li>bitsPerSample = 16</li>
 * </ul>
 */
public class SoundParams {

	private final static String TAG = "SoundParams";

	/**
	 * Delegates to copy(), so all four fields, bitrate included, are copied and nothing is thrown.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	public short channels = 2; // 1-mono, 2-stereo

	public int sampleRate = 44100; // in samples per second

	public short bitsPerSample = 16; // sample bit depth

	/**
	 * Defaults to 0; the three-argument constructor also leaves it at 0.
	 */
	public int bitrate = 0;

	public SoundParams() {
		// nothing to do
	}

	public SoundParams(short channels, int sampleRate, short bitsPerSample) {
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
		this.bitrate = 0;
	}

	public SoundParams(short channels, int sampleRate, short bitsPerSample,
			int bitrate) {
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
		this.bitrate = bitrate;
	}

	public SoundParams copy() {
		return new SoundParams(channels, sampleRate, bitsPerSample, bitrate);
	}

	public void logParams() {
		Logger.info(TAG, "channels:" + channels);
		Logger.info(TAG, "sampleRate:" + sampleRate);
		Logger.info(TAG, "bits:" + bitsPerSample);
		Logger.info(TAG, "bitrate:" + bitrate);
	}
}
