// Stand-in for the VK SDK's full user model (a sign-in service), under the name the app calls.
package com.vk.sdk.a.c;

public class v {
    /** First name. */
    public final String d;
    /** Last name. */
    public final String e;

    public v(String firstName, String lastName) {
        this.d = firstName;
        this.e = lastName;
    }
}
