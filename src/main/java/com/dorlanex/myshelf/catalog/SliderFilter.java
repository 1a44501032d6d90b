/*
 * Slider filter holding the bounds min and max plus a selected start and end.
 */
package com.dorlanex.myshelf.catalog;

/**
 * - Slider catalog filter model
 */
public class SliderFilter extends CatalogFilter {

    public String min;
    public String max;
    public String valueEnd;
    public String valueStart;
}
