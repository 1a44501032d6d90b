// Stand-in for the VK SDK's API entry point (a sign-in service), under the name the app calls.
package com.vk.sdk.a;

public class a_2 {
    /** The users API. */
    public static a_2 a() {
        return new a_2();
    }

    /** users.get for the signed-in user. */
    public f b() {
        return new f();
    }
}
