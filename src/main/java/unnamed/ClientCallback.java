package unnamed;

/**
 * Callback for connection lifecycle events and for setting the listener of encoded video frames.
 */
public interface ClientCallback {

	void connect();

	void setVideoFrameListener(VideoFrameListener listener);

	void disconnect();

	void release();
}
