/*
 * Bundles a DataInputStream, initially null, with a read position and an eight-byte scratch
 * buffer.
 */
package unnamed;

import java.io.DataInputStream;

class StreamReader {
    public DataInputStream input;
    public int readPos = 0;
    public byte[] buffer = new byte[8];
}
