/*
 * Scales 16-bit little-endian PCM samples by a gain and clamps them to plus or minus 32512.
 */
package unnamed;

public class PcmGainProcessor {
    public static int applyGain(byte[] input, int count, byte[] output, float gain) {
        int i;
        // Steps two bytes per sample, so count is in bytes.
        for (i = 0; i < count; i += 2) {
            int sample = readSample(input, i);
            // The compound assignment truncates the float product to int; at gain 2.0, sample
            // 20000 becomes 40000 and is clamped to 32512.
            sample *= gain;
            if (sample < MIN_SAMPLE) {
                sample = MIN_SAMPLE;
            } else if (sample > MAX_SAMPLE) {
                sample = MAX_SAMPLE;
            }
            output[i] = (byte) (sample & 0xFF);
            output[i + 1] = (byte) ((sample >> 8) & 0xFF);
        }
        return 0;
    }

    static final short MIN_SAMPLE = -32512;
    static final short MAX_SAMPLE = 32512;

    private static short readSample(byte[] buffer, int offset) {
        // The high byte keeps its sign, so bytes 0x00, 0xFF read as -256.
        int sample = (buffer[offset] & 0xFF) | (buffer[offset + 1] << 8);
        return (short) sample;
    }
}
