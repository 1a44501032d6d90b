/*
 * Renders a string as a barcode bitmap with ZXing. The constructor fixes the format, the target
 * size and the UTF-8 hint, and encodeBitmap encodes the value into a bit matrix and paints each
 * module black or white.
 */
package com.dorlanex.myshelf.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class BarcodeGenerator {
    private Map<EncodeHintType,Object> hints;
    private BarcodeFormat format;
    private MultiFormatWriter writer;
    
    private int width;
    private int height;
    
    public BarcodeGenerator() {
        // Defaults to CODE_128 at 800 × 300 pixels.
        this(BarcodeFormat.CODE_128, 800, 300);
    }
    
    public BarcodeGenerator(BarcodeFormat format, int width, int height) {
        this.format = format;
        hints = new EnumMap<>(EncodeHintType.class);
        // Lets the writer encode non-ASCII text as UTF-8 for formats that honour this hint.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        
        writer = new MultiFormatWriter();
        
        this.width = width;
        this.height = height;
    }
    
    /**
     * Returns null when the writer rejects the value for this format; otherwise returns an
     * ARGB_8888 bitmap the size of the encoded matrix.
     */
    public Bitmap encodeBitmap(String barcodeValue) {
        
        BitMatrix result;
        Bitmap bitmap = null;
        
        try {
            result = this.writer.encode(barcodeValue, this.format, width, height, hints);
        } catch (Exception e) {
            // The value couldn't be encoded
            return bitmap;
        }
            
        // Sizes come from the matrix rather than the requested width and height, since the writer
        // may return a different size.
        int w = result.getWidth();
        int h = result.getHeight();
    
        int[] pixels = new int[w * h];
    
        for (int y = 0; y < h; y++) {
            // The layout is row-major. With w = 800, pixel (5, 2) lands at index 2 × 800 + 5 =
            // 1605, which matches the stride w passed to setPixels.
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
            
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        
        return bitmap;
    }
}
