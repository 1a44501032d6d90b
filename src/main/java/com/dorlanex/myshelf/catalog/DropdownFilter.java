/*
 * Dropdown filter; values is final and pre-created so parsers can fill it with addAll.
 */
package com.dorlanex.myshelf.catalog;

import java.util.ArrayList;

/**
 * - Dropdown catalog filter model
 */
public class DropdownFilter extends CatalogFilter {

    public String defaultValue;
    public final ArrayList<String> values = new ArrayList<>();
}
