/*
 * Decodes MP3 audio into 16-bit PCM through JLayer, behind the SoundInputStream interface. The
 * constructor resolves the decoder name and reads the first frame header into DecodeInfo. It then
 * copies that format into params and estimates the PCM length as remaining. read serves bytes from
 * a leftover buffer first, tops up from nativeDecode, and keeps any surplus for the next call.
 * remaining drives available() and end of stream, and skip and reset rewrite it. A broadcast
 * receiver, registered at construction and released in close, sets the stopped flag.
 */
package com.alnoto.nemo.decoder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.io.Util;
import com.alnoto.nemo.io.exception.UnknownDecoderException;
import com.alnoto.nemo.util.Logger;

import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class SoundNativeDecoder extends BaseDecoder {

    private String logTag = "SoundNativeDecoder:";
    private DecodeInfo info = new DecodeInfo();
    private int nativeHandle = 0;
    /**
     * Minimum size of each decode request in read. nativeStart never sets DecodeInfo.bufferSize,
     * so this value stays 8192.
     */
    private int bufferSize = 8192;
    private int decoderId = 0;
    /**
     * Estimated PCM bytes still to deliver. It is -1 until the constructor computes it, and read
     * returns -1 once it reaches 0.
     */
    private int remaining = -1;
    /**
     * The first estimate, kept so that reset can restore remaining without working it out again.
     */
    private int totalBytes = 0;
    
    /**
     * Set by the stop broadcast. In this class it is checked only in the constructor.
     */
    protected boolean stopped = false;

    /**
     * Decoded bytes left over from the last read. bufferLength is either 0 or this array's full
     * length.
     */
    private byte[] buffer;
    private int bufferLength;
    private String name;

    public SoundNativeDecoder(String path,InputStream in,String name) throws IOException {
        super(in);
        // Registered first so the stop broadcast can already set stopped while the header is being
        // read. The early failure paths below unregister it again.
        registerStopReceiver();
        this.name = name;
        decoderId = nativeDecoderGetByName(name);
        if (decoderId < 0) {
            unregisterStopReceiver();
            throw new UnknownDecoderException(name);
        }
        
        // Taken before nativeStart consumes any input, so it holds the size the stream reports
        // before any header bytes are read.
        int totalInputBytes = in.available();// 获取输入流的总字节数
        
        nativeHandle = nativeStart(decoderId, in, info); //获取NATIVE句柄
        
        if(nativeHandle == 0){
        	unregisterStopReceiver();
        	throw new IOException("decoder start fail");
        }
        
        params.bitsPerSample = 16; // 位深：16
        params.channels = (short) info.channels; //通道数
        params.sampleRate = info.sampleRate; //采样频率
        
        if (info.bufferSize > 0) {
            bufferSize = info.bufferSize;
        }
        // duration is non-zero only for VBR streams (see nativeStart), so constant-bitrate files
        // take the second branch.
        if (info.duration > 0) {
            remaining = Util.millisToBytes(info.duration, params);
        } else if (info.bitrate > 0) {
            remaining = Util.millisToBytes(8 * 1000 * (long) totalInputBytes
                    / info.bitrate, params);
            info.duration = Util.bytesToMillis(remaining, params);
        } else { // 音频长度和码率都获取失败
            if (!stopped) {
                throw new IOException("duration or bitrate is not ok");
            }
            return;
        }
        
        totalBytes = remaining;
        
        if (AppContext.DEBUG) {
            Logger.info(logTag + name, "duration:" + info.duration
                    + ",totalBytes:" + remaining + ",inTotal:" + totalInputBytes);
            Logger.info(logTag + name, "channels:" + info.channels
                    + ",sampleRate:" + info.sampleRate + ",bitrate:"
                    + info.bitrate);

        }
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        nativeStop(nativeHandle);

        info = new DecodeInfo();
        buffer = null;
        bufferLength = 0;
        remaining = -1;

        nativeHandle = nativeStart(decoderId, in, info);

        params.channels = (short) info.channels;
        params.sampleRate = info.sampleRate;
        if (info.bufferSize > 0) {
            bufferSize = info.bufferSize;
        }
        
        remaining = totalBytes;
    }

    /*
     * 注册播放结束广播接收器
     */
    public void registerStopReceiver(){
        // Registered on the application context, so one playerstop broadcast flags every decoder
        // instance registered at that moment.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.alnoto.nemo.playerstop");
        AppContext.getApplication().registerReceiver(stopReceiver, filter);
    }
    
    /*
     * 注销广播接收器
     */
    public void unregisterStopReceiver(){
    	// Exceptions are swallowed so that repeated calls, such as a second close, do not throw.
    	try {
    		AppContext.getApplication().unregisterReceiver(stopReceiver);
		} catch (Exception e) {
		}
    }
    
    /*
     * 播放停止广播接收器
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.alnoto.nemo.playerstop")){
                // 这里设定停止标志位置位真
                stopped = true;
            }
        }
    };
    
    @Override
    public int available() throws IOException {
        // Maps the -1 "not yet known" state to 0.
        int a = remaining < 0 ? 0 : remaining;
        return a;
    }

    @Override
    public void close() throws IOException {
    	//注销播放结束广播接收器
    	unregisterStopReceiver();
        // Unregistering comes before this check, so every close call releases the receiver, even
        // on a stream that is already closed.
        if (isClosed()) {
            return;
        }
        nativeStop(nativeHandle); // 停止NATIVE层解码
        nativeHandle = 0;

        super.close();
    }

    @Override
    public int read() throws IOException {
        // Only the array read is supported, so callers must read in blocks.
        throw new UnsupportedOperationException("read byte not supported");
    }

    /*
     * 先从缓存中读取，不足部分由NATIVE层解码补齐，多出的数据留在缓存中
     * 
     * @see com.alnoto.nemo.io.SoundInputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Once remaining has counted down to 0, or never became positive, the stream reports end
        // of data even if the decoder could produce more.
        if (remaining <= 0) {
            return -1;
        }
        if (length <= 0) {
            return 0;
        }

        int alreadyToOutLength = 0;

        // Fast path: the leftover buffer alone covers the request, so nothing is decoded.
        if (this.bufferLength >= length) {
            Util.copyBytes(this.buffer, 0, length, buffer, offset);
            this.buffer = Util.subBytes(this.buffer, length, this.bufferLength);
            this.bufferLength -= length;
            if (remaining > 0) {
                this.remaining -= length;
            }
            return length;
        }

        // Moves the whole leftover into the output first and shrinks the request by its size.
        // alreadyToOutLength counts these bytes.
        if (this.buffer != null && this.bufferLength != 0) {
            Util.copyBytes(this.buffer, 0, this.bufferLength, buffer, offset);
            alreadyToOutLength += this.bufferLength;
            length -= this.bufferLength;
            offset += this.bufferLength;
            this.buffer = null;
            this.bufferLength = 0;
        }
        
        byte[] destData = null; //解码后的最终输出数据存放到这里
        byte[] desBuffer; // 每次读出到这里
        int readBytesLength = 0; // 当前读到的数据字节数
        int readAlreadyLength = 0; //已经解码读取的数据字节数
        
        // Decodes until at least length new bytes are gathered. Each round asks for
        // max(bufferSize, length) bytes, though nativeDecode returns at most what remains of one
        // frame.
        while(readAlreadyLength < length){
        	
        	desBuffer = new byte[Math.max(bufferSize, length)];
        	
        	// 每次读取指定大小字节的数据
        	readBytesLength = nativeDecode(nativeHandle, desBuffer, 0, desBuffer.length);
        	// No more decoded data: returns what was gathered, or -1 if nothing was. When some
        	// newly decoded bytes are copied out, remaining is forced to 0 so the next call
        	// reports end of stream.
        	if(readBytesLength <= 0){
        		if(alreadyToOutLength + readAlreadyLength == 0){
        			remaining = 0;
        			return -1;
        		}else if(readAlreadyLength == 0){
        			if(remaining > 0){
        				remaining -= alreadyToOutLength;
        			}
        			return alreadyToOutLength;
        		}else{
        			Util.copyBytes(destData, 0, readAlreadyLength,buffer, offset);
        			remaining = 0;
        			return alreadyToOutLength + readAlreadyLength;
        		}
        	}
        	
        	// Appends this round's bytes by copying everything gathered so far into a fresh array.
        	byte[] tmpDestData = new byte[readAlreadyLength + readBytesLength];
            if (destData != null) {
                Util.copyBytes(destData, 0, readAlreadyLength, tmpDestData,0);
            }
            Util.copyBytes(desBuffer, 0, readBytesLength, tmpDestData,readAlreadyLength);
            readAlreadyLength += readBytesLength;
            destData = tmpDestData;
        }

        Util.copyBytes(destData, 0, length, buffer, offset);
        
        if (readAlreadyLength - length == 0) {
            if (remaining > 0) {
                this.remaining -= (length + alreadyToOutLength);
            }
            return length + alreadyToOutLength;
        }

        // The surplus is kept for the next read. For example, 1000 leftover bytes and a 4096-byte
        // request leave 3096 to decode. If one decode yields 4608 bytes, 3096 of them go out, 1512
        // stay in buffer, remaining drops by 4096, and 4096 is returned.
        this.buffer = Util.subBytes(destData, length, readAlreadyLength);
        this.bufferLength = this.buffer.length;
        if (remaining > 0) {
            this.remaining -= (length + alreadyToOutLength);
        }
        return length + alreadyToOutLength;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // nativeSkip works in whole frames of time, so the byte count becomes milliseconds and the
        // skipped time is converted back. The result can exceed the request by less than one
        // frame, and -1 rather than 0 is returned when nothing could be skipped.
        byteCount = Util.bytesToMillis(byteCount, params);
        long skipped = nativeSkip(nativeHandle, byteCount);
        if (skipped <= 0) {
            return -1;
        }
        skipped = Util.millisToBytes(skipped, params);
        if (remaining > 0) {
            remaining -= skipped;
        }
        return skipped;
    }
    
    // The decoding that a native library (libmad / OpenCORE / FFmpeg) did is handed to
    // JLayer's pure-Java MP3 decoder. No served package decodes AAC or M4A: those names are
    // unknown here, and PlayerFactory plays such a local file with the system MediaPlayer.
    private static int nativeDecoderGetByName(String name) {
        if (SoundDecoderFactory.LIBMAD_MP3.equals(name) || SoundDecoderFactory.OPENCORE_MP3.equals(name)
                || SoundDecoderFactory.FFMPEG_MP3.equals(name)) {
            return MP3;
        }
        return -1;
    }

    private static final int MP3 = 1;
    private Bitstream bitstream;
    private Decoder mp3Decoder;
    private Header frame; // read, not yet decoded
    private byte[] pcm = new byte[0];
    private int pcmOffset, pcmLength;

    private int nativeStart(int handle, InputStream inputStream, DecodeInfo info) throws IOException {
        // The first header is read here and kept in frame, so the first nativeDecode decodes it
        // instead of reading past it. A stream with no readable frame yields 0, which the
        // constructor turns into an IOException.
        bitstream = new Bitstream(inputStream);
        mp3Decoder = new Decoder();
        frame = nextFrame();
        if (frame == null) {
            return 0;
        }
        info.sampleRate = frame.frequency();
        // Every mode other than single channel counts as two channels.
        info.channels = frame.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
        info.bitrate = frame.bitrate();
        // total_ms is taken only for VBR frames. Otherwise duration stays 0 and the constructor
        // falls back to the bitrate estimate.
        info.duration = frame.vbr() ? (int) frame.total_ms(0) : 0;
        return MP3;
    }

    private void nativeStop(int handle) {
        // Drops the JLayer objects and any pending PCM, so a later decode needs nativeStart first.
        bitstream = null;
        mp3Decoder = null;
        frame = null;
        pcmLength = 0;
    }

    private int nativeDecode(int handle, short[] buffer, int offset, int length) throws IOException {
        // Asks for twice as many bytes as shorts requested, packs them into the short array, and
        // returns a sample count rather than a byte count.
        byte[] bytes = new byte[length * 2];
        int count = nativeDecode(handle, bytes, 0, bytes.length);
        if (count > 0) {
            Util.bytesToShorts(bytes, 0, count, buffer, offset);
        }
        return count > 0 ? count / 2 : count;
    }

    private int nativeDecode(int handle, byte[] buffer, int offset, int length) throws IOException {
        // Decodes one whole frame into pcm only when the previous frame's samples are used up,
        // then hands out at most length bytes. The rest stay in pcm at pcmOffset for the next
        // call.
        while (pcmLength == 0) {
            if (frame == null && (frame = nextFrame()) == null) {
                return -1;
            }
            try {
                SampleBuffer samples = (SampleBuffer) mp3Decoder.decodeFrame(frame, bitstream);
                // getBufferLength counts 16-bit samples, hence two bytes each. pcm grows when a
                // frame needs more room but never shrinks.
                pcmLength = samples.getBufferLength() * 2;
                if (pcm.length < pcmLength) {
                    pcm = new byte[pcmLength];
                }
                Util.shortsToBytes(samples.getBuffer(), 0, samples.getBufferLength(), pcm, 0);
                pcmOffset = 0;
            } catch (DecoderException e) {
                throw new IOException("mp3 frame decode failed", e);
            } finally {
                // Runs in finally so the bitstream moves past this frame even when decoding fails.
                // Clearing frame makes the next round read a new header.
                bitstream.closeFrame();
                frame = null;
            }
        }
        int count = Math.min(length, pcmLength);
        Util.copyBytes(pcm, pcmOffset, count, buffer, offset);
        pcmOffset += count;
        pcmLength -= count;
        return count;
    }

    private long nativeSkip(int handle, long byteCount) throws IOException {
        long skipped = 0;
        // Skips by reading and closing frame headers without decoding them, adding each frame's
        // duration truncated to whole milliseconds. It stops early at end of stream and discards
        // any PCM not yet handed out.
        while (skipped < byteCount) {
            if (frame == null && (frame = nextFrame()) == null) {
                break;
            }
            skipped += (long) frame.ms_per_frame();
            bitstream.closeFrame();
            frame = null;
        }
        pcmLength = 0;
        return skipped;
    }

    private Header nextFrame() throws IOException {
        try {
            // readFrame returns null at end of stream, which callers treat as no more frames.
            // Stream errors become IOException.
            return bitstream.readFrame();
        } catch (BitstreamException e) {
            throw new IOException("mp3 stream unreadable", e);
        }
    }
    
    /**
     * Filled by nativeStart, which sets only sampleRate, channels, bitrate and duration. The other
     * fields keep 0.
     */
    public static final class DecodeInfo {
        private int sampleRate;  // 采样频率
        private int channels; //通道数
        private int format;
        private int frameSize;
        private int blockAlign;
        private int frameCount;
        private int bitrate; //码率
        private int duration; //持续时间
        private int bufferSize;
        private int flags;

        public int getSampleRate() {
            return sampleRate;
        }

        public int getChannels() {
            return channels;
        }

        public int getFormat() {
            return format;
        }

        public int getFrameSize() {
            return frameSize;
        }

        public int getBlockAlign() {
            return blockAlign;
        }

        public int getFrameCount() {
            return frameCount;
        }

        public int getFlags() {
            return flags;
        }
    }
}
