// Stand-in for the VK SDK's users API (a sign-in service).
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKRequest;

public class VKApiUsers {
    /** users.get for the signed-in user. */
    public VKRequest get() {
        return new VKRequest();
    }
}
