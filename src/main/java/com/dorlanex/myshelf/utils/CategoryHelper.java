/*
 * Picks categories out of a flat catalog list: either all children of a given parent id, or a
 * single category by id.
 */
package com.dorlanex.myshelf.utils;

import android.util.Log;

import com.dorlanex.myshelf.catalog.CatalogCategory;

import java.util.ArrayList;

public class CategoryHelper {
    /**
     * Returns the categories whose parentId equals parentId; a null parentId returns the top-level
     * ones, whose own parentId is null. Any exception during the scan is logged and the matches
     * found so far are returned, so a null list gives an empty result.
     */
    public static ArrayList<CatalogCategory> filterByParent(ArrayList<CatalogCategory> categories, String parentId) {
        ArrayList<CatalogCategory> results = new ArrayList<>();
        
        try {
            for (CatalogCategory category : categories) {
                // Parent matches
                if (category.parentId != null && category.parentId.equals(parentId)) {
                    results.add(category);
                    continue;
                }
                
                // Top level category have a null parent ID
                if (category.parentId == null && parentId == null) {
                    results.add(category);
                }
            }
        } catch (Exception e) {
            Log.e("CatalogUtils", "Something went wrong with this category list!", e);
        }
        
        return results;
    }
    
    public static CatalogCategory findById(ArrayList<CatalogCategory> categories, String id) {
    
        for (CatalogCategory category : categories) {
            // Returns the first category whose id equals id, or null when none matches.
            if (category.id.equals(id)) {
                return category;
            }
        }
    
        return null;
    }
}
