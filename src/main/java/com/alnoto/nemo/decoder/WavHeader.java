package com.alnoto.nemo.decoder;

/**
 * Field layout of a WAV header. WavDecoder never fills the fmt and data id arrays; it reads the
 * chunk ids into a local array instead.
 */
class WavHeader {

	class RiffChunk {
		byte[] id = new byte[4]; // always == 'RIFF'
		int chunkSize;
		byte[] format = new byte[4]; // always == 'WAVE'
	}

	class FmtChunk {
		byte[] id = new byte[4]; // always == 'fmt '
		int chunkSize;
		short audioFormat; // PCM = 1 (i.e. Linear quantization) Values other
							// than 1 indicate some form of compression.
		short channels; // Mono = 1, Stereo = 2, etc.
		int sampleRate; // 8000, 44100, etc.
		int byteRate; // == SampleRate * NumChannels * BitsPerSample/8
		short blockAlign; // == NumChannels * BitsPerSample/8
		short bitsPerSample; // 8 bits = 8, 16 bits = 16, etc.
	}

	class DataChunk {
		byte[] id = new byte[4]; // always == 'data'
		/**
		 * Declared long but filled from readInt, so it holds no more than an int.
		 */
		long size; // == NumSamples * NumChannels * BitsPerSample/8
	}

	// The sample values follow immediately after the size parameter.

	RiffChunk riff = new RiffChunk();
	FmtChunk fmt = new FmtChunk();
	DataChunk data = new DataChunk();
	
}
