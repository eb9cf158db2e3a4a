/*
 * Plain mutable bean for one server row, filled field by field through its setters with no checks.
 * Strings stay null and count stays 0 until set. ConnectTest finds a server by its sid and
 * compares its ip with the gateway the daemon was started with.
 */
package com.ixlenia.fishvpn.data;

/**
 * One VPN server entry from the server list.
 */
public class Server {
    private String ip;
    private String cityName;
    private String countryCode;
    private String countryName;
    private String sid;
    private int count;
    private boolean vip;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * vip has a setter but no getter here, so nothing outside this class can read it back.
     */
    public void setVip(boolean vip) {
        this.vip = vip;
    }
}
