package com.yy.gslbsdk.protocol;

import java.util.List;

/**
 * The server IPs of one ISP, with the version of the list they came in.
 */
public class ServerIpInfo {
    private final int isp;
    private final int version;
    private final List<String> ips;

    public ServerIpInfo(int isp, int version, List<String> ips) {
        this.isp = isp;
        this.version = version;
        // The list is stored as given, not copied, so later changes by the caller show here.
        this.ips = ips;
    }

    public int getIsp() {
        return isp;
    }

    public int getVersion() {
        return version;
    }

    public List<String> getIps() {
        return ips;
    }
}
