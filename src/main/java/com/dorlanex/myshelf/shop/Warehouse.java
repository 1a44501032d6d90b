/*
 * A ShopLocation plus optional icon and colour and its trackers, filled by
 * ShopMapper.parseWarehouses.
 */
package com.dorlanex.myshelf.shop;

import com.dorlanex.myshelf.tracker.Tracker;

import java.util.ArrayList;

public class Warehouse extends ShopLocation {

    public String icon;
    public String iconColor;
    public ArrayList<Tracker> trackers;

}
