/*
 * Each activity is built from the intent that leads to it; Run.target maps a launcher alias to its
 * real class. The main looper is then idled in a fixed pause while background work finishes. An
 * activity that finished is followed to the next intent it started. The loop stops at the first
 * activity that stays open, or at one that finished without starting anything. That last activity
 * is printed: its title, its action-bar tabs if it has them, every visible non-empty text in its
 * view tree, and the latest alert dialog if one is still showing.
 */
package eu.chainfire.supersu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the activity that the manifest's launcher intent names,
 * as Android would, follows the activities it hands on to, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        while (intent != null) {
            Class<? extends Activity> cls = Run.target(intent);
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            // A fixed 100 passes of idle plus a 20 ms sleep, about two seconds, with no condition
            // to end early, unlike Run.until.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // Only a finishing activity hands on to the next one. An open activity, or a finished
            // one that started nothing, ends the loop and is the one printed.
            intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        }
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        if (activity instanceof SherlockFragmentActivity) {
            com.actionbarsherlock.app.ActionBar bar = ((SherlockFragmentActivity) activity).getSupportActionBar();
            for (int i = 0; i < bar.getTabCount(); i++) {
                // The selected tab is marked by comparing its index with the action bar's selected
                // navigation index.
                System.out.println("tab: " + bar.getTabAt(i).getText() + (bar.getSelectedNavigationIndex() == i ? " (selected)" : ""));
            }
        }
        print(activity.getWindow().getDecorView());
        // Only the most recent dialog is printed, and only while it is still showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if ((dialog != null) && dialog.isShowing()) {
            System.out.println("== dialog: " + shadowOf(dialog).getTitle());
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // A hidden view and everything under it are skipped.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Buttons are printed in brackets so they stand apart from plain labels. Views with
            // empty text print nothing.
            if (text.length() > 0) System.out.println((view instanceof Button) ? "[" + text + "]" : text);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
