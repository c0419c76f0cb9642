package unnamed;

/**
 * Callback for connection lifecycle events and for delivering sent packets.
 */
public interface ClientCallback {

	void connect();

	void send(VideoFrameListener packet);

	void disconnect();

	void release();
}
