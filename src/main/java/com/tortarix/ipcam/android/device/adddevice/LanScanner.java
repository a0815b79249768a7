/*
 * Finds devices on the local network by UDP broadcast. startSearch opens a LanSocket, starts a
 * ResponseReceiver thread on its socket, sends the same four-byte request four times 500 ms apart
 * and then closes it, so the caller blocks for about two seconds. Replies whose first two bytes
 * read 0x4859 little-endian become DeviceInfo2 objects, which are passed to the listener on the
 * receiver thread rather than the caller's.
 */
package com.tortarix.ipcam.android.device.adddevice;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Arrays;

public class LanScanner {
    public interface DeviceFoundListener {
        void onDeviceFound(DeviceInfo2 deviceInfo);
    }

    private final DeviceFoundListener listener;

    public LanScanner(DeviceFoundListener listener) {
        this.listener = listener;
    }
    public void startSearch() {
        try {
            LanSocket lanSock = new LanSocket();
            lanSock.startReceiver();
            // Four sends 500 ms apart give replies about two seconds to arrive before close ends
            // the receiver.
            for(int i=0;i<4;i++){
                lanSock.sendRequest();
                Thread.currentThread().sleep(500);
            }
            lanSock.close();
        } catch (Exception e) {
            System.out.println("*****获取本地用户信息出错*****");
        }

    }

    class LanSocket {
        MulticastSocket multicastSocket;
        InetAddress broadcastAddress;

        public LanSocket() {
            try {
                multicastSocket = new MulticastSocket(18523);
                // Defaults to the limited broadcast address unless the ipcam.lan.broadcast system
                // property names another host.
                broadcastAddress = InetAddress.getByName(System.getProperty("ipcam.lan.broadcast", "255.255.255.255"));
                // Requests are sent and replies are read on this socket, which gets a
                // system-chosen port; if an earlier step throws, it stays null and the receiver
                // loop never runs.
                socket = new DatagramSocket();
            } catch (Exception e) {
                System.out.println("*****lanSend初始化失败*****" + e.toString());
            }
        }


       /**
        * Returns 0 unless exactly two bytes are given; byte 0 is the low byte, so {0x59, 0x48}
        * gives 0x4859.
        */
       public int readShortLE(byte[] src) {
            if (src.length == 2) {
                return ((src[1] & 0xff) << 8) | (src[0] & 0xff);
            }
            return 0;
        }
        /**
         * 将字节数组转换成16进制字符串
         */
        public  String bytesToHex(byte[] bytes) {
            // Each byte becomes two lowercase hex digits and a space, so {0x59, 0x48, 1, 1} gives
            // "59 48 01 01 "; null or empty input returns null.
            StringBuilder buf = new StringBuilder("");
            if (bytes != null && bytes.length>0) {
                for (int i = 0; i < bytes.length; i++) {
                    String hex = Integer.toHexString(bytes[i] & 0xFF);
                    if (hex.length() < 2) {
                        buf.append(0);
                    }
                    buf.append(hex);
                    buf.append(" ");
                }

                return buf.toString();
            }else{
                return null;
            }
        }

        volatile DatagramSocket socket;
        void close() {
            if (multicastSocket != null) {
                multicastSocket.close();
            }
            if (socket != null) {
                socket.close();
                // Nulling the field ends the receiver loop; closing also makes a blocked receive
                // throw, which the loop catches before it rechecks the field.
                socket = null;
            }
        }

        void startReceiver() {
            try {
                new Thread(new ResponseReceiver()).start();
            } catch (Exception e) {
                System.out.println("*****加入组播失败*****");
            }
        }

        void sendRequest() {
            try {
                byte[] content = encodeHeader(0x4859);
                content[2] = 1;
                content[3] = 1;
                DatagramPacket dp = new DatagramPacket(content, content.length, broadcastAddress, 18523);
                System.out.println(bytesToHex(content));
                socket.send(dp);
                System.out.println("*****已发送请求*****");
            } catch (Exception e) {
                System.out.println("*****查找出错*****");
            }
        }

        public byte[] encodeHeader(int startCode) {
            byte[] head = new byte[4];

            // start code
            head[1] = (byte) ((startCode >>> 8) & 0xff);
            // Low byte first, the order readShortLE expects; bytes 2 and 3 stay zero for the
            // caller to fill.
            head[0] = (byte) (startCode & 0xff);

            return head;
        }

        class ResponseReceiver implements Runnable {
            @Override
            public void run() {
                byte[] startCode = new byte[2];

                while (socket != null) {
                    try {
                        byte[] buffer;
                        // getData returns this whole 280-byte array whatever the reply size, so
                        // the offsets below always index 280 bytes.
                        DatagramPacket packet = new DatagramPacket(new byte[280], 280);
                        socket.receive(packet);

                        buffer = packet.getData();
                        // 2 Bytes : start code
                        if (buffer.length > 0) {
                            System.arraycopy(buffer, 0, startCode, 0, 2);
                            int _startCode = readShortLE(startCode);
                            System.out.println("startcode:"+_startCode);
                            switch (_startCode) {
                                case 0x4859:
                                    // Six bytes at 84..89 are the mac unless they trim to nothing,
                                    // in which case twelve bytes at 40..51 are used.
                                    byte[] _mac = Arrays.copyOfRange(buffer, 84, 90);
                                    if (new String(_mac).trim().length() == 0)
                                        _mac = Arrays.copyOfRange(buffer, 40, 52);
                                    String ip = new String(Arrays.copyOfRange(buffer, 4, 20)).trim();
                                    // On 280 bytes this reads 256..275; if that is blank, bytes
                                    // 20..39 are read instead.
                                    String uid = new String(Arrays.copyOfRange(buffer, buffer.length - 24, buffer.length - 4)).trim();
                                    if (uid.length() == 0)
                                        uid = new String(Arrays.copyOfRange(buffer, 20, 40)).trim();
                                    // Port is set to 0; the reply is not parsed for one.
                                    DeviceInfo2 devInfo = new DeviceInfo2(uid, ip, _mac, 0);
                                    if(listener != null) {
                                        listener.onDeviceFound(devInfo);
                                    }
                                    Log.i("aaaa","ip:" + ip.trim() + "--cid:" + uid.trim());
                                    break;
                                default:
                            }
                        }else{
                            Log.i("aaaa","resp data error");
                        }
                    } catch (Exception e) {
                        System.out.println("线程出错 " + e);
                    }
                }
            }
        }
    }
}
