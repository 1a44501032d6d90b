/*
 * Full product record: price (null when absent), description and the parsed warehouses list.
 */
package com.dorlanex.myshelf.catalog;

import com.dorlanex.myshelf.shop.ShopSettings;

import java.util.ArrayList;

/**
 * - Full product model in catalog
 */
public class CatalogProduct extends CatalogEntry {

    public String price;
    public String description;
    public ArrayList<ShopSettings> warehouses;
}
