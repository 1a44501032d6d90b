package com.dorlanex.myshelf.catalog;

/**
 * - Short product model in catalog
 */
public class CatalogItem extends CatalogEntry {

    public String price;

    /**
     * Checks if item has neither price nor name
     * @return true - item is empty, false otherwise
     */
    public boolean isEmpty() {
        // Items from CatalogMapper.parseItems always have a name, so this returns false for them.
        return price == null && name == null;
    }
}
