/*
 * Extends Discount with a description text and a list of warehouses.
 */
package com.dorlanex.myshelf.discounts;

import com.dorlanex.myshelf.shop.Warehouse;

import java.util.ArrayList;

public class DiscountFull extends Discount {
    public String description;

    public ArrayList<Warehouse> shops;
}
