/*
 * Keeps server IP addresses grouped by ISP number and picks addresses from them for requests. The
 * addresses come from the database, from the built-in arrays when the database has no row for a
 * current ISP, or from a remote update. initServerIP must run first: it sets ispList and fills
 * ispServerMap, which getCachedIps, fillIspMap and every picking method read. Lookups try
 * ispServerMap first and fall back to the database one ISP at a time. updateServerIp rebuilds the
 * map, replaces the database rows and empties the separate priority-ordered serverList of
 * ServerRecord items.
 */
package com.yy.gslbsdk.cache;

import android.content.Context;

import com.yy.gslbsdk.GslbEvent;
import com.yy.gslbsdk.db.ServerTB;
import com.yy.gslbsdk.db.ServerDb;
import com.yy.gslbsdk.protocol.ServerIpInfo;
import com.yy.gslbsdk.protocol.ServerIpProtocol;
import com.yy.gslbsdk.thread.AsynTaskMgr;
import com.yy.gslbsdk.thread.HttpTask;
import com.yy.gslbsdk.thread.TaskManager;
import com.yy.gslbsdk.util.Config;
import com.yy.gslbsdk.util.Logger;
import com.yy.gslbsdk.util.NetUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ServerIpManager {
    /**
     * Set by initServerIP from NetUtil.getLocalIp(Config.localIpHost) and shared by all instances.
     */
    public static String localIp = null;
    public static String reportUrl = "http://sdkreport.gslb.example/sdk/report";


    /**
     * ISP numbers in use, in order; that order drives every picking loop. It is null until
     * initIspList runs.
     */
    public List<Integer> ispList = null;

    /**
     * Built-in addresses that initServerIP stores under the ISP number matching the array's suffix
     * when the database has no row for a current ISP.
     */
    public static final String[] hardCodedIps1 = {"203.0.113.1", "203.0.113.2", "203.0.113.3", "203.0.113.4",
            "203.0.113.5", "203.0.113.6"};

    public static final String[] hardCodedIps2 = {"203.0.113.7", "203.0.113.8", "203.0.113.9",
            "203.0.113.10"};

    public static final String[] hardCodedIps3 = {"203.0.113.11", "203.0.113.12", "203.0.113.13"};
    public static final String[] hardCodedIps4 = {"203.0.113.14"};
    /**
     * Empty, so ISP 5 never gets built-in entries and initServerIP logs a warning for it.
     */
    public static final String[] hardCodedIps5 = {};

    public static final String[] hardCodedIps6 = {"203.0.113.15", "203.0.113.16", "203.0.113.17", "203.0.113.18",
            "203.0.113.19", "203.0.113.20", "203.0.113.21", "203.0.113.22"};

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static ServerIpManager getInstance() {
        if (instance == null)
            instance = new ServerIpManager();

        return instance;
    }

    /**
     * Keeps serverList sorted by ascending priority with one record per IP; an item that is null
     * or has a null IP is ignored. Because the comparison is strict, an equal priority goes after
     * the existing ones. Example: with priorities [1,3,3], a new 2 lands at index 1 and a new 3 is
     * appended after both 3s.
     */
    public synchronized void addServer(ServerRecord item) {
        if (item==null || item.getIp()==null)
            return;

        int index;
        //先删除
        for (index=0; index<serverList.size(); ++index) {
            if (serverList.get(index).getIp().equals(item.getIp())) {
                serverList.remove(index);
                break;
            }
        }

        //后按优先级添加
        int size = serverList.size();
        for (index=0; index<size; ++index) {
            if (item.getPriority() < serverList.get(index).getPriority()) {
                serverList.add(index, item);
                break;
            }
        }

        // Reached when no record has a higher priority, or when the list is empty, so the item
        // goes at the end.
        if (index == size) {
            serverList.add(item);
        }
    }

    /**
     * Returns a shallow copy, so callers can iterate without holding the lock while the records
     * themselves stay shared.
     */
    public synchronized LinkedList<ServerRecord> getServerList() {
        return (LinkedList<ServerRecord>)serverList.clone();
    }

    public synchronized void clearServerList() {
        serverList.clear();
    }

    /**
     * Rebuilds the list in place. A case-insensitive "CN" gives ISPs 1 to 5; anything else, null
     * included, gives 6 then 5.
     */
    public void initIspList(String countryCode) {
        if (ispList == null) {
            ispList = new LinkedList<>();
        } else {
            ispList.clear();
        }

        if ("CN".equalsIgnoreCase(countryCode)) {
            ispList.add(1);
            ispList.add(2);
            ispList.add(3);
            ispList.add(4);
            ispList.add(5);
        } else {
            ispList.add(6);
            ispList.add(5);
        }

        return;
    }

    /**
     * Only fills ispServerMap when it is empty, so later calls refresh localIp and ispList but
     * keep the loaded addresses.
     */
    public void initServerIP(final Context context, String countryCode) {
        localIp = NetUtil.getLocalIp(Config.localIpHost);
        initIspList(countryCode);

        if (ispServerMap == null || ispServerMap.isEmpty()) {
            // Stays true unless at least one database row belongs to an ISP in ispList; a database
            // holding only other ISPs still falls back to the built-in arrays.
            boolean needHardCode = true;
            ServerDb serverDB = ServerDb.getInstance(context);

            List<ServerTB> serverList = serverDB.getAllServers();
            if (serverList != null && !serverList.isEmpty()) {
                for (int i=0; i<serverList.size(); ++i) {
                    ServerTB server = serverList.get(i);
                    if (ispList.contains(server.getIsp())) {
                        needHardCode = false;
                        break;
                    }
                }
            }

            if (!needHardCode) {
                // fillIspMap keeps only the rows whose ISP is in ispList.
                fillIspMap(serverList);
            } else {
                Map<Integer, String[]> serverMap = new HashMap<>();

                serverMap.put(5, hardCodedIps5);
                // The built-in set is chosen by Config.countryCode; ISP 5's entry is added in both
                // branches.
                if ("CN".equalsIgnoreCase(Config.countryCode)) {
                    serverMap.put(1, hardCodedIps1);
                    serverMap.put(2, hardCodedIps2);
                    serverMap.put(3, hardCodedIps3);
                    serverMap.put(4, hardCodedIps4);
                } else {
                    serverMap.put(6, hardCodedIps6);
                }

                for (int i=0; i<ispList.size(); ++i) {
                    int currentIsp = ispList.get(i);
                    String[] currentIps = serverMap.get(currentIsp);
                    // ISPs with no built-in addresses are skipped, so ISP 5 always logs this
                    // warning.
                    if (currentIps == null || currentIps.length <= 0) {
                        Logger.warn(String.format("initServerIP there is no server ip in hard code with isp = %d ", currentIsp));
                        continue;
                    }

                    ArrayList<ServerTB> tmpServerList = new ArrayList<>(currentIps.length);
                    for (String ip:currentIps) {
                        ServerTB server = new ServerTB();
                        server.setIp(ip);
                        server.setIsp(currentIsp);
                        server.setVer(0);
                        tmpServerList.add(server);
                    }
                    // The shuffle varies the stored order between runs, and with it which address
                    // getFirstServerIp returns.
                    Collections.shuffle(tmpServerList);
                    // putIfAbsent keeps a list that another thread has already stored for this
                    // ISP.
                    ispServerMap.putIfAbsent(currentIsp, tmpServerList);
                }

                // Writes the built-in entries to the database on a background thread, but only if
                // the database is still empty when the task runs. Rows written there in the
                // meantime are therefore not duplicated or mixed.
                AsynTaskMgr.INSTANCE.post(new Runnable() {
                    @Override
                    public void run() {
                        ServerDb serverDb = ServerDb.getInstance(context);
                        List<ServerTB> serverList = serverDb.getAllServers();
                        if (serverList != null && !serverList.isEmpty()) {
                            Logger.info(String.format("initServerIP db server ip is not empty, size is %d ", serverList.size()));
                            return;
                        }

                        for (int i=0; i<ispList.size(); ++i) {
                            int currentIsp = ispList.get(i);
                            List<ServerTB> tmpServerList = ispServerMap.get(currentIsp);
                            if (tmpServerList != null && tmpServerList.size() > 0) {
                                for (ServerTB server : tmpServerList) {
                                    serverDb.insert(server);
                                }
                            }
                        }
                    }
                });
            }
        }

        Logger.debug("initServerIP...");
    }

    /**
     * Returns a fresh list of IP strings, empty and not null when the ISP has no entry. The copy
     * is taken under the list's own monitor, the same lock fillIspMap holds while appending, so
     * callers may shuffle or remove items freely.
     */
    public ArrayList<String> getCachedIps(int isp) {
        ArrayList<String> ipList = new ArrayList<>();

        ArrayList<ServerTB> tmpIpList = ispServerMap.get(isp);
        if (tmpIpList != null) {

            synchronized (tmpIpList) {
                tmpIpList = (ArrayList<ServerTB>)tmpIpList.clone();
            }

            for (int i=0; i<tmpIpList.size(); ++i) {
                String ip = tmpIpList.get(i).getIp();

                if (ip != null) {
                    ipList.add(ip);
                }
            }
        }

        return ipList;
    }

    /**
     * Database fallback for one ISP; returns an empty list when there are no rows, and skips null
     * IPs.
     */
    private ArrayList<String> loadIpsFromDb(Context context, int isp) {
        ArrayList<String> ipList = new ArrayList<>();

        ServerDb serverDB = ServerDb.getInstance(context);
        List<ServerTB> tmpIpList = serverDB.getServersByIsp(isp);
        if (tmpIpList != null && !tmpIpList.isEmpty()) {
            for (int i=0; i<tmpIpList.size(); ++i) {
                String ip = tmpIpList.get(i).getIp();
                if (ip != null) {
                    ipList.add(ip);
                }
            }
        }

        return ipList;
    }

    /**
     * Builds the list in this order: up to Config.maxIspIps addresses of the service ISP, up to
     * Config.maxIsp5Ips of ISP 5, one random address from the other ISPs, then more service-ISP
     * addresses up to Config.maxTotalIps. Example with the limits set to 2, 1 and 5: a shuffled
     * service list A,B,C,D, ISP 5 holding E, and others holding F,G give A,B,E, then F or G, then
     * C.
     */
    public ArrayList<String> getServerIps(Context context, int serviceIsp) {
        ArrayList<String> servers =  new ArrayList<>();
        ArrayList<String> ispIpList = getCachedIps(serviceIsp);
        // Only the cached list is shuffled; a list loaded from the database keeps its query order.
        Collections.shuffle(ispIpList);

        // get the IPs of this service ISP
        if (ispIpList.isEmpty()) {
            ispIpList = loadIpsFromDb(context, serviceIsp);
        }

        if (!ispIpList.isEmpty()) {
            for (int i=0; i<Config.maxIspIps && i<ispIpList.size(); ++i) {
                servers.add(ispIpList.get(i));
            }
        }

        // get the IPs of fixed bottom ISP
        ArrayList<String> gslbIpList = getCachedIps(5);

        if (gslbIpList.isEmpty()) {
            gslbIpList = loadIpsFromDb(context, 5);
        }

        if (!gslbIpList.isEmpty()) {
            for (int i=0; i<Config.maxIsp5Ips && i<gslbIpList.size(); ++i) {
                servers.add(gslbIpList.get(i));
            }
        }

        // get the ips of the other fixed ISP
        ArrayList<String> tmpIpList = new ArrayList<>();
        // ISP 5 is also in ispList, so its addresses can enter this pool.
        for (int i=0; i<ispList.size(); ++i) {
            int currentIsp = ispList.get(i);

            if (serviceIsp == currentIsp) {
                continue;
            }

            ArrayList<String> otherIpList = getCachedIps(currentIsp);

            if (otherIpList.isEmpty()) {
                otherIpList = loadIpsFromDb(context, currentIsp);
            }

            if (otherIpList.isEmpty()) {
                continue;
            }

            tmpIpList.addAll(otherIpList);
        }

        if (!tmpIpList.isEmpty()) {
            Collections.shuffle(tmpIpList);
            servers.add(tmpIpList.get(0));
        }

        // top up with the remaining IPs of the service ISP
        if (servers.size() < Config.maxTotalIps) {
            // Removes the addresses already chosen (the first equal element each time), so the
            // top-up does not repeat them.
            for (int i=0; i<servers.size(); ++i) {
                ispIpList.remove(servers.get(i));
            }

            for (int j=0; j<ispIpList.size() && servers.size()<Config.maxTotalIps; ++j) {
                servers.add(ispIpList.get(j));
            }
        }

        return servers;
    }

    /**
     * In CN, takes up to Config.maxCnIspIps shuffled addresses from each ISP in ispList. Overseas,
     * ISP 6 gives its first Config.maxIsp6Ips addresses plus one random extra, ISP 5 gives its
     * first address, and other ISPs give none. The result is then topped up without duplicates
     * from ISP 5 (CN) or ISP 6 (overseas) up to the matching total.
     */
    public ArrayList<String> getServerIpsForAll(Context context) {
        ArrayList<String> servers =  new ArrayList<>();
        ArrayList<String> ispIpList;

        boolean isCN = false;
        if ("CN".equalsIgnoreCase(Config.countryCode)) {
            isCN = true;
        }

        for (int i=0; i<ispList.size(); ++i) {
            int currentIsp = ispList.get(i);

            ispIpList = getCachedIps(currentIsp);
            if (ispIpList.isEmpty()) {
                ispIpList = loadIpsFromDb(context, currentIsp);
            }

            if (ispIpList.isEmpty()) {
                continue;
            }

            if (isCN) {
                Collections.shuffle(ispIpList);
                for (int j=0; j<Config.maxCnIspIps && j<ispIpList.size(); ++j) {
                    servers.add(ispIpList.get(j));
                }
            } else {
                if (currentIsp == 6) {
                    for (int j=0; j<Config.maxIsp6Ips && j<ispIpList.size(); ++j) {
                        servers.add(ispIpList.get(j));
                    }

                    // Drops the addresses already taken, so the extra random pick differs from
                    // them.
                    for (int j=0; j<servers.size(); ++j) {
                        ispIpList.remove(servers.get(j));
                    }

                    if (!ispIpList.isEmpty()) {
                        Collections.shuffle(ispIpList);
                        servers.add(ispIpList.get(0));
                    }
                } else if (currentIsp == 5) {
                    servers.add(ispIpList.get(0));
                }
            }

        }

        // This local list hides the field and names only the ISP used for the top-up.
        ArrayList<Integer> ispList = new ArrayList<>();
        int maxTotalIps = 0;
        if (isCN) {
            maxTotalIps = Config.maxTotalIps;
            ispList.add(5);
        } else {
            maxTotalIps = Config.maxTotalIpsOverseas;
            ispList.add(6);
        }

        if (servers.size() < maxTotalIps) {
            for (int i=0; i<ispList.size(); ++i) {
                int currentIsp = ispList.get(i);

                ispIpList = getCachedIps(currentIsp);

                if (ispIpList.isEmpty()) {
                    ispIpList = loadIpsFromDb(context, currentIsp);
                }

                for (int j=0; j<ispIpList.size(); ++j) {
                    String currentIp = ispIpList.get(j);
                    if (!servers.contains(currentIp)) {
                        servers.add(currentIp);
                        // The limit is checked right after each add, so the list never grows past
                        // maxTotalIps here.
                        if (servers.size() >= maxTotalIps)
                            break;
                    }
                }
            }
        }

        return servers;
    }

    /**
     * Returns the first address in stored order: shuffled for built-in entries, query order for
     * database rows. Returns null when neither source has any address.
     */
    public String getFirstServerIp(Context context, int isp) {
        String bestServerIp = null;
        ArrayList<String> ispIpList = getCachedIps(isp);
        if (ispIpList == null || ispIpList.isEmpty()) {
            ispIpList = loadIpsFromDb(context, isp);
        }

        if (ispIpList != null && !ispIpList.isEmpty()) {
            bestServerIp = ispIpList.get(0);
        }

        return bestServerIp;
    }

    /**
     * Takes the first address of each ISP that has one and returns a random one of those. Returns
     * null when ispList is not set or no ISP has addresses.
     */
    public String getRandomServerIp(Context context) {
        if (ispList == null) {
            return null;
        }

        ArrayList<String> servers =  new ArrayList<>();
        ArrayList<String> ispIpList;
        for (int i=0; i<ispList.size(); ++i) {
            int currentIsp = ispList.get(i);

            ispIpList = getCachedIps(currentIsp);

            if (ispIpList == null || ispIpList.isEmpty()) {
                ispIpList = loadIpsFromDb(context, currentIsp);
            }

            if (ispIpList == null || ispIpList.isEmpty()) {
                continue;
            } else {
                servers.add(ispIpList.get(0));
            }
        }

        String bestServerIp = null;
        if (!servers.isEmpty()) {
            Collections.shuffle(servers);
            bestServerIp = servers.get(0);
        }

        return bestServerIp;
    }

    /**
     * Compares ver only with the version of the first database row. An empty database always gives
     * false.
     */
    public boolean needUpdate(Context context, int ver) {
        ServerDb serverDB = ServerDb.getInstance(context);
        List<ServerTB> serverList = serverDB.getAllServers();

        if (serverList == null || serverList.isEmpty()) {
            return false;
        }

        ServerTB serverTB = serverList.get(0);
        if (ver > serverTB.getVer()) {
            return true;
        }

        return false;
    }

    public int updateServerIp(final Context context) {
        // Uses Config.updateServerIpUrl as the source.
        return updateServerIp(context, Config.updateServerIpUrl);
    }

    /**
     * Queues the work as an HttpTask on TaskManager and returns 0 at once, so callers never learn
     * the outcome. The callback ignores strResult and makes its own request through
     * ServerIpProtocol. It parses element 1 of the reply, and a nonzero parse result ends the
     * update with nothing changed.
     */
    public int updateServerIp(final Context context, final String url) {
        HttpTask task = new HttpTask("UpdateServerIP");
        task.setCallback(new HttpTask.TaskCallback() {
            @Override
            public void onResult(String strResult) {
                String[] requestRet = ServerIpProtocol.request(url, Config.debugFlag != 0);
                if (requestRet == null) {
                    Logger.warn("update server ip request error");
                    return;
                }

                // LinkedHashMap keeps the parsed order, so "first entry" below means the first
                // entry in the reply.
                Map<Integer, ServerIpInfo> ipInfoMap = new LinkedHashMap<>();

                if (0 != ServerIpProtocol.parse(requestRet[1], ipInfoMap)) {
                    return;
                }

                ServerDb serverDB = ServerDb.getInstance(context);

                List<ServerTB> serverList = serverDB.getAllServers();

                // The version check only runs when the database has rows, so an empty database
                // accepts any reply. Any different version, higher or lower, is applied.
                if (serverList != null && serverList.size() > 0) {
                    ServerTB serverTB = serverList.get(0);
                    Iterator<ServerIpInfo> iterator = ipInfoMap.values().iterator();
                    if (!iterator.hasNext()) {
                        return;
                    }
                    // only the first entry's version is compared
                    ServerIpInfo serverIpInfo = iterator.next();
                    if (serverIpInfo.getVersion() == serverTB.getVer()) {
                        GslbEvent.INSTANCE.onMessage(String.format("updateServerIP version is same. ver: %d", serverIpInfo.getVersion()));
                        return;
                    }
                }

                List<ServerTB> newServerList = new ArrayList<>(ipInfoMap.size());
                Set<Integer> keySet = ipInfoMap.keySet();
                for (Integer key:keySet) {
                    ServerIpInfo serverIpInfo = ipInfoMap.get(key);
                    for (String ip: serverIpInfo.getIps()) {
                        ServerTB serverTB = new ServerTB();
                        serverTB.setIp(ip);
                        serverTB.setIsp(serverIpInfo.getIsp());
                        serverTB.setVer(serverIpInfo.getVersion());
                        newServerList.add(serverTB);
                    }
                }

                // Between clear and refill, getCachedIps finds no entry and falls back to the
                // database, which still holds the old rows until replaceAll runs.
                ispServerMap.clear();
                fillIspMap(newServerList);

                serverDB.replaceAll(newServerList);

                // Empties the ServerRecord list once the new addresses are stored.
                ServerIpManager.getInstance().clearServerList();
            }
        });

        TaskManager.getInstance().submit(task);

        return 0;
    }

    /**
     * Appends each row whose ISP is in ispList and drops the rest. An existing list is appended
     * under its monitor so that it matches the copy taken in getCachedIps.
     */
    private void fillIspMap(List<ServerTB> serverList) {
        for (int i=0; i<serverList.size(); ++i) {
            ServerTB server = serverList.get(i);
            int isp = server.getIsp();
            if (ispList.contains(isp)) {
                ArrayList<ServerTB> tmpIpList = ispServerMap.get(isp);
                if (tmpIpList != null) {
                    synchronized (tmpIpList) {
                        tmpIpList.add(server);
                    }
                } else {
                    tmpIpList = new ArrayList<>();
                    tmpIpList.add(server);
                    ispServerMap.putIfAbsent(isp, tmpIpList);
                }
            }

        }
    }

    private static ServerIpManager instance = null;
    /**
     * Priority-ordered records, guarded by the instance monitor through the synchronized methods.
     */
    private LinkedList<ServerRecord> serverList = new LinkedList<>();
    /**
     * Maps an ISP number to its server rows. The map itself is concurrent, while each list is
     * locked on its own monitor when read or extended.
     */
    private ConcurrentMap<Integer, ArrayList<ServerTB>> ispServerMap = new ConcurrentHashMap<>();
}
