// Stand-in for the camera and Google's vision barcode detector (a device): what the camera sees is
// handed in by the start's scan command or a test, and the detector reports it as a Barcode on the
// main thread.
package com.google.android.gms.vision.barcode;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;

public class BarcodeDetector {
    private static final ArrayDeque<String> seen = new ArrayDeque<>();
    private static BarcodeDetector active;

    private final boolean autoFocus;
    private final boolean useFlash;
    private Listener listener;

    /**
     * autoFocus and useFlash are kept but change nothing; the library's detector takes no such
     * flags and is fed camera frames.
     */
    public BarcodeDetector(boolean autoFocus, boolean useFlash) {
        this.autoFocus = autoFocus;
        this.useFlash = useFlash;
    }

    /** What the camera sees next. */
    public static void show(String text) {
        seen.add(text);
        if (active != null) active.deliver();
    }

    public void start(Listener listener) {
        this.listener = listener;
        active = this;
        deliver();
    }

    public void stop() {
        if (active == this) active = null;
        listener = null;
    }

    private void deliver() {
        if (listener == null || seen.isEmpty()) return;
        final Barcode barcode = new Barcode(seen.poll());
        final Listener target = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onDetected(barcode);
            }
        });
    }

    public interface Listener {
        void onDetected(Barcode barcode);
    }
}
