/*
 * Recognises links that use the kuapp: scheme and passes the text after the scheme to
 * DeepLinkRouter, along with the instance UID given at construction. The apiLevel field decides
 * how handle treats a link: only level 1 is routed, and any other level set through setApiLevel
 * makes handle throw UnsupportedApiException. getApiVersion reads the level that an HTML page
 * declares in a meta tag.
 */
package com.dorlanex.myshelf.deeplink;

import android.support.v4.app.FragmentActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class DeepLinkHandler {
    private int apiLevel = 1;
    private String instanceUID;

    public static boolean isAppLink(String url) {
        // A link needs text after the scheme: "kuapp:module=shops" splits into ["",
        // "module=shops"], which has length 2, while a bare "kuapp:" splits into an empty array
        // and is rejected.
        return url != null && url.startsWith("kuapp:")
                && url.split("kuapp:").length > 1;
    }
    public static int getApiVersion(String html) {
        Document doc = Jsoup.parse(html);
        Elements metaTag = doc.select("meta[name=api_version]");

        // Only exactly one api_version meta tag counts, so zero tags or several fall back to 1;
        // non-numeric content makes Integer.valueOf throw NumberFormatException.
        return (metaTag.size() == 1) ?
                Integer.valueOf(metaTag.first().attr("content"))
                : 1;
    }

    public DeepLinkHandler(String instanceUID) {
        this.instanceUID = instanceUID;
        this.apiLevel = 1;
    }

    public boolean handle(FragmentActivity activity, String url)
            throws UnsupportedApiException{
        boolean result;
        if(!isAppLink(url))
            return false;
        else {
            switch(apiLevel) {
                case(1): {
                    // Element 1 of the split is the text after the first "kuapp:", e.g.
                    // "module=catalog&id=5".
                    result = DeepLinkRouter.route(activity, instanceUID,
                            url.split("kuapp:")[1]);
                    break;
                }
                default: throw new UnsupportedApiException(apiLevel);
            }
        }
        return result;
    }

    public void setApiLevel(int apiLevel) {
        this.apiLevel = apiLevel;
    }
}
