// Stand-in for the car's head unit at the other end of the USB accessory link (line display).
package standin.headunit;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the car's head unit, the other end of the USB accessory link that
 * com.belnenex.linedisplay.client.KeepAliveService talks to. It sends its version and screen size
 * and reports each message it receives (video sizes, frame types and sizes).
 *
 * Messages, as unnamed.StreamTransport frames them: int id, int content length (little-endian),
 * then the content. Ids: 1 version (int), 2 screen size (int w, int h) to the phone; 3 video size
 * (int w, int h) and 512/513/514 frames (codec config, key frame, other) from the phone.
 */
public class HeadUnit {

    public static final int MSG_VERSION = 1;
    public static final int MSG_SCREEN_SIZE = 2;
    public static final int MSG_VIDEO_SIZE = 3;

    private final DataInputStream in;
    private final OutputStream out;
    private final PrintStream report;
    private final List<String> received = new ArrayList<>();

    public HeadUnit(InputStream in, OutputStream out, PrintStream report) {
        this.in = new DataInputStream(in);
        this.out = out;
        this.report = report;
    }

    /**
     * Sends the version and the screen size, then reports what arrives until the stream ends.
     */
    public void start(int version, int width, int height) throws IOException {
        send(MSG_VERSION, version);
        send(MSG_SCREEN_SIZE, width, height);
        new Thread(this::readLoop, "HeadUnit").start();
    }

    public synchronized void send(int what, int... values) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(8 + 4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(what).putInt(4 * values.length);
        for (int value : values) {
            buffer.putInt(value);
        }
        out.write(buffer.array());
        out.flush();
    }

    /**
     * The report lines so far, e.g. "video size 1920x864" or "frame type 513 size 4096".
     */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void readLoop() {
        byte[] header = new byte[8];
        try {
            while (true) {
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int what = h.getInt();
                int len = h.getInt();
                byte[] content = new byte[len];
                in.readFully(content);
                ByteBuffer c = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);
                String line;
                if (what == MSG_VIDEO_SIZE) {
                    line = "video size " + c.getInt() + "x" + c.getInt();
                } else if (what >= 512 && what <= 514) {
                    line = "frame type " + what + " size " + len;
                } else {
                    line = "message " + what + " size " + len;
                }
                report(line);
            }
        } catch (EOFException e) {
            report("closed");
        } catch (IOException e) {
            report("error " + e);
        }
    }

    private void report(String line) {
        report.println("[head unit] " + line);
        synchronized (received) {
            received.add(line);
        }
    }
}
