/*
 * Loads remote images in two ways. downloadImage keeps a PNG copy in the app's private files,
 * named by the SHA-256 hex of the url, and a later loadCachedImage with the same url finds that
 * copy. The load methods instead hand the url to Glide, which fetches the image, caches it on disk
 * and sets the ImageView. Glide failures are logged and otherwise ignored.
 */
package com.dorlanex.myshelf.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class ImageLoader {
    /**
     * Downloads an image from the url and stores it as PNG in the internal storage,
     * named after the SHA-256 hash of the url.
     *
     * @param context Context used to open the internal storage
     * @param url     The image url
     * @return The downloaded image, or null if it couldn't be loaded or saved
     */
    public static Bitmap downloadImage(Context context, String url) {
        // Create a name-friendly representation of the URL
        // Calculate a hash of the URL

        String filename = DigestUtil.hashString(url, DigestUtil.DigestAlgorithm.SHA256);

        Bitmap bitmap = null;

        try {
            URL imageUrl = new URL(url);

            InputStream in = imageUrl.openConnection().getInputStream();
            Bitmap downloaded = BitmapFactory.decodeStream(in);
            in.close();

            // decodeStream returns null for data it can't decode; that case is logged and the
            // result stays null.
            if (downloaded == null) {
                Log.e("ImageHelper", "Can't load image " + url);
            } else {
                // MODE_PRIVATE overwrites any earlier file of the same name, so a repeat download
                // replaces the cached copy.
                FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
                // PNG is lossless, so the quality value 90 has no effect. The bitmap is returned
                // only when compress reports success, even though it was already decoded.
                boolean success = downloaded.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();
                fos.close();

                if (success) {
                    bitmap = downloaded;
                }
            }
        } catch (Exception e) {
            Log.e("ImageHelper", "Exception while load and save image! " + url, e);
        }

        return bitmap;
    }

    /**
     * Shows the placeholder until the image arrives. DiskCacheStrategy.SOURCE caches the original
     * download rather than resized copies, so views of different sizes reuse it.
     */
    public static void loadImageWithPlaceholder(Context context, Drawable placeholder, String url, ImageView imageView) {
        try {
            // Keep the source image in the disk cache
            Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(placeholder).into(imageView);
        } catch (Exception e) {
            Log.e("ImageHelper", "Error while loading image!", e);
        }
    }

    public static void loadImage(Context context, String url, ImageView imageView) {
        try {
            Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageView);
        } catch (Exception e) {
            Log.e("ImageHelper", "Error while loading image!", e);
        }
    }

    /**
     * The signature is part of Glide's cache key, so a new signature makes the same url load fresh
     * instead of from the cache.
     */
    public static void loadImageWithSignature(Context context, String url, String signature, ImageView imageView) {
        try {
            Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE).signature(new StringSignature(signature)).into(imageView);
        } catch (Exception e) {
            Log.e("ImageHelper", "Error while loading image!", e);
        }
    }

    public static void clearImage(ImageView imageView) {
        // Cancels any pending Glide load for the view and releases the image it holds.
        Glide.clear(imageView);
    }

    /**
     * Returns null when no file was saved for this url or when the file can't be decoded.
     */
    public static Bitmap loadCachedImage(Context context, String url) {
        String filename = DigestUtil.hashString(url, DigestUtil.DigestAlgorithm.SHA256);

        Bitmap bitmap = null;

        try {
            File imageFile = context.getFileStreamPath(filename);
            FileInputStream in = new FileInputStream(imageFile);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            bitmap = null;
        }

        return bitmap;
    }
}
