/*
 * True only for a non-null, non-empty string that matches Android's built-in email pattern.
 */
package com.dorlanex.myshelf.utils;

import android.util.Patterns;

public class EmailValidator {
    public static boolean isValidEmail(String email) {
        return email != null && !email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
