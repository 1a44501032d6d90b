// Stand-in for the VK SDK's response (a sign-in service), under the name the app calls.
package com.vk.sdk.a;

public class g {
    /** The parsed model. */
    public Object d;
}
