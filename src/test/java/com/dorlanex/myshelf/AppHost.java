/*
 * Drives the app under Robolectric the way a device's system and user would. A list of
 * ActivityControllers serves as the task's back stack, and a map of running services serves as the
 * system's services. Every user action (click, type, item, menu, back, search, push, notification,
 * permission answer) ends with settle. settle repeats cover, idle, runServices and
 * followActivities, and also checks the AsyncTask pool and the app's own threads. In this way
 * started, finishing, and permission-covered activities move through their lifecycles in order.
 * Call stop at the end so services are destroyed and activities closed.
 */
package com.dorlanex.myshelf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlanex.myshelf.server.LoyaltyServer;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Does the host's part for the app under Robolectric, as the system would: launches the
 * manifest's launcher activity, follows each activity the app starts (results back to the
 * caller), runs started services (one running instance each), answers permission requests, taps
 * notifications, gives Wi-Fi scans, and idles the main looper until background work settles.
 */
public class AppHost {
    /**
     * Kept for the test to reach; nothing in this class calls it.
     */
    public final LoyaltyServer server;
    public final Application app;
    /** True in the start: a background thread's sleep takes its real time. In a test it passes at once. */
    public boolean realTime;
    /**
     * The task's back stack, bottom first; the last entry is the screen on top, which current()
     * reads.
     */
    private final List<Entry> stack = new ArrayList<>();
    /**
     * One instance per service class, kept until the service stops itself or stop() runs;
     * IntentServices never enter this map.
     */
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /**
     * An identity set, so a permission request counts as answered only if it is this very object,
     * not an equal one.
     */
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    /**
     * How many toasts newToasts has already returned, so each call reports only the later ones.
     */
    private int toastsSeen;

    /**
     * One activity on the stack, with the request code it was started for (-1 when no result is
     * wanted). started is true from start through resume until stop.
     */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        boolean started;
        /** Paused under the system's permission dialog. */
        boolean covered;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    public AppHost(LoyaltyServer server) {
        this.server = server;
        this.app = RuntimeEnvironment.getApplication();
    }

    /** Starts the app from the manifest's launcher activity. */
    public AppHost launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        return start(intent);
    }

    /** Starts an activity as the system would for this intent (a VIEW link, a search...). */
    public AppHost start(Intent intent) {
        // -1 means no result is wanted, so this activity finishing calls no onActivityResult.
        startActivity(intent, -1);
        settle();
        return this;
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T current(Class<T> type) {
        Activity activity = current();
        if (!type.isInstance(activity)) {
            throw new AssertionError("expected " + type.getSimpleName() + " but the screen is "
                    + (activity == null ? "none" : activity.getClass().getSimpleName()));
        }
        return (T) activity;
    }

    /**
     * A new list, bottom of the stack first, that later stack changes do not alter.
     */
    public List<Activity> activities() {
        List<Activity> result = new ArrayList<>();
        for (Entry e : stack) result.add(e.controller.get());
        return result;
    }

    // ---- what a user does ----

    public View view(String idName) {
        // Ids are looked up by name in the app package first and then among the framework's own
        // ids.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(idName, "id", "android");
        Dialog dialog = openDialog();
        // A shown dialog is searched before the activity, so an id present in both resolves to the
        // dialog's view.
        View view = dialog != null ? dialog.getWindow().getDecorView().findViewById(id) : null;
        if (view == null && current() != null) view = current().getWindow().getDecorView().findViewById(id);
        if (view == null) throw new AssertionError("no view " + idName + " on this screen");
        return view;
    }

    /**
     * A view on screen that a user can reach: one that is not shown or is disabled cannot be
     * pressed, and while a dialog is open only the dialog's own views can.
     */
    private View shown(String idName) {
        // A dialog does not block here, because the check below accepts views inside the open
        // dialog.
        uncovered(false);
        View view = view(idName);
        if (!view.isShown()) throw new AssertionError(idName + " is not shown");
        if (!view.isEnabled()) throw new AssertionError(idName + " is disabled");
        Dialog dialog = openDialog();
        if (dialog != null && view.getRootView() != dialog.getWindow().getDecorView()) {
            throw new AssertionError(idName + " is behind the open dialog");
        }
        return view;
    }

    /** Refuses a press while the permission dialog, or (unless the press is on it) a dialog, covers the screen. */
    private void uncovered(boolean dialogToo) {
        if (pendingPermissionRequest() != null) throw new AssertionError("the permission request covers the screen: allow, or back to deny");
        if (dialogToo && openDialog() != null) throw new AssertionError("a dialog covers the screen");
    }

    /**
     * Reads any view that view() finds, shown or not; a view that is not a TextView throws
     * ClassCastException.
     */
    public String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }

    public AppHost click(String idName) {
        shown(idName).performClick();
        settle();
        return this;
    }

    /** Types into a text box, or sets a SeekBar's progress or a RatingBar's rating. */
    public AppHost type(String idName, String text) {
        View view = shown(idName);
        // The text is parsed for bars: "3.5" sets a RatingBar to 3.5 and "40" sets a SeekBar to
        // 40. Any other view must be a TextView, or the cast throws.
        if (view instanceof RatingBar) {
            ((RatingBar) view).setRating(Float.parseFloat(text));
        } else if (view instanceof SeekBar) {
            ((SeekBar) view).setProgress(Integer.parseInt(text));
        } else {
            ((TextView) view).setText(text);
        }
        settle();
        return this;
    }

    /** The keyboard's action key on a text box. */
    public AppHost enter(String idName) {
        TextView box = (TextView) shown(idName);
        // IME_MASK_ACTION keeps only the action bits of imeOptions; a box with no action set gets
        // DONE.
        int action = box.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        box.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
        settle();
        return this;
    }

    /** Taps row n of a RecyclerView, a ListView or a layout the app binds rows into; picks entry n of a Spinner. */
    public AppHost item(String listId, int n) {
        View list = shown(listId);
        if (list instanceof AbsSpinner) {
            ((AbsSpinner) list).setSelection(n);
        } else if (list instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            // The child index is the position minus the first visible position: with rows 5 to 9
            // on screen, n = 7 clicks child 2.
            adapterView.performItemClick(adapterView.getChildAt(n - adapterView.getFirstVisiblePosition()), n,
                    adapterView.getItemIdAtPosition(n));
        } else {
            // Other lists go through row(), which accepts only a RecyclerView or a layout of
            // tagged row groups.
            row(list, listId, n).performClick();
        }
        settle();
        return this;
    }

    /**
     * The system's search, opened from the screen: only where the current activity's manifest
     * entry names a searchable (itself, or a default_searchable) and nothing covers it. The query
     * goes to that searchable activity, sent through the current one.
     */
    public AppHost search(String query) {
        uncovered(true);
        Activity activity = current();
        if (activity == null) throw new AssertionError("no screen to search from");
        Bundle meta;
        try {
            meta = app.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // An activity that is itself searchable receives the query; otherwise the
        // default_searchable it names does. With no meta-data at all there is no search.
        String searchable = meta == null ? null : meta.containsKey("android.app.searchable")
                ? activity.getComponentName().getClassName() : meta.getString("android.app.default_searchable");
        if (searchable == null) throw new AssertionError("this screen offers no search");
        // A name starting with a dot is relative to the app package, as in the manifest:
        // ".SearchActivity" becomes the package name followed by ".SearchActivity".
        if (searchable.startsWith(".")) searchable = app.getPackageName() + searchable;
        // Sent from the current activity so that followActivities finds it among that activity's
        // started intents and pushes the target.
        activity.startActivity(new Intent(Intent.ACTION_SEARCH).setClassName(app, searchable).putExtra(SearchManager.QUERY, query));
        settle();
        return this;
    }

    /** The user leaves the app (Home): the screen on top pauses and stops; nothing else runs yet. */
    public AppHost leave() {
        Entry top = stack.get(stack.size() - 1);
        if (top.started) pauseAndStop(top);
        return this;
    }

    /** The user comes back to the app: the screen on top, if it is stopped, restarts and resumes. */
    public AppHost comeBack() {
        restartTop();
        settle();
        return this;
    }

    /** The screen on top, if it is stopped, restarts and resumes. */
    private void restartTop() {
        Entry top = stack.get(stack.size() - 1);
        // Only a stopped entry is restarted; a started one, covered or not, keeps its state.
        if (!top.started) {
            top.controller.restart().resume();
            top.started = true;
        }
    }

    /** A long press on row n. */
    public AppHost hold(String listId, int n) {
        row(shown(listId), listId, n).performLongClick();
        settle();
        return this;
    }

    private static View row(View list, String listId, int n) {
        View row = null;
        // A RecyclerView only has holders for rows it has laid out, so the list is scrolled to n
        // and measured and laid out at its current size before the holder is looked up.
        if (list instanceof RecyclerView) {
            RecyclerView recycler = (RecyclerView) list;
            recycler.scrollToPosition(n);
            recycler.measure(View.MeasureSpec.makeMeasureSpec(recycler.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(recycler.getHeight(), View.MeasureSpec.EXACTLY));
            recycler.layout(recycler.getLeft(), recycler.getTop(), recycler.getRight(), recycler.getBottom());
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(n);
            if (holder != null) row = holder.itemView;
        } else if (list instanceof ViewGroup) {
            List<View> rows = boundRows((ViewGroup) list);
            if (rows != null && n < rows.size()) row = rows.get(n);
        }
        if (row == null) throw new AssertionError("no row " + n + " in " + listId);
        return row;
    }

    /** The rows of a layout the app binds rows into (each a group tagged with its item, dividers between), or null. */
    static List<View> boundRows(ViewGroup group) {
        // A layout counts as a row list only if every child is a tagged ViewGroup (a row) or an
        // ImageView with no id (a divider); any other child gives null. For example, row, divider,
        // row gives two rows, while a TextView child gives null.
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup && child.getTag() != null) {
                rows.add(child);
            } else if (!(child instanceof ImageView) || child.getId() != View.NO_ID) {
                return null;
            }
        }
        // A layout with no tagged rows also gives null, so row() reports no such row.
        return rows.isEmpty() ? null : rows;
    }

    /**
     * Picks an item of the open popup menu or of the screen's menu (shown on the bar or in its
     * overflow); "home" is the Up or navigation button of the bar, where it shows.
     */
    public AppHost menu(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        // When a popup menu is open, its list takes the pick and uncovered skips the dialog check;
        // with no popup, an open dialog refuses the press.
        AbsListView popupList = openPopup() == null ? null : find(openPopup().getContentView(), AbsListView.class);
        uncovered(popupList == null);
        if (popupList != null) {
            ListAdapter adapter = popupList.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Popup rows are matched by MenuItem id, and the click passes a null view with the
                // row's position.
                if (adapter.getItem(i) instanceof MenuItem && ((MenuItem) adapter.getItem(i)).getItemId() == id) {
                    popupList.performItemClick(null, i, adapter.getItemId(i));
                    settle();
                    return this;
                }
            }
            throw new AssertionError("no item " + idName + " in the open menu");
        }
        // Every shown Toolbar in the current window is tried in order; the first with an Up button
        // for "home", or a visible, enabled item with the id, wins.
        for (Toolbar bar : findAll(current().getWindow().getDecorView(), Toolbar.class)) {
            if (!bar.isShown()) continue;
            View up = navigationButton(bar);
            if ("home".equals(idName) && up != null) {
                up.performClick();
                settle();
                return this;
            }
            MenuItem item = bar.getMenu().findItem(id);
            // id 0 means the name is not in the app's resources, so such a name matches no item.
            if (id != 0 && item != null && item.isVisible() && item.isEnabled()) {
                bar.getMenu().performIdentifierAction(id, 0);
                settle();
                return this;
            }
        }
        throw new AssertionError("home".equals(idName) ? "no Up or navigation button shown" : "no menu item " + idName + " shown");
    }

    /** The Up or navigation button that a bar shows, or null. */
    static View navigationButton(Toolbar bar) {
        // The button is matched by holding the very same drawable object as the bar's navigation
        // icon; a hidden one is skipped.
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child instanceof ImageButton && child.isShown() && bar.getNavigationIcon() != null
                    && ((ImageButton) child).getDrawable() == bar.getNavigationIcon()) {
                return child;
            }
        }
        return null;
    }

    /**
     * Back goes to whatever is on top, in this order: the permission dialog, an open dialog, a
     * popup, and then the activity.
     */
    public AppHost back() {
        Dialog dialog = openDialog();
        if (pendingPermissionRequest() != null) {
            // Back on the system's permission dialog denies the request.
            return answer(false);
        } else if (dialog != null) {
            dialog.onBackPressed();
        } else if (openPopup() != null) {
            // A back press closes a popup first.
            openPopup().dismiss();
        } else if (current() != null) {
            current().onBackPressed();
        }
        settle();
        return this;
    }

    /** The popup window on screen (a popup menu, an item's description) over the current activity, or null. */
    public PopupWindow openPopup() {
        // Only the latest popup window is considered. Its content view's context is unwrapped
        // through ContextWrappers to the owning activity, and a popup owned by any other activity
        // counts as closed.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) return null;
        Context owner = popup.getContentView().getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        return owner == current() ? popup : null;
    }

    static <T> T find(View view, Class<T> type) {
        List<T> all = findAll(view, type);
        return all.isEmpty() ? null : all.get(0);
    }

    static <T> List<T> findAll(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first with a parent before its children, so find returns the first match in tree
        // order.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /** The links of a WebView's page, in order. */
    static List<String> links(WebView web) {
        List<String> links = new ArrayList<>();
        ShadowWebView.LoadData data = shadowOf(web).getLastLoadData();
        // Only the data of the last loadData call is parsed; with none, the list is empty.
        if (data != null) {
            for (Element a : Jsoup.parse(data.data).select("a[href]")) links.add(a.attr("href"));
        }
        return links;
    }

    /** Taps link n of the WebView on screen, through its client as a tap would. */
    public AppHost link(int n) {
        uncovered(true);
        WebView web = find(current().getWindow().getDecorView(), WebView.class);
        if (web == null || !web.isShown()) throw new AssertionError("no page on this screen");
        String url = links(web).get(n);
        // The client decides first; the WebView loads the URL itself only when the client does not
        // take it.
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) web.loadUrl(url);
        settle();
        return this;
    }

    /** The notifications in the status bar, numbered from 0. */
    public StatusBarNotification[] notifications() {
        return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    /** Taps notification n: the system sends its content intent, and drops an auto-cancel one. */
    public AppHost notification(int n) throws PendingIntent.CanceledException {
        // n indexes the order that getActiveNotifications returns.
        StatusBarNotification shown = notifications()[n];
        // An auto-cancel notification is removed before its intent fires, so a later
        // notifications() no longer lists it.
        if ((shown.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(shown.getTag(), shown.getId());
        }
        PendingIntent content = shown.getNotification().contentIntent;
        // An activity PendingIntent is replayed through start() with its saved intent, so it joins
        // the stack with no result wanted; any other kind is sent and then settled.
        if (shadowOf(content).isActivityIntent()) {
            start(shadowOf(content).getSavedIntent());
        } else {
            content.send();
            settle();
        }
        return this;
    }

    /** The permission request on screen that no one has answered yet, or null. */
    public PermissionsRequest pendingPermissionRequest() {
        if (current() == null) return null;
        // Only the last request counts; once it is in answered, nothing is pending until the
        // activity asks again with a new request object.
        PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
        return request == null || answered.contains(request) ? null : request;
    }

    /** Allow on the pending permission request. */
    public AppHost allow() {
        if (pendingPermissionRequest() == null) throw new AssertionError("no permission request on this screen");
        return answer(true);
    }

    /**
     * The system's permission dialog closes: the system grants the request or not, tells the
     * activity, and resumes it.
     */
    private AppHost answer(boolean granted) {
        PermissionsRequest request = pendingPermissionRequest();
        // Marked answered before the callback, so a request made inside onRequestPermissionsResult
        // becomes a new pending one.
        answered.add(request);
        // Only a grant changes the app's permissions; a denial leaves earlier grants in place.
        if (granted) shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        // Every permission in the request gets the same answer: allowing three permissions gives
        // three PERMISSION_GRANTED entries.
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        Entry top = stack.get(stack.size() - 1);
        // Only an entry that cover() paused is resumed here.
        if (top.covered) {
            top.covered = false;
            top.controller.resume();
        }
        settle();
        return this;
    }

    /** Wi-Fi scan results and their broadcast, then the next pass of each background thread that sleeps between scans. */
    public AppHost wifi(String... bssids) throws InterruptedException {
        List<ScanResult> results = new ArrayList<>();
        for (String bssid : bssids) {
            // Each BSSID becomes one result with SSID "shop" and signal level -40.
            ScanResult result = new ScanResult();
            result.BSSID = bssid;
            result.SSID = "shop";
            result.level = -40;
            results.add(result);
        }
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(results);
        // The broadcast is sent after the results are set, so receivers that read the scan results
        // see the new list.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        settle();
        // The first settle lets the broadcast's receivers run before the wait, and the second runs
        // whatever the woken threads post; the wait is bounded at 30000.
        HostSystemClock.awaitNextPass(!realTime, 30000);
        settle();
        return this;
    }

    /**
     * The push service hands a push to the app: it starts the service that the manifest declares
     * for the RECEIVE action, with the push's data.
     */
    public AppHost push(Map<String, String> data) {
        // The intent names only the package, so runServices resolves it through the package
        // manager to the declared service. Each data entry becomes a string extra after "from" is
        // set, so a data key "from" overwrites "push".
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", "push");
        for (Map.Entry<String, String> field : data.entrySet()) receive.putExtra(field.getKey(), field.getValue());
        app.startService(receive);
        settle();
        return this;
    }

    /** The push service refreshes this install's token and tells the app's listener service. */
    public AppHost token() {
        InstanceID.getInstance(app).refreshToken();
        app.startService(new Intent("com.google.android.gms.iid.InstanceID").setPackage(app.getPackageName()));
        settle();
        return this;
    }

    /** The map on screen, from the maps stand-in, or null. */
    public GoogleMap map() {
        return map(current());
    }

    /** The map on this activity's screen, from the maps stand-in, or null. */
    public GoogleMap map(Activity activity) {
        // A one-element array lets the anonymous callback hand the map out. The result is non-null
        // only if getMapAsync calls back before it returns, and the last visible map fragment to
        // do so wins.
        final GoogleMap[] map = new GoogleMap[1];
        OnMapReadyCallback ready = new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap m) {
                map[0] = m;
            }
        };
        if (activity == null) return null;
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof MapFragment && f.isVisible()) ((MapFragment) f).getMapAsync(ready);
        }
        if (activity instanceof FragmentActivity) {
            for (android.support.v4.app.Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof SupportMapFragment && f.isVisible()) ((SupportMapFragment) f).getMapAsync(ready);
            }
        }
        return map[0];
    }

    /** Taps the info window of marker n on the map on screen. */
    public AppHost marker(int n) {
        uncovered(true);
        GoogleMap map = map();
        if (map == null) throw new AssertionError("no map on this screen");
        // Marker n in the order getMarkers returns; the info window click reaches the app's
        // listener.
        map.clickInfoWindow(map.getMarkers().get(n));
        settle();
        return this;
    }

    public Dialog openDialog() {
        // The first dialog in ShadowDialog's shown list that is still showing; the others are
        // skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) return dialog;
        }
        return null;
    }

    /** Toasts shown since the last call. */
    public List<String> newToasts() {
        List<Toast> shown = shadowOf(app).getShownToasts();
        List<String> texts = new ArrayList<>();
        for (int i = toastsSeen; i < shown.size(); i++) {
            // The text is read by reflection from the toast shadow's "text" field; a toast with no
            // text gives the string "null".
            texts.add(String.valueOf((Object) ReflectionHelpers.getField(Shadow.extract(shown.get(i)), "text")));
        }
        toastsSeen = shown.size();
        return texts;
    }

    // ---- the host ----

    /**
     * Runs the main looper, services and activity changes until nothing more happens; then lets the
     * half second a user takes pass on the main clock, frame by frame, so animations (a drawer
     * sliding open) end as the screen's frames move them on.
     */
    public void settle() {
        settleNow();
        // Thirty frames of 16 ms give about half a second of main-clock time. After each frame,
        // computeScroll runs through the whole view tree so that scrollers move one frame on.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (current() != null) computeScroll(current().getWindow().getDecorView());
        }
        // A last settle runs whatever those frames posted.
        settleNow();
    }

    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) computeScroll(((ViewGroup) view).getChildAt(i));
        }
    }

    private void settleNow() {
        // Ends after four quiet rounds in a row, or after 30 s of wall time whatever the state.
        long deadline = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 4 && System.currentTimeMillis() < deadline) {
            // cover() runs first in each round, so an activity that has just asked for permissions
            // is paused before anything else happens.
            boolean busy = cover();
            busy |= idle();
            busy |= runServices();
            busy |= followActivities();
            // The AsyncTask pool counts as busy while it has running or queued tasks;
            // appThreadAtWork covers the app's other threads.
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || appThreadAtWork();
            quiet = busy ? 0 : quiet + 1;
            try {
                // The 25 ms pause gives background threads time to post results for the next
                // round; with four quiet rounds needed, settling takes at least 100 ms.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Another thread that runs the app's code now (a task on the app's own pool, a thread the app
     * started); not one asleep between passes, nor the test runner's.
     */
    private static boolean appThreadAtWork() {
        // A thread counts if any frame of its stack is in the app package. A HostSystemClock or
        // org.junit frame anywhere in the stack rules it out, even when app frames sit above it.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // The calling thread is skipped, since it is the one doing the settling.
            if (thread.getKey() == Thread.currentThread()) continue;
            boolean app = false;
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                if (name.equals(HostSystemClock.class.getName()) || name.startsWith("org.junit.")) {
                    app = false;
                    break;
                }
                app |= name.startsWith("com.dorlanex.myshelf.");
            }
            if (app) return true;
        }
        return false;
    }

    /** A permission request opens the system's dialog over the activity that made it, which pauses it. */
    private boolean cover() {
        // Pauses the top entry once for each pending request; a covered or stopped entry is left
        // alone, and the round counts as busy only when a pause happened.
        if (pendingPermissionRequest() == null) return false;
        Entry top = stack.get(stack.size() - 1);
        if (top.covered || !top.started) return false;
        top.controller.pause();
        top.covered = true;
        return true;
    }

    private boolean idle() {
        // Busy is read before idling, so a looper with queued work makes this round busy even
        // though idle() then runs all of it.
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        return busy;
    }

    private boolean runServices() {
        boolean any = false;
        // The system destroys a service that has stopped itself.
        for (Iterator<Service> it = services.values().iterator(); it.hasNext(); ) {
            Service service = it.next();
            if (shadowOf(service).isStoppedBySelf()) {
                it.remove();
                // Removed before onDestroy, so a start sent from onDestroy builds a new instance
                // on the next round.
                service.onDestroy();
                any = true;
            }
        }
        Intent intent;
        // Drains every start the app has made, including starts made by services that run within
        // this same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            try {
                ComponentName component = intent.getComponent();
                if (component == null) {
                    // Implicit starts, such as those from push() and token(), are resolved here; a
                    // start that nothing resolves ends in the IllegalStateException below.
                    ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
                    component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
                }
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                Service running = services.get(type);
                if (running != null) {
                    // A running service gets each later start on the same instance.
                    running.onStartCommand(intent, 0, 1);
                    continue;
                }
                final Service service = Robolectric.buildService(type, intent).create().get();
                // An IntentService runs onHandleIntent, which is protected and reached by
                // reflection, on a new thread. This thread waits up to 30 s for it and then
                // destroys the service. It is never kept in services, so each start builds a new
                // instance.
                if (service instanceof IntentService) {
                    final Intent work = intent;
                    final Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    onHandleIntent.setAccessible(true);
                    final Throwable[] failure = new Throwable[1];
                    Thread worker = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                onHandleIntent.invoke(service, work);
                            } catch (Throwable t) {
                                failure[0] = t;
                            }
                        }
                    });
                    worker.start();
                    worker.join(30000);
                    service.onDestroy();
                    // A failure in the worker is printed rather than thrown, so the test goes on.
                    if (failure[0] != null) failure[0].printStackTrace();
                } else {
                    // Other services run onStartCommand on this thread and are kept as their
                    // class's running instance; every start, first or later, passes flags 0 and
                    // start id 1.
                    service.onStartCommand(intent, 0, 1);
                    services.put(type, service);
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot run service " + intent, e);
            }
        }
        return any;
    }

    private boolean followActivities() {
        boolean any = false;
        // Each round first pushes the next activity the top one started and otherwise closes a
        // finishing one; the loop stops when the top started nothing and none is finishing.
        while (!stack.isEmpty()) {
            Activity top = current();
            // Only the top activity's starts are read, so an activity pushed here is checked in
            // turn for its own starts.
            ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
            if (started != null) {
                any = true;
                startActivity(started.intent, started.requestCode);
                continue;
            }
            Entry finished = null;
            for (Entry e : stack) {
                // The last finishing entry in stack order is taken, so the one nearest the top
                // goes first.
                if (e.controller.get().isFinishing()) finished = e;
            }
            if (finished == null) break;
            any = true;
            finish(finished);
        }
        return any;
    }

    private void finish(Entry entry) {
        // wasTop and index are read before removal, since both depend on the entry still being in
        // the stack.
        boolean wasTop = entry == stack.get(stack.size() - 1);
        Activity activity = entry.controller.get();
        int index = stack.indexOf(entry);
        stack.remove(entry);
        close(entry);
        // A result goes back only when the finished activity was on top, was started for a result,
        // and has an activity below it. With [A, B started with code 7], B finishing calls A's
        // onActivityResult(7, B's result code, B's intent) before A restarts.
        if (wasTop && entry.requestCode >= 0 && index > 0) {
            ShadowActivity shadow = shadowOf(activity);
            shadowOf(stack.get(index - 1).controller.get())
                    .callOnActivityResult(entry.requestCode, shadow.getResultCode(), shadow.getResultIntent());
        }
        // The new top restarts only if it was stopped; a finishing entry below the top leaves the
        // top as it is.
        if (wasTop && !stack.isEmpty()) restartTop();
    }

    private void startActivity(Intent intent, int requestCode) {
        PackageManager pm = app.getPackageManager();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = pm.resolveActivity(intent, 0);
            if (info == null) {
                // No app here answers this intent: the caller gets a canceled result.
                if (requestCode >= 0 && current() != null) {
                    shadowOf(current()).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
                }
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> type;
        int launchMode;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            // launchMode comes from the manifest entry; of the launch modes, only singleTop is
            // checked below.
            launchMode = pm.getActivityInfo(component, 0).launchMode;
        } catch (Exception e) {
            throw new IllegalStateException("cannot start " + intent, e);
        }
        // The resolved component is written back, so the new activity gets an explicit intent.
        intent.setComponent(component);
        int flags = intent.getFlags();
        // CLEAR_TASK closes the whole stack, top first. CLEAR_TOP closes the nearest instance of
        // the target class and everything above it, so a new instance replaces it: with [A, B, C]
        // and CLEAR_TOP for B, C and then B close, and a new B goes on top of A.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) close(stack.remove(stack.size() - 1));
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().getClass() == type) {
                    while (stack.size() > i) close(stack.remove(stack.size() - 1));
                    break;
                }
            }
        }
        Activity top = current();
        // A singleTop target already on top is paused, given the intent through onNewIntent, and
        // resumed, and no new instance is made.
        if (top != null && top.getClass() == type && (launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
            stack.get(stack.size() - 1).controller.pause().newIntent(intent).resume();
            return;
        }
        // The old top is paused and stopped before the new activity is created.
        if (top != null && stack.get(stack.size() - 1).started) pauseAndStop(stack.get(stack.size() - 1));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        Entry entry = new Entry(controller, requestCode);
        stack.add(entry);
        controller.create();
        // An activity that finishes in onCreate is destroyed without being started, as on a device.
        if (!controller.get().isFinishing()) {
            // postCreate follows start, giving the order onCreate, onStart, onPostCreate,
            // onResume.
            controller.start().postCreate(null).resume();
            entry.started = true;
            // A permission request made while starting brings the system's dialog over it at once.
            cover();
            // visible() attaches the window last, after cover() may already have paused the
            // activity.
            controller.visible();
        }
    }

    private static void close(Entry entry) {
        // A stopped entry goes straight to destroy; a started one first pauses (unless it is
        // covered) and stops.
        if (entry.started) pauseAndStop(entry);
        entry.controller.destroy();
    }

    private static void pauseAndStop(Entry entry) {
        // A covered entry was already paused by cover(), so only stop runs; both flags are then
        // reset, leaving the entry stopped and uncovered.
        if (!entry.covered) entry.controller.pause();
        entry.controller.stop();
        entry.started = false;
        entry.covered = false;
    }

    public void stop() throws InterruptedException {
        // Wi-Fi off ends the Wi-Fi tracking loop of a started SearchService at its next pass.
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // The sleepers are released after Wi-Fi is off; then every kept service is destroyed and
        // the stack is closed from the top down.
        HostSystemClock.stopSleepers();
        for (Service service : services.values()) service.onDestroy();
        while (!stack.isEmpty()) close(stack.remove(stack.size() - 1));
    }
}
