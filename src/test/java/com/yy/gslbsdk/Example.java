/*
 * Shows a typical app sequence. It sets Config, initialises the manager for the country and prints
 * what its lookups return, then adds two ServerRecords. Only when a url property is given does it
 * run an update, and it prints again once that update has finished.
 */
package com.yy.gslbsdk;

import android.content.Context;

import com.yy.gslbsdk.cache.ServerIpManager;
import com.yy.gslbsdk.cache.ServerRecord;
import com.yy.gslbsdk.thread.HttpTask;
import com.yy.gslbsdk.thread.TaskManager;
import com.yy.gslbsdk.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What an app does with the SDK; Robolectric is the app's host. Run it as the README says, with
 * -Durl=... to update the server list from that URL.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Config.countryCode = "CN";
        // With localhost, the local address lookup routes over loopback, so no outside network is
        // needed.
        Config.localIpHost = "localhost";
        ServerIpManager manager = ServerIpManager.getInstance();
        manager.initServerIP(context, Config.countryCode);
        print(manager, context);

        manager.addServer(new ServerRecord("203.0.113.1", 2));
        manager.addServer(new ServerRecord("203.0.113.7", 1));
        for (ServerRecord record : manager.getServerList()) {
            System.out.println("record " + record.getIp() + " priority " + record.getPriority());
        }

        // Null when -Durl is absent, and the update block is then skipped.
        String url = System.getProperty("url");
        if (url != null) {
            manager.updateServerIp(context, url);
            // tasks run in order on one worker thread: this one ends after the update
            CountDownLatch done = new CountDownLatch(1);
            HttpTask marker = new HttpTask("wait");
            marker.setCallback(result -> done.countDown());
            TaskManager.getInstance().submit(marker);
            // The boolean result is ignored: after ten seconds the prints run even if the update
            // has not ended.
            done.await(10, TimeUnit.SECONDS);
            print(manager, context);
            // ServerIpManagerTest expects true only when stored rows exist and their version is
            // below 7.
            System.out.println("needUpdate(7): " + manager.needUpdate(context, 7));
            System.out.println("records after update: " + manager.getServerList().size());
        }
    }

    private static void print(ServerIpManager manager, Context context) {
        System.out.println("localIp: " + ServerIpManager.localIp);
        System.out.println("getServerIps(1): " + manager.getServerIps(context, 1));
        System.out.println("getServerIpsForAll: " + manager.getServerIpsForAll(context));
        System.out.println("getFirstServerIp(1): " + manager.getFirstServerIp(context, 1));
        System.out.println("getRandomServerIp: " + manager.getRandomServerIp(context));
    }
}
