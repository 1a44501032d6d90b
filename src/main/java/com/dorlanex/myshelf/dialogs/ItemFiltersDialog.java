/*
 * Shows a title-less dialog that turns a JSON description of catalog filters into editable views
 * and, when its button is pressed, hands the updated filters to the hosting activity. onCreateView
 * reads the seller uid and the JSON from the arguments written by newInstance. It parses the JSON
 * through CatalogMapper and lets a DefaultFilterBuilder inflate one unit per supported filter into
 * the itemFiltersRoot container. On click, the builder writes the widget state back into the same
 * filter objects, the activity receives them through FiltersListener if it implements it, and the
 * dialog dismisses itself.
 */
package com.dorlanex.myshelf.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorlanex.myshelf.R;
import com.dorlanex.myshelf.catalog.CatalogFilter;
import com.dorlanex.myshelf.catalog.CatalogMapper;
import com.dorlanex.myshelf.filterview.DefaultFilterBuilder;
import com.dorlanex.myshelf.filterview.FilterBuilder;
import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.utils.LoadingIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ItemFiltersDialog
        extends DialogFragment
        implements View.OnClickListener {
    /**
     * Looked up from the uid argument in onCreateView; passed to the builder and used to style the
     * filter button.
     */
    private Seller seller;
    private String filterJson;

    /**
     * Created only when parsing yields at least one filter; it keeps the filter list and its views
     * until the click collects them.
     */
    private FilterBuilder filterBuilder;

    private Button filterButton;

    /**
     * Both values go into the argument bundle under the keys read back in onCreateView;
     * the key strings must match on both sides.
     */
    public static ItemFiltersDialog newInstance(String filterInstanceUID,
                                                String filterJsonString) {
        ItemFiltersDialog fragment = new ItemFiltersDialog();

        Bundle args = new Bundle();
        args.putString("filterInstanceUID", filterInstanceUID);
        args.putString("filterJsonString", filterJsonString);
        fragment.setArguments(args);
        return fragment;
    }

    private void prepareLayout() {
        // Nothing yet to be done here.
    }

    private void bindButtonTheme() {
        LoadingIndicator.styleButtonBackground(filterButton, seller);
    }

    private void notifyFiltersChanged() {
        FragmentActivity activity = getActivity();
        // If the host does not implement FiltersListener, collectFilters is never called and the
        // selection is not written back anywhere.
        if (activity!=null && activity instanceof FiltersListener) {
            List<CatalogFilter> filters = filterBuilder.collectFilters();
            ((FiltersListener)activity).onFiltersSelected(filters);
        }
    }

    /**
     * Returns true only when the JSON parses into a non-empty filter list and building the views
     * does not throw; a parse error, an exception while building, or an empty or null list leaves
     * it false, and exceptions are logged.
     */
    private boolean setupFilters(View root) {
        ViewGroup container = (ViewGroup)root.findViewById(R.id.itemFiltersRoot);
        filterButton = (Button)root.findViewById(R.id.itemFiltersButton);
        // The listener is attached before parsing, but if parsing fails onCreateView returns no
        // view, so this button is never shown.
        filterButton.setOnClickListener(this);

        boolean success = false;
        try {
            final JSONObject filterJsonObject = new JSONObject(filterJson);
            final ArrayList<CatalogFilter> filters = CatalogMapper.parseFilters(filterJsonObject);

            if (filters!=null && !filters.isEmpty()) {
                filterBuilder = new DefaultFilterBuilder();
                filterBuilder.buildFilters(getActivity(), container, filters, seller);

                success = true;
            }
        } catch (Exception ex) {
            Log.e("DialogItemFilters", "Error while construct view groups", ex);
        }

        return success;
    }

    /*
     *  MEMBER INTERFACE
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = null;

        // These fields must be set before setupFilters and bindButtonTheme, which read filterJson
        // and seller.
        Bundle args = getArguments();
        String instanceUID = args.getString("filterInstanceUID");
        filterJson = args.getString("filterJsonString");
        seller = SellerServiceStore.getSeller(getActivity(), instanceUID);

        View dialog = inflater.inflate(R.layout.fragment_dialog_item_filters, container, false);
        // When setupFilters fails, the method returns null, so the dialog has no content view.
        if (setupFilters(dialog)) {
            dialogView = dialog;

            bindButtonTheme();
            prepareLayout();
        }

        return dialogView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    /*
         OnClickListener interface elements
    */

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.itemFiltersButton:
                notifyFiltersChanged();
                // Destroy this dialog fragment
                dismiss();
                break;
            default:
                break;
        }
    }

    public interface FiltersListener {
        void onFiltersSelected(List<CatalogFilter> filters);
    }
}
