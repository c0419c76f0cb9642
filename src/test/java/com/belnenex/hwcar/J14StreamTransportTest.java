/*
 * Feeds StreamTransport a hand-built stream of 8-byte little-endian headers, each a message type
 * and a length, followed by the body. The stream is read back at most 700 bytes at a time. An
 * anonymous subclass supplies read, write and close. Callbacks gather messages and sink lines in
 * thread-safe lists, and a latch waits for onClosed so the test blocks until reading ends.
 */
package com.belnenex.hwcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.MessageSink;
import unnamed.StreamTransport;

/**
 * The accessory link's framing: a message larger than one read arrives whole, and a header with
 * an impossible length is reported to the MessageSink and ends the transport.
 */
public class J14StreamTransportTest {

    @Test
    public void splitMessageArrivesWholeAndBadLengthEndsTransport() throws Exception {
        // 40100 bytes holds both headers and the 40000-byte body, 40016 in all; only the written
        // part is wrapped in the stream.
        ByteBuffer stream = ByteBuffer.allocate(40100).order(ByteOrder.LITTLE_ENDIAN);
        stream.putInt(513).putInt(40000);
        for (int i = 0; i < 40000; i++) {
            stream.put((byte) i);
        }
        // A second header of type 2 with length -5, a length no message can have.
        stream.putInt(2).putInt(-5);
        InputStream in = new ByteArrayInputStream(stream.array(), 0, stream.position());

        List<String> sinkLines = new CopyOnWriteArrayList<>();
        List<String> messages = new CopyOnWriteArrayList<>();
        CountDownLatch closed = new CountDownLatch(1);
        StreamTransport transport = new StreamTransport(null, new MessageSink() {
            @Override
            public void emit(String message) {
                sinkLines.add(message);
            }
        }, 1024) {
            @Override
            protected int read(byte[] buffer, int start, int len) throws IOException {
                // Capping each read at 700 bytes means the first message's 40008 bytes arrive over
                // many partial reads.
                return in.read(buffer, start, Math.min(len, 700));
            }

            @Override
            protected void write(byte[] buffer, int start, int len) {
            }

            @Override
            protected void close() {
            }
        };
        transport.setCallback(new StreamTransport.Callback() {
            @Override
            public void onMessageReceived(int what, ByteBuffer content) {
                // Records type, body length and the last byte; byte 39999 was written as (byte)
                // 39999, so a match proves the body ended in the right place.
                messages.add(what + ":" + content.remaining() + ":" + content.get(39999));
            }

            @Override
            public void onClosed() {
                closed.countDown();
            }
        });
        transport.startReading();

        assertTrue(closed.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("513:40000:" + (byte) 39999), messages);
        assertEquals(List.of("ERROR: Bad message 2 with length -5."), sinkLines);
        // After the transport has closed, sendMessage returns false.
        assertFalse(transport.sendMessage(3, new byte[8], 0, 8));
    }
}
