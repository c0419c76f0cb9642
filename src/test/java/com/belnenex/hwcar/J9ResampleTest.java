/*
 * Feeds MirrorAudioReSample ten consecutive 10 ms stereo 16-bit buffers at 48 kHz. Every call must
 * return exactly 441 frames at 44.1 kHz, and a ramp that runs on across calls must come out
 * continuous.
 */
package com.belnenex.hwcar;

import static org.junit.Assert.assertEquals;

import com.belnenex.mirror.MirrorAudioReSample;

import org.junit.Test;

/**
 * The cast's media audio: 10 ms buffers at 48 kHz become 44.1 kHz without gaps at the joins.
 */
public class J9ResampleTest {

    @Test
    public void tenMsAt48kGive441FramesAndJoinSmoothly() {
        MirrorAudioReSample resample = new MirrorAudioReSample();
        resample.AudioReSampleInit(48000, 44100);
        byte[] in = new byte[1920];
        byte[] out = new byte[4096];
        int t = 0;
        int k = 0;
        for (int call = 0; call < 10; call++) {
            // a ramp on the left channel, its negative on the right
            for (int i = 0; i < 480; i++, t++) {
                in[4 * i] = (byte) t;
                in[4 * i + 1] = (byte) (t >> 8);
                in[4 * i + 2] = (byte) -t;
                in[4 * i + 3] = (byte) (-t >> 8);
            }
            // 441 frames times 4 bytes gives 1764 bytes per call.
            assertEquals(1764, resample.ReSamplePcm(in, in.length, out));
            for (int j = 0; j < 441; j++, k++) {
                int left = (short) ((out[4 * j + 1] << 8) | (out[4 * j] & 0xff));
                int right = (short) ((out[4 * j + 3] << 8) | (out[4 * j + 2] & 0xff));
                // output frame k lies at input frame k * 48000 / 44100
                assertEquals(k * 48000 / 44100, left, 1);
                assertEquals(-left, right, 1);
            }
        }
        resample.ReSampleDestroy();
    }
}
