/*
 * Opens one TCP connection and carries writes and request-reply exchanges over it, with static
 * helpers that build and parse blocks. DeviceManager builds text with block, writes it with send
 * or request, and reads reply lines with values. Encoding the values keeps =, spaces and line
 * breaks inside a value from breaking the line format. send and request are synchronized on the
 * link, so another thread's write cannot fall between a request's write and its reply read.
 */
package com.belnenex.api;

import com.belnenex.api.utils.Consts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One TCP connection to the receiver and its wire format.
 * <p>
 * A message is a block of text lines, each ending in Consts.ENTER, closed by an empty line. The
 * first line names the command; the others are key=value pairs with URL-encoded values, e.g.
 * "Key\r\ncode=705\r\n\r\n". On the host port the lines are JSON objects instead. Raw texts
 * (sendMessage) already have this shape: "TVMirrorStop\r\n1\r\n\r\n".
 */
final class Link {
    private final Socket mSocket;
    private final BufferedReader mReader;
    private final OutputStream mOut;

    private Link(Socket socket) throws IOException {
        mSocket = socket;
        mReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        mOut = socket.getOutputStream();
    }

    /**
     * A failed connect closes the new socket before rethrowing, so none is left open. TCP_NODELAY
     * makes each small block leave at once rather than wait to be batched.
     */
    static Link open(String ip, int port, int timeoutMs) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, port), timeoutMs);
            socket.setTcpNoDelay(true);
            return new Link(socket);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /**
     * Builds a block from the command and key, value pairs.
     */
    static String block(String command, Object... keyValues) {
        StringBuilder sb = new StringBuilder(command).append(Consts.ENTER);
        // Elements are taken in pairs; an odd last element has no partner and is left out, e.g.
        // block("A", "k", 1, "x") yields A, k=1 and the closing empty line.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            // Only values are URL-encoded, so keys must not hold = or line breaks. String.valueOf
            // turns null into "null", and "a b=c" goes out as a+b%3Dc.
            sb.append(keyValues[i]).append('=').append(encode(String.valueOf(keyValues[i + 1])))
                    .append(Consts.ENTER);
        }
        return sb.append(Consts.ENTER).toString();
    }

    /**
     * The key=value lines of a block, values decoded.
     */
    static Map<String, String> values(List<String> lines) {
        Map<String, String> map = new HashMap<>();
        // Starts at 1 to skip the command line. A line with no =, or with = first, is ignored, and
        // a repeated key keeps its last value. Splitting at the first = keeps any later = in the
        // value.
        for (int i = 1; i < lines.size(); i++) {
            String line = lines.get(i);
            int eq = line.indexOf('=');
            if (eq > 0) {
                map.put(line.substring(0, eq), decode(line.substring(eq + 1)));
            }
        }
        return map;
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    synchronized void send(String text) throws IOException {
        mOut.write(text.getBytes("UTF-8"));
        mOut.flush();
    }

    /**
     * Sends a block and waits up to timeoutMs for the answering block; null when none came.
     */
    synchronized List<String> request(String text, int timeoutMs) throws IOException {
        send(text);
        // The timeout is set per call, stays on the socket afterwards, and applies to each read
        // rather than to the whole reply.
        mSocket.setSoTimeout(timeoutMs);
        List<String> lines = new ArrayList<>();
        try {
            String line;
            // On a timeout, the lines read so far are discarded and null is returned; lines that
            // arrive later stay in the reader and are read by the next request.
            while ((line = mReader.readLine()) != null) {
                if (line.isEmpty()) {
                    // empty lines before a block are separators left over, not an end
                    if (!lines.isEmpty()) {
                        return lines;
                    }
                } else {
                    lines.add(line);
                }
            }
        } catch (SocketTimeoutException e) {
            return null;
        }
        // readLine gives null at end of stream; reporting that as IOException makes DeviceManager
        // close and clear the link as for any failed I/O.
        throw new IOException("connection closed by the receiver");
    }

    boolean isOpen() {
        // Reflects only whether this side closed the socket; a receiver that went away shows up at
        // the next failed write or read.
        return !mSocket.isClosed();
    }

    String localAddress() {
        return mSocket.getLocalAddress().getHostAddress();
    }

    void close() {
        try {
            mSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
