/*
 * Replaces SystemClock.sleep under Robolectric: the main looper's thread moves the paused clock,
 * and any other thread waits on one shared monitor that also guards the sleep records.
 * awaitNextPass and stopSleepers raise a shared counter to cut every pending wait short, then
 * compare per-thread sleep numbers to tell when each sleeper has moved on.
 */
package com.dorlanex.myshelf;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's clock for the host: SystemClock.sleep on the main thread moves Robolectric's clock,
 * while on a background thread it waits in real time, as on a device. The host can let that time
 * pass at once (a test, or the end of a run) and wait for a sleeping thread's next pass.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class HostSystemClock extends ShadowPausedSystemClock {
    /**
     * Guards sleeps, timePassed and sleepsBegun; every wait and notify uses it.
     */
    private static final Object lock = new Object();
    /** Each background thread that has slept, with the number of its last sleep. */
    private static final Map<Thread, Integer> sleeps = new HashMap<>();
    /**
     * Each timePassed increment ends every sleep under way; sleepsBegun only grows and numbers
     * each sleep.
     */
    private static int timePassed, sleepsBegun;

    @Implementation
    protected static void sleep(long millis) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        synchronized (lock) {
            Thread thread = Thread.currentThread();
            sleeps.put(thread, ++sleepsBegun);
            // Wakes an awaitNextPass that may be waiting for this new sleep.
            lock.notifyAll();
            int passed = timePassed;
            long end = System.currentTimeMillis() + millis;
            try {
                // A wait can return early, so the time left is recomputed: for millis 500 and a
                // wake after 200, the next wait is about 300.
                for (long left = millis; left > 0 && passed == timePassed; left = end - System.currentTimeMillis()) {
                    lock.wait(left);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt status that wait cleared.
                thread.interrupt();
            }
        }
    }

    /**
     * Waits until each background thread asleep or awake has ended or begun another sleep, or, when
     * there is none, until one sleeps; with passTime, their sleeps end at once.
     */
    static void awaitNextPass(boolean passTime, long timeoutMillis) throws InterruptedException {
        synchronized (lock) {
            Map<Thread, Integer> before = new HashMap<>();
            for (Map.Entry<Thread, Integer> e : sleeps.entrySet()) if (e.getKey().isAlive()) before.put(e.getKey(), e.getValue());
            int begun = sleepsBegun;
            if (passTime) {
                timePassed++;
                lock.notifyAll();
            }
            long end = System.currentTimeMillis() + timeoutMillis;
            for (long left = timeoutMillis; left > 0 && !passed(before, begun); left = end - System.currentTimeMillis()) {
                // Capped at 100 ms because a thread that dies asleep notifies nobody; the poll
                // sees isAlive turn false.
                lock.wait(Math.min(left, 100));
            }
        }
    }

    private static boolean passed(Map<Thread, Integer> before, int begun) {
        if (before.isEmpty()) return sleepsBegun > begun;
        for (Map.Entry<Thread, Integer> e : before.entrySet()) {
            // A live thread whose number is unchanged is still in the same sleep.
            if (e.getKey().isAlive() && sleeps.get(e.getKey()).equals(e.getValue())) return false;
        }
        return true;
    }

    /** Ends every background sleep now and waits for the sleeping threads to end. */
    static void stopSleepers() throws InterruptedException {
        Thread[] threads;
        synchronized (lock) {
            timePassed++;
            lock.notifyAll();
            threads = sleeps.keySet().toArray(new Thread[0]);
            sleeps.clear();
        }
        // Joined outside the lock, since a sleeper must retake it to leave wait.
        for (Thread thread : threads) thread.join(10000);
    }
}
