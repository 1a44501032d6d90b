/*
 * Makes a TextView's whole text a single tappable phone link.
 */
package com.dorlanex.myshelf.utils;

import android.text.util.Linkify;
import android.widget.TextView;

import java.util.regex.Pattern;

public class TextViewUtils {
    // Links the whole text as a phone number
    public static void enablePhoneLinks(TextView target) {
        // The pattern .* matches the full text, and Linkify prefixes it with tel: to form the
        // link, so the text should hold only the number.
        Linkify.addLinks(target, Pattern.compile(".*"), "tel:");
    }
}
