/*
 * Chooses a decoder from a file extension. A wav file gets a WavDecoder, which reads PCM straight
 * from the stream. aac, mp3 and m4a get a SoundNativeDecoder, built with a decoder name string and
 * with path, a dot and the extension joined into one string. Matching ignores case, and any other
 * extension is logged and rejected with UnknownDecoderException. With the SoundNativeDecoder
 * shown, only the MP3 names resolve, so aac and m4a requests fail in that constructor instead.
 */
package com.alnoto.nemo.decoder;

import com.alnoto.nemo.io.exception.UnknownDecoderException;
import com.alnoto.nemo.util.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * 查找对应音频文件类型的解码器 从而返回一个解码器实例
 *
 */
public class SoundDecoderFactory {
    /**
     * Decoder names are plain strings built from these parts, so FFMPEG_OPENCORE_M4A is
     * FFmpeg/opencore/m4a. They are compared with equals, so their spelling must match exactly.
     */
    public static final String FFMPEG = "FFmpeg";
    public static final String OPENCORE = "OpenCORE";
    public static final String FFMPEG_MP3 = FFMPEG + "/mp3";
    public static final String FFMPEG_APE = FFMPEG + "/ape";
    public static final String FFMPEG_M4A = FFMPEG + "/m4a";
    public static final String FFMPEG_OPENCORE_M4A = FFMPEG + "/opencore"
            + "/m4a";
    public static final String OPENCORE_MP3 = OPENCORE + "-MP3";
    public static final String LIBMAD_MP3 = "LibMad-MP3";
    public static final String ANDLESS_APE = "Andless" + "/ape";
    public static final String AAC_DECODER = OPENCORE;
    public static final String M4A_DECODER = FFMPEG_OPENCORE_M4A;
    public static final String APE_DECODER = ANDLESS_APE;
    public static final String MP3_DECODER = LIBMAD_MP3;

    /**
     * type must be non-null, since equalsIgnoreCase is called on it before any check.
     */
    public static BaseDecoder createDecoder(String path, String type,
            InputStream stream) throws IOException {

        if (type.equalsIgnoreCase("wav")) { // wav 文件直接读取PCM数据
            return new WavDecoder(stream);
        }
        
        if (type.equalsIgnoreCase("aac")) { // 使用OpenCORE 解码 aac 文件
            return new SoundNativeDecoder(path + "." + type, stream,
                    SoundDecoderFactory.OPENCORE);
        }
        if (type.equalsIgnoreCase("mp3")) { // 使用LibMad 解码 mp3 文件
            return new SoundNativeDecoder(path + "." + type, stream,
                    SoundDecoderFactory.LIBMAD_MP3);
        }
        if (type.equalsIgnoreCase("m4a")) {
            return new SoundNativeDecoder(path + "." + type, stream,
                    SoundDecoderFactory.FFMPEG_OPENCORE_M4A);
        } else {// type不支持
            Logger.error("SoundDecoderFactory", "extention:" + type
                    + " not supportted now");
            throw new UnknownDecoderException(
                    type);
        }
    }
}
