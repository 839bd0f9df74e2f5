package com.alnoto.nemo.decoder;

import com.alnoto.nemo.io.SoundInputStream;

import java.io.InputStream;

/**
 * Base class for sound decoder.
 */
public abstract class BaseDecoder extends SoundInputStream {
    /**
     * Creates a decoder reading from the specified source input.
     * 
     * @param in
     *            InputStream
     */
    public BaseDecoder(InputStream in) {
        // Only stores the source stream. Each subclass reads its own header and fills in params in
        // its constructor.
        super(in);
    }
}
