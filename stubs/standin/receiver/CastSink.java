// Stand-in for the receiver's end of the phone-to-car cast, part of the receiver stand-in.
package standin.receiver;

import static com.belnenex.mirror.MirrorConstants.HEADER_TYPE_RAW_H264;
import static com.belnenex.mirror.MirrorConstants.HEADER_TYPE_SPS_PPS;
import static com.belnenex.mirror.MirrorConstants.HEADER_TYPE_STARTMIRROR;
import static com.belnenex.mirror.MirrorConstants.HEADER_TYPE_STOPMIRROR;
import static com.belnenex.mirror.MirrorConstants.MIRROR_RTSP_PORT;
import static com.belnenex.mirror.MirrorConstants.MIRROR_STAREAM_H264_PORT;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the car receiver's end of a phone-to-car screen cast (the receiver device itself
 * cannot be had here). It accepts the cast stream on TCP port 51030 (MirrorConstants
 * MIRROR_STAREAM_H264_PORT): messages of a 4-byte big-endian type, a 4-byte big-endian length and
 * the payload, with the types 0x100 SPS/PPS, 0x101 H.264 frame, 0x102 start (width, height),
 * 0x103 stop. It takes the audio on UDP port 51040 (MIRROR_RTSP_PORT): a 12-byte RTP-style header
 * (sequence in bytes 2-3, timestamp in bytes 4-7) and an ADTS AAC frame. It prints what arrives
 * and keeps counts for the test.
 */
public class CastSink {

    private static final Map<Integer, AtomicInteger> counts = new ConcurrentHashMap<>();
    private static final Map<Integer, AtomicInteger> bytes = new ConcurrentHashMap<>();
    private static final AtomicInteger audioPackets = new AtomicInteger();
    private static final AtomicInteger audioBytes = new AtomicInteger();
    private static volatile int width;
    private static volatile int height;
    private static volatile int lastAudioSeq = -1;

    private static final List<ServerSocket> servers = new ArrayList<>();
    private static final List<DatagramSocket> audios = new ArrayList<>();

    /**
     * Listens on bindIp as well as on the addresses already started; the counts start from zero
     * when none was listening.
     */
    public static synchronized void start(String bindIp) {
        if (servers.isEmpty()) {
            counts.clear();
            bytes.clear();
            audioPackets.set(0);
            audioBytes.set(0);
            width = height = 0;
            lastAudioSeq = -1;
        }
        ServerSocket ss = null;
        try {
            InetAddress addr = InetAddress.getByName(bindIp);
            ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(addr, MIRROR_STAREAM_H264_PORT));
            DatagramSocket as = new DatagramSocket(new InetSocketAddress(addr, MIRROR_RTSP_PORT));
            servers.add(ss);
            audios.add(as);
            ServerSocket video = ss;
            Thread t = new Thread(() -> acceptLoop(video), "CastSink-video");
            t.setDaemon(true);
            t.start();
            Thread a = new Thread(() -> audioLoop(as), "CastSink-audio");
            a.setDaemon(true);
            a.start();
            System.out.println("[cast-sink] listening on " + bindIp + " video " + MIRROR_STAREAM_H264_PORT + "/tcp, audio " + MIRROR_RTSP_PORT + "/udp");
        } catch (IOException e) {
            System.out.println("[cast-sink] cannot listen on " + bindIp + ": " + e.getMessage());
            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static synchronized void stop() {
        for (ServerSocket ss : servers) {
            try {
                ss.close();
            } catch (IOException ignored) {
            }
        }
        for (DatagramSocket as : audios) {
            as.close();
        }
        servers.clear();
        audios.clear();
    }

    private static void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                System.out.println("[cast-sink] cast connection from " + s.getRemoteSocketAddress());
                Thread t = new Thread(() -> readStream(s), "CastSink-stream");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void readStream(Socket s) {
        try (Socket sock = s; DataInputStream in = new DataInputStream(sock.getInputStream())) {
            while (true) {
                int type = in.readInt();
                int len = in.readInt();
                if (len < 0 || len > 16 * 1024 * 1024) {
                    System.out.println("[cast-sink] bad message length " + len + ", closing");
                    return;
                }
                byte[] payload = new byte[len];
                in.readFully(payload);
                counts.computeIfAbsent(type, k -> new AtomicInteger()).incrementAndGet();
                bytes.computeIfAbsent(type, k -> new AtomicInteger()).addAndGet(len);
                // Frames and parameter sets are only counted and logged here, never decoded or
                // shown, unlike a real receiver, which displays the cast picture.
                switch (type) {
                    case HEADER_TYPE_STARTMIRROR:
                        width = ((payload[0] & 0xff) << 24) | ((payload[1] & 0xff) << 16) | ((payload[2] & 0xff) << 8) | (payload[3] & 0xff);
                        height = ((payload[4] & 0xff) << 24) | ((payload[5] & 0xff) << 16) | ((payload[6] & 0xff) << 8) | (payload[7] & 0xff);
                        System.out.println("[cast-sink] stream start " + width + "x" + height);
                        break;
                    case HEADER_TYPE_STOPMIRROR:
                        System.out.println("[cast-sink] stream stop; " + summary());
                        break;
                    default:
                        System.out.println("[cast-sink] " + typeName(type) + " #" + frameCount(type) + " " + len + " bytes");
                }
            }
        } catch (EOFException e) {
            System.out.println("[cast-sink] cast connection closed; " + summary());
        } catch (IOException e) {
            System.out.println("[cast-sink] cast connection lost: " + e.getMessage());
        }
    }

    private static void audioLoop(DatagramSocket socket) {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                return;
            }
            if (p.getLength() < 12) {
                continue;
            }
            int n = audioPackets.incrementAndGet();
            audioBytes.addAndGet(p.getLength() - 12);
            // Audio packets are only counted and their sequence number kept, never decoded or
            // played, unlike a real receiver, which plays the cast sound.
            lastAudioSeq = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
            if (n == 1 || n % 50 == 0) {
                System.out.println("[cast-sink] audio packet #" + n + " seq " + lastAudioSeq + " " + (p.getLength() - 12) + " bytes");
            }
        }
    }

    private static String typeName(int type) {
        switch (type) {
            case HEADER_TYPE_SPS_PPS: return "sps/pps";
            case HEADER_TYPE_RAW_H264: return "h264 frame";
            case HEADER_TYPE_STARTMIRROR: return "start";
            case HEADER_TYPE_STOPMIRROR: return "stop";
            default: return "type 0x" + Integer.toHexString(type);
        }
    }

    public static String summary() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, AtomicInteger> e : counts.entrySet()) {
            sb.append(typeName(e.getKey())).append(": ").append(e.getValue().get())
                    .append(" (").append(bytes.get(e.getKey()).get()).append(" bytes) ");
        }
        return sb.append("audio: ").append(audioPackets.get()).append(" (").append(audioBytes.get()).append(" bytes)").toString();
    }

    public static int frameCount(int type) {
        AtomicInteger c = counts.get(type);
        return c == null ? 0 : c.get();
    }

    public static int audioPacketCount() {
        return audioPackets.get();
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }
}
