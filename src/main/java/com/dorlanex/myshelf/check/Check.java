/*
 * Receipt record with the payment split, totals, warehouse and positions; positions is private
 * behind a getter and setter. toString renders the positions as plain text lines.
 */
package com.dorlanex.myshelf.check;

import java.util.ArrayList;

/**
 * - Check model
 */
public class Check {

    public enum CheckType {
        SALE, RETURN
    }

    public String id;
    public String checkNumber;
    public long datetime;
    public CheckType type;
    private ArrayList<CheckPosition> positions;

    public String payCash;
    public String payCard;
    public String payBonus;

    public String amount;
    public String discount;

    public String warehouseId;
    public String warehouseName;

    public ArrayList<CheckPosition> getPositions() {
        return positions;
    }

    public void setPositions(ArrayList<CheckPosition> pos) {
        positions = pos;
    }

    @Override
    public String toString() {
        // Returns null when positions were never set. Otherwise each position becomes "* name
        // amount (-discount)  quantity" followed by a blank line, so name Milk, amount 90,
        // discount 10 and quantity 2 give "* Milk   90 (-10)  2".
        String res;
        if(positions == null)
            res = null;
        else {
            StringBuilder builder = new StringBuilder();
            for(CheckPosition pos : positions) {
                builder
                        .append("*")
                        .append(" ").append(pos.itemName)
                        .append("   ").append(pos.amount)
                        .append(" (-").append(pos.discount).append(")")
                        .append("  ").append(pos.quantity)
                        .append("\n\n");
            }
            res = builder.toString();
        }
        return res;
    }
}
