/*
 * Id, name, address and coordinates shared by ShopDetails and Warehouse.
 */
package com.dorlanex.myshelf.shop;

public abstract class ShopLocation {

    public String id;
    public String name;
    public String address;
    public double latitude;
    public double longitude;

}
