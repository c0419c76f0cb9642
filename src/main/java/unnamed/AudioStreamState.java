/*
 * Holds the mutable state of one audio stream: a decode format, a resampler, an 81920-byte working
 * buffer with offset and position, and a listener.
 */
package unnamed;

/**
 * AudioStream 状态
 */
public class AudioStreamState {
    public boolean      enabled;    // 是否启用
    public String       tag;
    DecodeState         outputFormat;
    Resampler           resampler;
    byte[]              buffer;
    int                 offset;
    int                 position;
    StreamListener      listener;

    public AudioStreamState() {
        outputFormat = new DecodeState();
        resampler = new Resampler();
        offset = 0;
        tag = "";
        buffer = new byte[81920];
    }
}
