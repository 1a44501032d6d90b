/*
 * Holds a tracker id and a normalized MAC. setMac strips colons and lowercases, and matchesMac
 * compares ignoring colons and case.
 */
package com.dorlanex.myshelf.tracker;

public class Tracker {
    public String id;
    private String mac;

    public String getMac() {
        return mac;
    }

    public void setMac(String newMac) {
        this.mac = newMac.replace(":", "").toLowerCase();
    }

    public boolean matchesMac(String value) {
        return mac != null && mac.equalsIgnoreCase(value.replace(":", ""));
    }
}
