/*
 * Builds the IKEv2 EAP profile used to connect. It keeps the server last picked, found by its sid
 * in preferences, while that server is under the connection limit. Otherwise it asks ServerList
 * for a lightly loaded server and records it as the new selection. With no stored FishUUID, or
 * when no server is available, a fixed fallback profile is returned.
 */
package com.ixlenia.fishvpn.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixlenia.fishvpn.utils.Utils;

import java.util.UUID;

/**
 * Select VPN
 */

final public class SelectAlgorithm {


    static public VpnProfile getUserProfile(Context context, SharedPreferences prefs){
        VpnProfile vpn = new VpnProfile();
        String serverName = prefs.getString("SelectedServerName",null);
        String fishUUID = prefs.getString("FishUUID",null);
        String sid = prefs.getString("SelectedServerSid", null);

        String ip = null;
        // The stored server is reused only while its count is below the limit. With a limit of 10,
        // a server reporting 10 is dropped and a new one is chosen below.
        if (sid != null) {
            Server server = ServerList.getServerBySid(context, sid);
            if(server != null){
                if (server.getCount() < Utils.getMaxConnectNummber(prefs))
                    ip = server.getIp();
            }
        }

        if (fishUUID == null) {
            vpn = getDefaultProfile();
        }
        else{
            // Mirrors the password derivation in UserAPI: nine hashed characters from index 6 to
            // 14, reversed.
            String fishUUIDTmp = Utils.MD5(fishUUID + "1898");
            String password = new StringBuilder(fishUUIDTmp.substring(6,15)).reverse().toString();

            if (ip == null){
                Server server = ServerList.getDefaultServer(context);
                if(server == null){
                    vpn = getDefaultProfile();
                    return vpn;
                }
                ip = server.getIp();
                // This call names the profile with the country only. saveSelectedServer stores
                // "country - city", which later calls read back.
                serverName = server.getCountryName();
                saveSelectedServer(prefs, server);
            }

            vpn.setGateway(ip);
            vpn.setUsername(fishUUID);
            vpn.setPassword(password);
            vpn.setName(serverName);
            vpn.setVpnType(VpnType.IKEV2_EAP);
            vpn.setCertificateAlias("local:f3115b7d5c1f525c9e6fde4933a0fb192c1161d2");
            vpn.setFlags(0);
            vpn.setSelectedAppsHandling(VpnProfile.SelectedAppsHandling.SELECTED_APPS_DISABLE);
            // Each call gets a fresh random UUID, while the id is always 1.
            vpn.setUUID(UUID.randomUUID());
            vpn.setId(1);
        }
        return vpn;
    }

    static public VpnProfile getDefaultProfile(){
        final VpnProfile vpn = new VpnProfile();

        vpn.setGateway("203.0.113.20");
        vpn.setUsername("guest@example.com");
        vpn.setPassword("VPN_PASSWORD_PLACEHOLDER");
        vpn.setName("USA");
        vpn.setVpnType(VpnType.IKEV2_EAP);
        vpn.setCertificateAlias("local:f3115b7d5c1f525c9e6fde4933a0fb192c1161d2");
        vpn.setFlags(0);
        vpn.setSelectedAppsHandling(VpnProfile.SelectedAppsHandling.SELECTED_APPS_DISABLE);
        vpn.setUUID(UUID.randomUUID());
        vpn.setId(1);
        return vpn;
    }

    /**
     * Joins country and city, so "Germany" and "Frankfurt" give "Germany - Frankfurt"; an empty
     * city leaves the country alone. The city name must be non-null, since isEmpty is called on
     * it.
     */
    static final public String saveSelectedServer(SharedPreferences prefs, Server server){
        String cityName = server.getCityName();
        String countryName = server.getCountryName();
        if(!cityName.isEmpty())
            countryName += " - "+cityName;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SelectedServerName", countryName);
        editor.putString("SelectedServerSid", server.getSid());
        editor.putString("SelectedServerCountryCode", server.getCountryCode());
        editor.apply();

        return countryName;
    }

}
