/*
 * Holds one server address with an integer priority; both are fixed once the object is built.
 */
package com.yy.gslbsdk.cache;

public class ServerRecord {
    private String ip;
    private int priority;

    public ServerRecord(String ip, int priority) {
        this.ip = ip;
        this.priority = priority;
    }

    public String getIp() {
        return ip;
    }

    public int getPriority() {
        return priority;
    }
}
