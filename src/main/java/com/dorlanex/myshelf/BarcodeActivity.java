/*
 * Shows a seller's loyalty barcode. The seller is looked up from the "instanceUID" intent extra,
 * and the barcode string stored for that seller in UserInfoStore is rendered to a bitmap by
 * BarcodeGenerator, with the raw text shown beside it. onCreate must resolve the seller before
 * bindViews, setupTheme and showBarcode run, because the last two read it. When no seller is
 * found, it logs and returns without binding views or drawing anything. The action bar's Up button
 * just finishes the activity.
 */
package com.dorlanex.myshelf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.utils.BarcodeGenerator;
import com.dorlanex.myshelf.utils.LoadingIndicator;

public class BarcodeActivity extends AppCompatActivity {
    private TextView aboutText;
    private TextView barcodeText;
    private ImageView barcodeImage;
    /**
     * Seller for this screen, set once in onCreate and read by setupTheme and showBarcode.
     */
    private Seller instance;

    private void bindViews() {
        aboutText = (TextView)findViewById(R.id.barcodeTextAbout);
        barcodeText = (TextView)findViewById(R.id.barcodeText);
        barcodeImage = (ImageView)findViewById(R.id.barcodeImageView);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupTheme() {
        LoadingIndicator.applyStatusBarTheme(this, instance);
    }

    private void showBarcode() {
        // The barcode is read by the seller's instanceUid, so it only works once onCreate has set
        // instance.
        String barcodeString = UserInfoStore.getSellerUserInfo(this, UserInfoStore.UserField.BARCODE, instance.instanceUid);
        // With no stored barcode, the image and text views keep their layout contents, and the
        // about text is made visible only when a barcode exists.
        if (barcodeString != null) {
            BarcodeGenerator generator = new BarcodeGenerator();
            Bitmap barcode = generator.encodeBitmap(barcodeString);
            barcodeImage.setImageBitmap(barcode);
            barcodeText.setText(barcodeString);
            aboutText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_barcode);
        Intent intent = getIntent();
        String instanceUID = intent.getStringExtra("instanceUID");

        instance = SellerServiceStore.getSeller(this, instanceUID);
        if (instance == null) {
            Log.e("BarcodeActivity", "Intent has no necessary data!");
            return;
        }

        bindViews();
        setupTheme();
        showBarcode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Up closes the screen; every other item falls through to the default handling, whose
        // result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
