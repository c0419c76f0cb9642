// Stand-in for the receiver's screen streamer (car to phone), part of the receiver stand-in.
package standin.receiver;

import com.belnenex.mirror.MirrorConstants;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the receiver's screen streamer (the car screen's side of "car to phone"). On
 * TVMirrorStart it connects to the phone's control port and sends its screen size
 * (HEADER_TYPE_STARTMIRROR), then connects to the stream port and sends parameter sets
 * (HEADER_TYPE_SPS_PPS) and a steady run of frames it makes itself (HEADER_TYPE_RAW_H264) at
 * MirrorConstants.VIDEO_FRAME_PER_SECOND. Every message is a 4-byte type, a 4-byte length and the
 * bytes, big-endian. TVMirrorStop sends HEADER_TYPE_STOPMIRROR and closes both links.
 * The frames are Annex-B NAL units with made-up picture bytes, not a decodable picture.
 */
public final class MirrorStreamer {
    public static final int SCREEN_WIDTH = 1280;
    public static final int SCREEN_HEIGHT = 720;
    private static final int CONNECT_TIMEOUT = 3000;
    private static final byte[] START_CODE = {0, 0, 0, 1};

    private static Streamer sCurrent;

    private MirrorStreamer() {
    }

    /**
     * message is the raw TVMirrorStart text: the command line, the stream port, the control port.
     */
    public static synchronized void start(String phoneHost, String message) {
        stop();
        String[] lines = message.trim().split("\\r?\\n");
        if (lines.length < 3) {
            System.out.println("[receiver] TVMirrorStart without ports: " + message.trim());
            return;
        }
        int videoPort = Integer.parseInt(lines[1].trim());
        int rtspPort = Integer.parseInt(lines[2].trim());
        System.out.println("[receiver] TVMirrorStart to " + phoneHost + " video " + videoPort + " control " + rtspPort);
        sCurrent = new Streamer(phoneHost, videoPort, rtspPort);
        sCurrent.start();
    }

    public static synchronized void stop() {
        if (sCurrent != null) {
            System.out.println("[receiver] TVMirrorStop");
            sCurrent.finish();
            sCurrent = null;
        }
    }

    private static final class Streamer extends Thread {
        private final String mHost;
        private final int mVideoPort;
        private final int mRtspPort;
        private volatile boolean mRunning = true;
        private Socket mControl;
        private Socket mStream;
        private DataOutputStream mControlOut;

        Streamer(String host, int videoPort, int rtspPort) {
            super("standin-mirror-streamer");
            setDaemon(true);
            mHost = host;
            mVideoPort = videoPort;
            mRtspPort = rtspPort;
        }

        @Override
        public void run() {
            try {
                Socket control = connect(mRtspPort);
                DataOutputStream controlOut = new DataOutputStream(control.getOutputStream());
                synchronized (this) {
                    mControl = control;
                    mControlOut = controlOut;
                    if (!mRunning) {
                        return;
                    }
                    byte[] size = new byte[8];
                    putInt(size, 0, SCREEN_WIDTH);
                    putInt(size, 4, SCREEN_HEIGHT);
                    write(controlOut, MirrorConstants.HEADER_TYPE_STARTMIRROR, size);
                }
                Socket stream = connect(mVideoPort);
                synchronized (this) {
                    mStream = stream;
                    if (!mRunning) {
                        return;
                    }
                }
                DataOutputStream out = new DataOutputStream(stream.getOutputStream());
                write(out, MirrorConstants.HEADER_TYPE_SPS_PPS, parameterSets());
                long period = 1000 / MirrorConstants.VIDEO_FRAME_PER_SECOND;
                for (int n = 0; mRunning; n++) {
                    write(out, MirrorConstants.HEADER_TYPE_RAW_H264, frame(n));
                    Thread.sleep(period);
                }
            } catch (IOException e) {
                if (mRunning) {
                    System.out.println("[receiver] mirror stream ended: " + e.getMessage());
                }
            } catch (InterruptedException e) {
                // finished
            } finally {
                finish();
            }
        }

        private Socket connect(int port) throws IOException {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(mHost, port), CONNECT_TIMEOUT);
            socket.setTcpNoDelay(true);
            return socket;
        }

        synchronized void finish() {
            if (!mRunning && mControl == null && mStream == null) {
                return;
            }
            mRunning = false;
            interrupt();
            if (mControlOut != null) {
                try {
                    write(mControlOut, MirrorConstants.HEADER_TYPE_STOPMIRROR, new byte[0]);
                } catch (IOException e) {
                    // the phone has gone already
                }
            }
            close(mStream);
            close(mControl);
            mStream = null;
            mControl = null;
            mControlOut = null;
        }

        private static void write(DataOutputStream out, int type, byte[] data) throws IOException {
            synchronized (out) {
                out.writeInt(type);
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            }
        }

        private static void close(Socket socket) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // closed
                }
            }
        }
    }

    /**
     * An SPS NAL (type 7, baseline profile, level 3.1) and a PPS NAL (type 8), each after a start
     * code.
     */
    private static byte[] parameterSets() {
        byte[] sps = {0x67, 0x42, (byte) 0xC0, 0x1F};
        byte[] pps = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
        byte[] out = new byte[2 * START_CODE.length + sps.length + pps.length];
        System.arraycopy(START_CODE, 0, out, 0, 4);
        System.arraycopy(sps, 0, out, 4, sps.length);
        System.arraycopy(START_CODE, 0, out, 4 + sps.length, 4);
        System.arraycopy(pps, 0, out, 8 + sps.length, pps.length);
        return out;
    }

    /**
     * Frame n: an IDR slice (type 5) every VIDEO_FRAME_PER_SECOND frames, else a non-IDR slice
     * (type 1), holding the frame number and a row of picture bytes that moves with n.
     */
    private static byte[] frame(int n) {
        byte[] out = new byte[START_CODE.length + 1 + 4 + 256];
        System.arraycopy(START_CODE, 0, out, 0, 4);
        out[4] = (byte) (n % MirrorConstants.VIDEO_FRAME_PER_SECOND == 0 ? 0x65 : 0x41);
        putInt(out, 5, n);
        for (int i = 9; i < out.length; i++) {
            out[i] = (byte) ((i + n) * 255 / SCREEN_WIDTH);
        }
        return out;
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
