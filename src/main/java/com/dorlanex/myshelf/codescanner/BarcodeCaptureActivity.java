/*
 * Runs a BarcodeDetector while the screen is in the foreground and returns the first code it
 * reports. The detector is built once in onCreate from the intent's two booleans. It is started in
 * onResume and stopped in onPause, so detection runs only while the activity is resumed.
 * onDetected packs the Barcode into a result intent and finishes.
 */
package com.dorlanex.myshelf.codescanner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dorlanex.myshelf.R;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

/**
 * Scans one barcode or QR code with the camera. Extras "AutoFocus" and "UseFlash" set up the
 * camera. The first code seen finishes the activity with result code 0 (the vision API's SUCCESS)
 * and the Barcode under the extra "Barcode"; back gives 0 with no data.
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements BarcodeDetector.Listener {
    public static final String AUTO_FOCUS = "AutoFocus";
    public static final String USE_FLASH = "UseFlash";
    public static final String BARCODE_OBJECT = "Barcode";
    /**
     * Same value as Activity.RESULT_CANCELED, so a caller tells a scan from a back press only by
     * whether result data is present.
     */
    public static final int RESULT_SUCCESS = 0;

    private BarcodeDetector detector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);

        boolean autoFocus = getIntent().getBooleanExtra(AUTO_FOCUS, false);
        boolean useFlash = getIntent().getBooleanExtra(USE_FLASH, false);
        // Both extras default to false when they are absent.
        detector = new BarcodeDetector(autoFocus, useFlash);
    }

    @Override
    protected void onResume() {
        super.onResume();
        detector.start(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopped here and started again in onResume, so no detection runs while the activity is
        // out of the foreground.
        detector.stop();
    }

    @Override
    public void onDetected(Barcode barcode) {
        Intent data = new Intent();
        data.putExtra(BARCODE_OBJECT, barcode);
        setResult(RESULT_SUCCESS, data);
        finish();
    }
}
