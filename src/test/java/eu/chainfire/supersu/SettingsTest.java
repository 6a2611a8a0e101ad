/*
 * Tests of MainActivity's settings tab: free versus pro gating, list options and their summaries,
 * the config file rewritten after a change, the multi-user and notice alerts, the launcher icon
 * choice, the theme and locale lists, and log clearing. Every test builds the screen through
 * Run.main and finds rows by title through Run's helpers. List options are driven through choose,
 * which clicks a row, lets the dialog appear, then picks an entry by its zero-based index.
 * Assertions read row summaries, default shared preferences, the launcher entries the package
 * manager resolves, sent broadcasts and files on disk.
 */
package eu.chainfire.supersu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    /** Taps a list option's row and picks an entry in its dialog. */
    private void choose(MainActivity main, int title, int entry) {
        Run.clickPreference(main, app.getString(title));
        // An already-true condition makes Run.until idle the main looper once, so the dialog is
        // showing before an item is picked, and the choice's queued work runs afterwards.
        Run.until(() -> true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        Run.until(() -> true);
    }

    @Test
    public void freeStateTitlesAndProGating() {
        MainActivity main = Run.main();
        assertEquals("SuperSU Free", main.getTitle().toString());
        // Adapter item 0 is the header row, whose title carries the version.
        assertEquals("SuperSU Free v2.82", String.valueOf(((Preference) main.settingsFragment.getListView().getAdapter().getItem(0)).getTitle()));
        assertFalse(Run.pref(main, R.string.settings_access_countdown).isEnabled());
        assertEquals(app.getString(R.string.settings_pro_needed), Run.summary(main, R.string.settings_enable_survival));
        assertFalse(Run.pref(main, R.string.settings_pin).isEnabled());
        Run.clickPreference(main, app.getString(R.string.settings_pro));
        // While the app is free, clicking the pro row starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        Run.pro();
        // A new MainActivity is built so that its rows are created with the pro package present.
        MainActivity pro = Run.main();
        assertEquals("SuperSU Pro", pro.getTitle().toString());
        assertTrue(Run.pref(pro, R.string.settings_access_countdown).isEnabled());
        assertTrue(Run.summary(pro, R.string.settings_access_countdown).startsWith("[ 10 seconds ]"));
        assertTrue(Run.pref(pro, R.string.settings_pin).isEnabled());
        // The donation row is absent in pro, so pref returns null for it.
        assertNull(Run.pref(pro, R.string.donate_popup_title));
    }

    @Test
    public void changedOptionsUpdateSummaryAndApplySettings() throws Exception {
        MainActivity main = Run.main();
        assertEquals("[ Prompt ]", Run.summary(main, R.string.settings_access));
        // Index 2 of the access list is Deny, and index 1 is Grant.
        choose(main, R.string.settings_access, 2);
        assertEquals("[ Deny ]", Run.summary(main, R.string.settings_access));
        String config = new String(Files.readAllBytes(new File(app.getFilesDir(), Settings.CONFIG_FILE).toPath()));
        // The change is applied at once: the config file in the files directory holds a key=value
        // line for the new default access.
        assertTrue(config.contains("config_default_access=deny\n"));
        choose(main, R.string.settings_access, 1);
        assertEquals("[ Grant ]", Run.summary(main, R.string.settings_access));

        assertEquals("[ 3 days ]", Run.summary(main, R.string.settings_log_clean));
        // Indexes of the log-clean list, starting from the default of 3 days: 1 is 14 days, 5 is 1
        // day, and 0 is Never.
        choose(main, R.string.settings_log_clean, 1);
        assertEquals("[ 14 days ]", Run.summary(main, R.string.settings_log_clean));
        choose(main, R.string.settings_log_clean, 5);
        assertEquals("[ 1 day ]", Run.summary(main, R.string.settings_log_clean));
        choose(main, R.string.settings_log_clean, 0);
        assertEquals("[ Never ]", Run.summary(main, R.string.settings_log_clean));

        assertEquals("[ Log access ]", Run.summary(main, R.string.settings_log));
        choose(main, R.string.settings_log, 1);
        assertEquals("[ No logging ]", Run.summary(main, R.string.settings_log));
        // Index 3 of the format list shows a sample date in 12-hour month/day form at the start of
        // its summary.
        choose(main, R.string.settings_log_format, 3);
        assertTrue(Run.summary(main, R.string.settings_log_format).startsWith("[ 12/31 11:59 PM ]"));
    }

    @Test
    public void multiUserAlertAndNoticesStoreChoice() {
        // Two store packages are installed so that the dialog after the notices alert offers two
        // choices.
        Run.install("com.android.vending", "Play Store", 10090);
        Run.install("com.amazon.venezia", "Appstore", 10091);
        MainActivity main = Run.main();
        Run.clickPreference(main, app.getString(R.string.settings_multiuser));
        Run.dialog(R.string.settings_multiuser_alert);
        Run.clickPreference(main, app.getString(R.string.settings_notices));
        Run.dialog(R.string.settings_notices_alert).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // That dialog appears only after the neutral button's handler runs, so the test polls the
        // title of the latest dialog instead of a message.
        Run.until(() -> app.getString(R.string.upgrade_dialog_title).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
    }

    /** The launcher's entries for this app, as the launcher reads them. */
    private String launcherEntries() {
        // Queries MAIN/LAUNCHER activities within this package and joins their class names with
        // ';'. The result is empty when none resolves.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        StringBuilder names = new StringBuilder();
        for (android.content.pm.ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) names.append(info.activityInfo.name).append(';');
        return names.toString();
    }

    @Test
    public void iconChoiceLeavesOnlyThatLauncherEntry() {
        // By default, only the material alias appears as a launcher entry.
        assertEquals("eu.chainfire.supersu.MainActivity-material;", launcherEntries());
        MainActivity main = Run.main();
        Run.clickPreference(main, app.getString(R.string.settings_custom_icon));
        // With the default theme the chooser lists two icons: index 0 hides the icon and index 1
        // is material.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Hiding the icon asks for confirmation first, and the launcher change lands only after
        // that, so the test waits for the entries to clear.
        Run.dialog(R.string.iconchooser_invisible_warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Run.until(() -> launcherEntries().isEmpty());
        assertEquals("[ Invisible ]", Run.summary(main, R.string.settings_custom_icon));

        Run.clickPreference(main, app.getString(R.string.settings_custom_icon));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Run.until(() -> true);
        // The choice is stored under the icon key in default shared preferences, and only the
        // chosen alias stays a launcher entry.
        assertEquals("material", PreferenceManager.getDefaultSharedPreferences(app).getString("icon", null));
        assertEquals("eu.chainfire.supersu.MainActivity-material;", launcherEntries());
        assertEquals("[ Material ]", Run.summary(main, R.string.settings_custom_icon));
    }

    @Test
    public void untintedThemeOffersAllIcons() {
        // The theme is written straight into preferences, and the application's caches are
        // cleared, so that the next MainActivity reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("theme", "dark").commit();
        ((Application) app).clearCaches();
        MainActivity main = Run.main();
        Run.clickPreference(main, app.getString(R.string.settings_custom_icon));
        // With the dark theme the chooser offers seven icons, and index 3 leaves only the chip
        // alias.
        assertEquals(7, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Run.until(() -> true);
        assertEquals("eu.chainfire.supersu.MainActivity-chip;", launcherEntries());
    }

    @Test
    public void themeChoiceRestartsInThatTheme() {
        MainActivity main = Run.main();
        // Index 0 of the theme list stores dark. Choosing it finishes this activity, starts a new
        // MainActivity and switches the application's theme id to AppThemeDark.
        choose(main, R.string.settings_theme, 0);
        assertEquals("dark", PreferenceManager.getDefaultSharedPreferences(app).getString("theme", null));
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(R.style.AppThemeDark, ((Application) app).getThemeId());
    }

    @Test
    public void localesSortedByDisplayName() {
        MainActivity main = Run.main();
        CharSequence[] names = ((ListPreference) Run.pref(main, R.string.settings_locale)).getEntries();
        assertEquals(app.getString(R.string.settings_locale_default), names[0]);
        // Entry 0 is the default-locale option and entry 1 is only compared as a predecessor. From
        // index 2 on, each entry must not sort before the one ahead of it under String.compareTo,
        // which compares char codes rather than using locale collation.
        for (int i = 2; i < names.length; i++) {
            assertTrue(names[i - 1] + " before " + names[i], names[i - 1].toString().compareTo(names[i].toString()) <= 0);
        }
    }

    @Test
    public void clearLogOptionRemovesLogsAndSendsUpdate() throws Exception {
        File dir = new File(Constants.getLogPath(app));
        dir.mkdirs();
        // A file is placed in the app's log folder before the screen exists, so that the clear
        // option has a log to delete.
        File log = new File(dir, "L00000000010001.GRANTED.com.example.x");
        log.createNewFile();
        MainActivity main = Run.main();
        Run.clickPreference(main, app.getString(R.string.settings_log_clearlog));
        // The file is gone as soon as the click returns, with no wait.
        assertFalse(log.exists());
        // The last broadcast sent is taken as the update, and its FLAGS extra must be 2.
        Intent update = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(2, update.getIntExtra("eu.chainfire.supersu.extra.FLAGS", 0));
    }
}
