// Stand-in for the car's screen receiver (RX), the device the com.belnenex.api SDK talks to.
package standin.receiver;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for the car's screen receiver (RX), the device the app's com.belnenex.api SDK talks
 * to. Plain Java, started in-process by the tests and the start command with
 * start(name, password, ip); each receiver listens on its own loopback address, on the
 * control port 8121 and the host port 25123. One UDP responder on the discovery address (the
 * property belnenex.broadcast.ip, 127.0.0.1 when unset), port 48689, answers for every receiver.
 * <p>
 * Wire format (the SDK's): blocks of CRLF-ended lines closed by an empty line; the first line is
 * the command, the others key=value with URL-encoded values. On the host port each line is a JSON
 * object. Every message received is printed as one readable line and kept for received().
 */
public class ReceiverStandIn {
    public static final String PROPERTY_BROADCAST_IP = "belnenex.broadcast.ip";
    public static final int CONTROL_PORT = 8121;
    public static final int HOST_PORT = 25123;
    public static final int DISCOVERY_PORT = 48689;
    private static final String FIND_COMMAND = "FindECloudBox";
    private static final String REPLY_COMMAND = "ECloudBox516Pro";
    private static final String ENTER = "\r\n";
    private static final int KEY_PIC_MODE = 705;
    /**
     * A heartbeat reply asks for the client's info every this many beats.
     */
    private static final int REPORT_INFO_EVERY = 20;
    private static final Pattern CARBEAT = Pattern.compile("\"carbeat\"\\s*:\\s*(\\d+)");

    private static final List<ReceiverStandIn> RUNNING = new ArrayList<>();
    private static Discovery sDiscovery;

    private final String name;
    private final String password;
    private final String ip;
    private final ServerSocket control;
    private final ServerSocket host;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<>());
    private final byte[] appList;
    private volatile boolean running = true;
    private volatile Socket client;
    private volatile boolean authorized;
    private volatile String clientName;
    private volatile int picMode = 1;
    private volatile int volume = 15;
    private volatile String startedApp;
    private volatile int appListCut = -1;
    private volatile boolean reportInfoWanted;
    private final Queue<String> oddReplies = new ConcurrentLinkedQueue<>();

    private ReceiverStandIn(String name, String password, String ip) throws IOException {
        this.name = name;
        this.password = password == null ? "" : password;
        this.ip = ip;
        control = listen(ip, CONTROL_PORT);
        try {
            host = listen(ip, HOST_PORT);
        } catch (IOException e) {
            control.close();
            throw e;
        }
        // The app list is these five fixed entries with drawn colour-square icons, unlike a real
        // receiver, which reports the apps it actually has.
        appList = buildAppList(new String[][]{
                {"Navigation", "com.car.navigation", "2.1", "21"},
                {"Music", "com.car.music", "1.0.3", "103"},
                {"Radio", "com.car.radio", "3.0", "300"},
                {"Video", "com.car.video", "1.2", "12"},
                {"Settings", "com.car.settings", "1.0", "1"}});
    }

    /**
     * Starts one receiver; an empty or null password means none.
     */
    public static ReceiverStandIn start(String name, String password, String ip) throws IOException {
        ReceiverStandIn rx = new ReceiverStandIn(name, password, ip);
        synchronized (RUNNING) {
            String discoveryIp = System.getProperty(PROPERTY_BROADCAST_IP, "127.0.0.1");
            try {
                if (sDiscovery == null || !sDiscovery.address.equals(discoveryIp)) {
                    if (sDiscovery != null) {
                        sDiscovery.close();
                    }
                    sDiscovery = new Discovery(discoveryIp);
                }
            } catch (IOException e) {
                rx.closeSockets();
                throw e;
            }
            RUNNING.add(rx);
        }
        rx.thread("control", () -> rx.acceptLoop(rx.control, false));
        rx.thread("host", () -> rx.acceptLoop(rx.host, true));
        CastSink.start(ip);
        rx.log("listening on " + ip + ":" + CONTROL_PORT + "/" + HOST_PORT
                + (rx.password.isEmpty() ? "" : " with password"));
        return rx;
    }

    public void stop() {
        running = false;
        closeSockets();
        synchronized (RUNNING) {
            RUNNING.remove(this);
            if (RUNNING.isEmpty()) {
                if (sDiscovery != null) {
                    sDiscovery.close();
                    sDiscovery = null;
                }
                CastSink.stop();
            }
        }
    }

    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public String name() {
        return name;
    }

    public String ip() {
        return ip;
    }

    public int picMode() {
        return picMode;
    }

    public int volume() {
        return volume;
    }

    /**
     * Name the connected client said hello with; null when none is connected.
     */
    public String clientName() {
        return clientName;
    }

    public boolean hasClient() {
        return client != null;
    }

    public String startedApp() {
        return startedApp;
    }

    /**
     * The next heartbeat reply asks the client for its info.
     */
    public void requestReportInfo() {
        reportInfoWanted = true;
    }

    /**
     * Each of the next heartbeat replies ends with one of these lines, as they come.
     */
    public void addOddReplies(String... lines) {
        oddReplies.addAll(Arrays.asList(lines));
    }

    /**
     * Answers the app list cut to that many bytes (a broken list); -1 answers it whole.
     */
    public void cutAppList(int length) {
        appListCut = length;
    }

    private static ServerSocket listen(String ip, int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        try {
            server.bind(new InetSocketAddress(InetAddress.getByName(ip), port));
        } catch (IOException e) {
            server.close();
            throw e;
        }
        return server;
    }

    private void thread(String what, Runnable r) {
        Thread t = new Thread(r, "standin-" + name + "-" + what);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop(ServerSocket server, boolean isHost) {
        while (running) {
            try {
                Socket socket = server.accept();
                sockets.add(socket);
                thread(isHost ? "host-conn" : "conn", () -> serve(socket, isHost));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket, boolean isHost) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            OutputStream out = socket.getOutputStream();
            List<String> block = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    block.add(line);
                    continue;
                }
                if (block.isEmpty()) {
                    continue;
                }
                String reply = isHost ? onHost(block) : onControl(socket, block);
                if (reply != null) {
                    out.write(reply.getBytes("UTF-8"));
                    out.flush();
                }
                block = new ArrayList<>();
            }
        } catch (IOException e) {
            // closed
        } finally {
            if (client == socket) {
                client = null;
                clientName = null;
                log("client gone");
            }
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
            sockets.remove(socket);
        }
    }

    private String onControl(Socket socket, List<String> block) throws IOException {
        String command = block.get(0);
        log(readable(block));
        if (command.equals("Connect")) {
            client = socket;
            clientName = null;
            authorized = password.isEmpty();
            return block("ConnectReply", "name", name, "password", password.isEmpty() ? "no" : "yes",
                    "pro", "yes", "tv", "no", "benqLTV", "no", "webPort", "8000");
        }
        if (command.equals("AuthPassword")) {
            authorized = password.equalsIgnoreCase(value(block, "password"));
            return block("AuthPasswordReply", "result", authorized ? "ok" : "fail");
        }
        if (command.equals("disconnect")) {
            if (client == socket) {
                client = null;
                clientName = null;
            }
            socket.close();
            return null;
        }
        if (!authorized || client != socket) {
            log("ignored, client not admitted: " + command);
            return null;
        }
        switch (command) {
            case "Hello":
                clientName = value(block, "clientName");
                return null;
            case "Key":
                if (Integer.parseInt(value(block, "code")) == KEY_PIC_MODE) {
                    picMode = picMode % 3 + 1;
                    log("picture mode " + picMode);
                }
                return null;
            case "Volume":
                // The volume is only stored for volume() and logged, with no sound level changed,
                // unlike a real receiver, which sets its output volume.
                volume = Integer.parseInt(value(block, "volume"));
                log("volume " + volume);
                return null;
            case "GetAppList":
                byte[] data = appListCut < 0 ? appList
                        : java.util.Arrays.copyOf(appList, Math.min(appListCut, appList.length));
                return block("AppListReply", "data", Base64.getEncoder().encodeToString(data));
            case "StartApp":
                // The package name is only recorded and logged, and nothing is launched, unlike a
                // real receiver, which starts that app.
                startedApp = value(block, "package");
                log("started app " + startedApp);
                return null;
            case "TVMirrorStart":
                MirrorStreamer.start(socket.getInetAddress().getHostAddress(), String.join(ENTER, block));
                return null;
            case "TVMirrorStop":
                MirrorStreamer.stop();
                return null;
            default:
                return null;
        }
    }

    private String onHost(List<String> block) {
        StringBuilder reply = new StringBuilder();
        for (String line : block) {
            Matcher m = CARBEAT.matcher(line);
            if (!m.find()) {
                log("host " + line);
                continue;
            }
            int beat = Integer.parseInt(m.group(1));
            log("host " + line);
            reply.append("{\"replyCarbeat\":").append(beat).append(",\"carPicMode\":").append(picMode)
                    .append('}').append(ENTER);
            if (reportInfoWanted || beat % REPORT_INFO_EVERY == 0) {
                reportInfoWanted = false;
                reply.append("{\"reportInfo\":1}").append(ENTER);
            }
        }
        String odd = reply.length() == 0 ? null : oddReplies.poll();
        if (odd != null) {
            reply.append(odd).append(ENTER);
        }
        return reply.length() == 0 ? null : reply.append(ENTER).toString();
    }

    private void log(String line) {
        received.add(line);
        System.out.println("[RX " + name + "] " + line);
    }

    private void closeSockets() {
        try {
            control.close();
        } catch (IOException e) {
            // ignore
        }
        try {
            host.close();
        } catch (IOException e) {
            // ignore
        }
        synchronized (sockets) {
            for (Socket s : sockets) {
                try {
                    s.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * "Key code=705", "TVMirrorStop 1": command and lines, values decoded.
     */
    private static String readable(List<String> block) {
        StringBuilder sb = new StringBuilder(block.get(0));
        for (int i = 1; i < block.size(); i++) {
            String line = block.get(i);
            int eq = line.indexOf('=');
            sb.append(' ').append(eq > 0 ? line.substring(0, eq + 1) + decode(line.substring(eq + 1)) : line);
        }
        return sb.toString();
    }

    private static String value(List<String> block, String key) {
        for (int i = 1; i < block.size(); i++) {
            String line = block.get(i);
            if (line.startsWith(key + "=")) {
                return decode(line.substring(key.length() + 1));
            }
        }
        return "";
    }

    private static String block(String command, String... keyValues) {
        StringBuilder sb = new StringBuilder(command).append(ENTER);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            sb.append(keyValues[i]).append('=').append(encode(keyValues[i + 1])).append(ENTER);
        }
        return sb.append(ENTER).toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * The list as the phone reads it: total length, then per app name, package, version name,
     * version code and PNG icon, each as a length and its bytes; numbers little-endian.
     */
    private static byte[] buildAppList(String[][] apps) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] colors = {0x2E7D32, 0x1565C0, 0xC62828, 0x6A1B9A, 0x455A64};
        for (int i = 0; i < apps.length; i++) {
            field(body, apps[i][0].getBytes("UTF-8"));
            field(body, apps[i][1].getBytes("UTF-8"));
            field(body, apps[i][2].getBytes("UTF-8"));
            field(body, le(Integer.parseInt(apps[i][3])));
            field(body, png(colors[i % colors.length]));
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(le(body.size() + 4));
        body.writeTo(all);
        return all.toByteArray();
    }

    private static void field(ByteArrayOutputStream out, byte[] data) throws IOException {
        out.write(le(data.length));
        out.write(data);
    }

    private static byte[] le(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    /**
     * A 24x24 PNG: a square of the colour with a white frame.
     */
    private static byte[] png(int rgb) throws IOException {
        int size = 24;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                boolean frame = x < 2 || y < 2 || x >= size - 2 || y >= size - 2;
                image.setRGB(x, y, frame ? 0xFFFFFF : rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /**
     * Answers each discovery request once per running receiver, with its name and address.
     */
    private static final class Discovery {
        final String address;
        private final DatagramSocket socket;

        Discovery(String address) throws IOException {
            this.address = address;
            // no address reuse: a second responder on the same address must fail, not share it
            socket = new DatagramSocket(null);
            try {
                socket.bind(new InetSocketAddress(InetAddress.getByName(address), DISCOVERY_PORT));
            } catch (IOException e) {
                socket.close();
                throw e;
            }
            Thread t = new Thread(this::loop, "standin-discovery");
            t.setDaemon(true);
            t.start();
            System.out.println("[RX] discovery on " + address + ":" + DISCOVERY_PORT);
        }

        private void loop() {
            byte[] buf = new byte[1500];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);
                    String request = new String(packet.getData(), 0, packet.getLength(), "UTF-8").trim();
                    if (!FIND_COMMAND.equals(request)) {
                        continue;
                    }
                    List<ReceiverStandIn> receivers;
                    synchronized (RUNNING) {
                        receivers = new ArrayList<>(RUNNING);
                    }
                    for (ReceiverStandIn rx : receivers) {
                        rx.log("discovery from " + packet.getAddress().getHostAddress());
                        byte[] reply = block(REPLY_COMMAND, "name", rx.name, "ip", rx.ip,
                                "port", String.valueOf(CONTROL_PORT), "hostPort", String.valueOf(HOST_PORT))
                                .getBytes("UTF-8");
                        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // closed, or one bad packet
                }
            }
        }

        void close() {
            socket.close();
        }
    }
}
