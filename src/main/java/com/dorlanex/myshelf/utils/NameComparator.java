/*
 * Orders sellers by name with String.compareTo, which is case-sensitive. A null seller or null
 * name compares equal to anything, and a non-Seller argument fails the cast.
 */
package com.dorlanex.myshelf.utils;

import com.dorlanex.myshelf.sellers.Seller;

import java.util.Comparator;

public class NameComparator implements Comparator {
    public int compareNames(Seller s1, Seller s2) {
        if (s1 == null || s2 == null) return 0;
        if (s1.name == null || s2.name == null) return 0;
        return s1.name.compareTo(s2.name);
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareNames((Seller) lhs, (Seller) rhs);
    }
}
