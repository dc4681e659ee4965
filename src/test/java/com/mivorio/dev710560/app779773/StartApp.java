/*
 * A command-line entry point that runs as a JUnit test. It launches the launcher through
 * LauncherTest, prints it, and if an entry is named, chooses it and handles three outcomes: no
 * intent sent, an intent with no component (printed as its action and data), or an activity
 * intent. For an activity intent it builds the screen under Robolectric with a ScreenDriver in
 * place for bound and started services. The print methods walk the view tree depth first, at one
 * indent.
 */
package com.mivorio.dev710560.app779773;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): launches the MAIN/LAUNCHER activity under Robolectric and prints
 * its screen; with -Dentry="<title>" it also opens that entry and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity000 launcher = LauncherTest.launch();
        print(launcher);
        String entry = System.getProperty("entry");
        // With no entry, or an empty one, only the launcher is printed.
        if (entry == null || entry.isEmpty()) {
            return;
        }
        LauncherTest.choose(launcher, entry);
        Intent sent = shadowOf(launcher).getNextStartedActivity();
        if (sent == null) {
            System.out.println("(nothing was opened)");
        } else if (sent.getComponent() == null) {
            System.out.println("Sent " + sent.getAction() + " " + sent.getDataString());
        } else {
            // The audio screens bind AudioService and start their playlist managers.
            ScreenDriver services = new ScreenDriver();
            // The ScreenDriver holds a server on port 8099. Closing it in finally frees the port
            // even when building the screen throws.
            try {
                Class<? extends Activity> screen = Class.forName(sent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(screen, sent).setup().get();
                // Services start while the screen is set up, so they are run before printing to
                // let what they post reach the screen.
                services.runServices();
                print(activity);
            } finally {
                services.close();
            }
        }
    }

    private static void print(Activity activity) {
        // The support action bar's title is used when there is one; otherwise the activity's own
        // title.
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("=== " + activity.getClass().getSimpleName() + ": " + title);
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Adapter items are printed with toString and their child views are not walked.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println(indent + "- " + list.getAdapter().getItem(i));
            }
            return;
        }
        // boundRows binds every adapter position, so rows below the screen's edge are printed too.
        if (view instanceof RecyclerView) {
            for (View row : ScreenDriver.boundRows((RecyclerView) view)) {
                print(row, indent);
            }
            return;
        }
        // Only the first matching case prints: a WebView prints its last loaded url, a TextView
        // prints its text if it has any, and any other view that is not a group prints its content
        // description.
        if (view instanceof WebView) {
            System.out.println(indent + "[page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        // Children print at the same indent as their parent, so the output is a flat list in tree
        // order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
