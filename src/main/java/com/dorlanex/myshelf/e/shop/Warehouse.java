package com.dorlanex.myshelf.e.shop;

import com.dorlanex.myshelf.e.tracker.Tracker;

import java.util.ArrayList;

/**
 * A location that owns trackers; icon and iconColor may stay null.
 */
public class Warehouse extends ShopLocation {

    public String icon;
    public String iconColor;
    public ArrayList<Tracker> trackers;

}
