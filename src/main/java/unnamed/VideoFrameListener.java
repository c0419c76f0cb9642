/*
 * Receives encoded video buffers with a type tag, plus output size changes.
 */
package unnamed;

public interface VideoFrameListener {
    public void onFrameVideoAvalible(byte[] data, int size, int type);

    public void onFrameVideoSizeChange(int width, int height);
}
