/*
 * Plain data holder whose fields are all public strings, including price and quantity.
 */
package com.dorlanex.myshelf.shop;

public class ShopSettings {

    public String id;
    public String imageUrl;
    public String color;
    public String name;
    public String price;
    public String quantity;

}
