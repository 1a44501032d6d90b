/*
 * Plain holder for one receipt line; every field, quantity and amounts included, stays the string
 * it was read as, with no parsing.
 */
package com.dorlanex.myshelf.check;

/**
 * - One position of a receipt, as CheckPositionMapper reads it
 */
public class CheckPosition {
    /**
     * The key of the position inside its receipt's items.
     */
    public String positionId;
    public String itemId;
    public String itemName;
    public String image;
    public String quantity;
    public String pricebase;
    public String price;
    public String discount;
    public String amount;
}
