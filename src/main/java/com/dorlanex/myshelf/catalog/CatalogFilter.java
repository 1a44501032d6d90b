package com.dorlanex.myshelf.catalog;

/**
 * - Base catalog filter model
 */
public class CatalogFilter {

    /**
     * parseFilters requires both id and name for every filter type.
     */
    public String id;
    public String name;
}
