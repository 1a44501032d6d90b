/*
 * Category record; parentId and image stay null when the server omits them.
 */
package com.dorlanex.myshelf.catalog;

/**
 * - Catalog category model
 */
public class CatalogCategory {

    public String id;
    public String parentId;
    public String name;
    public String image;
}
