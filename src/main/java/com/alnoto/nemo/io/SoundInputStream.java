package com.alnoto.nemo.io;

import com.alnoto.nemo.util.Logger;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class SoundInputStream extends FilterInputStream {
	private final static String TAG="SoundInputStream";
	
    /** The {@link SoundParams} object. */
    public SoundParams params = new SoundParams();
    
	/** If the stream is closed. */
	private boolean closed = false;

	protected boolean isClosed() {
		return closed;
	}

	/**
	 * Constructs an instance with {@code in} as its input source.
	 * 
	 * @param in
	 *            the input stream.
	 */
	protected SoundInputStream(InputStream in) {
		super(in);
	}
	
	public SoundParams getParams() {
		return params;
	}

	/**
	 * Closes this stream. All resources associated with this stream are
	 * released.
	 * 
	 * @throws java.io.IOException
	 *             if an error occurs attempting to close this stream.
	 */
	@Override
	public void close() throws IOException {
		super.close();
		closed = true;
	}

	@Override
	public int read() throws IOException {
		throw new UnsupportedOperationException("read one byte not supported");
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	/**
	 * Marking is not supported; always throws.
	 * 
	 * @param readlimit
	 *            ignored.
	 */
	@Override
	synchronized public void mark(int readlimit) {
		Logger.error(TAG, "mark is not supported");
		throw new UnsupportedOperationException("mark not supported");
	}

	@Override
	synchronized public void reset() throws IOException {
		super.reset();
	}

	public int readInt() throws IOException {
		byte[] buffer = new byte[4];
		int count = readFully(buffer);

		if (count != buffer.length)
			throw new IOException("EOF");

		return ((0xff & buffer[3]) << 24) | ((0xff & buffer[2]) << 16)
				| ((0xff & buffer[1]) << 8) | (0xff & buffer[0]);
	}

	public short readShort() throws IOException {
		byte[] buffer = new byte[2];
		int count = readFully(buffer);

		if (count != buffer.length) {
			throw new IOException();
		}

		return (short) (((0xff & buffer[1]) << 8) | (0xff & buffer[0]));
	}

	/** Reads until the buffer is full or the stream ends; returns the count read. */
	private int readFully(byte[] buffer) throws IOException {
		int count = 0;
		while (count < buffer.length) {
			int result = read(buffer, count, buffer.length - count);
			if (result == -1)
				break;
			count += result;
		}
		return count;
	}

	public byte readByte() throws IOException {
		byte[] buffer = new byte[1];
		if (readFully(buffer) != buffer.length)
			throw new IOException("EOF");
		return buffer[0];
	}

	public int readShorts(short[] buffer, int offset, int length)
			throws IOException {
		byte[] temp = new byte[(offset + length >= buffer.length ? (buffer.length - offset) : length) * 2];

		int count = readFully(temp);
		Util.bytesToShorts(temp, 0, count, buffer, offset);
		return count == 0 ? -1 : count / 2;
	}

	public int readShorts(short[] buffer) throws IOException {
		return readShorts(buffer, 0, buffer.length);
	}
}
