/*
 * Tests PIN handling with Robolectric. The global PIN is set or removed from the settings tab,
 * checked when MainActivity starts, and entered on PINActivity's keypad; each app can also have
 * its own PIN. PINs are stored in encoded form: the global one in Constants.PIN_FILE and an app's
 * in Settings.App.pin. answerPin plays the user on each PIN screen that an activity starts for
 * result and then hands the result back to that activity.
 */
package eu.chainfire.supersu;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Run.cleanDevice();
    }

    @After
    public void tearDown() {
        // Deleted after every test, because a stored PIN makes the next MainActivity start ask for
        // one.
        new File(Constants.PIN_FILE).delete();
    }

    private void storePin(String pin) throws Exception {
        FileOutputStream out = new FileOutputStream(Constants.PIN_FILE);
        // The file holds the encoded form, never the digits themselves.
        out.write(Settings.encodePin(pin).getBytes());
        out.close();
    }

    /** Answers the PIN screen that the activity asked for, typing the digits and OK (or back). */
    private void answerPin(Activity caller, String digits) {
        // The PIN screen is started asynchronously, so this waits by peeking, which does not
        // consume the request, before taking it.
        Run.until(() -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        PINActivity pin = Robolectric.buildActivity(PINActivity.class, request.intent).setup().get();
        // null means leaving with back; an empty string still goes through typePin and counts as
        // an entry.
        if (digits == null) {
            pin.onBackPressed();
        } else {
            Run.typePin(pin, digits);
        }
        shadowOf(caller).receiveResult(request.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
    }

    @Test
    public void settingsSetsPinAfterTwoEqualEntries() {
        Run.pro();
        MainActivity main = Run.main();
        Run.clickPreference(main, app.getString(R.string.settings_pin));
        // The first entry chooses the PIN and the second confirms it, and only a match stores it.
        answerPin(main, "1234");
        answerPin(main, "1234");
        assertEquals(Settings.encodePin("1234"), PINActivity.readStoredPin());
        assertTrue(Settings.isPinEnabled(app));
    }

    @Test
    public void settingsMismatchWritesNothingAndEmptyEntryRemovesPin() throws Exception {
        Run.pro();
        MainActivity main = Run.main();
        Run.clickPreference(main, app.getString(R.string.settings_pin));
        answerPin(main, "1234");
        answerPin(main, "5678");
        // A differing confirmation shows disable_pin_wrong and leaves the file unwritten.
        Run.dialog(R.string.disable_pin_wrong);
        assertFalse(new File(Constants.PIN_FILE).exists());

        storePin("1234");
        Run.clickPreference(main, app.getString(R.string.settings_pin));
        // With a PIN stored, an empty entry removes the file.
        answerPin(main, "");
        assertFalse(new File(Constants.PIN_FILE).exists());
    }

    @Test
    public void startAsksForThePin() throws Exception {
        storePin("4321");
        MainActivity right = Run.main();
        answerPin(right, "4321");
        // An always-true condition only gives Run.until one pass, so work that follows the result
        // can run.
        Run.until(() -> true);
        assertFalse(right.isFinishing());

        MainActivity wrong = Run.main();
        answerPin(wrong, "1111");
        // A wrong PIN shows pin_cleared, and confirming it closes MainActivity.
        Run.dialog(R.string.pin_cleared).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Run.until(() -> wrong.isFinishing());

        MainActivity back = Run.main();
        answerPin(back, null);
        // Backing out of the PIN screen closes MainActivity straight away.
        assertTrue(back.isFinishing());
    }

    @Test
    public void keypadShowsAsterisksClearsAndReports() {
        // The forresult extra makes the keypad return its entry to the caller rather than act on
        // it.
        Intent intent = new Intent().putExtra("eu.chainfire.supersu.pin.forresult", true);
        PINActivity pin = Robolectric.buildActivity(PINActivity.class, intent).setup().get();
        TextView status = (TextView) pin.findViewById(R.id.pin_status);
        pin.findViewById(R.id.pin_key4).performClick();
        pin.findViewById(R.id.pin_key2).performClick();
        // Each key adds one asterisk, so two keys show "**".
        assertEquals("**", status.getText().toString());
        pin.findViewById(R.id.pin_cancel).performClick();
        // Cancel clears the entry and restores the prompt text without closing the screen.
        assertEquals(app.getString(R.string.enter_new_pin), status.getText().toString());
        assertFalse(pin.isFinishing());
        pin.findViewById(R.id.pin_key7).performClick();
        pin.findViewById(R.id.pin_ok).performClick();
        assertTrue(pin.isFinishing());
        assertEquals(1, shadowOf(pin).getResultIntent().getIntExtra("eu.chainfire.supersu.pin.status", 0));
        // The result carries status 1 and the plain digits, not the encoded form.
        assertEquals("7", shadowOf(pin).getResultIntent().getStringExtra("eu.chainfire.supersu.pin.code"));
    }

    private AppDetailActivity detailSettingPin() throws Exception {
        // A global PIN is stored first, as the tests below expect.
        storePin("0000");
        Settings settings = new Settings(app);
        settings.getApp("com.example.own").update();
        settings.save(app);
        Intent intent = new Intent().putExtra("eu.example.supersu.extra.appname", "com.example.own");
        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
        Run.until(() -> true);
        ((Spinner) detail.findViewById(R.id.appdetail_access)).setSelection(5);
        return detail;
    }

    @Test
    public void detailScreenStoresAppsOwnPin() throws Exception {
        AppDetailActivity detail = detailSettingPin();
        answerPin(detail, "1111");
        answerPin(detail, "1111");
        detail.findViewById(R.id.appdetail_apply).performClick();
        Settings.App stored = new Settings(app).getApp("com.example.own");
        // The app's PIN is stored encoded, and its policy becomes 2.
        assertEquals(Settings.encodePin("1111"), stored.pin);
        assertEquals(2, stored.policy);

        AppDetailActivity mismatch = detailSettingPin();
        answerPin(mismatch, "1111");
        answerPin(mismatch, "2222");
        // Mismatched entries show pin_mismatch, and its neutral button closes the detail screen.
        Run.dialog(R.string.pin_mismatch).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Run.until(() -> mismatch.isFinishing());
    }
}
