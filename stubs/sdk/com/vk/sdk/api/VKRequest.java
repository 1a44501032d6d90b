// Stand-in for the VK SDK's request (a sign-in service). It answers its listener on the calling
// thread with the profile of the current token's holder.
package com.vk.sdk.api;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.model.VKList;

public class VKRequest {
    public void executeWithListener(VKRequestListener listener) {
        VKAccessToken token = VKAccessToken.currentToken();
        if (token == null || token.user == null) {
            listener.onError(new VKError("Not authorized"));
            return;
        }
        // Every request, whatever its method, answers with the token holder as a one-item list.
        VKList<Object> users = new VKList<>();
        users.add(token.user);
        VKResponse response = new VKResponse();
        response.parsedModel = users;
        listener.onComplete(response);
    }

    /** The request listener: onComplete(response) on completion, onError(error) on failure. */
    public abstract static class VKRequestListener {
        public abstract void onComplete(VKResponse response);

        public abstract void onError(VKError error);
    }
}
