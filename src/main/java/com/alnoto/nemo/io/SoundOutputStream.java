package com.alnoto.nemo.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * class <code>SoundOutputStream</code> is an abstract class. The interface
 * which is implemented by sound output stream should extend this class and
 * override its methods as needed.
 */
public abstract class SoundOutputStream extends FilterOutputStream {

	/** The {@link SoundParams} object. */
	protected SoundParams params;

	/**
	 * Constructor for {@link SoundOutputStream}.
	 * 
	 * @param outs
	 *            an {@link OutputStream} object.
	 * @param soundParams
	 *            {@link SoundParams} object.
	 */
	public SoundOutputStream(OutputStream outs, SoundParams soundParams) {
		super(outs);
		params = soundParams;
	}

	public void writeInt(int i) throws IOException {
		byte[] buffer = new byte[4];

		// Little-endian, matching SoundInputStream.readInt: 0x04030201 is written as 01 02 03 04.
		buffer[0] = (byte) (i & 0xff);
		buffer[1] = (byte) (i >> 8 & 0xff);
		buffer[2] = (byte) (i >> 16 & 0xff);
		buffer[3] = (byte) (i >> 24 & 0xff);

		write(buffer);
	}

	public void writeShort(short i) throws IOException {
		write(Util.shortToBytes(i));
	}

	public void writeByte(byte i) throws IOException {
		write(i);
	}

	public void writeShorts(short[] shorts, int offset, int length)
			throws IOException {
		// Clamp to the shorts left after offset; each short becomes two bytes.
		if (offset + length >= shorts.length) {
			length = shorts.length - offset;
		}
		byte[] temp = new byte[length * 2];

		Util.shortsToBytes(shorts, offset, length, temp, 0);

		write(temp);
	}

	public void writeShorts(short[] shorts) throws IOException {
		writeShorts(shorts, 0, shorts.length);
	}
}
