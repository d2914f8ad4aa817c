/*
 * Gets the server list over HTTP and turns its JSON body into one ServerIpInfo per ISP. request
 * and parse are independent: a caller passes the second element of request's result to parse,
 * which fills a map that the caller owns, keyed by ISP.
 */
package com.yy.gslbsdk.protocol;

import com.yy.gslbsdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fetches and reads the server list:
 * {"ver": 7, "servers": [{"isp": 1, "ips": ["198.51.100.1"]}, {"isp": 5, "ips": [...]}]}
 */
public class ServerIpProtocol {
    /**
     * Returns {status code, body} when the server answers 200, else null.
     */
    public static String[] request(String url, boolean debug) {
        if (debug) {
            Logger.debug("request url: " + url);
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Logger.warn(String.format("request %s answered %d", url, code));
                return null;
            }

            // Bytes are collected first and decoded once, so a UTF-8 character split across two
            // reads still decodes whole.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    body.write(buffer, 0, len);
                }
            }
            String strBody = body.toString("UTF-8");
            if (debug) {
                Logger.debug("response body: " + strBody);
            }
            // Element 0 can only be "200" here.
            return new String[]{String.valueOf(code), strBody};
        } catch (IOException e) {
            Logger.warn("request error: " + e.getMessage());
            return null;
        } finally {
            // Also runs on the early null return and on exceptions, so every path releases the
            // connection.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Puts one ServerIpInfo per ISP into out, in the body's order. Returns 0, or 1 when
     * the body is not such a list; out is then not to be used.
     */
    public static int parse(String body, Map<Integer, ServerIpInfo> out) {
        try {
            JSONObject root = new JSONObject(body);
            // One version for the whole body: every ServerIpInfo built below gets this same ver.
            int ver = root.getInt("ver");
            JSONArray servers = root.getJSONArray("servers");
            for (int i = 0; i < servers.length(); ++i) {
                JSONObject server = servers.getJSONObject(i);
                int isp = server.getInt("isp");
                // A value that is not an array, such as "ips": 5, throws here and the method
                // returns 1.
                JSONArray ipArray = server.getJSONArray("ips");
                List<String> ips = new ArrayList<>(ipArray.length());
                for (int j = 0; j < ipArray.length(); ++j) {
                    ips.add(ipArray.getString(j));
                }
                out.put(isp, new ServerIpInfo(isp, ver, ips));
            }
            return 0;
        } catch (JSONException e) {
            // Entries put before the failure stay in out, which is why the caller must discard out
            // on 1.
            Logger.warn("parse server ip error: " + e.getMessage());
            return 1;
        }
    }
}
