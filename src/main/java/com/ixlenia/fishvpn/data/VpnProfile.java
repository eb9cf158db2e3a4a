/*
 * Mutable holder for one connection's settings. CharonVpnService reads the name, type and gateway
 * from it to build the daemon config, and takes the username and password from its start intent
 * instead. Certificate alias, flags, selected-apps handling and UUID can only be set, because no
 * getters exist for them here.
 */
package com.ixlenia.fishvpn.data;

import java.util.UUID;

/**
 * Settings of one VPN connection.
 */
public class VpnProfile {
    /**
     * Only one constant exists, so this is the only value setSelectedAppsHandling can be given.
     */
    public enum SelectedAppsHandling {
        SELECTED_APPS_DISABLE
    }

    private long id;
    private String name;
    private String gateway;
    private String username;
    private String password;
    private String certificateAlias;
    private VpnType vpnType;
    private int flags;
    private SelectedAppsHandling selectedAppsHandling;
    private UUID uuid;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Write-only here; CharonVpnService reads CA certificates from files instead of using this
     * alias.
     */
    public void setCertificateAlias(String certificateAlias) {
        this.certificateAlias = certificateAlias;
    }

    public VpnType getVpnType() {
        return vpnType;
    }

    public void setVpnType(VpnType vpnType) {
        this.vpnType = vpnType;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setSelectedAppsHandling(SelectedAppsHandling selectedAppsHandling) {
        this.selectedAppsHandling = selectedAppsHandling;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }
}
