/*
 * Loads pages into a RecyclerView adapter as the user scrolls near the end. The scroll listener
 * decides when a load starts. Each load is an AsyncTask whose fetchPage runs on the single-thread
 * executor, and its result comes back on the main thread, where it goes to the adapter and moves
 * the offset. The shared loading and endReached flags stop overlapping loads and loads past the
 * end. The first page loads from the constructor, scroll loads happen only between attach and
 * detach, and reset followed by reload starts over at offset 0.
 */
package com.dorlanex.myshelf.utils;

import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.dorlanex.myshelf.adapter.ItemListView;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EndlessScrollLoader<T> {
    /**
     * maxCount is the item total from which scrolling stops loading, a load starts once fewer than
     * threshold items remain, and pageSize is both the fetch size and the offset step.
     */
    private int maxCount = 1000;
    private int threshold = 5;
    private int pageSize = 10;
    private boolean expandThreshold = false;

    private RecyclerView recycler;
    private LinearLayoutManager layoutManager;
    private ScrollListener scrollListener;
    private EndlessScrollLoader<T>.LoadTask loadTask;
    private ItemListView<T> adapter;
    private Callback<T> callback;
    private int offset;
    private boolean loading = false;
    private boolean endReached = false;

    /**
     * One worker thread runs loads one at a time, in order. With 128 loads already queued, a new
     * submission is rejected with RejectedExecutionException. The thread ends after a second idle.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1,1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(128));

    public EndlessScrollLoader(LinearLayoutManager layoutManager, RecyclerView recycler, ItemListView<T> adapter, Callback<T> callback) {
        this.recycler = recycler;
        this.layoutManager = layoutManager;
        this.adapter = adapter;
        this.callback = callback;
        this.scrollListener = new ScrollListener();
        executor.allowCoreThreadTimeOut(true);
        // executeOnExecutor runs onPreExecute at once, so onLoadStart reaches the callback before
        // the constructor returns.
        startLoad();
    }

    private void cancelTask(AsyncTask task) {
        if (task != null) {
            task.cancel(true);
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, ArrayList<T>> {
        protected ArrayList<T> loadPage(Void... params) {
            return callback.fetchPage(pageSize, offset);
        }

        protected void deliverResult(ArrayList<T> data) {
            // Null means the fetch failed: offset and endReached stay as they are, so a later
            // scroll retries the same page. An empty page marks the end; a non-empty one moves the
            // offset by pageSize, for example from 0 to 10.
            if (data != null) {
                if (data.isEmpty()) {
                    endReached = true;
                } else {
                    adapter.setItems(data);
                    if (adapter instanceof RecyclerView.Adapter) {
                        ((RecyclerView.Adapter) adapter).notifyDataSetChanged();
                    }
                    offset += pageSize;
                }
            }
            loading = false;
            callback.onLoadFinished(data != null);
        }

        @Override
        protected void onPreExecute() {
            callback.onLoadStart();
            loading = true;
        }

        @Override
        protected ArrayList<T> doInBackground(Void... params) {
            return loadPage(params);
        }

        @Override
        protected void onPostExecute(ArrayList<T> items) {
            deliverResult(items);
        }
    }

    private void startLoad() {
        // A cancelled AsyncTask skips onPostExecute, so a page from a superseded load is never
        // delivered.
        cancelTask(loadTask);
        loadTask = new LoadTask();
        loadTask.executeOnExecutor(executor);
    }

    public void attach() {
        // Removing first keeps repeated attach calls from registering the listener twice.
        recycler.removeOnScrollListener(scrollListener);
        recycler.addOnScrollListener(scrollListener);
    }

    public void detach() {
        recycler.removeOnScrollListener(scrollListener);
    }

    public void reload() {
        startLoad();
    }

    public void reset() {
        offset = 0;
        endReached = false;
    }

    public interface Callback<T> {
        void onLoadStart();
        ArrayList<T> fetchPage(int count, int offset);
        void onLoadFinished(boolean success);
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (loading || endReached) return;

            // Example: a total of 20 with first fully visible position 16 gives remained 4, below
            // threshold 5, so a load starts. If no item is fully visible the position is -1,
            // remained exceeds the total, and nothing loads.
            int total = layoutManager.getItemCount();
            if (total < pageSize) {
                // всего добавили мало данных, не пытаемся грузить
                return;
            }

            // элементов в конце списка осталось загрузить
            int remained = total - layoutManager.findFirstCompletelyVisibleItemPosition();
            // осталось меньше чем
            if (remained < threshold) {
                // если мы уже загрузили все, что хотели, больше не грузим
                if (total < maxCount) {
                    // пытаемся раскрыть lookahead
                    if (expandThreshold) {
                        // With expanding on, threshold grows by 5 while it is below pageSize: 5
                        // becomes 10, and then it stops growing.
                        if (remained < threshold / 2) {
                            if (threshold < pageSize) {
                                threshold += 5;
                            }
                        }
                    }
                    startLoad();
                }
            }
        }
    }
}
