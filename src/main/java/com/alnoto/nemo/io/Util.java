package com.alnoto.nemo.io;

import java.io.File;

/**
 * Conversions between PCM byte counts and milliseconds, and byte/short copies for 16-bit
 * little-endian PCM.
 */
public class Util {

	private static int bytesPerSecond(SoundParams params) {
		return params.sampleRate * params.channels * (params.bitsPerSample / 8);
	}

	public static int bytesToMillis(long bytes, SoundParams params) {
		return (int) (bytes * 1000 / bytesPerSecond(params));
	}

	/** Whole frames (all channels of one sample) only, so PCM stays aligned. */
	public static int millisToBytes(long millis, SoundParams params) {
		int frameSize = params.channels * (params.bitsPerSample / 8);
		long bytes = millis * bytesPerSecond(params) / 1000;
		return (int) (bytes - bytes % frameSize);
	}

	/** Copies {@code length} bytes of {@code src} from {@code srcOffset} to {@code dst} at {@code dstOffset}. */
	public static void copyBytes(byte[] src, int srcOffset, int length, byte[] dst, int dstOffset) {
		System.arraycopy(src, srcOffset, dst, dstOffset, length);
	}

	/** The bytes of {@code src} from {@code from} (inclusive) to {@code to} (exclusive). */
	public static byte[] subBytes(byte[] src, int from, int to) {
		byte[] result = new byte[to - from];
		System.arraycopy(src, from, result, 0, result.length);
		return result;
	}

	public static byte[] shortToBytes(short value) {
		return new byte[] { (byte) (value & 0xff), (byte) (value >> 8 & 0xff) };
	}

	public static void shortsToBytes(short[] src, int offset, int count, byte[] dst, int dstOffset) {
		for (int i = 0; i < count; i++) {
			short value = src[offset + i];
			dst[dstOffset + 2 * i] = (byte) (value & 0xff);
			dst[dstOffset + 2 * i + 1] = (byte) (value >> 8 & 0xff);
		}
	}

	/** {@code byteCount} bytes of {@code src} become {@code byteCount / 2} shorts in {@code dst}. */
	public static void bytesToShorts(byte[] src, int offset, int byteCount, short[] dst, int dstOffset) {
		for (int i = 0; i < byteCount / 2; i++) {
			dst[dstOffset + i] = (short) ((src[offset + 2 * i] & 0xff) | (src[offset + 2 * i + 1] << 8));
		}
	}

	/** A path that names an existing file. */
	public static boolean isValidPath(String path) {
		return path != null && path.length() > 0 && new File(path).isFile();
	}
}
