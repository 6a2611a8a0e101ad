/*
 * Checks how Settings stores per-app choices and reads them back. A Settings instance loads what
 * is stored, getApp returns one shared App per package, and update() and save() write changes that
 * a new Settings sees. The tests cover the detail screen saving into an empty store, timed choices
 * expiring, sorting, forgetting and label fallback. They also cover the default app built from
 * preferences and the config file written by apply(), and fix the access, log and expiry code
 * tables together with the encoded PIN form.
 */
package eu.chainfire.supersu;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PolicyStoreTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Test
    public void detailScreenStoresPolicyForANewSettings() {
        Run.install("com.example.store", "Store App", 10070);
        Intent intent = new Intent().putExtra("eu.example.supersu.extra.appname", "com.example.store");
        // Opened for a package with no stored entry, so the screen starts from a new App.
        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
        assertEquals("Store App", ((TextView) detail.findViewById(R.id.appdetail_title)).getText().toString());
        // The version field shows the package name for this installed package.
        assertEquals("com.example.store", ((TextView) detail.findViewById(R.id.appdetail_version)).getText().toString());
        ((Spinner) detail.findViewById(R.id.appdetail_access)).setSelection(1);
        ((Spinner) detail.findViewById(R.id.appdetail_notification)).setSelection(2);
        // Access position 1 gives policy 1 and notification position 2 gives toastMode 0. Applying
        // saves the entry, so it is no longer new, and closes the screen.
        detail.findViewById(R.id.appdetail_apply).performClick();
        assertTrue(detail.isFinishing());
        Settings.App stored = new Settings(app).getApp("com.example.store");
        assertFalse(stored.isNew);
        assertEquals(1, stored.policy);
        assertEquals(0, stored.toastMode);
    }

    @Test
    public void everyFieldReadsBack() {
        Settings settings = new Settings(app);
        // One Settings hands out the same App object each time, so edits through any reference
        // land in one place.
        assertSame(settings.getApp("com.example.all"), settings.getApp("com.example.all"));
        Settings.App a = settings.getApp("com.example.all");
        a.policy = 0;
        a.expireTime = 60;
        a.pin = Settings.encodePin("1234");
        a.toastMode = 1;
        a.logging = 2;
        a.timeout = 30;
        a.expirePosition = 4;
        a.expireInterval = 300;
        a.update();
        settings.save(app);
        Settings.App b = new Settings(app).getApp("com.example.all");
        assertEquals(0, b.policy);
        assertEquals(60, b.expireTime);
        // until is in milliseconds and lies in the future because expireTime 60 was set before
        // update().
        assertTrue(b.until > System.currentTimeMillis());
        assertEquals(a.pin, b.pin);
        assertEquals(1, b.toastMode);
        assertEquals(2, b.logging);
        assertEquals(30, b.timeout);
        assertEquals(4, b.expirePosition);
        assertEquals(300, b.expireInterval);
    }

    @Test
    public void endedTimedChoiceAsksAgain() {
        Settings settings = new Settings(app);
        Settings.App a = settings.getApp("com.example.timed");
        a.policy = 1;
        a.expireTime = 60;
        a.update();
        // Backdating until after update() simulates a timed choice that has already run out, and
        // App.save() writes it without settings.save.
        a.until = System.currentTimeMillis() - 1000;
        a.save();
        Settings.App b = new Settings(app).getApp("com.example.timed");
        // On reload the expired choice reverts to policy 2 and until is reset to 0.
        assertEquals(2, b.policy);
        assertEquals(0, b.until);
    }

    @Test
    public void listedSortedAndForgotten() {
        Run.install("com.example.zed", "Zed", 10071);
        Run.install("com.example.alpha", "alpha", 10072);
        Settings settings = new Settings(app);
        settings.getApp("com.example.zed").update();
        settings.getApp("com.example.alpha").update();
        settings.save(app);
        Settings.App[] apps = new Settings(app).getApps(true);
        assertEquals(2, apps.length);
        // "alpha" sorts before "Zed" although 'Z' comes before 'a' in plain string order, so the
        // sort ignores case.
        assertEquals("alpha", apps[0].getLabel());
        assertEquals("Zed", apps[1].getLabel());
        // The icon comes from the installed package.
        assertNotNull(apps[0].getIcon());

        Settings again = new Settings(app);
        // The removal takes effect only once saved, as the reload below shows.
        again.getApp("com.example.zed").remove();
        again.save(app);
        Settings last = new Settings(app);
        assertEquals(1, last.getApps(true).length);
        assertTrue(last.getApp("com.example.zed").isNew);
        // For a package that is not installed, the label falls back to the package name.
        assertEquals("com.example.never", last.getApp("com.example.never").getLabel());
    }

    @Test
    public void defaultAppFollowsSettingsTabAndApplyWritesConfig() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("config_default_access", "deny")
            .putString("config_default_wait", "30")
            .putBoolean("config_default_notify", false)
            .putString("config_default_log", "none")
            .commit();
        Settings settings = new Settings(app);
        Settings.App d = settings.getDefaultApp();
        // "deny" gives policy 0, "30" gives timeout 30, notify false gives toastMode 0 and "none"
        // gives logging 0.
        assertEquals(0, d.policy);
        assertEquals(30, d.timeout);
        assertEquals(0, d.toastMode);
        assertEquals(0, d.logging);
        // The default app is not counted among the listed apps.
        assertEquals(0, settings.getApps(true).length);
        settings.apply(app);
        String config = new String(Files.readAllBytes(new File(app.getFilesDir(), Settings.CONFIG_FILE).toPath()));
        // The config file holds key=value lines, each ending in a newline.
        assertTrue(config.contains("config_default_access=deny\n"));
    }

    @Test
    public void codesAndPinForm() {
        assertEquals(0, Constants.parseAccess("deny"));
        assertEquals(1, Constants.parseAccess("grant"));
        assertEquals(2, Constants.parseAccess("prompt"));
        assertEquals(0, Constants.parseLog("none"));
        assertEquals(1, Constants.parseLog("access"));
        assertEquals(2, Constants.parseLog("content"));
        assertEquals("81dc9bdb52d04dc20036dbd8313ed055", Settings.encodePin("1234"));
        // Index 3 of expire_values is "10 minutes", matching getExpireTime(3) = 600 seconds; index
        // 5 gives 3600.
        assertEquals("10 minutes", app.getResources().getStringArray(R.array.expire_values)[3]);
        assertEquals(600, Constants.getExpireTime(3));
        assertEquals(3600, Constants.getExpireTime(5));
        // Under the test runner the uid divided by 100000 is 0, so this is the primary user, and
        // multi-user counts as enabled without the preference.
        assertTrue(User.isPrimaryUserOnly(app));
        assertTrue(User.isMultiUserEnabled(app));
    }
}
