/*
 * Copies an input stream to an output stream in 4096-byte blocks on whichever thread calls run,
 * and reports progress, completion and errors to a listener on the main looper. stop, pause and
 * resume can be called from other threads; they change flags under this object's monitor and
 * notify the copy loop waiting in run. The last short block is zero-padded to the full buffer
 * size, and both streams are closed when the loop ends.
 */
package com.alnoto.nemo.io;

import android.os.Handler;
import android.os.Looper;

import com.alnoto.nemo.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * class <code>SoundStreamWriter</code> provides methods for connecting with
 * {@link SoundOutputStream} and {@link SoundInputStream}, which works as a input
 * to output pipeline to copy the stream from input to output.
 */
public class SoundStreamWriter implements Runnable {

	private InputStream input;
	private OutputStream output;

	private boolean stopped = false;
	private Handler handler = null;
	private SoundStreamWriterListener listener = null;
	private int frameSize = 0;
	private int lastProgress = 0;
	private boolean paused = false;
	private int totalWritten = 0;
	private Thread writerThread = null;

	public SoundStreamWriter(InputStream aInput, OutputStream aOutput) {
		input = aInput;
		output = aOutput;

		// Looper.prepare is called only when the constructing thread has no looper; the handler
		// always posts to the main looper.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		handler = new Handler(Looper.getMainLooper());
	}

	public InputStream getInput() {
		return input;
	}

	public OutputStream getOutput() {
		return output;
	}

	public interface SoundStreamWriterListener {
		public void onProgress(SoundStreamWriter pipe, int writed, int total);

		public void onComplete(SoundStreamWriter pipe);

		public void onError(SoundStreamWriter pipe, Exception e);
	}

	public void setListener(SoundStreamWriterListener aListener, int frameSize) {
		listener = aListener;
		this.frameSize = frameSize;
	}

	/**
	 * Posts an update only when writed / frameSize changes; for example, with frameSize 4096,
	 * totals 4096 and 8192 give progress 1 and 2. A frameSize of 0 or less turns progress off.
	 */
	private void notifyProgress(final int writed, final int total) {
		if (listener == null || frameSize <= 0)
			return;
		int progress = writed / frameSize;
		if (lastProgress != progress) {
			lastProgress = progress;
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onProgress(SoundStreamWriter.this, writed, total);
				}
			});
		}
	}

	private void notifyComplete() {
		Logger.info("SoundStreamWriter", "notify complete");
		if (listener == null)
			return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(SoundStreamWriter.this);
			}
		});
	}

	private void notifyError(final Exception e) {
		if (listener == null)
			return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onError(SoundStreamWriter.this, e);
			}
		});
	}

	public int getTotalWritten() {
		return totalWritten;
	}

	/**
	 * Interrupts the copying thread to break a blocking wait and notifies a paused loop, which
	 * then sees paused false and stops.
	 */
	public synchronized void stop() {
		stopped = true;
		paused = false;
		if (writerThread != null) {
			writerThread.interrupt();
		}
		notify();
	}

	public boolean isPaused() {
		return paused;
	}

	/**
	 * Takes effect at the start of the next block; a block already being read is finished first.
	 */
	public synchronized void pause() {
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
		notify();
	}

	/**
	 * Override {@link #run()} method in Runnable. It copies the stream from
	 * input stream to output stream.
	 */
	public void run() {
		// A run on a new thread interrupts the thread still registered from an earlier run.
		if (input == null) {
			return;
		} else {
			if (writerThread != null)
				writerThread.interrupt();
			writerThread = Thread.currentThread();
		}

		byte[] buffer = new byte[4096];

		int count;
		boolean eof = false;

		paused = false;
		int total = -1;
		try {
			// The progress total is whatever available() returns at the start, and -1 if it
			// throws; for HttpSoundInputStream this is the expected file size.
			total = input.available();
		} catch (Exception e) {
			Logger.warn("SoundStreamWriter", "input stream not support available()");
		}
		while (!stopped) {
			synchronized (this) {
				while (paused) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
			}
			count = 0;
			try {
				// Fills the whole buffer unless the input returns 0 or -1, so every write except
				// the last is exactly 4096 bytes.
				while (count < buffer.length && input != null) {
					int read = input.read(buffer, count, buffer.length - count);
					if (read > 0) {
						count += read;
					} else {
						break;
					}
				}
			} catch (IOException e1) {
				notifyError(e1);
				break;
			}
			// A stop during the read is reported through onError with a null exception; eof stays
			// false, so onComplete is not sent.
			if (stopped) {
				Logger.info("SoundStreamWriter", "stop.");
				notifyError(null);
				break;
			}

			if (count <= 0) {
				eof = true;
				break;
			}
			try {
				// The last partial block is zero-filled and written at full length, while
				// totalWritten counts only real bytes; for example, 1000 bytes read are followed
				// by 3096 zeros.
				if (count < buffer.length) {
					eof = true;
					Arrays.fill(buffer, count, buffer.length, (byte) 0);
					output.write(buffer, 0, buffer.length);
					eof = true;
				} else {
					output.write(buffer, 0, count);
				}
				totalWritten += count;
				notifyProgress(totalWritten, total);
				if (eof) {
					break;
				}
			} catch (IOException e) {
				notifyError(e);
				break;
			}
		}
		// Both streams are closed on every exit from the loop; onComplete is sent only after the
		// end of input was reached.
		try {
			if (input != null)
				input.close();
			output.close();
			if (eof) {
				notifyComplete();
			}
		} catch (IOException e1) {
			notifyError(e1);
		}
		writerThread = null;
		Logger.info("SoundStreamWriter", "exit.");
	}

}
