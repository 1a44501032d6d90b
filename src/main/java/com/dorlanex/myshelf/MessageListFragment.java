/*
 * onAttach clears the cached list and binds the host activity as listener. onCreateView reads the
 * arguments, sets up the RecyclerView with a MessageAdapter and tints the progress bar. It then
 * either starts LoadMessagesListTask or redisplays the cached list. The task shows the progress
 * bar, loads in the background, and on the main thread copies its result into messages and calls
 * updateList. updateList feeds the adapter, toggles the empty text and reports the count to the
 * host. Row clicks go through ItemClickHandler, which marks the cached preview read and passes the
 * hash to the host.
 */
package com.dorlanex.myshelf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlanex.myshelf.adapter.MessageAdapter;
import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.messages.MessagePreview;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.database.MessageStore;
import com.dorlanex.myshelf.updater.MessagesUpdater;
import com.dorlanex.myshelf.utils.ItemDecorationDivider;
import com.dorlanex.myshelf.utils.LoadingIndicator;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Lists message previews for one seller. Each load refreshes MessageStore from the server and then
 * reads the store. The host from getActivity() must implement MessageListCallback.
 */
public class MessageListFragment extends Fragment {
    /**
     * Only the latest load is tracked; loadMessages cancels it before starting another.
     */
    private MessageListFragment.LoadMessagesListTask loadTask;
    private Seller seller;
    private TextView emptyView;
    private ProgressBar progressBar;
    private MessageListCallback listener;
    /**
     * Null until a load succeeds and again after each onAttach; updateList passes this list to the
     * adapter.
     */
    private ArrayList<MessagePreview> messages;
    private MessageAdapter adapter;

    public MessageListFragment() {
    }

    public static MessageListFragment newInstance(boolean enableSelection, String sellerInstanceUid) {
        MessageListFragment fragment = new MessageListFragment();
        Bundle args = new Bundle();
        args.putBoolean("enableSelection", enableSelection);
        args.putString("sellerInstanceUID", sellerInstanceUid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A task cancelled with cancel(true) does not get onPostExecute, so a superseded load never
     * overwrites the list.
     */
    private void cancelTask(AsyncTask task) {
        if (task != null) {
            task.cancel(true);
        }

    }

    /**
     * Needs bindViews and onAttach to have run, since it uses adapter, emptyView and listener. An
     * empty list shows the empty text and still reports 0 to the host.
     */
    private void updateList() {
        adapter.replaceItems(messages);
        int count = adapter.getItemCount();
        if (count > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

        listener.onCountChanged(count);
    }

    private void bindViews(View view) {
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        emptyView = (TextView) view.findViewById(R.id.emptyText);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // ItemClickHandler is an inner class, so clicks reach this fragment's messages and
        // listener.
        adapter = new MessageAdapter(getActivity(), seller, new ItemClickHandler());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new ItemDecorationDivider(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    private void applyTheme() {
        LoadingIndicator.tintProgressBar(this.progressBar, this.seller);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean enableSelection = false;
        View view = inflater.inflate(R.layout.fragment_message_list, container, false);
        Bundle args = this.getArguments();
        if (args != null) {
            String sellerInstanceUID = args.getString("sellerInstanceUID");
            this.seller = SellerServiceStore.getSeller(getActivity(), sellerInstanceUID);
            enableSelection = args.getBoolean("enableSelection");
        }

        bindViews(view);
        applyTheme();
        // Selection mode can only be set here, after bindViews has created the adapter.
        adapter.setSelectable(enableSelection);
        // messages is reset in onAttach(Context), so a fresh attach always loads. Otherwise the cached
        // list is reused without a network call.
        if (messages == null) {
            loadMessages();
        } else {
            updateList();
        }

        return view;
    }

    public void reload() {
        loadMessages();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        messages = null;

        try {
            // If getActivity() does not implement MessageListCallback, the cast fails and is rethrown with a
            // message naming the required interface.
            listener = (MessageListCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(String.valueOf(getActivity()) + " must implement " + MessageListCallback.class.getSimpleName());
        }
    }

    /**
     * Must run after bindViews, because the task's onPreExecute shows progressBar on the calling
     * thread. Cancelling first means at most one tracked task updates the list.
     */
    public void loadMessages() {
        cancelTask(loadTask);
        loadTask = new MessageListFragment.LoadMessagesListTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * If the adapter has no row for the id it returns -1 and the selection stays as it is. The
     * call does nothing before the adapter exists.
     */
    public void selectMessage(String messageId) {
        if (adapter != null) {
            int position = adapter.positionOfId(messageId);
            if (position != -1) {
                adapter.selectPosition(position);
            }

        }
    }

    /**
     * Returns null before bindViews has created the adapter.
     */
    public String getMessageHash(int position) {
        return adapter != null ? adapter.getItemIdAt(position) : null;
    }

    public interface MessageListCallback {
        void onMessageSelected(String messageHash);

        void onCountChanged(int count);
    }

    public class ItemClickHandler implements MessageAdapter.OnMessageClickListener {
        public ItemClickHandler() {
        }

        @Override
        public void onMessageClick(String messageId) {
            if (messages != null) {
                // Marks the cached preview read in memory before the host is told of the
                // selection.
                MessagePreview msgPrev = MessageStore.findMatching(messages, messageId);
                msgPrev.read = true;
            }

            listener.onMessageSelected(messageId);
        }
    }

    private class LoadMessagesListTask extends AsyncTask {
        /**
         * Task-local result, separate from the fragment field of the same name; it is copied
         * across only in onLoaded, on the main thread.
         */
        private ArrayList<MessagePreview> messages;

        private LoadMessagesListTask() {
        }

        /**
         * Any failure, or isAdded() not holding, leaves messages null. onLoaded then logs it and keeps
         * the previous list.
         */
        protected Void fetchMessages(Void... voids) {
            if (MessageListFragment.this.isAdded()) {
                try {
                    LoyaltyApi.SellerSession sellerSession = UserInfoStore.getSellerSession(MessageListFragment.this.getActivity(), MessageListFragment.this.seller);
                    // The store is read only after the server refresh, so the list includes what
                    // the refresh wrote.
                    MessagesUpdater.updateMessages(MessageListFragment.this.getActivity(), sellerSession);
                    messages = MessageStore.getMessagesByInstance(MessageListFragment.this.getActivity(), MessageListFragment.this.seller.instanceUid);
                } catch (JSONException e) {
                    Log.e("LoadMessagesListTask", "Can't parse server response", e);
                } catch (Exception e) {
                    Log.e("MessagesListFragment", "Error while loading or handling messages list", e);
                }
            }
            return null;
        }

        protected void onLoaded(Void result) {
            // If the fragment was detached during the load, the result is dropped and the views
            // are left alone.
            if (MessageListFragment.this.isAdded()) {
                MessageListFragment.this.progressBar.setVisibility(View.GONE);
                if (messages == null) {
                    Log.e("MessagesListFragment", "Critical error. The Messages data is not obtained ");
                } else {
                    MessageListFragment.this.messages = messages;
                    MessageListFragment.this.updateList();
                }

            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchMessages((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoaded((Void) result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the thread that called executeOnExecutor, before doInBackground starts.
            MessageListFragment.this.progressBar.setVisibility(View.VISIBLE);
        }
    }
}
