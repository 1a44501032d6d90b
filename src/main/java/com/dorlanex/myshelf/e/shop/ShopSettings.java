package com.dorlanex.myshelf.e.shop;

/**
 * Plain holder; every field may stay null if never set.
 */
public class ShopSettings {

    public String id;
    public String title;
    public String description;
    public String url;
    public String logo;
    public String color;

}
