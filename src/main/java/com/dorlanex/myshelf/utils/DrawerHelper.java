/*
 * Wires the four round icons in a navigation drawer to their screens. The constructor binds this
 * object as their click listener, and onClick closes the drawer and then opens settings, profile,
 * barcode capture or the cart. The seller config supplies the instanceUID extra for the settings
 * and cart screens. Barcode capture is started for a result, so the hosting activity must check
 * getBarcodeRequestCode in its onActivityResult.
 */
package com.dorlanex.myshelf.utils;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorlanex.myshelf.CartActivity;
import com.dorlanex.myshelf.PermissionsActivity;
import com.dorlanex.myshelf.ProfileActivity;
import com.dorlanex.myshelf.R;
import com.dorlanex.myshelf.codescanner.BarcodeCaptureActivity;
import com.dorlanex.myshelf.sellers.Seller;

public class DrawerHelper implements View.OnClickListener {
    private final Activity activity;
    private final ViewGroup container;
    private DrawerLayout drawer;
    private final Seller config;
    
    public DrawerHelper(Activity context, DrawerLayout drawer, ViewGroup drawerContainer, Seller config) {
        this.activity = context;
        this.drawer = drawer;
        this.container = drawerContainer;
        this.config = config;
        
        // This runs in the constructor, so the container must already hold all four icon views; if
        // one is missing, findViewById returns null and setOnClickListener fails.
        this.bindClickListeners();
    }
    
    private void bindClickListeners() {
        ImageView settingsIcon = (ImageView) container.findViewById(R.id.drawerCircleSettings);
        ImageView profileIcon = (ImageView) container.findViewById(R.id.drawerCircleProfile);
        ImageView cartIcon = (ImageView) container.findViewById(R.id.drawerCircleCart);
        ImageView barcodeIcon = (ImageView) container.findViewById(R.id.drawerCircleBarcode);
        
        settingsIcon.setOnClickListener(this);
        profileIcon.setOnClickListener(this);
        cartIcon.setOnClickListener(this);
        barcodeIcon.setOnClickListener(this);
    }
    
    /**
     * The hosting activity compares against this code in onActivityResult to pick up the scanned
     * barcode.
     */
    public int getBarcodeRequestCode() {
        return 9002;
    }
    
    @Override
    public void onClick(View view) {
        Intent intent = null;
        // Closes the drawer on every click, including a cart click inside CartActivity that opens
        // nothing.
        drawer.closeDrawers();
        
        switch (view.getId()) {
            case R.id.drawerCircleSettings:
                intent = new Intent(activity, PermissionsActivity.class);
                
                intent.putExtra("instanceUID", config.instanceUid);
                activity.startActivity(intent);
                
                break;
                
            case R.id.drawerCircleProfile:
                intent = new Intent(activity, ProfileActivity.class);
                
                intent.putExtra("behaviorSave", ProfileActivity.ProfileBehavior.FINISH);
                activity.startActivity(intent);
                
                break;
                
            case R.id.drawerCircleBarcode:
                intent = new Intent(activity, BarcodeCaptureActivity.class);
                
                intent.putExtra(BarcodeCaptureActivity.AUTO_FOCUS, true);
                intent.putExtra(BarcodeCaptureActivity.USE_FLASH, false);
                
                // Started for a result with getBarcodeRequestCode so the caller can match the
                // reply.
                activity.startActivityForResult(intent, getBarcodeRequestCode());
                break;
                
            case R.id.drawerCircleCart:
                // Already on the cart screen, so no second copy is stacked on top.
                if ((activity instanceof CartActivity)) {
                    break;
                }
                
                intent = new Intent(activity, CartActivity.class);
    
                intent.putExtra("instanceUID", config.instanceUid);
                activity.startActivity(intent);
                
                break;
        }
    }
}
