/*
 * Holds a server's id, location, ip and icon, fixed at construction; only ip has a getter, and
 * toString returns location, so spinner items print as "Local A" in MainActivityTest.
 */
package com.galvivo.supervpn;

/**
 * One VPN server of the account's list; the spinner shows its location.
 */
public class serverList {
    private final String id;
    private final String location;
    private final String ip;
    private final String icon;

    public serverList(String id, String location, String ip, String icon) {
        this.id = id;
        this.location = location;
        this.ip = ip;
        this.icon = icon;
    }

    public String getIp() {
        return ip;
    }

    @Override
    public String toString() {
        return location;
    }
}
