/*
 * Runs the app under Robolectric against StubServer: it launches the start screen through
 * TvRemote, then presses each key named in the comma-separated system property "keys". After the
 * launch and after each key, it prints the top screen's class and extras, its grid cells or its
 * texts and image URLs, any HTML loaded into its WebView, and a toast if a new one appeared. The
 * key loop stops once no screen is left, and the server is stopped even when a step throws.
 */
package com.welvirix.dig.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/**
 * Starts the app as its users run it, against the stand-in server: the launcher screen first, then
 * each key of the setting "keys" (comma-separated names such as DPAD_CENTER, DPAD_RIGHT, BACK),
 * printing after each what the screen on top shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Counts the toasts printed so far, so each toast is reported only once, by the description
     * that follows it.
     */
    private int toasts;

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start();
        try {
            TvRemote remote = new TvRemote(server);
            System.out.println("start\n" + describe(remote.launch()));
            // The regex drops spaces around commas. An unset property splits into one empty
            // string, which the loop skips.
            for (String key : System.getProperty("keys", "").trim().split("\\s*,\\s*")) {
                if (key.isEmpty())
                    continue;
                System.out.println(key + "\n" + describe(remote.press(key)));
                // press throws once the stack is empty, so the loop ends here.
                if (remote.top() == null)
                    break;
            }
        } finally {
            server.stop();
        }
    }

    private String describe(Activity screen) {
        StringBuilder out = new StringBuilder();
        if (screen == null) {
            out.append("  the app has been left\n");
        } else {
            // Extras are sorted by key so the line is stable, and imglist is shortened to [...].
            Bundle extras = screen.getIntent().getExtras();
            out.append("  screen: ").append(screen.getClass().getSimpleName())
                    .append(extras == null ? "" : " " + extras.keySet().stream().sorted()
                            .map(k -> k + "=" + (k.equals("imglist") ? "[...]" : extras.get(k)))
                            .collect(Collectors.joining(", ")))
                    .append('\n');
            View root = screen.getWindow().getDecorView();
            GridView grid = find(root, GridView.class);
            if (grid != null && grid.isShown()) {
                out.append("  grid: selected ").append(grid.getSelectedItemPosition()).append(" of ")
                        .append(grid.getCount()).append('\n');
                // Only the grid's built cells are listed, so the count after "of" can be larger
                // than the number of lines printed.
                for (int i = 0; i < grid.getChildCount(); i++)
                    out.append("    ").append(i).append(": ").append(shown(grid.getChildAt(i))).append('\n');
            } else {
                out.append("  shows: ").append(shown(root)).append('\n');
            }
            WebView web = find(root, WebView.class);
            // Printed only when loadDataWithBaseURL was called; "(hidden)" marks a WebView whose
            // parent is not shown.
            if (web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null)
                out.append("  html").append(((View) web.getParent()).isShown() ? "" : " (hidden)").append(": ")
                        .append(shadowOf(web).getLastLoadDataWithBaseURL().data).append('\n');
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    /** The texts and the image URLs that a view and its children show. */
    private static String shown(View view) {
        if (view instanceof TextView)
            return "\"" + ((TextView) view).getText().toString().trim() + "\" ";
        // An image counts as loaded only when its drawable is a BitmapDrawable that was not made
        // from a resource id; any other drawable prints ", not loaded".
        if (view instanceof ImageView && view.getTag() != null)
            return "<" + view.getTag() + (((ImageView) view).getDrawable() instanceof BitmapDrawable
                    && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == -1 ? "" : ", not loaded") + "> ";
        String text = "";
        // A GridView's cells are left out here, because describe lists a shown grid on its own.
        if (view instanceof ViewGroup && !(view instanceof GridView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text += shown(((ViewGroup) view).getChildAt(i));
        return text;
    }

    /**
     * Searches depth-first, checking the view itself before its children, and returns the first
     * match in child order, or null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
