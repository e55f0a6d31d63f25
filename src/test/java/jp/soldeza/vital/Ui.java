/*
 * Finds buttons by their exact label, clicks them and lets the started work finish through
 * Start.settle. Dialogs are answered through Robolectric's latest AlertDialog, and shows searches
 * the screen lines that Start.screen gives.
 */
package jp.soldeza.vital;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import org.robolectric.shadows.ShadowAlertDialog;

/** Taps and looks as a user does, on the screen that Start launched. */
final class Ui {
    private Ui() {
    }

    /** Taps the n-th button with this label, then waits for the work it started. */
    static void tap(Activity activity, String label, int n) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText also matches part of a text, so only buttons whose whole label is
        // equal are kept. This makes n count identical buttons in layout order.
        found.removeIf(view -> !(view instanceof Button) || !((Button) view).getText().toString().equals(label));
        assertTrue(label + " in " + Start.screen(activity), found.size() > n);
        // A disabled button fails the test instead of silently ignoring the click.
        assertTrue(label + " enabled", found.get(n).isEnabled());
        found.get(n).performClick();
        Start.settle(activity);
    }

    static void tap(Activity activity, String label) throws InterruptedException {
        tap(activity, label, 0);
    }

    /** Answers the dialog on screen with one of its buttons. */
    static void answer(Activity activity, int which) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        // Idles the main looper so that work posted by the dialog's click runs before settle.
        shadowOf(Looper.getMainLooper()).idle();
        Start.settle(activity);
    }

    static boolean shows(Activity activity, String text) {
        return Start.screen(activity).stream().anyMatch(line -> line.contains(text));
    }
}
