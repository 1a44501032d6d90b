// Stand-in for the VK SDK's model list (a sign-in service), under the name the app calls.
package com.vk.sdk.a.c;

import java.util.ArrayList;

public class z extends ArrayList<Object> {
    /** The element at the index. */
    public Object a(int index) {
        return get(index);
    }
}
