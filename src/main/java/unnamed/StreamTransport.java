package unnamed;

import android.content.Context;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Carries messages over a byte stream that a subclass reads, writes and closes. Each message is an
 * eight-byte little-endian header, the message id and the content length, followed by the
 * content. A reader thread splits the stream into messages and hands each to the callback; errors
 * go to the MessageSink.
 */
public abstract class StreamTransport {

    private static final int HEADER_SIZE = 8;
    private static final int MAX_CONTENT_SIZE = 8 * 1024 * 1024;

    public interface Callback {
        /**
         * Runs on the reader thread. content holds the message from position 0 to its limit and is
         * reused after the call returns.
         */
        void onMessageReceived(int what, ByteBuffer content);

        /**
         * Runs once on the reader thread when the stream ends or fails.
         */
        void onClosed();
    }

    protected final Context context;
    protected final MessageSink sink;
    private final int bufferSize;
    private final ByteBufferPool bufferPool;
    private final byte[] readBuffer;
    private Callback callback;
    private final Object writeLock = new Object();
    private ReaderThread readerThread;
    private volatile boolean closed;

    public StreamTransport(Context context, MessageSink sink, int bufferSize) {
        this.context = context;
        this.sink = sink;
        this.bufferSize = bufferSize;
        this.bufferPool = new ByteBufferPool(bufferSize, MAX_CONTENT_SIZE + HEADER_SIZE, 4);
        this.readBuffer = new byte[bufferSize];
    }

    protected abstract int read(byte[] buffer, int start, int len) throws IOException;

    protected abstract void write(byte[] buffer, int start, int len) throws IOException;

    protected abstract void close();

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public synchronized void startReading() {
        if (readerThread == null && !closed) {
            readerThread = new ReaderThread();
            readerThread.start();
        }
    }

    /**
     * Writes one message, in pieces of at most bufferSize bytes. Returns false when the transport
     * is closed or the write fails.
     */
    public boolean sendMessage(int what, byte[] content, int offset, int len) {
        if (len > MAX_CONTENT_SIZE) {
            sink.error("Message " + what + " of " + len + " bytes is too large.");
            return false;
        }
        ByteBuffer buffer = bufferPool.acquire(HEADER_SIZE + len);
        try {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(what);
            buffer.putInt(len);
            buffer.put(content, offset, len);
            synchronized (writeLock) {
                if (closed) {
                    return false;
                }
                int total = buffer.position();
                for (int pos = 0; pos < total; pos += bufferSize) {
                    write(buffer.array(), pos, Math.min(bufferSize, total - pos));
                }
            }
            return true;
        } catch (IOException e) {
            sink.error("Send failed: " + e.getMessage());
            return false;
        } finally {
            bufferPool.release(buffer);
        }
    }

    /**
     * Closes the stream, which ends the reader thread and any write in progress.
     */
    public void release() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        close();
    }

    // Fills len bytes; false when the stream ends first.
    private boolean readFully(byte[] buffer, int start, int len) throws IOException {
        while (len > 0) {
            int count = read(buffer, start, len);
            if (count < 0) {
                return false;
            }
            start += count;
            len -= count;
        }
        return true;
    }

    private void readMessages() throws IOException {
        ByteBuffer header = ByteBuffer.wrap(new byte[HEADER_SIZE]).order(ByteOrder.LITTLE_ENDIAN);
        while (!closed) {
            if (!readFully(header.array(), 0, HEADER_SIZE)) {
                sink.emit("Stream ended.");
                return;
            }
            int what = header.getInt(0);
            int len = header.getInt(4);
            if (len < 0 || len > MAX_CONTENT_SIZE) {
                sink.error("Bad message " + what + " with length " + len + ".");
                return;
            }
            ByteBuffer content = bufferPool.acquire(len);
            try {
                content.order(ByteOrder.LITTLE_ENDIAN);
                for (int left = len; left > 0; ) {
                    int count = Math.min(left, bufferSize);
                    if (!readFully(readBuffer, 0, count)) {
                        sink.error("Stream ended inside message " + what + ".");
                        return;
                    }
                    content.put(readBuffer, 0, count);
                    left -= count;
                }
                content.flip();
                Callback cb = callback;
                if (cb != null) {
                    cb.onMessageReceived(what, content);
                }
            } finally {
                bufferPool.release(content);
            }
        }
    }

    class ReaderThread extends Thread {
        @Override
        public void run() {
            try {
                readMessages();
            } catch (IOException e) {
                if (!closed) {
                    sink.error("Read failed: " + e.getMessage());
                }
            } catch (RuntimeException e) {
                sink.error("Message handling failed: " + e);
            } finally {
                release();
                Callback cb = callback;
                if (cb != null) {
                    cb.onClosed();
                }
            }
        }
    }
}
