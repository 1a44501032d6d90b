/*
 * Holds a multi-choice filter's offered values and the values the user picked, both as lists that
 * last as long as the object.
 */
package com.dorlanex.myshelf.catalog;

import java.util.ArrayList;

/**
 * - Multi-choice catalog filter model
 */
public class MultiChoiceFilter extends CatalogFilter {
    /**
     * Final and pre-created, so parsers append with addAll.
     */
    public final ArrayList<String> values = new ArrayList<>();
    public final ArrayList<String> selectedValues = new ArrayList<>();
}
