package com.dorlanex.myshelf.cart;

/**
 * - Product data model in cart
 */
public class CartItem {

    public String id;
    public String name;
    public String price;
    public String image;

    /**
     * Comes from the caller's quantity map, not from the server response.
     */
    public float quantity;
}
