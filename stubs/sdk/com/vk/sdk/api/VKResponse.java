// Stand-in for the VK SDK's response (a sign-in service).
package com.vk.sdk.api;

public class VKResponse {
    /** The parsed model. */
    public Object parsedModel;
}
