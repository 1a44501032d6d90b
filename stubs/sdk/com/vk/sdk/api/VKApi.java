// Stand-in for the VK SDK's API entry point (a sign-in service).
package com.vk.sdk.api;

import com.vk.sdk.api.methods.VKApiUsers;

public class VKApi {
    /** The users API. */
    public static VKApiUsers users() {
        return new VKApiUsers();
    }
}
