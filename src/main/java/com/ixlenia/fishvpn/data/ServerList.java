/*
 * Keeps the VPN server list in two forms: the raw JSON array persisted through ACache, and parsed
 * Server lists sorted by ascending connection count. setServerList replaces both the cache and
 * recentList. getServerList re-parses the cached array into lastList on every call, so lookups by
 * sid see persisted data even after a restart. getDefaultServer draws only from recentList, filled
 * during this process. Both static lists are cleared and refilled in place, so a list already
 * handed out changes on later calls.
 */
package com.ixlenia.fishvpn.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixlenia.fishvpn.utils.ACache;
import com.ixlenia.fishvpn.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerList {
    public static final String TAG = "ServerList";
    public static final String VPN_LIST_KEY = "vpnListKey";
    public static final String VPN_SELECT_KEY = "vpnSelectKey";
    /**
     * Refilled by getServerList, which returns this same object to callers.
     */
    private static volatile List<Server> lastList = new ArrayList<Server>();
    /**
     * Filled only by setServerList, so it stays empty until a login or setupDefaultServers has run
     * in this process.
     */
    private static volatile List<Server> recentList = new ArrayList<Server>();

    public static List<Server> getServerList(Context ctx){
        lastList.clear();
        ACache mCache = ACache.get(ctx);
        JSONArray vpnList = mCache.getAsJSONArray(VPN_LIST_KEY);
        parseJsonArray(ctx, lastList, vpnList);
        return lastList;
    }

    // pick one server at random among the (up to) three least loaded ones
    static public Server getDefaultServer(Context context){
        Server server = null;
        if(recentList.size() == 0)
            return null;

        // filterList drops full servers and sorts ascending, so indexes 0 to choices-1 are the
        // least loaded. With two servers available, choices is 2 and index 0 or 1 is drawn. If
        // every server is at the limit, null is returned.
        List<Server> list = filterList(context, recentList);
        if (list.size() != 0){
            int choices = 3;
            if(list.size()<3)
                choices = list.size();
            int i = randInt(0,choices-1);
            server = list.get(i);
        }
        return server;
    }

    /**
     * Returns a value in [min, max] inclusive; randInt(0,2) calls nextInt(3) and yields 0, 1 or 2.
     * max must not be below min.
     */
    public static int randInt(int min, int max) {

        // Usually this should be a field rather than a method variable so
        // that it is not re-seeded every call.
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return rand.nextInt((max - min) + 1) + min;
    }

    private static List<Server> filterList(Context context, List<Server> servers){
        List<Server> available = new ArrayList<Server>();
        // The connection limit is read from the "FistVPNPrefs" preferences file.
        final SharedPreferences prefs = context.getSharedPreferences("FistVPNPrefs", Context.MODE_PRIVATE);

        for(int i=0; i<servers.size(); i++){
            Server server = servers.get(i);
            if (server.getCount()<Utils.getMaxConnectNummber(prefs))
                available.add(server);
        }
        // Collections.sort is stable, so servers with equal counts keep their order.
        Collections.sort(available, new Comparator<Server>() {
            @Override
            public int compare(Server lhs, Server rhs) {
                return lhs.getCount()<rhs.getCount()? -1 : (lhs.getCount()>rhs.getCount() ? 1 : 0);
            }
        });
        return available;
    }

    public static void setServerList(Context ctx, JSONArray vpnList){
        // Cleared first, so stale entries do not survive; callers that read recentList before
        // parsing ends see a partial list.
        recentList.clear();

        ACache mCache = ACache.get(ctx);
        // The array is persisted before parsing, so entries that fail to parse still stay in the
        // cache.
        mCache.put(VPN_LIST_KEY, vpnList);
        parseJsonArray(ctx, recentList, vpnList);
    }

    public static void setSelectedSid(Context ctx, String sid){
        ACache mCache = ACache.get(ctx);
        mCache.put(VPN_SELECT_KEY, sid);
    }

    public static String getSelectedSid(Context ctx){
        ACache mCache = ACache.get(ctx);
        return mCache.getAsString(VPN_SELECT_KEY);
    }

    /**
     * Re-reads and parses the cache on each call, then returns the first server whose sid matches.
     * It returns null when there is no match or the cache is empty. sid must be non-null.
     */
    public static Server getServerBySid(Context ctx, String sid){
        List<Server> list = getServerList(ctx);
        if (list.size() != 0){
            Server server = null;
            for(int i=0; i<list.size(); i++) {
                server = list.get(i);
                if (sid.equals(server.getSid())){
                    return server;
                }
            }
        }
        return null;
    }

    // JSON
    //{ "ip": "203.0.113.1", "con": "USA", "ci": "New York", "co": "us", "sid": "port", "st": 0, "c": 100 }
    private static void parseJsonArray(Context context, List<Server> server_list, JSONArray vpnList){
        if (vpnList == null)
            return;
        // Each entry is parsed on its own; one missing a field or holding a value of the wrong
        // type is skipped and the rest are kept.
        for(int i=0; i<vpnList.length(); i++){
            try {
                JSONObject node = vpnList.getJSONObject(i);
                Server server = new Server();
                server.setIp(node.getString("ip"));
                server.setCityName(node.getString("ci"));
                server.setCountryCode(node.getString("co"));
                server.setCountryName(node.getString("con"));
                server.setSid(node.getString("sid"));
                server.setCount(node.getInt("c"));
                // Only st equal to 1 marks a VIP server; the built-in default list uses 4, so none
                // of its servers are VIP.
                server.setVip(node.getInt("st") == 1);
                server_list.add(server);
            } catch (JSONException e) {
            }
        }

        // Orders by ascending count, so index 0 is the least loaded server.
        Collections.sort(server_list, new Comparator<Server>() {
            @Override
            public int compare(Server lhs, Server rhs) {
                return lhs.getCount()<rhs.getCount()? -1 : (lhs.getCount()>rhs.getCount() ? 1 : 0);
            }
        });
    }
}
