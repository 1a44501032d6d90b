// Stand-in for the VK SDK's full user model (a sign-in service).
package com.vk.sdk.api.model;

public class VKApiUserFull {
    public final String first_name;
    public final String last_name;

    public VKApiUserFull(String firstName, String lastName) {
        this.first_name = firstName;
        this.last_name = lastName;
    }
}
