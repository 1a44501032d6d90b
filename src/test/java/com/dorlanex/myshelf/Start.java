/*
 * Runs as an interactive session. `main` runs the single test method through JUnitCore so that
 * Robolectric's runner provides the Android environment. `run()` starts the server and the app,
 * then reads commands from standard input. `command()` maps each command to a host action and
 * returns whether the screen should be shown again. `print()` writes a text dump of the top
 * activity, any dialog, popup, map markers, pending permission request, toasts, notifications not
 * yet shown and server entries, then `save()` renders the same state to a numbered PNG. `host`,
 * the `screens` counter and `notificationsSeen` are the state shared across commands.
 */
package com.dorlanex.myshelf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsSeekBar;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.server.LoyaltyServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.jsoup.Jsoup;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app on Robolectric, its host, against the loyalty server stand-in. It reads
 * one command a line from standard input, does it, and prints the screen (also saved as a PNG
 * under target/screens/). Run it with ./run; surefire does not run it as a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Printed once at start and again for any word `command()` does not know.
     */
    private static final String HELP = "commands: click ID | type ID TEXT | enter ID | item LISTID N | hold LISTID N | menu ID"
            + " | back | link N | notification N | allow | marker N | open URI | search TEXT | scan TEXT"
            + " | push SELLER_UID SUBJECT | token | wifi BSSID... | mail | quit";
    private AppHost host;
    /**
     * Counts saved PNGs; each save increments it first, so file numbers start at 001.
     */
    private int screens;
    /**
     * `print()` lists a notification only the first time its object is added here.
     */
    private final Set<Notification> notificationsSeen = new HashSet<>();

    public static void main(String[] args) {
        // Going through JUnitCore gives `run()` the Robolectric environment; calling `run()`
        // directly would have no Android runtime.
        Result result = new JUnitCore().run(Start.class);
        if (!result.wasSuccessful()) {
            // Only the first failure's stack trace is printed; the exit code is 0 on success and 1
            // otherwise.
            result.getFailures().get(0).getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        LoyaltyServer server = LoyaltyServer.start();
        host = new AppHost(server);
        host.realTime = true;
        // This run's screens only.
        File[] old = new File("target/screens").listFiles();
        // `listFiles` returns null when the directory does not exist yet, which the loop condition
        // guards.
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        host.launch();
        System.out.println(HELP);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        // End of input ends the session just like "quit", and `host` and `server` are still
        // stopped.
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            System.out.println("> " + line);
            try {
                // Catching Throwable also catches assertion errors and bad numbers, so a failed
                // command prints one "!" line and the session goes on; the screen is not reprinted
                // then.
                if (command(line)) print();
            } catch (Throwable e) {
                System.out.println("! " + e);
            }
        }
        host.stop();
        server.stop();
    }

    private boolean command(String line) throws Exception {
        // Splitting only at the first space keeps spaces in the text. For example, "type
        // loginEditName Ann Lee" gives "type" and "loginEditName Ann Lee", and the next split
        // gives id "loginEditName" with text "Ann Lee".
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "click":
                host.click(rest);
                return true;
            case "type": {
                String[] parts = rest.split(" ", 2);
                host.type(parts[0], parts.length > 1 ? parts[1] : "");
                return true;
            }
            case "enter":
                host.enter(rest);
                return true;
            case "item":
            case "hold": {
                // Both forms need an id and a number; a missing number throws here and is reported
                // by `run()`.
                String[] parts = rest.split(" ");
                if (words[0].equals("item")) {
                    host.item(parts[0], Integer.parseInt(parts[1]));
                } else {
                    host.hold(parts[0], Integer.parseInt(parts[1]));
                }
                return true;
            }
            case "link":
                host.link(Integer.parseInt(rest));
                return true;
            case "notification":
                host.notification(Integer.parseInt(rest));
                return true;
            case "allow":
                host.allow();
                return true;
            case "marker":
                host.marker(Integer.parseInt(rest));
                return true;
            case "token":
                host.token();
                return true;
            case "menu":
                host.menu(rest);
                return true;
            case "back":
                host.back();
                return true;
            case "open":
                // A browsable VIEW intent opens the app the way a tapped web link would.
                host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)).addCategory(Intent.CATEGORY_BROWSABLE));
                return true;
            case "search":
                host.search(rest);
                return true;
            case "scan":
                BarcodeDetector.show(rest);
                // Settling after the scan lets the app act on the result before the screen is
                // printed.
                host.settle();
                return true;
            case "push": {
                String[] parts = rest.split(" ", 2);
                push(parts[0], parts.length > 1 ? parts[1] : "");
                return true;
            }
            case "wifi":
                // The empty case needs its own branch because "".split("\\s+") returns one empty
                // string, not an empty array.
                host.wifi(rest.isEmpty() ? new String[0] : rest.split("\\s+"));
                return true;
            case "mail":
                System.out.println("mail: confirm code " + host.server.lastConfirmCode());
                // Returns false because the screen itself did not change.
                return false;
            default:
                System.out.println(HELP);
                return false;
        }
    }

    /** The server adds a message for the signed-in customer and the push service hands its push to the app. */
    private void push(String sellerUid, String subject) {
        // The message goes to whichever customer is signed in now; a null from `addMessage` means
        // that customer has no such seller.
        String uid = UserInfoStore.getLoyaltyInfo(host.app, UserInfoStore.LoyaltyField.USER_ID);
        Map<String, String> push = host.server.addMessage(uid, sellerUid, subject);
        if (push == null) {
            System.out.println("! no such seller for this customer: " + sellerUid);
            return;
        }
        host.push(push);
    }

    // ---- the screen ----

    private void print() throws Exception {
        Activity activity = host.current();
        StringBuilder out = new StringBuilder();
        if (activity == null) {
            out.append("== (no screen)\n");
        } else {
            // Lays the screen out first, as a frame on a device would, so new list rows show.
            View root = activity.getWindow().getDecorView();
            // Layout is skipped while the window has no size yet; otherwise the window is measured
            // exactly at its current size.
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
                root.layout(0, 0, root.getWidth(), root.getHeight());
            }
            CharSequence title = activity.getTitle();
            // The support action bar's title, when present, takes the place of the activity title.
            if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
                title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
            }
            out.append("== ").append(activity.getClass().getSimpleName()).append(" \"").append(title == null ? "" : title).append("\"\n");
            describe(activity.getWindow().getDecorView(), out, "  ");
            // Runs after `describe` to add the menu items that have no text view of their own.
            overflow(activity.getWindow().getDecorView(), out);
        }
        Dialog dialog = host.openDialog();
        if (dialog != null) {
            out.append("== dialog\n");
            describe(dialog.getWindow().getDecorView(), out, "  ");
        }
        PopupWindow popup = host.openPopup();
        if (popup != null) {
            out.append("== popup\n");
            describe(popup.getContentView(), out, "  ");
        }
        GoogleMap map = host.map();
        for (int i = 0; map != null && i < map.getMarkers().size(); i++) {
            Marker marker = map.getMarkers().get(i);
            out.append("marker ").append(i).append(": ").append(marker.getTitle()).append(" (")
                    .append(marker.getPosition().latitude).append(", ").append(marker.getPosition().longitude).append(")\n");
        }
        ShadowActivity.PermissionsRequest request = host.pendingPermissionRequest();
        if (request != null) {
            // Answering with "allow" grants the request; "back" denies it.
            out.append("permission request: ").append(String.join(", ", request.requestedPermissions)).append(" (allow, or back to deny)\n");
        }
        for (String toast : host.newToasts()) out.append("toast: ").append(toast).append('\n');
        StatusBarNotification[] shown = host.notifications();
        for (int i = 0; i < shown.length; i++) {
            // `add` returns false for a notification already shown, so it is skipped. The printed
            // index is still its place in the current array, which is what "notification N" takes.
            if (!notificationsSeen.add(shown[i].getNotification())) continue;
            out.append("notification ").append(i).append(": ").append(shadowOf(shown[i].getNotification()).getContentTitle())
                    .append(" - ").append(shadowOf(shown[i].getNotification()).getContentText()).append('\n');
        }
        // Each entry from `takeStored` is printed as a "server:" line.
        for (String stored : host.server.takeStored()) out.append("server: ").append(stored).append('\n');
        System.out.print(out);
        // A PNG is written only when there is an activity whose window has a size.
        if (activity != null) save(activity, dialog, popup);
        System.out.flush();
    }

    private void describe(View view, StringBuilder out, String indent) {
        // The checks below run in order, and each special case returns without visiting children,
        // so rows and menu entries are never printed twice. Children keep the same indent, so the
        // dump stays flat.
        if (!view.isShown()) return;
        // A list whose first item is a MenuItem is a menu list, printed by resource name; an empty
        // adapter is treated as an ordinary view.
        if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null
                && ((AbsListView) view).getAdapter().getCount() > 0 && ((AbsListView) view).getAdapter().getItem(0) instanceof MenuItem) {
            ListAdapter menu = ((AbsListView) view).getAdapter();
            for (int i = 0; i < menu.getCount(); i++) {
                MenuItem item = (MenuItem) menu.getItem(i);
                out.append(indent).append("menu ").append(view.getResources().getResourceEntryName(item.getItemId()))
                        .append(": ").append(item.getTitle()).append('\n');
            }
            return;
        }
        if (view instanceof WebView) {
            ShadowWebView.LoadData page = shadowOf((WebView) view).getLastLoadData();
            out.append(indent).append("[").append(idName(view)).append("] page: ")
                    .append(page == null ? "" : Jsoup.parse(page.data).text()).append('\n');
            List<String> links = AppHost.links((WebView) view);
            // Link numbers printed here are what "link N" takes.
            for (int i = 0; i < links.size(); i++) out.append(indent).append("  link ").append(i).append(": ").append(links.get(i)).append('\n');
            return;
        }
        // A non-null list from `boundRows` is printed as rows in place of the group's children.
        List<View> rows = view instanceof ViewGroup ? AppHost.boundRows((ViewGroup) view) : null;
        if (rows != null) {
            out.append(indent).append("[").append(idName(view)).append("] list\n");
            for (int i = 0; i < rows.size(); i++) {
                StringBuilder row = new StringBuilder();
                texts(rows.get(i), row);
                out.append(indent).append("  row ").append(i).append(":").append(row).append('\n');
            }
            return;
        }
        if (view instanceof AbsSeekBar) {
            // RatingBar extends AbsSeekBar, so its rating is shown instead of its progress.
            out.append(indent).append(idName(view)).append(": ").append(view instanceof RatingBar
                    ? String.valueOf(((RatingBar) view).getRating()) : String.valueOf(((AbsSeekBar) view).getProgress())).append('\n');
            return;
        }
        if (view instanceof RecyclerView || view instanceof AbsListView) {
            ViewGroup list = (ViewGroup) view;
            out.append(indent).append("[").append(idName(view)).append("] list\n");
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(list.getChildAt(i), row);
                // RecyclerView gives each child's adapter position; AbsListView adds the child
                // index to the first visible position, so with row 5 first on screen the third
                // child prints as row 7.
                int position = view instanceof RecyclerView ? ((RecyclerView) view).getChildAdapterPosition(list.getChildAt(i))
                        : ((AbsListView) view).getFirstVisiblePosition() + i;
                out.append(indent).append("  row ").append(position).append(":").append(row).append('\n');
            }
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String value = text.getText().toString();
            // An empty EditText shows its hint in parentheses, for example "(Email)".
            if (view instanceof EditText && value.isEmpty() && text.getHint() != null) value = "(" + text.getHint() + ")";
            if (view instanceof CompoundButton) value += ((CompoundButton) view).isChecked() ? " [on]" : " [off]";
            // A text view with neither text nor an id is left out.
            if (!value.isEmpty() || view.getId() != View.NO_ID) {
                out.append(indent).append(idName(view)).append(": ").append(value.replace('\n', '|')).append('\n');
            }
        } else if (view.isClickable() && view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            out.append(indent).append(idName(view)).append(": [")
                    .append(view.getContentDescription() == null ? "button" : view.getContentDescription()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out, indent);
        }
    }

    /**
     * The items of the screen's menu that show no text of their own: those the bar keeps in its
     * overflow and those it shows as a view of their own (the cart).
     */
    private static void overflow(View root, StringBuilder out) {
        for (Toolbar bar : AppHost.findAll(root, Toolbar.class)) {
            if (!bar.isShown()) continue;
            for (int i = 0; i < bar.getMenu().size(); i++) {
                MenuItem item = bar.getMenu().getItem(i);
                // An item counts as overflow when it is a MenuItemImpl the bar does not show as an
                // action button. Items with an action view, such as the cart, are listed without
                // the "(overflow)" suffix.
                boolean overflow = item instanceof MenuItemImpl && !((MenuItemImpl) item).isActionButton();
                if (item.isVisible() && (overflow || item.getActionView() != null)) {
                    out.append("  menu ").append(root.getResources().getResourceEntryName(item.getItemId()))
                            .append(": ").append(item.getTitle()).append(overflow ? " (overflow)\n" : "\n");
                }
            }
        }
    }

    private void texts(View view, StringBuilder row) {
        if (!view.isShown()) return;
        // Each non-empty text adds " text /" to the row, so a row of "Milk" and "2" reads " Milk /
        // 2 /".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            row.append(' ').append(((TextView) view).getText().toString().replace('\n', '|')).append(" /");
        } else if (view.isClickable() && !(view instanceof ViewGroup) && view.getContentDescription() != null) {
            row.append(" [").append(view.getContentDescription()).append("] /");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), row);
        }
    }

    private static String idName(View view) {
        // An id of 0 is treated like NO_ID and printed as "-".
        if (view.getId() == View.NO_ID || view.getId() == 0) return "-";
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            // Ids with no resource entry fall back to the number itself.
            return String.valueOf(view.getId());
        }
    }

    private void save(Activity activity, Dialog dialog, PopupWindow popup) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Nothing is saved before the window has been laid out to a size.
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Filling with white first means see-through parts of the window come out white in the
        // PNG.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            // A half-transparent black layer (alpha 0x80) dims the screen behind the dialog.
            canvas.drawColor(0x80000000);
            canvas.save();
            // Centres the dialog; for example, a 1080-wide screen with an 800-wide dialog shifts
            // it 140 pixels right.
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        if (popup != null) {
            // The popup stands where the window manager placed it on the screen.
            View popupView = popup.getContentView().getRootView();
            int[] at = new int[2];
            popupView.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            popupView.draw(canvas);
            canvas.restore();
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        // Names the file by save count and activity, for example "007-LoginActivity.png".
        File file = new File(dir, String.format("%03d-%s.png", ++screens, activity.getClass().getSimpleName()));
        try (OutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen saved: " + file.getPath());
    }
}
