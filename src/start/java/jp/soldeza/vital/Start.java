/*
 * Launches the app's launcher activity under Robolectric, waits for its background loading to
 * finish, and prints the visible text of its window from top to bottom. launch finds the activity
 * through the manifest and hands it to settle. settle keeps draining the main looper and reads the
 * screen through screen and its recursive helper collect. The tests reuse launch, settle and
 * screen to drive and inspect the real UI.
 */
package jp.soldeza.vital;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start. Android's part is played by Robolectric: it launches the activity that the manifest
 * registers as the launcher and prints the text of each view on its screen, in order.
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {
    @Test
    public void start() throws Exception {
        // get() returns the activity that launch has already created, resumed and settled.
        Activity activity = launch().get();
        for (String line : screen(activity)) System.out.println(line);
    }

    /** Starts the launcher activity as the home screen would and waits for its first load. */
    static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        // The explicit class name makes the intent the activity receives match the one the home
        // screen would send.
        intent.setClassName(info.packageName, info.name);
        // setup() takes the activity through create, start, resume and becoming visible before
        // settle runs.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(info.name).asSubclass(Activity.class), intent).setup();
        settle(controller.get());
        return controller;
    }

    /** Runs the main looper until the background work has posted and nothing shows 処理中…. */
    static void settle(Activity activity) throws InterruptedException {
        // At most 500 rounds with a 10 ms sleep each, so roughly five seconds plus looper time
        // before giving up.
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // round > 2 forces at least four idles, so work that a background thread posts a
            // little after the first frame still lands even if the busy text was never shown.
            if (!screen(activity).contains("処理中…") && round > 2) return;
            Thread.sleep(10);
        }
        throw new AssertionError("still busy: " + screen(activity));
    }

    /** The text of each visible view of the activity's window, in order. */
    static List<String> screen(Activity activity) {
        List<String> lines = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lines);
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        // An invisible or gone view ends the walk for its whole subtree, so text inside hidden
        // containers never appears.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons extend TextView, so their labels are collected too; empty texts are skipped so
        // blank fields add no lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collect(((ViewGroup) view).getChildAt(index), lines);
            }
        }
    }
}
