/*
 * Stand-in for the vendor camera P2P SDK (not the real SDK): the stand-in cameras' answer to the
 * app's LAN search (LanScanner). It listens for UDP requests 59 48 01 01 on ipcam.lan.bind
 * (default 127.0.0.1) port ipcam.lan.port (default 18523) and answers the sender with one 280-byte
 * reply per device of the devices setting: 59 48, IP text at 4, id at 20, MAC text at 40, MAC at 84,
 * id at 256. Plain Java: run "java com.ixrelor.ipcam.lib.control.LanSearchResponder" or call start().
 */
package com.ixrelor.ipcam.lib.control;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LanSearchResponder {

    public static void main(String[] args) throws IOException {
        serve(open());
    }

    /** Answers on a daemon thread until the returned socket is closed. */
    public static DatagramSocket start() throws IOException {
        DatagramSocket socket = open();
        Thread t = new Thread(() -> serve(socket), "ipcam-lan-responder");
        t.setDaemon(true);
        t.start();
        return socket;
    }

    private static DatagramSocket open() throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(System.getProperty("ipcam.lan.bind", "127.0.0.1")),
                Integer.getInteger("ipcam.lan.port", 18523)));
        return socket;
    }

    private static void serve(DatagramSocket socket) {
        byte[] in = new byte[64];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(in, in.length);
                socket.receive(request);
                if (request.getLength() < 4 || in[0] != 0x59 || in[1] != 0x48 || in[2] != 1 || in[3] != 1) {
                    continue;
                }
                InetAddress own = socket.getLocalAddress().isAnyLocalAddress() ? InetAddress.getLoopbackAddress() : socket.getLocalAddress();
                for (String did : StandInDevices.dids()) {
                    byte[] out = new byte[280];
                    out[0] = 0x59;
                    out[1] = 0x48;
                    byte[] mac = new byte[6];
                    mac[0] = 0x02;
                    for (int i = 1; i < 6; i++) {
                        mac[i] = (byte) (did.hashCode() >> (8 * (i - 1)));
                    }
                    StringBuilder macText = new StringBuilder();
                    for (byte b : mac) {
                        macText.append(String.format("%02X", b & 0xff));
                    }
                    put(out, 4, 16, own.getHostAddress());
                    put(out, 20, 20, did);
                    put(out, 40, 12, macText.toString());
                    System.arraycopy(mac, 0, out, 84, 6);
                    put(out, 256, 20, did);
                    socket.send(new DatagramPacket(out, out.length, request.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.err.println("ipcam stand-in LAN responder: " + e);
                }
            }
        }
    }

    private static void put(byte[] out, int off, int len, String text) {
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, out, off, Math.min(len, b.length));
    }
}
