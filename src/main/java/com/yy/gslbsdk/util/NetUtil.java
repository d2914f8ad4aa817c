package com.yy.gslbsdk.util;

import java.net.DatagramSocket;
import java.net.InetAddress;

public class NetUtil {
    /**
     * Returns the local address this device uses to reach host, or null when there is none.
     * Connecting a UDP socket only picks the route; nothing is sent.
     */
    public static String getLocalIp(String host) {
        try (DatagramSocket socket = new DatagramSocket()) {
            // getByName may resolve host over DNS and block, so keep this off the main thread.
            // Port 53 only satisfies connect.
            socket.connect(InetAddress.getByName(host), 53);
            InetAddress local = socket.getLocalAddress();
            // A socket with no route reports the wildcard address, which counts as no answer.
            if (local == null || local.isAnyLocalAddress()) {
                return null;
            }
            return local.getHostAddress();
        } catch (Exception e) {
            Logger.warn("getLocalIp failed: " + e.getMessage());
            return null;
        }
    }
}
