package com.dorlanex.myshelf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlanex.myshelf.server.LoyaltyServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Does the host's part for the app under Robolectric, as the system would: launches the
 * manifest's launcher activity, follows each activity the app starts (results back to the
 * caller), runs started services, and idles the main looper until background work settles.
 */
public class AppHost {
    public final LoyaltyServer server;
    public final Application app;
    private final List<Entry> stack = new ArrayList<>();
    private final List<Service> services = new ArrayList<>();
    private int toastsSeen;

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        boolean started;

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

    public List<Activity> activities() {
        List<Activity> result = new ArrayList<>();
        for (Entry e : stack) result.add(e.controller.get());
        return result;
    }

    // ---- what a user does ----

    public View view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(idName, "id", "android");
        Dialog dialog = openDialog();
        View view = dialog != null ? dialog.getWindow().getDecorView().findViewById(id) : null;
        if (view == null && current() != null) view = current().getWindow().getDecorView().findViewById(id);
        if (view == null) throw new AssertionError("no view " + idName + " on this screen");
        return view;
    }

    public String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }

    public AppHost click(String idName) {
        view(idName).performClick();
        settle();
        return this;
    }

    public AppHost type(String idName, String text) {
        ((TextView) view(idName)).setText(text);
        settle();
        return this;
    }

    /** Taps row n of a RecyclerView or a ListView. */
    public AppHost item(String listId, int n) {
        View list = view(listId);
        if (list instanceof RecyclerView) {
            RecyclerView recycler = (RecyclerView) list;
            recycler.scrollToPosition(n);
            recycler.measure(View.MeasureSpec.makeMeasureSpec(recycler.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(recycler.getHeight(), View.MeasureSpec.EXACTLY));
            recycler.layout(recycler.getLeft(), recycler.getTop(), recycler.getRight(), recycler.getBottom());
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(n);
            if (holder == null) throw new AssertionError("no row " + n + " in " + listId);
            holder.itemView.performClick();
        } else {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            adapterView.performItemClick(adapterView.getChildAt(n), n, adapterView.getItemIdAtPosition(n));
        }
        settle();
        return this;
    }

    /** Picks a menu item; "home" is the Up button of the action bar. */
    public AppHost menu(String idName) {
        int id = "home".equals(idName) ? android.R.id.home : app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == android.R.id.home) {
            // The Up button of the action bar.
            current().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(id));
        } else {
            current().invalidateOptionsMenu();
            idle();
            if (!shadowOf(current()).clickMenuItem(id)) throw new AssertionError("no menu item " + idName);
        }
        settle();
        return this;
    }

    public AppHost back() {
        Dialog dialog = openDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (current() != null) {
            current().onBackPressed();
        }
        settle();
        return this;
    }

    public Dialog openDialog() {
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
            texts.add(String.valueOf((Object) ReflectionHelpers.getField(Shadow.extract(shown.get(i)), "text")));
        }
        toastsSeen = shown.size();
        return texts;
    }

    // ---- the host ----

    /** Runs the main looper, services and activity changes until nothing more happens. */
    public void settle() {
        long deadline = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 4 && System.currentTimeMillis() < deadline) {
            boolean busy = idle();
            busy |= runServices();
            busy |= followActivities();
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private boolean idle() {
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        return busy;
    }

    private boolean runServices() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            try {
                ComponentName component = intent.getComponent();
                if (component == null) {
                    ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
                    component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
                }
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                final Service service = Robolectric.buildService(type, intent).create().get();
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
                    if (failure[0] != null) failure[0].printStackTrace();
                } else {
                    service.onStartCommand(intent, 0, 1);
                    services.add(service);
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot run service " + intent, e);
            }
        }
        return any;
    }

    private boolean followActivities() {
        boolean any = false;
        while (!stack.isEmpty()) {
            Activity top = current();
            ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
            if (started != null) {
                any = true;
                startActivity(started.intent, started.requestCode);
                continue;
            }
            Entry finished = null;
            for (Entry e : stack) {
                if (e.controller.get().isFinishing()) finished = e;
            }
            if (finished == null) break;
            any = true;
            finish(finished);
        }
        return any;
    }

    private void finish(Entry entry) {
        boolean wasTop = entry == stack.get(stack.size() - 1);
        Activity activity = entry.controller.get();
        int index = stack.indexOf(entry);
        stack.remove(entry);
        close(entry);
        if (wasTop && entry.requestCode >= 0 && index > 0) {
            ShadowActivity shadow = shadowOf(activity);
            shadowOf(stack.get(index - 1).controller.get())
                    .callOnActivityResult(entry.requestCode, shadow.getResultCode(), shadow.getResultIntent());
        }
        if (wasTop && !stack.isEmpty() && !stack.get(stack.size() - 1).started) {
            stack.get(stack.size() - 1).controller.restart().resume();
            stack.get(stack.size() - 1).started = true;
        }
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
            launchMode = pm.getActivityInfo(component, 0).launchMode;
        } catch (Exception e) {
            throw new IllegalStateException("cannot start " + intent, e);
        }
        intent.setComponent(component);
        int flags = intent.getFlags();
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
        if (top != null && top.getClass() == type && (launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
            stack.get(stack.size() - 1).controller.pause().newIntent(intent).resume();
            return;
        }
        if (top != null && stack.get(stack.size() - 1).started) {
            stack.get(stack.size() - 1).controller.pause().stop();
            stack.get(stack.size() - 1).started = false;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        Entry entry = new Entry(controller, requestCode);
        stack.add(entry);
        controller.create();
        // An activity that finishes in onCreate is destroyed without being started, as on a device.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
            entry.started = true;
        }
    }

    private static void close(Entry entry) {
        if (entry.started) entry.controller.pause().stop();
        entry.controller.destroy();
    }

    public void stop() {
        // Wi-Fi off ends the Wi-Fi tracking loop of a started SearchService.
        ((android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).setWifiEnabled(false);
        for (Service service : services) service.onDestroy();
        while (!stack.isEmpty()) close(stack.remove(stack.size() - 1));
    }
}
