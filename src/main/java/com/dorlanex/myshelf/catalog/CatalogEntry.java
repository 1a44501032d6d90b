package com.dorlanex.myshelf.catalog;

/**
 * - Base catalog item model
 */
public abstract class CatalogEntry {

    /**
     * Shared by CatalogItem and CatalogProduct; CatalogCategory does not extend it.
     */
    public String id;
    public String name;
    public String image;
}
