/*
 * Keeps a scaled read position and the last input frame across calls. ReSamplePcm steps that
 * position through each buffer, interpolates one output frame per step, then rebases the position
 * for the next buffer. AudioReSampleInit must run first, and after ReSampleDestroy every call
 * returns 0 until it runs again.
 */
package com.belnenex.mirror;

/**
 * Resamples 16-bit little-endian stereo PCM between two rates by linear interpolation. The
 * position between calls is kept, so consecutive buffers join without gaps: 480 frames at 48 kHz
 * give 441 frames at 44.1 kHz each call.
 */
public class MirrorAudioReSample {

    private static final int CHANNELS = 2;
    private static final int FRAME_BYTES = 2 * CHANNELS;

    private int mFromRate;
    private int mToRate;
    /**
     * Position of the next output frame in input frames, scaled by mToRate; -mToRate..0 lies
     * between the previous buffer's last frame and this buffer's first.
     */
    private long mPos;
    private final short[] mLast = new short[CHANNELS];

    public void AudioReSampleInit(int fromRate, int toRate) {
        mFromRate = fromRate;
        mToRate = toRate;
        mPos = 0;
        mLast[0] = mLast[1] = 0;
    }

    /**
     * @return the count of bytes written to out
     */
    public int ReSamplePcm(byte[] in, int len, byte[] out) {
        int frames = len / FRAME_BYTES;
        // Before init or after destroy mToRate is 0. A buffer shorter than one frame also returns
        // at once and leaves the state as it was.
        if (mToRate <= 0 || frames == 0) {
            return 0;
        }
        int outLen = 0;
        long end = (long) (frames - 1) * mToRate;
        while (mPos <= end && outLen + FRAME_BYTES <= out.length) {
            // floorDiv maps the positions -mToRate..-1 to idx -1, which stands for the previous
            // buffer's last frame.
            long idx = Math.floorDiv(mPos, mToRate);
            long frac = mPos - idx * mToRate;
            for (int c = 0; c < CHANNELS; c++) {
                int s0 = idx < 0 ? mLast[c] : sample(in, (int) idx, c);
                // With frac 0, frame idx+1 is never read, so the last step (mPos == end) stays
                // inside the buffer.
                int s1 = frac == 0 ? s0 : sample(in, (int) idx + 1, c);
                // Example for 48 kHz to 44.1 kHz: mPos 48000 gives idx 1 and frac 3900, so v is s0
                // plus 3900/44100 of the step towards frame 2.
                int v = (int) (s0 + (s1 - s0) * frac / mToRate);
                out[outLen++] = (byte) v;
                out[outLen++] = (byte) (v >> 8);
            }
            mPos += mFromRate;
        }
        for (int c = 0; c < CHANNELS; c++) {
            mLast[c] = (short) sample(in, frames - 1, c);
        }
        // Rebases by the frames consumed. In the 480-frame example the position ends at 441 ×
        // 48000 − 480 × 44100 = 0.
        mPos -= (long) frames * mToRate;
        return outLen;
    }

    public void ReSampleDestroy() {
        mFromRate = mToRate = 0;
        mPos = 0;
    }

    private static int sample(byte[] in, int frame, int channel) {
        int ofs = frame * FRAME_BYTES + channel * 2;
        // The low byte is masked so its sign does not spread. The high byte carries the sample's
        // sign.
        return (short) ((in[ofs + 1] << 8) | (in[ofs] & 0xFF));
    }
}
