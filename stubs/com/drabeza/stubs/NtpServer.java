/*
 * Stand-in for an NTP server, which can't be reached from here: a small SNTP responder on this
 * machine that answers each request with its own clock, shifted by the given offset.
 */
package com.drabeza.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class NtpServer {
    /** Seconds from the NTP epoch (1900) to the Unix epoch (1970). */
    private static final long EPOCH_OFFSET_SECONDS = 2208988800L;

    private final DatagramSocket socket;
    private final long offsetMillis;

    public NtpServer(int port, long offsetMillis) throws IOException {
        this.offsetMillis = offsetMillis;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this::serve, "ntp-stub");
        thread.setDaemon(true);
        thread.start();
    }

    /** This server's clock, in epoch milliseconds. */
    public long now() {
        return System.currentTimeMillis() + offsetMillis;
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                long received = now();
                ByteBuffer answer = ByteBuffer.allocate(48);
                answer.put((byte) 0x24); // no leap warning, version 4, mode 4 (server)
                answer.put((byte) 1);    // stratum 1
                answer.position(24);
                answer.put(buffer, 40, 8); // originate: the client's transmit time
                answer.putLong(ntpTime(received));
                answer.putLong(ntpTime(now()));
                socket.send(new DatagramPacket(answer.array(), 48, request.getSocketAddress()));
                System.out.println("[ntp] answered " + request.getSocketAddress());
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    private static long ntpTime(long millis) {
        long seconds = millis / 1000 + EPOCH_OFFSET_SECONDS;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        return seconds << 32 | fraction;
    }
}
