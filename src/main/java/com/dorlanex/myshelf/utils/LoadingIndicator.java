/*
 * Colors app widgets with a seller's palette. darken and withAlpha derive shades from a color, and
 * the other methods apply the seller's primary or secondary color to the action bar, status bar,
 * switches, buttons, text fields and progress bars. Switches get a SwitchCheckListener that redoes
 * the tint whenever the checked state changes. All tinting is done with color filters on the
 * views' current drawables.
 */
package com.dorlanex.myshelf.utils;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.dorlanex.myshelf.sellers.Seller;

public class LoadingIndicator {
    /**
     * Scales the HSV value by 1 - amount/100, with amount as a percentage: amount 15 turns value
     * 0.8 into 0.68, and hue and saturation stay as they were.
     */
    public static int darken(int color, float amount) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 1f - amount / 100f;
        
        return Color.HSVToColor(hsv);
    }
    
    public static int withAlpha(int color, int alpha) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        
        // Alpha outside 0 to 255 falls back to fully opaque, so 300 and -1 both give 255.
        if (alpha < 0 || alpha > 255) {
            alpha = 255;
        }
        
        return Color.argb(alpha, red, green, blue);
    }
    
    /**
     * Sets the action bar to the seller's primary color and, on API 21 and later, sets the status
     * bar to that color darkened by 15 percent.
     */
    public static void applyStatusBarTheme(AppCompatActivity context, Seller config) {
        int backgroundColor = config.getColor(Seller.ColorType.PRIMARY);
        
        ActionBar bar = context.getSupportActionBar();
        
        if (bar != null) {
            bar.setBackgroundDrawable(new ColorDrawable(backgroundColor));
        }
    
    
        // API 21+ can color the status bar
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = context.getWindow();
        
            // Clear the translucency flag
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        
            // Add the "draw the background" flag
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        
            // Finally, override the status bar color
            window.setStatusBarColor(LoadingIndicator.darken(backgroundColor, 15));
        }
    }
    
    /**
     * If the switch is already checked, tints the thumb in the accent color right away and the
     * track in that color at alpha 50 of 255, about 20 percent. Later changes are left to
     * SwitchCheckListener, which also runs onCheckedChanged.
     */
    public static void tintSwitch(SwitchCompat view, Seller config, final Runnable onCheckedChanged) {
        
        final int accentColor = config.getColor(Seller.ColorType.SECONDARY);
        
        if (view.isChecked()) {
            view.getThumbDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            view.getTrackDrawable().setColorFilter(withAlpha(accentColor, 50), PorterDuff.Mode.SRC_IN);
        }
    
        // This replaces any checked-change listener already on the switch, so callers pass their
        // own reaction as onCheckedChanged instead.
        view.setOnCheckedChangeListener(new SwitchCheckListener(view, config, onCheckedChanged));
    }
    
    /**
     * Filters the existing background with SRC_IN, so its shape stays but its color becomes
     * backgroundColor, and sets white text.
     */
    public static void tintButton(Button view, int backgroundColor) {
        Drawable background = view.getBackground();
        background.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
        
        // setBackground exists from API 16 (JELLY_BEAN); older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
        
        view.setTextColor(Color.WHITE);
    }
    
    /**
     * Colors the text and any compound drawables in the primary color; getCompoundDrawables
     * returns left, top, right and bottom, and any of them may be null.
     */
    public static void tintButtonText(Button view, Seller config) {
        int textColor = config.getColor(Seller.ColorType.PRIMARY);
        
        view.setTextColor(textColor);
        
        for (Drawable drawable : view.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    
    /**
     * A null editText is ignored; DrawableCompat.setTint applies the secondary color through the
     * support library on older API levels.
     */
    public static void tintEditText(EditText editText, Seller config) {
    
        if (editText != null) {
            Drawable drawable = editText.getBackground();
            DrawableCompat.setTint(drawable, config.getColor(Seller.ColorType.SECONDARY));
        
            // Now, update in the UI
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                editText.setBackground(drawable);
            } else {
                editText.setBackgroundDrawable(drawable);
            }
        }
    }
    
    public static void tintProgressBar(ProgressBar progressBar, Seller config) {
        if (progressBar != null) {
            boolean isIndeterminate = progressBar.isIndeterminate();
    
            // An indeterminate bar draws its indeterminate drawable, so that one is tinted; a
            // determinate bar draws its progress drawable.
            Drawable drawable = isIndeterminate ? progressBar.getIndeterminateDrawable() : progressBar.getProgressDrawable();
    
            drawable.setColorFilter(config.getColor(Seller.ColorType.SECONDARY), PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Keeps the switch's tint in step with its state: checked uses the secondary color, and
     * unchecked clears the filters so the drawables draw as before.
     */
    private static class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {
        private SwitchCompat switchView;
        private int secondaryColor;
        private Runnable callback;
    
        public SwitchCheckListener(SwitchCompat switchView, Seller config, Runnable callback) {
            this.switchView = switchView;
            this.callback = callback;
            // The color is read once here, so this listener doesn't pick up a later change to the
            // seller's colors.
            this.secondaryColor = config.getColor(Seller.ColorType.SECONDARY);
        }
        
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                switchView.getThumbDrawable().setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                switchView.getTrackDrawable().setColorFilter(withAlpha(secondaryColor, 50), PorterDuff.Mode.SRC_IN);
            } else {
                switchView.getThumbDrawable().clearColorFilter();
                switchView.getTrackDrawable().clearColorFilter();
            }
            
            // The callback runs after the tint is updated; a null callback means no extra action.
            if (callback != null)
                callback.run();
        }
    }
    
    /**
     * Same steps as tintButton, but with the seller's primary color.
     */
    public static void styleButtonBackground(Button button, Seller config) {
        Drawable background = button.getBackground();
        background.setColorFilter(config.getColor(Seller.ColorType.PRIMARY), PorterDuff.Mode.SRC_IN);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(background);
        } else {
            button.setBackgroundDrawable(background);
        }
        
        button.setTextColor(Color.WHITE);
    }
}
