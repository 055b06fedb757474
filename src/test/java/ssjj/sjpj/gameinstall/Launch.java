/*
 * Walks two screens by following intents. It starts from the package's launch intent, builds that
 * activity, prints its view tree and advances the main looper 3 s. It then drains every intent the
 * activity started, and the last one with an explicit component becomes the next screen. Intents
 * without a component, such as permission requests, are only printed.
 */
package ssjj.sjpj.gameinstall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does Android's launcher part under Robolectric (mvn -q test -Dtest=Launch).
 * Starts the launcher activity, lets the splash's 3 s pass, starts the activity it asks for,
 * and prints what each screen shows and what it asks Android to start next.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The entry point is the manifest's launcher activity, looked up the same way a home
        // screen would.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int screen = 0; screen < 2; screen++) {
            // The class is loaded by name from the intent, so whichever activity the previous
            // screen asked for is built with that same intent.
            Class<? extends Activity> entered = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(entered, next).setup().get();
            show(activity);
            // Three seconds covers the splash's timed hand-off; on later screens it only flushes
            // pending work.
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(3));
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("  asks Android to start: " + started);
                // Only explicit intents name an activity that can be built, and the last one
                // drained wins.
                if (started.getComponent() != null) {
                    next = started;
                }
            }
        }
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " (title shown: " + (activity.getActionBar() != null) + ")");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
    }

    /**
     * Depth-first dump that indents two more spaces per level. Text views show their text, image
     * views show whether a drawable is set, and clickable views are marked with "(tap)".
     */
    private static void print(View view, String indent) {
        String what = view.getClass().getSimpleName();
        if (view instanceof TextView) {
            what += " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof ImageView) {
            what += " image " + (((ImageView) view).getDrawable() != null ? "shown" : "missing");
        }
        System.out.println(indent + what + (view.isClickable() ? " (tap)" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
