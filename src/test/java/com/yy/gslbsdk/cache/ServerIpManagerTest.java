/*
 * Checks ServerIpManager against a real ServerDb under Robolectric and against a local HTTP
 * server. Each test starts from a fresh manager and seeds rows with store. It then calls the init,
 * lookup or update methods and uses drain to wait for both single-thread executors before it reads
 * the table. Expected counts follow the limits in Config, so changing those limits changes what
 * these tests require.
 */
package com.yy.gslbsdk.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.yy.gslbsdk.GslbEvent;
import com.yy.gslbsdk.db.ServerDb;
import com.yy.gslbsdk.db.ServerTB;
import com.yy.gslbsdk.thread.AsynTaskMgr;
import com.yy.gslbsdk.thread.HttpTask;
import com.yy.gslbsdk.thread.TaskManager;
import com.yy.gslbsdk.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServerIpManagerTest {
    private Context context;
    private ServerIpManager manager;
    private HttpServer server;
    /**
     * Volatile because the HttpServer handler reads these fields on its own thread while tests
     * change them between requests.
     */
    private volatile int status = 200;
    private volatile String body = "";

    @Before
    public void setUp() throws Exception {
        // Clears the manager's private static instance field before getInstance, so tests do not
        // share the object held there.
        Field instance = ServerIpManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = ServerIpManager.getInstance();
        context = RuntimeEnvironment.getApplication();
        Config.countryCode = "CN";
        Config.localIpHost = "localhost";
        // Otherwise a listener left by an earlier test would collect this test's messages.
        GslbEvent.INSTANCE.setListener(null);
    }

    @After
    public void tearDown() throws Exception {
        // Drained first so that queued background work cannot touch the table or the server after
        // the test ends.
        drain();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Waits until the work posted so far on both background threads has run. */
    private static void drain() throws Exception {
        // Each executor runs one task at a time, in order, so its count-down runs only after
        // everything queued there before it; work that a task queues after the marker is not
        // waited for.
        CountDownLatch latch = new CountDownLatch(2);
        AsynTaskMgr.INSTANCE.post(latch::countDown);
        HttpTask marker = new HttpTask("drain");
        marker.setCallback(result -> latch.countDown());
        TaskManager.getInstance().submit(marker);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    /**
     * Inserts one row per ip, all with the same isp and ver, in argument order so that rowid order
     * matches.
     */
    private void store(int ver, int isp, String... ips) {
        for (String ip : ips) {
            ServerTB row = new ServerTB();
            row.setIp(ip);
            row.setIsp(isp);
            row.setVer(ver);
            ServerDb.getInstance(context).insert(row);
        }
    }

    private List<String> storedIps() {
        List<String> ips = new ArrayList<>();
        for (ServerTB row : ServerDb.getInstance(context).getAllServers()) {
            // Encoded as isp:ip:ver in rowid order, so list equality checks order and version too.
            ips.add(row.getIsp() + ":" + row.getIp() + ":" + row.getVer());
        }
        return ips;
    }

    private static List<String> sorted(List<String> ips) {
        // Copies first: Arrays.asList over a static array such as hardCodedIps1 writes through, so
        // sorting in place would reorder that array.
        List<String> copy = new ArrayList<>(ips);
        Collections.sort(copy);
        return copy;
    }

    private static List<String> sorted(String... ips) {
        return sorted(Arrays.asList(ips));
    }

    @Test
    public void initCnFromHardCodeSeedsEmptyDatabase() throws Exception {
        manager.initServerIP(context, "CN");

        // Since setUp sets localIpHost to localhost, the local address is expected to be loopback.
        assertEquals("127.0.0.1", ServerIpManager.localIp);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), manager.ispList);
        // Isp 1 is compared as a set, by sorting both sides, while isp 4 must keep the hard-coded
        // order.
        assertEquals(sorted(ServerIpManager.hardCodedIps1), sorted(manager.getCachedIps(1)));
        assertEquals(sorted(ServerIpManager.hardCodedIps4), manager.getCachedIps(4));
        assertTrue(manager.getCachedIps(5).isEmpty());
        assertTrue(manager.getCachedIps(6).isEmpty());
        // Read after drain so that any table write queued on the background threads has run; 14
        // rows with version 0 are expected.
        drain();
        List<String> stored = storedIps();
        assertEquals(14, stored.size());
        assertTrue(stored.contains("3:203.0.113.13:0"));
    }

    @Test
    public void initOverseasFromHardCodeAndStoredRowsOutsideTheList() throws Exception {
        Config.countryCode = "US";
        store(4, 1, "198.51.100.1");
        manager.initServerIP(context, "US");

        // Outside CN the expected ISP list is 6 then 5, so the stored isp 1 row is not loaded into
        // the cache.
        assertEquals(Arrays.asList(6, 5), manager.ispList);
        assertEquals(sorted(ServerIpManager.hardCodedIps6), sorted(manager.getCachedIps(6)));
        assertTrue(manager.getCachedIps(1).isEmpty());
        drain();
        // the table was not empty, so the seed is not stored
        assertEquals(Arrays.asList("1:198.51.100.1:4"), storedIps());
    }

    @Test
    public void initFromStoredRowsKeepsTheirOrder() {
        store(3, 6, "198.51.100.60");
        store(3, 1, "198.51.100.2", "198.51.100.1");
        manager.initServerIP(context, "CN");

        assertEquals(Arrays.asList("198.51.100.2", "198.51.100.1"), manager.getCachedIps(1));
        assertTrue(manager.getCachedIps(2).isEmpty());
        assertTrue(manager.getCachedIps(6).isEmpty());
    }

    @Test
    public void getServerIpsAppliesLimitsAndFallsBackToDatabase() throws Exception {
        manager.initServerIP(context, "CN");
        drain();
        // Stored after init has finished, so the isp 5 address can reach the result only through a
        // table read.
        store(0, 5, "198.51.100.9");

        List<String> ips = manager.getServerIps(context, 1);

        List<String> isp1 = Arrays.asList(ServerIpManager.hardCodedIps1);
        // With maxTotalIps 5, maxIspIps 2 and maxIsp5Ips 1, the expected shape is two isp 1
        // addresses, the isp 5 one, one from another ISP, and then a third distinct isp 1 address.
        assertEquals(Config.maxTotalIps, ips.size());
        assertTrue(isp1.containsAll(ips.subList(0, 2)));
        assertEquals("198.51.100.9", ips.get(2));
        assertFalse(isp1.contains(ips.get(3)));
        assertTrue(isp1.contains(ips.get(4)));
        assertEquals(3, new HashSet<>(Arrays.asList(ips.get(0), ips.get(1), ips.get(4))).size());
    }

    @Test
    public void getServerIpsForAllInCnFillsUpFromIsp5() {
        store(1, 1, "198.51.100.1", "198.51.100.2");
        store(1, 5, "198.51.100.7", "198.51.100.8", "198.51.100.9");
        manager.initServerIP(context, "CN");

        List<String> ips = manager.getServerIpsForAll(context);

        // Four distinct addresses that include all three isp 5 ones leave room for exactly one isp
        // 1 address, matching maxCnIspIps 1.
        assertEquals(4, ips.size());
        assertEquals(4, new HashSet<>(ips).size());
        assertTrue(ips.containsAll(Arrays.asList("198.51.100.7", "198.51.100.8", "198.51.100.9")));
    }

    @Test
    public void getServerIpsForAllOverseasTakesIsp6ThenFirstOfIsp5() {
        Config.countryCode = "US";
        store(1, 6, "198.51.100.61", "198.51.100.62", "198.51.100.63", "198.51.100.64");
        store(1, 5, "198.51.100.51", "198.51.100.52");
        manager.initServerIP(context, "US");

        List<String> ips = manager.getServerIpsForAll(context);

        // With maxTotalIpsOverseas 4, the expected result is the first two isp 6 addresses
        // (maxIsp6Ips 2) in stored order, then one of the remaining two, then the first isp 5
        // address.
        assertEquals(Config.maxTotalIpsOverseas, ips.size());
        assertEquals(Arrays.asList("198.51.100.61", "198.51.100.62"), ips.subList(0, 2));
        assertTrue(Arrays.asList("198.51.100.63", "198.51.100.64").contains(ips.get(2)));
        assertEquals("198.51.100.51", ips.get(3));
    }

    @Test
    public void oneServerIpAndItsNulls() {
        // Null with no ISP list, and still null with a list but nothing cached.
        assertNull(manager.getRandomServerIp(context));
        manager.initIspList("CN");
        assertNull(manager.getRandomServerIp(context));

        store(1, 2, "198.51.100.21", "198.51.100.22");
        store(1, 5, "198.51.100.51");
        manager.initServerIP(context, "CN");

        assertEquals("198.51.100.21", manager.getFirstServerIp(context, 2));
        assertNull(manager.getFirstServerIp(context, 3));
        // Either the first isp 2 address or the first isp 5 address is accepted, so the pick is
        // checked only against those two.
        assertTrue(Arrays.asList("198.51.100.21", "198.51.100.51").contains(manager.getRandomServerIp(context)));
    }

    @Test
    public void needUpdateComparesWithStoredVersion() {
        // An empty table never asks for an update; with version 3 stored, only a larger version
        // does.
        assertFalse(manager.needUpdate(context, 5));
        store(3, 1, "198.51.100.1");
        assertFalse(manager.needUpdate(context, 2));
        assertFalse(manager.needUpdate(context, 3));
        assertTrue(manager.needUpdate(context, 4));
    }

    @Test
    public void serverRecordsByPriority() {
        manager.addServer(new ServerRecord("a", 5));
        manager.addServer(new ServerRecord("b", 1));
        manager.addServer(new ServerRecord("c", 5));
        manager.addServer(new ServerRecord("d", 3));
        manager.addServer(new ServerRecord("b", 9));

        StringBuilder order = new StringBuilder();
        for (ServerRecord record : manager.getServerList()) {
            order.append(record.getIp()).append(record.getPriority());
        }
        // Sorted by ascending priority, with ties kept in insertion order (a before c); re-adding
        // b with 9 leaves one b at the end rather than two.
        assertEquals("d3a5c5b9", order.toString());
        manager.clearServerList();
        assertTrue(manager.getServerList().isEmpty());
    }

    private String serve() throws Exception {
        // Port 0 lets the system pick a free port, which the returned URL then carries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/list";
    }

    @Test
    public void updateReplacesMapRowsAndRecords() throws Exception {
        // The no-argument updateServerIp is expected to read this URL from Config.
        Config.updateServerIpUrl = serve();
        manager.initServerIP(context, "CN");
        drain();
        manager.addServer(new ServerRecord("203.0.113.1", 1));
        body = "{\"ver\": 7, \"servers\": [{\"isp\": 1, \"ips\": [\"198.51.100.1\", \"198.51.100.2\"]},"
                + " {\"isp\": 6, \"ips\": [\"198.51.100.6\"]}]}";

        assertEquals(0, manager.updateServerIp(context));
        drain();

        assertEquals(Arrays.asList("198.51.100.1", "198.51.100.2"), manager.getCachedIps(1));
        assertTrue(manager.getCachedIps(2).isEmpty());
        // The table is expected to hold exactly the response, with version 7 on every row,
        // including isp 6, which is outside the CN list.
        assertEquals(Arrays.asList("1:198.51.100.1:7", "1:198.51.100.2:7", "6:198.51.100.6:7"), storedIps());
        assertFalse(manager.needUpdate(context, 7));
        assertTrue(manager.needUpdate(context, 8));
        assertTrue(manager.getServerList().isEmpty());
    }

    @Test
    public void updateWithSameVersionOrBadAnswerChangesNothing() throws Exception {
        String url = serve();
        store(7, 1, "198.51.100.1");
        manager.initServerIP(context, "CN");
        List<String> messages = new ArrayList<>();
        // Set after init so that only messages from the updates below are counted.
        GslbEvent.INSTANCE.setListener(messages::add);

        body = "{\"ver\": 7, \"servers\": [{\"isp\": 1, \"ips\": [\"198.51.100.99\"]}]}";
        manager.updateServerIp(context, url);
        drain();
        assertEquals(Arrays.asList("updateServerIP version is same. ver: 7"), messages);

        // Sends a body whose ips value is not an array, then one that is not JSON; parse rejects
        // both with 1.
        for (String bad : new String[]{"{\"ver\": 8, \"servers\": [{\"isp\": 1, \"ips\": 5}]}", "not json"}) {
            body = bad;
            manager.updateServerIp(context, url);
            drain();
        }
        status = 404;
        body = "{\"ver\": 8, \"servers\": [{\"isp\": 1, \"ips\": [\"198.51.100.99\"]}]}";
        manager.updateServerIp(context, url);
        drain();

        assertEquals(Arrays.asList("198.51.100.1"), manager.getCachedIps(1));
        assertEquals(Arrays.asList("1:198.51.100.1:7"), storedIps());
        // The three failed updates add no messages, so only the same-version one is heard.
        assertEquals(1, messages.size());
    }
}
