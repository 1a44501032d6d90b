package com.dorlanex.myshelf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.gcm.PushListenerService;
import com.dorlanex.myshelf.server.LoyaltyServer;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app on Robolectric, its host, against the loyalty server stand-in. It reads
 * one command a line from standard input, does it, and prints the screen (also saved as a PNG
 * under target/screens/). Run it with ./run; surefire does not run it as a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final String HELP = "commands: click ID | type ID TEXT | item LISTID N | menu ID | back | open URI"
            + " | search TEXT | scan TEXT | push SELLER_UID SUBJECT | wifi BSSID... | mail | quit";
    private AppHost host;
    private int screens;
    private int notificationsSeen;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        if (!result.wasSuccessful()) {
            result.getFailures().get(0).getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        LoyaltyServer server = LoyaltyServer.start();
        host = new AppHost(server).launch();
        System.out.println(HELP);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            System.out.println("> " + line);
            try {
                if (command(line)) print();
            } catch (Throwable e) {
                System.out.println("! " + e);
            }
        }
        host.stop();
        server.stop();
    }

    private boolean command(String line) {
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
            case "item": {
                String[] parts = rest.split(" ");
                host.item(parts[0], Integer.parseInt(parts[1]));
                return true;
            }
            case "menu":
                host.menu(rest);
                return true;
            case "back":
                host.back();
                return true;
            case "open":
                host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)).addCategory(Intent.CATEGORY_BROWSABLE));
                return true;
            case "search":
                host.current().startActivity(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, rest));
                host.settle();
                return true;
            case "scan":
                BarcodeDetector.show(rest);
                host.settle();
                return true;
            case "push": {
                String[] parts = rest.split(" ", 2);
                push(parts[0], parts.length > 1 ? parts[1] : "");
                return true;
            }
            case "wifi":
                wifi(rest.isEmpty() ? new String[0] : rest.split("\\s+"));
                return true;
            case "mail":
                System.out.println("mail: confirm code " + host.server.lastConfirmCode());
                return false;
            default:
                System.out.println(HELP);
                return false;
        }
    }

    /** The server adds a message for the signed-in customer and the push service hands its bundle to the app. */
    private void push(String sellerUid, String subject) {
        String uid = UserInfoStore.getLoyaltyInfo(host.app, UserInfoStore.LoyaltyField.USER_ID);
        if (host.server.addMessage(uid, sellerUid, subject) == null) {
            System.out.println("! no such seller for this customer: " + sellerUid);
            return;
        }
        Bundle data = new Bundle();
        data.putString("title", subject);
        data.putString("message", subject);
        data.putString("instance_uid", sellerUid);
        data.putString("type", "message");
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived("push", data);
        host.settle();
    }

    /** Wi-Fi scan results, then the scan-results broadcast. */
    private void wifi(String[] bssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String bssid : bssids) {
            ScanResult result = new ScanResult();
            result.BSSID = bssid;
            result.SSID = "shop";
            result.level = -40;
            results.add(result);
        }
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager shadow = shadowOf(wifi);
        shadow.setScanResults(results);
        host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.settle();
    }

    // ---- the screen ----

    private void print() throws Exception {
        Activity activity = host.current();
        StringBuilder out = new StringBuilder();
        if (activity == null) {
            out.append("== (no screen)\n");
        } else {
            CharSequence title = activity.getTitle();
            if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
                title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
            }
            out.append("== ").append(activity.getClass().getSimpleName()).append(" \"").append(title == null ? "" : title).append("\"\n");
            describe(activity.getWindow().getDecorView(), out, "  ");
        }
        Dialog dialog = host.openDialog();
        if (dialog != null) {
            out.append("== dialog\n");
            describe(dialog.getWindow().getDecorView(), out, "  ");
        }
        for (String toast : host.newToasts()) out.append("toast: ").append(toast).append('\n');
        List<Notification> posted = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (int i = notificationsSeen; i < posted.size(); i++) {
            out.append("notification: ").append(shadowOf(posted.get(i)).getContentTitle()).append(" - ")
                    .append(shadowOf(posted.get(i)).getContentText()).append('\n');
        }
        notificationsSeen = posted.size();
        System.out.print(out);
        if (activity != null) save(activity, dialog);
        System.out.flush();
    }

    private void describe(View view, StringBuilder out, String indent) {
        if (!view.isShown()) return;
        if (view instanceof RecyclerView || view instanceof AbsListView) {
            ViewGroup list = (ViewGroup) view;
            out.append(indent).append("[").append(idName(view)).append("] list\n");
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(list.getChildAt(i), row);
                int position = view instanceof RecyclerView ? ((RecyclerView) view).getChildAdapterPosition(list.getChildAt(i))
                        : ((AbsListView) view).getFirstVisiblePosition() + i;
                out.append(indent).append("  row ").append(position).append(":").append(row).append('\n');
            }
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String value = text.getText().toString();
            if (view instanceof EditText && value.isEmpty() && text.getHint() != null) value = "(" + text.getHint() + ")";
            if (view instanceof CompoundButton) value += ((CompoundButton) view).isChecked() ? " [on]" : " [off]";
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

    private void texts(View view, StringBuilder row) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            row.append(' ').append(((TextView) view).getText().toString().replace('\n', '|')).append(" /");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), row);
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID || view.getId() == 0) return "-";
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return String.valueOf(view.getId());
        }
    }

    private void save(Activity activity, Dialog dialog) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.drawColor(0x80000000);
            canvas.save();
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%03d-%s.png", ++screens, activity.getClass().getSimpleName()));
        try (OutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen saved: " + file.getPath());
    }
}
