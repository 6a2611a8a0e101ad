/*
 * Background work in the app runs on real threads while the main looper stays paused. until
 * therefore idles the main looper, checks a condition and sleeps 10 ms, repeating until the
 * condition holds or 10 seconds pass. dialog and the tests' other waits are built on it. The
 * remaining helpers set up state before an activity is built (user mode, installed packages, a
 * wiped system folder), or find and click settings rows by their exact title through the list
 * adapter of MainActivity.settingsFragment.
 */
package eu.chainfire.supersu;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import eu.chainfire.supersu.prefs.UserPrefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the main looper with real background threads, the app's start, packages. */
final class Run {
    static void until(BooleanSupplier condition) {
        until(condition, "timed out");
    }

    static void until(BooleanSupplier condition, String failure) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs every task posted to the main thread so far, so results posted from
            // background threads are handled before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is tested before the deadline, so a condition that comes true on the
            // last pass still succeeds.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError(failure);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked because none of the callers declare
                // InterruptedException.
                throw new RuntimeException(e);
            }
        }
    }

    /** MainActivity as a user who already chose the manual screen. */
    static MainActivity main() {
        // Written before the activity is built, so that creating the activity already sees the
        // stored mode.
        new UserPrefs(RuntimeEnvironment.getApplication()).saveInt("user_mode", 1);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The activity that an intent starts: a launcher alias starts its target, as Android does. */
    static Class<? extends android.app.Activity> target(android.content.Intent intent) throws ClassNotFoundException {
        // For an activity-alias, targetActivity names the real class, which is the one that can be
        // instantiated. An intent that resolves to nothing fails here with NullPointerException.
        android.content.pm.ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        return Class.forName((info.targetActivity != null) ? info.targetActivity : info.name).asSubclass(android.app.Activity.class);
    }

    /** Waits for a shown dialog with this message. */
    static android.app.AlertDialog dialog(int message) {
        String text = RuntimeEnvironment.getApplication().getString(message);
        android.app.AlertDialog[] found = { null };
        until(() -> {
            // Every shown dialog is scanned on each pass, so when several dialogs match, the last
            // one in the list is returned. The message is compared through String.valueOf, so a
            // dialog without a message is read as "null" instead of failing.
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                if ((d instanceof android.app.AlertDialog) && d.isShowing() && text.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()))) {
                    found[0] = (android.app.AlertDialog) d;
                }
            }
            return found[0] != null;
        }, "no dialog: " + text);
        return found[0];
    }

    static void install(String packageName, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        // A non-localized label needs no string resource for the package manager to return it.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static void pro() {
        // Installing a package with this name switches the app into its pro state, which
        // SettingsTest checks through titles and enabled rows.
        install("eu.chainfire.supersu.pro", "Pro key", 10999);
    }

    /** Removes what a test left on the device folder. */
    static void cleanDevice() {
        delete(new File(Constants.SYSTEM));
        // After the recursive delete, SYSTEM/etc is the only folder left, and it is empty.
        new File(Constants.SYSTEM + "/etc").mkdirs();
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Failed deletes are ignored.
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    /** The position of the settings tab's row with this title. */
    static int preference(MainActivity activity, String title) {
        android.widget.ListAdapter adapter = activity.settingsFragment.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Only Preference items count, titles must match exactly, and -1 means no row has this
            // title.
            if ((item instanceof android.preference.Preference) && title.equals(String.valueOf(((android.preference.Preference) item).getTitle()))) return i;
        }
        return -1;
    }

    /** The settings tab's preference with this title, or null. */
    static android.preference.Preference pref(MainActivity activity, int title) {
        int position = preference(activity, activity.getString(title));
        return (position < 0) ? null : (android.preference.Preference) activity.settingsFragment.getListView().getAdapter().getItem(position);
    }

    static String summary(MainActivity activity, int title) {
        // Throws NullPointerException when no row has this title, since pref then returns null.
        return String.valueOf(pref(activity, title).getSummary());
    }

    /** Clicks the settings tab's row with this title, as a tap would. */
    static void clickPreference(MainActivity activity, String title) {
        int position = preference(activity, title);
        if (position < 0) throw new AssertionError("no preference " + title);
        // Runs the list's item-click listener, which is how a preference screen handles row taps.
        // The row view is null, and the id is filled with the position.
        activity.settingsFragment.getListView().performItemClick(null, position, position);
    }

    /** Types the digits on the PIN keypad and presses OK. */
    static void typePin(PINActivity pin, String digits) {
        for (char c : digits.toCharArray()) {
            // Keys are looked up by the id name pin_key plus the character. A character without
            // such an id gives id 0, findViewById returns null, and the click throws
            // NullPointerException.
            pin.findViewById(pin.getResources().getIdentifier("pin_key" + c, "id", pin.getPackageName())).performClick();
        }
        pin.findViewById(R.id.pin_ok).performClick();
    }

    static String suLog() throws java.io.IOException {
        // The path comes from the SU_STANDIN_LOG environment variable; if it is unset, new File
        // throws NullPointerException. A missing log reads as empty, so a contains check fails
        // instead of throwing.
        File log = new File(System.getenv("SU_STANDIN_LOG"));
        return log.exists() ? new String(java.nio.file.Files.readAllBytes(log.toPath())) : "";
    }
}
