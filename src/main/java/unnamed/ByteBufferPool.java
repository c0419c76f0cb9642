/*
 * Hands out heap ByteBuffers and caps how many exist at bufferCount. acquire takes back a released
 * buffer and grows it if needed, allocates a new one while under the cap, or otherwise waits on
 * the pool's monitor until release returns one and calls notifyAll. Capacities start at
 * defaultSize and double, up to maxSize.
 */
package unnamed;

import java.nio.ByteBuffer;

final class ByteBufferPool {
    private final ByteBuffer[] buffers;
    private final int defaultSize;
    private int allocatedCount;
    private int freeCount;
    private final int maxSize;

    public ByteBufferPool(int size, int maxSize, int bufferCount) {
        defaultSize = size;
        this.maxSize = maxSize;
        buffers = new ByteBuffer[bufferCount];
    }

    /**
     * Doubles size until it covers requestedSize, then caps the result at maxSize. For size 1024,
     * a request of 3000 and a max of 8192, this returns 4096; with a max of 3500 it returns 3500;
     * a request above the max throws. size must be positive for the loop to end.
     */
    private int computeCapacity(int size, int requestedSize) {
        while (size < requestedSize) {
            size *= 2;
        }
        if (size > maxSize) {
            if (requestedSize > maxSize) {
                throw new IllegalArgumentException("Requested size " + requestedSize + " is larger than maximum buffer size "
                        + maxSize + ".");
            } else {
                return maxSize;
            }
        } else {
            return size;
        }
    }

    public ByteBuffer acquire(int size) {
        synchronized (this) {
            while (true) {
                // Free buffers are taken from the top of the array, which is the slot release
                // filled last.
                if (freeCount != 0) {
                    freeCount--;
                    return ensureCapacity(buffers[freeCount], size);
                } else if (allocatedCount < buffers.length) {
                    allocatedCount++;
                    return ByteBuffer.allocate(computeCapacity(defaultSize, size));
                } else {
                    try {
                        // An interrupt is caught, and the loop checks the pool again.
                        wait();
                    } catch (InterruptedException ignored) {

                    }
                }
            }
        }
    }

    /**
     * flip limits the copy to the bytes already written. The larger buffer is returned with its
     * position after the copied bytes, so the caller must use the returned buffer.
     */
    public ByteBuffer ensureCapacity(ByteBuffer buffer, int size) {
        int capacity = buffer.capacity();
        if (capacity < size) {
            ByteBuffer larger = ByteBuffer.allocate(computeCapacity(capacity, size));
            buffer.flip();
            larger.put(buffer);
            return larger;
        }
        return buffer;
    }

    public void release(ByteBuffer buffer) {
        synchronized (this) {
            buffer.clear();
            // clear resets position and limit only. The buffer goes into slot freeCount for
            // acquire to reuse.
            buffers[freeCount++] = buffer;
            notifyAll();
        }
    }
}
