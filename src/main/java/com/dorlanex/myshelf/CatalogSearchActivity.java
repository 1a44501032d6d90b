/*
 * Runs a catalog text search for one seller and lists the matching items. The seller comes from
 * the instanceUID extra and the query from an ACTION_SEARCH intent, both on creation and in
 * onNewIntent. handleIntent sets the title and starts a SearchTask on the thread pool after
 * cancelling any unfinished earlier task. The task fetches and parses results in the background,
 * then on the UI thread replaces the adapter's contents and shows the empty view when nothing is
 * listed. Pausing cancels an unfinished task and resuming reruns its query; tapping a result opens
 * CatalogItemActivity for that item.
 */
package com.dorlanex.myshelf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dorlanex.myshelf.adapter.CatalogAdapter;
import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.catalog.CatalogItem;
import com.dorlanex.myshelf.catalog.CatalogMapper;
import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.utils.ItemDecorationDivider;
import com.dorlanex.myshelf.utils.JsonUtils;
import com.dorlanex.myshelf.utils.LoadingIndicator;
import com.dorlanex.myshelf.utils.ToastHelper;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the activity screen which provides the Search feature in the catalog
 * for the particular seller.
 */
public class CatalogSearchActivity extends AppCompatActivity {

    /**
     * Null until loadInstance succeeds; when it fails, onCreate returns before any view is set up.
     */
    private Seller instance;
    /**
     * Only the latest task is kept; its query lets onResume rerun it after a cancel.
     */
    private SearchTask searchTask;
    private CatalogAdapter resultAdapter;
    private ImageView emptyImage;
    private ViewGroup emptyGroup;
    /**
     * progressBar is shown while nothing is listed, progressHorizontal while earlier results stay
     * on screen (see onPreExecute).
     */
    private ProgressBar progressHorizontal, progressBar;
    private ActionBar actionBar;

    /**
     * Cancels the provided asynctask
     *
     * @param task A task to cancel
     */
    private void cancelTask(AsyncTask task) {
        // A finished task is left alone, so onResume does not find it cancelled and does not rerun
        // it.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    /**
     * Sets the title of the Activity in the ActionBar
     *
     * @param text A new title of the activity
     */
    private void setActionBarTitle(String text) {
        if (actionBar != null) {
            actionBar.setTitle(text);
        }
    }


    /**
     * Starts new search task.
     *
     * @param query The query string to search for.
     */
    private void startSearch(String query) {
        // Cancel the previous task
        cancelTask(searchTask);

        // Start the new task
        searchTask = new SearchTask(query);
        // The thread pool is used instead of the default serial executor, so a new search need not
        // queue behind a cancelled one that is still running.
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setEmptyVisible(boolean visible) {
        if (visible) {
            emptyGroup.setVisibility(View.VISIBLE);
        } else {
            emptyGroup.setVisibility(View.GONE);
        }
    }

    private void loadInstance(Intent intent) {
        instance = SellerServiceStore.getSeller(this, intent.getStringExtra("instanceUID"));
        if (instance == null) {
            // Caught in onCreate, which logs it and stops the rest of the setup.
            throw new IllegalStateException("Intent has no Instance UID!");
        }
    }

    /**
     * Handles the intent which has the ACTION_SEARCH type and executes the
     * search of the provided query string.
     *
     * @param intent An Intent to process.
     */
    private void handleIntent(Intent intent) {
        // Intents with any other action are ignored and the current results stay on screen.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // Obtaining the query information
            String query = intent.getStringExtra(SearchManager.QUERY);
            setActionBarTitle(query);
            // Starting the search
            startSearch(query);
        }
    }

    private void setupViews() {
        ViewGroup rootLayout = (ViewGroup) findViewById(R.id.activityRecyclerViewRoot);
        emptyGroup = (ViewGroup) findViewById(R.id.recyclerViewEmptyGroup);
        emptyImage = (ImageView) findViewById(R.id.recyclerViewEmptyImage);
        progressHorizontal = (ProgressBar) findViewById(R.id.progressBarHorizontal);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        rootLayout.setBackgroundColor(getResources().getColor(android.R.color.white));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // The adapter takes the seller, so this must run after loadInstance.
        resultAdapter = new CatalogAdapter(this, new SearchResultListener(), instance);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ItemDecorationDivider(this));
        recyclerView.setAdapter(resultAdapter);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void applyStyles() {
        LoadingIndicator.applyStatusBarTheme(this, instance);
        LoadingIndicator.tintProgressBar(progressHorizontal, instance);
        LoadingIndicator.tintProgressBar(progressBar, instance);
        // Uses emptyImage found by setupViews, so applyStyles must run after it.
        emptyImage.setColorFilter(instance.getColor(Seller.ColorType.PRIMARY));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recycler_view);

        // Processing the intent
        Intent intent = getIntent();
        try {
            loadInstance(intent);
        } catch (Exception e) {
            Log.e("CatalogSearchActivity", "Error!", e);
            return;
        }
        setupViews();
        applyStyles();
        // Runs last because a started task touches the progress bars and the adapter set up above.
        handleIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Overwrites any instanceUID on the new intent, so a new intent cannot switch the seller
        // of this screen.
        intent.putExtra("instanceUID", instance.instanceUid);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pending search is dropped on pause and starts again on resume.
        cancelTask(searchTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (searchTask != null && searchTask.isCancelled()) {
            // Reruns the same query; a task that finished normally is not rerun.
            startSearch(searchTask.query);
        }
    }

    // Represents a background task for searching 
    private class SearchTask extends AsyncTask<Void, Void, Boolean> {

        private ArrayList<CatalogItem> results;
        private String query;

        SearchTask(String query) {
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
            // A full-screen spinner when nothing is listed yet, the thin horizontal bar when
            // earlier results stay visible.
            if (resultAdapter == null || resultAdapter.getItemCount() <= 0) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressHorizontal.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Each path assigns ret, so the result is never null when onPostExecute unboxes it.
            Boolean ret;
            try {
                JSONObject object = LoyaltyApi.searchItems(
                        UserInfoStore.getSellerSession(CatalogSearchActivity.this, instance),
                        query);
                boolean success = JsonUtils.isSuccess(object);
                // On an unsuccessful response results stays null and false is returned.
                if (success) {
                    results = CatalogMapper.parseItems(object);
                }
                ret = success;
            } catch (JSONException e) {
                Log.e("CatalogSearchActivity", "Error while parsing!", e);
                ret = false;
            } catch (IOException e) {
                // Network errors are not logged; they only report failure.
                ret = false;
            } catch (Exception e) {
                Log.e("CatalogSearchActivity", "Critical exception!", e);
                ret = false;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressHorizontal.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            // Any failure, whether a parse error, a network error or an unsuccessful response,
            // shows the connection-error toast and leaves the previous results in the adapter.
            if (result) {
                // Handling the result
                resultAdapter.setCategories(null);
                resultAdapter.setItems(results);
                resultAdapter.rebuild();
            } else {
                ToastHelper.showToast(CatalogSearchActivity.this, R.string.uni_toast_error_connection);
            }
            // Checked after both outcomes, so a failed first search also shows the empty view.
            setEmptyVisible(resultAdapter.getItemCount() == 0);
        }
    }

    // Implements the listener which will handle user clicks on an items.
    private class SearchResultListener implements CatalogAdapter.CatalogListener {

        @Override
        public void onItemSelected(String id) {
            // Handling the item click
            if (id != null) {
                Intent intent = new Intent(CatalogSearchActivity.this,
                                           CatalogItemActivity.class);
                intent.putExtra("instanceUID", instance.instanceUid);
                intent.putExtra("itemID", id);
                startActivity(intent);
            }
        }

        @Override
        public void onCategorySelected(String id) {
            // Search Activity has no categories, so this is not handled
        }
    }
}
