/*
 * Shows one message's subject and HTML body for a seller. onCreateView reads the message hash and
 * seller id from the arguments, binds the views and starts LoadMessageTask on the thread pool. The
 * task reads the message from MessageStore and fetches it from the server when the stored copy has
 * no content. It marks the message read, then hands it on the main thread to showMessage.
 * showMessage builds the DeepLinkHandler that MessageWebViewClient uses for app links; until then
 * deepLinkHandler is null and app links are swallowed without being handled.
 */
package com.dorlanex.myshelf;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.deeplink.DeepLinkHandler;
import com.dorlanex.myshelf.deeplink.UnsupportedApiException;
import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.messages.Message;
import com.dorlanex.myshelf.messages.MessageMapper;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.database.MessageStore;

import org.json.JSONException;

public class MessageContentFragment extends Fragment {
    private WebView webView;
    private TextView titleView;
    private ViewGroup rootView;
    private String messageHash;
    private Seller seller;
    private DeepLinkHandler deepLinkHandler;

    public MessageContentFragment() {
    }

    /**
     * Both values go into the arguments bundle under the exact keys onCreateView reads back, so
     * the keys here and there must stay in step.
     */
    public static MessageContentFragment newInstance(String sellerInstanceUid, String messageHash) {
        MessageContentFragment fragment = new MessageContentFragment();
        Bundle args = new Bundle();
        args.putString("messageHash", messageHash);
        args.putString("sellerInstanceUID", sellerInstanceUid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs on the main thread from deliverMessage and replaces any earlier handler. A
     * NumberFormatException while reading the API level from the content is only logged, so the
     * handler keeps its initial level and the title and body are still shown.
     */
    private void showMessage(Message message) {
        deepLinkHandler = new DeepLinkHandler(seller.instanceUid);

        try {
            int apiLevel = DeepLinkHandler.getApiVersion(message.content);
            deepLinkHandler.setApiLevel(apiLevel);
        } catch (NumberFormatException e) {
            Log.e("MessageContentFragment", "Error while parsing API level", e);
        }

        titleView.setText(message.subject);
        webView.loadData(message.content, "text/html; charset=utf-8", null);
    }

    private void bindViews(View view) {
        rootView = (ViewGroup) view.findViewById(R.id.rootView);
        titleView = (TextView) view.findViewById(R.id.messageContentTitle);

        webView = (WebView) view.findViewById(R.id.messageContentWebView);
        WebSettings webSettings = webView.getSettings();
        // With JavaScript off and caching disabled, the page only renders the HTML, and link taps
        // are the only interaction that reaches MessageWebViewClient.
        webSettings.setJavaScriptEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new MessageWebViewClient());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_content, container, false);
        Bundle args = this.getArguments();
        if (args != null) {
            this.messageHash = args.getString("messageHash");
            String sellerInstanceUID = args.getString("sellerInstanceUID");
            // seller and messageHash must be set here, before the task below starts, because
            // LoadMessageTask reads both fields.
            this.seller = SellerServiceStore.getSeller(getActivity(), sellerInstanceUID);
        }

        bindViews(view);
        // The task starts on every onCreateView, so a recreated view reloads the message.
        // THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks instead of queuing on the
        // default serial executor.
        new MessageContentFragment.LoadMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        return view;
    }

    private class MessageWebViewClient extends WebViewClient {
        private MessageWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String link) {
            if (DeepLinkHandler.isAppLink(link)) {
                if (MessageContentFragment.this.deepLinkHandler != null) {
                    try {
                        if (!MessageContentFragment.this.deepLinkHandler.handle(MessageContentFragment.this.getActivity(), link)) {
                            Log.e("MessageContentFragment", "Message command is not executed!");
                        }
                    } catch (UnsupportedApiException e) {
                        Log.e("MessageContentFragment", "Message requires not supported API version!", e);
                    }
                }
                return true;
            } else {
                return false;
            }
        }
    }

    private class LoadMessageTask extends AsyncTask {
        private LoadMessageTask() {
        }

        /**
         * Runs on the background thread and returns null when getActivity() is null or the server
         * fetch throws. A stored message is used only if its content is non-null and non-empty.
         * For example, a stored copy whose content is "" goes to the server instead.
         */
        protected Message loadMessage(Void... params) {
            Message result = null;
            FragmentActivity activity = MessageContentFragment.this.getActivity();
            if (activity != null) {
                Message storedMessage;
                try {
                    // An IllegalArgumentException from the store is treated as not found, which
                    // sends control into the server fetch below.
                    storedMessage = MessageStore.findByHashAndInstance(activity, MessageContentFragment.this.seller.instanceUid, MessageContentFragment.this.messageHash);
                } catch (IllegalArgumentException e) {
                    Log.e("LoadMessageTask", "getMessages was called with wrong params", e);
                    storedMessage = null;
                }
                if (storedMessage != null && storedMessage.content != null && !storedMessage.content.isEmpty()) {
                    result = storedMessage;
                } else {
                    // The stored copy has no content, so the full message is loaded from the server
                    LoyaltyApi.SellerSession sellerSession = UserInfoStore.getSellerSession(MessageContentFragment.this.getActivity(), MessageContentFragment.this.seller);
                    try {
                        result = MessageMapper.messageFromJson(LoyaltyApi.getMessage(sellerSession, MessageContentFragment.this.messageHash));
                    } catch (JSONException e) {
                        Log.e("MessagesContentFragment", "Can't parse server response", e);
                        // The assignment to result never completed, so result is still null here.
                        // The task delivers null and skips the read marking below.
                        return result;
                    } catch (Exception e) {
                        Log.e("MessagesContentFragment", "Error while loading full message", e);
                        return result;
                    }
                }

                // Only unread messages are written back, with the time in whole seconds; for
                // example 1234567 ms becomes 1234 s. This also stores a message that was just
                // fetched from the server.
                if (result != null && !result.read) {
                    result.read = true;
                    result.readTimestamp = System.currentTimeMillis() / 1000L;
                    MessageStore.updateMessage(activity, result);
                }
            }
            return result;
        }

        protected void deliverMessage(Message message) {
            // The message is shown only while isAdded() holds; a null result is only logged.
            if (MessageContentFragment.this.isAdded()) {
                if (message != null) {
                    MessageContentFragment.this.showMessage(message);
                } else {
                    Log.e("MessageContentFragment", "Message object is NULL");
                }

            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadMessage((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, and the cast holds because doInBackground
            // returns the Message from loadMessage.
            deliverMessage((Message) result);
        }
    }
}
