package com.welvirix.dig.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubs.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app under Robolectric as a TV user and the system would: starts the launcher activity
 * that the manifest names, sends the remote's keys to the screen on top, starts each activity that
 * a screen asks for with its extras, and returns to the one below when a screen finishes, with its
 * result. After each step it waits until the app's fetches and the main thread are done.
 */
public class TvRemote {
    /**
     * One activity on the back stack, with the lifecycle states it has been moved to.
     */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        boolean paused;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }

        /**
         * The flags keep onPause and onStop from being sent twice when both pause and stop are
         * asked for.
         */
        void pause() {
            if (!paused)
                controller.pause();
            paused = true;
        }

        void stop() {
            pause();
            if (!stopped)
                controller.stop();
            stopped = true;
        }

        void resume() {
            // A stopped screen goes through restart and start before resume, as on a device.
            if (stopped)
                controller.restart().start();
            controller.resume().topActivityResumed(true);
            paused = stopped = false;
        }
    }

    private final List<Screen> stack = new ArrayList<>();
    private final StubServer network;

    /** network answers the app's requests; it holds them while a screen is being built. */
    public TvRemote(StubServer network) {
        this.network = network;
    }

    public Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the screen that intent names on top, as another app's startActivity would. */
    public Activity start(Intent intent) {
        // -1 marks a screen not started for a result, so it delivers no result when it finishes.
        open(intent, -1);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Sends one key, by its name without KEYCODE_ (DPAD_CENTER, BACK, ...), to the screen on top. */
    public Activity press(String key) {
        // An unknown name, e.g. "DPAD_CENTRE", gives KEYCODE_UNKNOWN.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
        if (code == KeyEvent.KEYCODE_UNKNOWN)
            throw new IllegalArgumentException("no such key: " + key);
        Activity top = top();
        if (top == null)
            throw new IllegalStateException("the app has been left");
        // Down and then up, as a remote sends them, so handlers of either event see the key.
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        settle();
        return top();
    }

    /** Runs the main thread until it and the app's worker threads have been quiet for a while. */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        // After 20 s this returns without error, even if the app was never quiet.
        long deadline = quietSince + 20000;
        while (System.currentTimeMillis() < deadline) {
            // Busy is read before idling, so work queued before this round counts.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || workersBusy();
            // Time passes on the main thread as it does outside: animations and layout passes run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // A screen started or finished counts as activity, so the new top gets a full quiet
            // wait of its own.
            busy |= playSystem();
            // Quiet must last over 150 ms of real time, because the worker check only samples
            // thread states at one instant.
            if (busy)
                quietSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quietSince > 150)
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the caller still sees it.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The app's fetch and image threads are plain Thread-N threads; a waiting one is idle. */
    private static boolean workersBusy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only RUNNABLE and BLOCKED count as busy. Any other thread named Thread-N counts as
            // well.
            if (t.getName().startsWith("Thread-")
                    && (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED))
                return true;
        }
        return false;
    }

    /** Starts what the top screen asked for and removes the screens that finished. */
    private boolean playSystem() {
        boolean changed = false;
        Activity top = top();
        // The shadow hands out each request once. A second request waits for the next round.
        IntentForResult next = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
        if (next != null) {
            Screen below = stack.get(stack.size() - 1);
            below.pause();
            open(next.intent, next.requestCode);
            // A dialog leaves the screen below it visible, so that one is paused, not stopped.
            if (!top().getWindow().isFloating())
                below.stop();
            changed = true;
        }
        // Walking from the top down keeps removals from shifting the entries still to visit.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            Activity activity = screen.controller.get();
            if (!activity.isFinishing())
                continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            // The screen below comes back only when the finished screen was on top. A finished
            // screen lower down is just dropped.
            if (wasTop && !stack.isEmpty()) {
                screen.pause();
                Screen back = stack.get(stack.size() - 1);
                // Results go only to screens started for a result, that is, with a request code of
                // 0 or more.
                if (screen.requestCode >= 0)
                    shadowOf(back.controller.get()).callOnActivityResult(screen.requestCode,
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                back.resume();
            }
            // The finished screen is stopped and destroyed after the one below has resumed, the
            // order a device uses.
            screen.stop();
            screen.controller.destroy();
            changed = true;
        }
        return changed;
    }

    /**
     * Builds a screen as the system does, in one go on the main thread: no answer to the requests
     * that it makes reaches it before its window is up.
     */
    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) {
        Class<? extends Activity> cls;
        try {
            // Only explicit intents work here. One without a component cannot be built.
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The network's lock is held from create until the window is visible, so answers to
        // requests made meanwhile wait.
        synchronized (network) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
            // Plays the web engine's part: each WebView reports its page loaded once it gets one.
            WebView web = Start.find(controller.get().getWindow().getDecorView(), WebView.class);
            // The page load is reported right after create, before start.
            if (web != null)
                shadowOf(web).performSuccessfulPageLoadClientCallbacks();
            // The lifecycle runs in the order a device uses up to a visible, resumed top screen.
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            stack.add(new Screen(controller, requestCode));
        }
    }
}
