package com.yy.gslbsdk.util;

/**
 * The SDK's settings. The app may change any of them before it calls the SDK.
 */
public class Config {
    // the host that the local address is looked up against
    public static String localIpHost = "gslb.example";
    public static String countryCode = "CN";
    public static String updateServerIpUrl = "http://gslb.example/sdk/serverip";
    public static int debugFlag = 0;

    /**
     * These are not volatile, so a change made after background work starts may go unseen there.
     * The tests depend on these defaults.
     */
    public static int maxIspIps = 2;
    public static int maxIsp5Ips = 1;
    public static int maxTotalIps = 5;
    public static int maxCnIspIps = 1;
    public static int maxIsp6Ips = 2;
    public static int maxTotalIpsOverseas = 4;
}
