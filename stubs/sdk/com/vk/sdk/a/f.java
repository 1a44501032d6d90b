// Stand-in for the VK SDK's request (a sign-in service), under the name the app calls. It answers
// its listener on the calling thread with the profile of the current token's holder.
package com.vk.sdk.a;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.a.c.z;
import com.vk.sdk.api.VKError;

public class f {
    /** Executes the request. */
    public void b(a listener) {
        VKAccessToken token = VKAccessToken.currentToken();
        if (token == null || token.user == null) {
            listener.a(new VKError("Not authorized"));
            return;
        }
        z users = new z();
        users.add(token.user);
        g response = new g();
        response.d = users;
        listener.a(response);
    }

    /** The request listener: a(response) on completion, a(error) on failure. */
    public abstract static class a {
        public abstract void a(g response);

        public abstract void a(VKError error);
    }
}
