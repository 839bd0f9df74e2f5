/*
 * Reads a WAV header from the stream so that what follows is raw PCM. It checks the RIFF/WAVE
 * preamble, walks the chunks one by one, and copies the sample format from the fmt chunk into
 * params. Parsing stops right after the data chunk's size field. A short read or an unexpected id
 * raises InvalidHeaderException, and reset parses the header again from the start.
 */
package com.alnoto.nemo.decoder;

import com.alnoto.nemo.io.exception.InvalidHeaderException;

import java.io.IOException;
import java.io.InputStream;

public class WavDecoder extends BaseDecoder {

	private WavHeader header = new WavHeader();
	
	public WavDecoder(InputStream in) throws IOException {
		super(in);
		
		initFormat();
	}

	private void readRiffHeader() throws InvalidHeaderException, IOException{
		if (in.read(header.riff.id) != header.riff.id.length) {
			throw new InvalidHeaderException("wav head bad");
		}
		// Compares the raw bytes, decoded with the platform charset, against the ASCII tag.
		if (!new String(header.riff.id).equals("RIFF")) {
			throw new InvalidHeaderException("wav head bad");
		}

		header.riff.chunkSize = readInt();

		if (in.read(header.riff.format) != header.riff.format.length) {
			throw new InvalidHeaderException("wav head bad");
		}
		if (!new String(header.riff.format).equals("WAVE")) {
			throw new InvalidHeaderException("wav head bad");
		}
	}

	/**
	 * Returns 1 only for the data chunk, which ends the walk with in positioned at the first
	 * sample byte. Every other chunk returns 0.
	 */
	private int readChunk() throws InvalidHeaderException, IOException{
		byte[] id = new byte[4];
		if (in.read(id) != id.length) {
			throw new InvalidHeaderException("wav head bad");
		}

		String s = new String(id);
		// An id that fails this pattern, for example one that contains digits, is treated as a
		// corrupt header.
		if (!s.matches("[a-zA-z ]+")) {
			throw new InvalidHeaderException("wav head bad");
		}

		if ("fmt ".equals(s)) {
			header.fmt.chunkSize = readInt();
			// Parses the 16 bytes of standard fields and skips any extension. A chunkSize of 18
			// gives extra 2, so 16 bytes are parsed and 2 are skipped.
			int extra = header.fmt.chunkSize - 16;
			int n = extra > 0 ? 16 : header.fmt.chunkSize;
			if(in.available() < n){
				throw new InvalidHeaderException("wav head bad");
			}
			header.fmt.audioFormat = readShort();
			header.fmt.channels = readShort();
			header.fmt.sampleRate = readInt();
			header.fmt.byteRate = readInt();
			header.fmt.blockAlign = readShort();
			header.fmt.bitsPerSample = readShort();
			if (extra > 0) {
				in.skip(extra);
			}
			return 0;
		} else if ("data".equals(s)) {
			header.data.size = readInt();
			return 1;
		} else {
			// Chunks other than fmt and data, such as LIST, are skipped by their declared size.
			int cks = readInt();
			in.skip(cks);
			return 0;
		}
	}

	private void readAllChunks() throws IOException {
		readRiffHeader();
		// A file with no data chunk ends here when an id read comes up short, which raises
		// InvalidHeaderException instead of looping forever.
		while (true) {
			if (readChunk() != 0) {
				break;
			}
		}
	}

	private void initFormat() throws IOException {
		readAllChunks();

		params.bitsPerSample = header.fmt.bitsPerSample;
		params.channels = header.fmt.channels;
		params.sampleRate = header.fmt.sampleRate;
	}

	@Override
	public synchronized void reset() throws IOException {
		// Parsing starts again with the RIFF check, so this succeeds only if super.reset() leaves
		// in at the start of the file.
		super.reset();
		header = new WavHeader();
		initFormat();
	}

}
