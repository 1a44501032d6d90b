/*
 * Checks the seller catalog end to end as a new customer who joined the demo seller: moving
 * between categories, the shelf's sort, filters and search, and item and search screens, including
 * ones reopened mid-load. It also covers the cart, whether filled from shelf taps, the item page,
 * barcode scans or direct CartStorage calls, and its badge. The private helpers read screen state
 * back as plain strings: shelf reads all real adapter items, rows reads only laid-out rows, and
 * badge reads the cart count. Each test starts from a fresh server and app state set up by
 * AppTestCase.
 */
package com.dorlanex.myshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorlanex.myshelf.adapter.ItemListAdapter;
import com.dorlanex.myshelf.catalog.CatalogItem;
import com.dorlanex.myshelf.data.CartStorage;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CatalogAndCartTest extends AppTestCase {

    @Test
    public void theCatalogGoesIntoACategoryAndBackUpAndALeafOpensItsShelf() {
        // Joining with the code demo lands on the seller's top-level catalog, whose two categories
        // are read from the laid-out rows.
        signUpAndJoin("ann@example.com", "demo");
        assertEquals(Arrays.asList("Dairy", "Bakery"), rows("recyclerView"));

        // Entering Dairy swaps the same list for its subcategories and sets the action bar title
        // to the category name.
        host.item("recyclerView", 0);
        assertEquals(Arrays.asList("Milk", "Cheese"), rows("recyclerView"));
        assertEquals("Dairy", host.current(CatalogActivity.class).getSupportActionBar().getTitle());
        // After the home action, both the main list and the drawer list show the top-level
        // categories.
        host.menu("home");
        assertEquals(Arrays.asList("Dairy", "Bakery"), rows("recyclerView"));
        assertEquals(Arrays.asList("Dairy", "Bakery"), rows("recyclerViewDrawer"));
        // Entering Dairy and pressing system back also returns the main list to the top level.
        host.item("recyclerView", 0).back();
        assertEquals(Arrays.asList("Dairy", "Bakery"), rows("recyclerView"));

        // Milk, Dairy's first subcategory, has no children, so tapping it opens the horizontal
        // shelf instead of another list.
        host.item("recyclerView", 0).item("recyclerView", 0);

        host.current(CatalogHorizontalActivity.class);
        assertEquals(Arrays.asList("Milk Meadow 1 l", "Milk Valley 0.5 l", "Baked milk Meadow 2 l"), shelf());
    }

    @Test
    public void aShelfSortsFiltersAndSearchesReplacingItsItems() {
        openMilkShelf();

        // Price descending puts the 2 l baked milk first and the 0.5 l carton last.
        host.click("catalogHorSortImage").menu("action_sort_price_desc");
        assertEquals(Arrays.asList("Baked milk Meadow 2 l", "Milk Meadow 1 l", "Milk Valley 0.5 l"), shelf());

        host.click("catalogHorFilterImage");
        assertNotNull(host.openDialog());
        host.click("itemFilterCheckBox").click("itemFiltersButton");   // Brand: Meadow
        // The filter keeps the sort order: the Valley carton drops out and the two Meadow items
        // stay price-descending.
        assertEquals(Arrays.asList("Baked milk Meadow 2 l", "Milk Meadow 1 l"), shelf());

        // Typing a query replaces the shelf's items with the search results, so only Gouda, which
        // is not one of the milk items, remains.
        host.type("catalogHorSearchEdit", "gouda");
        assertEquals(Collections.singletonList("Gouda"), shelf());
    }

    @Test
    public void theShelfDrawerOpensOnlyCategoriesWithoutSubcategories() {
        openMilkShelf();
        // The shelf object is kept so its title can be checked after the drawer tap on Dairy,
        // which must not leave this screen.
        CatalogHorizontalActivity shelf = host.current(CatalogHorizontalActivity.class);
        host.click("catalogHorFilterImage").click("itemFilterCheckBox").click("itemFiltersButton");

        host.menu("home").item("recyclerViewDrawer", 0);   // Dairy has subcategories
        // The title still reading Milk shows that the Dairy tap changed nothing.
        assertEquals("Milk", shelf.getSupportActionBar().getTitle());

        // Another shelf brings its own items and filters, not Milk's.
        host.item("recyclerViewDrawer", 1);   // Bakery, from the drawer still open
        assertEquals(Arrays.asList("Rye bread", "Wheat loaf"), shelf());
        assertEquals("Bakery", host.current(CatalogHorizontalActivity.class).getSupportActionBar().getTitle());
        // Setting the seek bar to 5 narrows Bakery to Rye bread, which shows the filter dialog now
        // holds Bakery's filters.
        host.click("catalogHorFilterImage").type("itemFilterSeekBar", "5").click("itemFiltersButton");
        assertEquals(Collections.singletonList("Rye bread"), shelf());
    }

    @Test
    public void aDropDownFilterNarrowsItsShelf() {
        signUpAndJoin("ann@example.com", "demo").item("recyclerView", 0).item("recyclerView", 1);   // Cheese

        host.click("catalogHorFilterImage").item("itemFilterSpinner", 2).click("itemFiltersButton");   // Age: Aged

        assertEquals(Collections.singletonList("Cheddar"), shelf());
    }

    @Test
    public void aLongPressShowsTheItemsDescription() {
        openMilkShelf();
        // Adapter positions below getPaddingCount hold padding rows, so the first real item sits
        // at that index.
        int first = ((ItemListAdapter) ((RecyclerView) host.view("recyclerView")).getAdapter()).getPaddingCount();
        host.hold("recyclerView", first);

        PopupWindow popup = host.openPopup();
        assertEquals("Pasteurised milk from Meadow farm.",
                ((TextView) popup.getContentView().findViewById(R.id.catalogItemText)).getText().toString());
    }

    @Test
    public void catalogScreensLeftWhileLoadingLoadOnReturn() {
        signUpAndJoin("ann@example.com", "demo");
        // Each screen gets the seller through instanceUID plus its own key: a category ID, a
        // search query with ACTION_SEARCH, or an item ID.
        Intent seller = new Intent().putExtra("instanceUID", "demo-seller");

        CatalogActivity catalog = leftWhileLoading(CatalogActivity.class, new Intent(seller).putExtra("categoryID", "10"));
        // leftWhileLoading returns the activity itself, so its views are looked up on it directly
        // instead of through host.view.
        assertEquals(2, ((RecyclerView) catalog.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        CatalogSearchActivity search = leftWhileLoading(CatalogSearchActivity.class,
                new Intent(seller).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cheddar"));
        assertEquals(1, ((RecyclerView) search.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        CatalogItemActivity item = leftWhileLoading(CatalogItemActivity.class, new Intent(seller).putExtra("itemID", "602"));
        assertEquals("Aged cheese, 300 g.", ((TextView) item.findViewById(R.id.catalogItemText)).getText().toString());
    }

    @Test
    public void theSearchBoxAndTheSystemSearchShowMatchesAndAnItemShowsItsDetails() {
        signUpAndJoin("ann@example.com", "demo");
        // enter submits the query from the catalog's own search box, and the matches open as a
        // shelf.
        host.type("catalogSearchEdit", "milk").enter("catalogSearchEdit");
        assertEquals(Arrays.asList("Milk Meadow 1 l", "Milk Valley 0.5 l", "Baked milk Meadow 2 l"), shelf());
        host.back();

        // The system search path must still hand the seller's instanceUID on to the search screen.
        host.search("cheddar");
        assertEquals("demo-seller", host.current(CatalogSearchActivity.class).getIntent().getStringExtra("instanceUID"));
        assertEquals(Collections.singletonList("Cheddar"), rows("recyclerView"));

        host.item("recyclerView", 0);
        host.current(CatalogItemActivity.class);
        assertEquals("Cheddar", host.text("catalogItemName"));
        assertEquals("Aged cheese, 300 g.", host.text("catalogItemText"));
        assertEquals("419.00 rub.", host.text("catalogItemPriceValue"));
        // Each shop offering the item is a child of catalogItemLayoutShops with its name, price
        // and stock count, and tapping one opens ShopActivity with that shop's ID.
        ViewGroup shops = (ViewGroup) host.view("catalogItemLayoutShops");
        assertEquals("Demo Market Riverside", ((TextView) shops.findViewById(R.id.itemShopCatalogName)).getText().toString());
        assertEquals("419.00 rub.", ((TextView) shops.findViewById(R.id.itemShopCatalogPrice)).getText().toString());
        assertEquals("2", ((TextView) shops.findViewById(R.id.itemShopCatalogQuantity)).getText().toString());
        shops.getChildAt(0).performClick();
        host.settle();
        assertEquals("w2", host.current(ShopActivity.class).getIntent().getStringExtra("shopID"));
    }

    @Test
    public void anItemOutOfStockInAShopSaysSo() {
        signUpAndJoin("ann@example.com", "demo");
        host.search("baked");
        host.item("recyclerView", 0);

        ViewGroup shops = (ViewGroup) host.view("catalogItemLayoutShops");
        // For baked milk, the first shop's quantity field shows text instead of a count.
        TextView central = (TextView) shops.getChildAt(0).findViewById(R.id.itemShopCatalogQuantity);
        assertEquals("Out of stock", central.getText().toString());
    }

    @Test
    public void shelfTapsAndTheItemPageQuantityFillTheCartAndItsBadge() {
        openMilkShelf();
        RecyclerView list = (RecyclerView) host.view("recyclerView");
        int first = ((ItemListAdapter) list.getAdapter()).getPaddingCount();
        // A plain tap on a real shelf row adds one unit and shows a toast with the item's name.
        list.findViewHolderForAdapterPosition(first).itemView.performClick();
        host.settle();
        assertTrue(host.newToasts().contains("Milk Meadow 1 l added to the cart"));
        assertEquals(1.0f, CartStorage.getCart(host.app, "demo-seller").get("501"), 0f);
        assertEquals("1", badge());

        host.back();
        host.search("gouda");
        host.item("recyclerView", 0).click("catalogItemButtonToCart").type("dialogQuantitySelectValue", "")
                .click("dialogQuantitySelectButton");
        // An empty quantity produces only this toast.
        assertEquals(Collections.singletonList("Enter a quantity"), host.newToasts());
        host.click("catalogItemButtonToCart").type("dialogQuantitySelectValue", "2.5").click("dialogQuantitySelectButton");

        assertEquals(2.5f, CartStorage.getCart(host.app, "demo-seller").get("601"), 0f);
        // The badge counts cart entries, not units: 501 at 1 plus 601 at 2.5 shows 2, not 3.5.
        assertEquals("2", badge());
        // The chosen quantity replaces what the cart held.
        host.click("catalogItemButtonToCart").type("dialogQuantitySelectValue", "1").click("dialogQuantitySelectButton");
        assertEquals(1f, CartStorage.getCart(host.app, "demo-seller").get("601"), 0f);
    }

    @Test
    public void theCartBadgeHidesAtZeroAndStopsAt99() {
        signUpAndJoin("ann@example.com", "demo");
        assertTrue(!host.current().findViewById(R.id.itemActionCartCount).isShown());

        // 120 distinct item IDs at one unit each push the count past the badge's cap of 99.
        for (int i = 0; i < 120; i++) CartStorage.addToCart(host.app, "demo-seller", "item" + i, 1f);
        // Back from another screen, the catalog counts the cart again.
        host.menu("action_cart").back();
        assertEquals("99", badge());
    }

    @Test
    public void aScannedBarcodeAddsItsItemOrSaysItIsNotFound() {
        // The sign-up toasts are read and dropped here, so the single-toast assertions below see
        // only what each scan produced.
        signUpAndJoin("ann@example.com", "demo").newToasts();
        host.current(CatalogActivity.class);

        // The barcode action sits in the drawer, which the drawer image opens.
        host.click("catalogDrawerImage").click("drawerCircleBarcode");
        // The first scanned code must add Rye bread, item 701, while 0000 must match nothing.
        BarcodeDetector.show("4600000000062");
        host.settle();
        assertEquals(Collections.singletonList("Rye bread added to the cart"), host.newToasts());
        assertEquals(1.0f, CartStorage.getCart(host.app, "demo-seller").get("701"), 0f);
        assertEquals("1", host.text("itemActionCartCount"));

        host.click("catalogDrawerImage").click("drawerCircleBarcode");
        BarcodeDetector.show("0000");
        host.settle();
        assertEquals(Collections.singletonList("No such item"), host.newToasts());
    }

    @Test
    public void theCartShowsItsItemsChangesQuantitiesRemovesAndClears() {
        signUpAndJoin("ann@example.com", "demo");
        // The cart is filled directly, without the shelf, so the cart screen starts with exactly
        // two entries.
        CartStorage.addToCart(host.app, "demo-seller", "501", 2f);
        CartStorage.addToCart(host.app, "demo-seller", "701", 1f);
        host.menu("action_cart");

        host.current(CartActivity.class);
        // The names are sorted because only which items appear is checked, not their order.
        assertEquals(Arrays.asList("Milk Meadow 1 l", "Rye bread"), sorted(shelf()));
        CatalogItem anyItem = ((ItemListAdapter) ((RecyclerView) host.view("recyclerView")).getAdapter())
                .getItem(((ItemListAdapter) ((RecyclerView) host.view("recyclerView")).getAdapter()).getPaddingCount());
        assertNotNull(anyItem.image);

        // Only the text change in slot 1 is asserted, not its new value.
        ViewGroup quantities = (ViewGroup) host.view("catalogHorQuantityGroup");
        String before = slotText(quantities, 1);
        quantities.getChildAt(1).findViewById(R.id.itemCatalogHorizontalPlus).performClick();
        host.settle();
        assertTrue(!before.equals(slotText(quantities, 1)));

        RecyclerView list = (RecyclerView) host.view("recyclerView");
        int first = ((ItemListAdapter) list.getAdapter()).getPaddingCount();
        // The first real row's remove button takes one of the two entries out of both storage and
        // the list.
        list.findViewHolderForAdapterPosition(first).itemView.findViewById(R.id.itemCatalogItemRemove).performClick();
        host.settle();
        assertEquals(1, CartStorage.getCartSize(host.app, "demo-seller"));
        assertEquals(1, shelf().size());

        // button1 is the ID Android gives an alert dialog's positive button, so this confirms the
        // clear.
        host.menu("action_clear_cart").click("button1");
        assertEquals(0, CartStorage.getCartSize(host.app, "demo-seller"));
        assertEquals(Collections.emptyList(), shelf());
        // With no items left, the empty-state group replaces the list.
        assertTrue(host.view("recyclerViewEmptyGroup").isShown());
    }

    private void openMilkShelf() {
        signUpAndJoin("ann@example.com", "demo").item("recyclerView", 0).item("recyclerView", 0);
        host.current(CatalogHorizontalActivity.class);
    }

    /**
     * Padding entries report isEmpty and are skipped, so this yields only the real item names in
     * adapter order, including rows not laid out on screen.
     */
    private List<String> shelf() {
        ItemListAdapter adapter = (ItemListAdapter) ((RecyclerView) host.view("recyclerView")).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (!adapter.getItem(i).isEmpty()) names.add(adapter.getItem(i).name);
        }
        return names;
    }

    /**
     * Reads only the children currently laid out, taking the category name or, failing that, the
     * item name, so it serves both category lists and search results.
     */
    private List<String> rows(String listId) {
        RecyclerView list = (RecyclerView) host.view(listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.itemCatalogCategoryName);
            if (name == null) name = (TextView) list.getChildAt(i).findViewById(R.id.itemCatalogItemName);
            names.add(name.getText().toString());
        }
        return names;
    }

    private String badge() {
        // Reads the count from whichever screen is current, so it follows the badge across
        // screens.
        View count = host.current().findViewById(R.id.itemActionCartCount);
        return ((TextView) count).getText().toString();
    }

    private static String slotText(ViewGroup quantities, int slot) {
        return ((TextView) quantities.getChildAt(slot).findViewById(R.id.itemCatalogHorizontalQuantity)).getText().toString();
    }

    /**
     * Sorts in place and returns the same list.
     */
    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }
}
