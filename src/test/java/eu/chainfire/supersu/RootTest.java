/*
 * Robolectric tests that walk the app's root flows from start to end: the detection hand-off, the
 * start-up checks that remove other superuser packages, reinstalling su, the survival and backup
 * files, and what happens when a package is removed. setUp wipes the device folder before every
 * test. Each test then builds its activities or services directly and waits through Run.until or
 * Run.dialog, which pump the main looper while real background threads finish. Assertions read
 * started intents, shown dialogs, files under Constants paths, and the command log returned by
 * Run.suLog.
 */
package eu.chainfire.supersu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RootTest {
    /**
     * Used for string lookups, default preferences, and the shadow package manager and service
     * queue.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Deletes and recreates the tree under Constants.SYSTEM, so su, survival or backup files
        // left by an earlier test can't satisfy this test's file checks.
        Run.cleanDevice();
    }

    @Test
    public void automaticDetectionReachesMainScreen() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.autoButton).performClick();
        // The auto button's click only records a started intent, so the test builds
        // DetectionActivity from that intent itself.
        DetectionActivity detection = Robolectric.buildActivity(DetectionActivity.class, shadowOf(guide).getNextStartedActivity()).setup().get();
        // Detection finishes from background work, so the main looper is idled repeatedly, for at
        // most 10 seconds, until the activity finishes.
        Run.until(() -> detection.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(detection).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detectionClosedMidCheckDropsItsResult() {
        org.robolectric.android.controller.ActivityController<DetectionActivity> detection = Robolectric.buildActivity(DetectionActivity.class).setup();
        // The activity is torn down right after setup, while its check is still running.
        detection.pause().stop().destroy();
        long end = System.currentTimeMillis() + 1500;
        // The 1.5 s wait gives the pending check time to complete, and any result it posts after
        // destroy must not start another activity.
        Run.until(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(detection.get()).getNextStartedActivity());
    }

    @Test
    public void homeWhileStartUpChecksRunKeepsTheScreen() throws Exception {
        // A package with this name gives the start-up competitor check something to find, and
        // waiting for its dialog proves that the check ran.
        Run.install("com.noshufou.android.su", "Other superuser", 10100);
        MainActivity main = Run.main();
        Run.dialog(R.string.competitors_removal_required);
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        // Resetting the flag lets checkInstaller repeat the check, and the flag turning true later
        // shows that the offer was reached.
        prefs.edit().putBoolean("shown_remove_competitors", false).commit();
        org.robolectric.shadows.ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
        main.checkInstaller();
        long end = System.currentTimeMillis() + 10000;
        // Home after each step on the main thread, until the competitor check shows its offer
        while (System.currentTimeMillis() < end) {
            // An idle looper means the work is still on background threads, so the loop sleeps
            // briefly instead of spinning.
            if (looper.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            // Tasks are stepped one at a time, so onUserLeaveHint lands between every main-thread
            // step of the check.
            looper.runOneTask();
            if (prefs.getBoolean("shown_remove_competitors", false)) return;
            main.onUserLeaveHint();
            // Pressing Home at any step must leave the screen open.
            assertFalse(main.isFinishing());
        }
        fail("no competitor offer");
    }

    @Test
    public void versionProbeAndInstallRule() {
        // The su found in the test environment reports 282. A missing path, or a program whose
        // output is no version, gives -1.
        assertEquals(282, SuperUser.probeVersion("su"));
        assertEquals(-1, SuperUser.probeVersion("/nonexistent/su"));
        assertEquals(-1, SuperUser.probeVersion("echo"));
        assertTrue(SuperUser.isAvailable());
        Installer installer = new Installer();
        installer.detect(app);
        assertTrue(installer.isRootAvailable());
        assertFalse(installer.isInstallRequired());
        // Any suVersion below 282, as 281 shows, needs an install. So does -1, which also makes
        // root unavailable.
        installer.suVersion = 281;
        assertTrue(installer.isInstallRequired());
        installer.suVersion = -1;
        assertTrue(installer.isInstallRequired());
        assertFalse(installer.isRootAvailable());
    }

    @Test
    public void startUpRemovesOtherSuperuserAppsThenKnox() throws Exception {
        Run.install("com.noshufou.android.su", "Other superuser", 10100);
        Run.install("com.sec.knox.seandroid", "Knox", 10101);
        Run.main();
        // The dialogs come in a fixed order: the offer to remove the other superuser package, a
        // success notice, then the removal prompt for the second package. Each command is checked
        // in the log once its step has finished.
        Run.dialog(R.string.competitors_removal_required).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Run.dialog(R.string.install_success).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(Run.suLog().contains("pm uninstall com.noshufou.android.su"));
        Run.dialog(R.string.knox_removal_required).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Run.dialog(R.string.install_success);
        assertTrue(Run.suLog().contains("pm disable com.sec.knox.seandroid"));
    }

    @Test
    public void settingsReinstallCopiesSuToSystem() throws Exception {
        MainActivity activity = Run.main();
        Run.clickPreference(activity, app.getString(R.string.settings_superuser));
        Run.dialog(R.string.reinstall_warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Run.dialog(R.string.install_success);
        File su = new File(Constants.SU_TARGET);
        assertTrue(su.canExecute());
        // The copy must be executable and have the same byte length as stubs/su.
        assertEquals(new File("stubs/su").length(), su.length());
    }

    @Test
    public void survivalModeFollowsThePreference() {
        // Survival is gated on the pro package. Without it the row only shows a pro-needed
        // summary, so the click would not toggle the file.
        Run.pro();
        MainActivity activity = Run.main();
        Run.clickPreference(activity, app.getString(R.string.settings_enable_survival));
        assertTrue(new File(Constants.SURVIVAL_FILE).exists());
        Run.clickPreference(activity, app.getString(R.string.settings_enable_survival));
        assertFalse(new File(Constants.SURVIVAL_FILE).exists());
    }

    @Test
    public void backupScriptIsInstalled() {
        // A one-element array lets the callback lambda set a flag that Run.until can poll.
        boolean[] done = { false };
        new Installer().installBackupScript(app, () -> done[0] = true);
        Run.until(() -> done[0]);
        assertTrue(new File(Constants.BACKUP_SCRIPT).canExecute());
    }

    @Test
    public void removedPackageIsForgottenButReplacedOneKept() {
        // Runs twice. A plain removal must drop the stored app entry, which then reads back as
        // new. A removal that is part of a replace must keep it.
        for (boolean replacing : new boolean[] { false, true }) {
            Settings settings = new Settings(app);
            settings.getApp("com.example.gone").update();
            settings.save(app);
            Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone"));
            removed.putExtra(Intent.EXTRA_DATA_REMOVED, true);
            removed.putExtra(Intent.EXTRA_REPLACING, replacing);
            // The receiver is called directly and hands its work to a service. Robolectric only
            // queues that service, so the test waits for the queued intent, then builds the
            // service and calls onHandleIntent itself.
            shadowOf(app).getReceiversForIntent(removed).get(0).onReceive(app, removed);
            Run.until(() -> shadowOf(app).peekNextStartedService() != null);
            Intent service = shadowOf(app).getNextStartedService();
            Robolectric.buildService(SuperUserIntentService.class, service).create().get().onHandleIntent(service);
            assertEquals(replacing, !new Settings(app).getApp("com.example.gone").isNew);
        }
    }

    @Test
    public void mainScreenAppliesStoredSettings() {
        Run.main();
        // Opening the main screen queues an update_auto service intent, and handling it writes the
        // config file in the app's files directory.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("update_auto", service.getAction());
        Robolectric.buildService(SuperUserIntentService.class, service).create().get().onHandleIntent(service);
        assertTrue(new File(app.getFilesDir(), Settings.CONFIG_FILE).exists());
    }
}
