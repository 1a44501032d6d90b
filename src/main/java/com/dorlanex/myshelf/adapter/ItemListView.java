/*
 * Has one method: the caller passes each page as an ArrayList of the list's item type.
 */
package com.dorlanex.myshelf.adapter;

import java.util.ArrayList;

/**
 * A list that takes the next page of items.
 */
public interface ItemListView<T> {
    void setItems(ArrayList<T> items);
}
