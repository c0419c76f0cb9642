package com.belnenex.mirror;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * AAC-LC encoder for 44.1 kHz 16-bit stereo PCM through MediaCodec. Each encoded frame is handed
 * out with a 7-byte ADTS header, so the receiver can decode it without other set-up.
 */
public class AndroidMirrorAACEncoder {

    private static final String TAG = "MirrorAACEncoder";
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 2;
    private static final int BIT_RATE = 128000;
    /**
     * ADTS sampling frequency index of 44100 Hz.
     */
    private static final int FREQ_INDEX = 4;
    private static final long TIMEOUT_US = 10000;

    private MediaCodec mCodec;
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
    private long mSamples;

    public AndroidMirrorAACEncoder() {
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);
            mCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mCodec.start();
        } catch (Exception e) {
            Log.e(TAG, "AAC encoder init failed: " + e);
            mCodec = null;
        }
    }

    /**
     * Queues len bytes of PCM and takes at most one encoded frame out.
     *
     * @return the count of bytes written to out (ADTS header and frame), 0 when the codec has no
     * frame ready yet
     */
    public int EncodeFrame(byte[] pcm, int len, byte[] out) {
        if (mCodec == null) {
            return 0;
        }
        int inIndex = mCodec.dequeueInputBuffer(TIMEOUT_US);
        if (inIndex >= 0) {
            ByteBuffer inBuf = mCodec.getInputBuffer(inIndex);
            inBuf.clear();
            int n = Math.min(len, inBuf.remaining());
            inBuf.put(pcm, 0, n);
            mCodec.queueInputBuffer(inIndex, 0, n, mSamples * 1000000L / SAMPLE_RATE, 0);
            mSamples += n / (2 * CHANNELS);
        }
        while (true) {
            int outIndex = mCodec.dequeueOutputBuffer(mInfo, TIMEOUT_US);
            if (outIndex < 0) {
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    continue;
                }
                return 0;
            }
            ByteBuffer outBuf = mCodec.getOutputBuffer(outIndex);
            int size = mInfo.size;
            boolean config = (mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            if (config || size <= 0 || size + 7 > out.length) {
                mCodec.releaseOutputBuffer(outIndex, false);
                continue;
            }
            writeAdtsHeader(out, size + 7);
            outBuf.position(mInfo.offset);
            outBuf.limit(mInfo.offset + size);
            outBuf.get(out, 7, size);
            mCodec.releaseOutputBuffer(outIndex, false);
            return size + 7;
        }
    }

    private static void writeAdtsHeader(byte[] out, int frameLen) {
        int profile = 2; // AAC LC
        out[0] = (byte) 0xFF;
        out[1] = (byte) 0xF1;
        out[2] = (byte) (((profile - 1) << 6) + (FREQ_INDEX << 2) + (CHANNELS >> 2));
        out[3] = (byte) (((CHANNELS & 3) << 6) + (frameLen >> 11));
        out[4] = (byte) ((frameLen & 0x7FF) >> 3);
        out[5] = (byte) (((frameLen & 7) << 5) + 0x1F);
        out[6] = (byte) 0xFC;
    }

    /**
     * Stops and frees the codec; called by the encoder thread when it ends.
     */
    @Override
    public void finalize() {
        if (mCodec != null) {
            try {
                mCodec.stop();
            } catch (Exception e) {
                Log.e(TAG, "AAC encoder stop failed: " + e);
            }
            mCodec.release();
            mCodec = null;
        }
    }
}
