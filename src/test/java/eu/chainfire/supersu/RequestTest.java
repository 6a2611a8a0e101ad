/*
 * Tests how requests from su are answered. send() broadcasts NATIVE_ACCESS with the request extras
 * and idles the main looper so the receiver runs. The receiver then answers from a stored policy
 * or starts PromptActivity, one prompt at a time, taken from a queue. answer() reads the reply su
 * would get, a file named by the request code holding "1" or "0". logs() lists the log directory,
 * and Settings is reloaded to see what was remembered. The tests also cover countdown, back,
 * long-press and timed choices, app PINs, mismatched uids and refused package names.
 */
package eu.chainfire.supersu;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        new File(Constants.PIN_FILE).delete();
    }

    /** su's broadcast, delivered to the receiver that the manifest registers for it. */
    private void request(int code, String name, int fromUid) {
        // Installs the package under its own name only if it is missing, so a package installed
        // earlier keeps its label and uid.
        if (Settings.getApplicationInfo(app.getPackageManager(), name) == null) Run.install(name, name, fromUid);
        send(code, name, fromUid);
    }

    private void send(int code, String name, int fromUid) {
        Intent intent = new Intent("eu.chainfire.supersu.action.NATIVE_ACCESS");
        // The request always asks about target uid 0 with command "id"; su_code names the answer
        // file.
        intent.putExtra("su_access", 2);
        intent.putExtra("su_appname", name);
        intent.putExtra("su_fromuid", fromUid);
        intent.putExtra("su_touid", 0);
        intent.putExtra("su_cmd", "id");
        intent.putExtra("su_code", code);
        app.sendBroadcast(intent);
        // Without this idle the receiver would not have run before the assertions.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private PromptActivity prompt() {
        // Consumes the started activity, so the next call sees the following prompt.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PromptActivity.class.getName(), intent.getComponent().getClassName());
        PromptActivity activity = Robolectric.buildActivity(PromptActivity.class, intent).setup().get();
        Run.until(() -> true);
        return activity;
    }

    private String answer(int code) throws Exception {
        File f = new File(app.getFilesDir(), String.valueOf(code));
        // null means no answer was written at all, which differs from a deny, "0".
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : null;
    }

    private String[] logs() {
        String[] names = new File(Constants.getLogPath(app)).list();
        // list() returns null when the directory does not exist, which is mapped to an empty
        // array.
        return (names == null) ? new String[0] : names;
    }

    private void storePolicy(String name, int policy, String pin) {
        Settings settings = new Settings(app);
        Settings.App a = settings.getApp(name);
        a.policy = policy;
        // pin may be null, meaning the app has no PIN of its own.
        a.pin = pin;
        a.update();
        settings.save(app);
    }

    @Test
    public void promptedRequestGrantedThenQueueMovesOn() throws Exception {
        Run.install("com.example.root", "Root App", 10057);
        request(101, "com.example.root", 10057);
        request(102, "com.example.other", 10058);
        PromptActivity activity = prompt();
        // The second request waits in the queue, so only one prompt is started.
        assertNull(shadowOf(app).peekNextStartedActivity());
        // For uid 10057 the expected label is the app label followed by "(57)".
        assertEquals("Root App (57)", ((TextView) activity.findViewById(R.id.prompt_app_name)).getText().toString());
        assertEquals("com.example.root", ((TextView) activity.findViewById(R.id.prompt_from)).getText().toString());
        ((CheckBox) activity.findViewById(R.id.prompt_switch)).setChecked(false);
        activity.findViewById(R.id.prompt_button_grant).performClick();
        assertEquals("1", answer(101));
        Settings.App stored = new Settings(app).getApp("com.example.root");
        assertEquals(1, stored.policy);
        // Even with prompt_switch unchecked, the grant is stored as policy 1 with no end time.
        assertEquals(0, stored.until);
        // Answering starts the next queued prompt, for code 102.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(102, next.getIntExtra("eu.chainfire.supersu.extra.code", 0));
        // Removes the request that was left queued.
        PromptQueue.remove(102);
    }

    @Test
    public void countdownAndBackDeny() throws Exception {
        // A one-second wait lets the countdown run out, which answers deny.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("config_default_wait", "1").commit();
        request(111, "com.example.slow", 10060);
        PromptActivity activity = prompt();
        Run.until(() -> activity.isFinishing());
        assertEquals("0", answer(111));

        request(112, "com.example.back", 10061);
        PromptActivity back = prompt();
        back.onBackPressed();
        assertEquals("0", answer(112));
        // Backing out answers "0" and also stores policy 0 for the app.
        assertEquals(0, new Settings(app).getApp("com.example.back").policy);
    }

    @Test
    public void proTimedChoiceFromTheExpireList() throws Exception {
        Run.pro();
        request(121, "com.example.timed", 10062);
        PromptActivity activity = prompt();
        Spinner expire = (Spinner) activity.findViewById(R.id.prompt_expire_spinner);
        // The expire spinner has 7 entries; position 5 gives 3600, as Constants.getExpireTime(5)
        // does.
        assertEquals(7, expire.getAdapter().getCount());
        expire.setSelection(5);
        // Choosing a time checks prompt_switch on its own.
        Run.until(() -> ((CheckBox) activity.findViewById(R.id.prompt_switch)).isChecked());
        activity.findViewById(R.id.prompt_button_grant).performClick();
        assertEquals("1", answer(121));
        Settings.App stored = new Settings(app).getApp("com.example.timed");
        assertEquals(1, stored.policy);
        assertEquals(3600, stored.expireTime);
        assertTrue(stored.until > System.currentTimeMillis());
    }

    @Test
    public void longPressChoosesATimedGrantOrDeny() throws Exception {
        request(125, "com.example.longgrant", 10065);
        PromptActivity grant = prompt();
        grant.grantLongClickListener.onLongClick(grant.findViewById(R.id.prompt_button_grant));
        // The long press pauses the countdown while the dialog is open.
        assertTrue(grant.paused);
        // Dialog item 4 gives 3600 where the expire spinner needed position 5, so the two lists
        // are indexed differently.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals("1", answer(125));
        assertEquals(3600, new Settings(app).getApp("com.example.longgrant").expireTime);
        assertEquals(1, new Settings(app).getApp("com.example.longgrant").policy);

        request(126, "com.example.longdeny", 10066);
        PromptActivity deny = prompt();
        deny.denyLongClickListener.onLongClick(deny.findViewById(R.id.prompt_button_deny));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("0", answer(126));
        assertEquals(0, new Settings(app).getApp("com.example.longdeny").policy);
        // Deny item 0 stores policy 0 with expireTime 60.
        assertEquals(60, new Settings(app).getApp("com.example.longdeny").expireTime);
    }

    @Test
    public void storedPolicyAnswersWithoutPromptAndToastFollowsSettings() {
        storePolicy("com.example.granted", 1, null);
        request(131, "com.example.granted", 10063);
        assertNull(shadowOf(app).peekNextStartedActivity());
        // A remembered grant answers with no prompt but still leaves a GRANTED log file.
        assertTrue(Arrays.toString(logs()).contains(".GRANTED.com.example.granted"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("granted"));
        Intent update = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("eu.chainfire.supersu.action.UPDATE", update.getAction());
        // The last broadcast is the update with flag 2.
        assertEquals(2, update.getIntExtra("eu.chainfire.supersu.extra.FLAGS", 0));

        Settings settings = new Settings(app);
        settings.getApp("com.example.granted").toastMode = 0;
        settings.getApp("com.example.granted").update();
        settings.save(app);
        int toasts = ShadowToast.shownToastCount();
        request(132, "com.example.granted", 10063);
        // With toastMode 0 the toast count does not change.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void uidMismatchIsLoggedAsDeniedAndNothingElse() {
        Run.install("com.example.liar", "Liar", 10123);
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        // The package is installed as uid 10123 but the request claims 10057, so it is denied
        // without a prompt.
        request(141, "com.example.liar", 10057);
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertTrue(Arrays.toString(logs()).contains(".DENIED.com.example.liar"));
        assertEquals(broadcasts + 1, shadowOf(app).getBroadcastIntents().size()); // su's request alone
    }

    private PINActivity pinPrompt(int code, String name) {
        // With a global PIN file and an app PIN stored, the prompt closes at once and starts the
        // PIN screen.
        request(code, name, 10064);
        PromptActivity activity = prompt();
        assertTrue(activity.isFinishing());
        return Robolectric.buildActivity(PINActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void appPinDecides() throws Exception {
        FileOutputStream out = new FileOutputStream(Constants.PIN_FILE);
        out.write(Settings.encodePin("0000").getBytes());
        out.close();
        storePolicy("com.example.pinned", 2, Settings.encodePin("1111"));

        Run.typePin(pinPrompt(151, "com.example.pinned"), "1111");
        AlertDialog expire = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the expiry list gives 600 seconds and grants.
        shadowOf(expire).clickOnItem(2);
        assertEquals("1", answer(151));
        Settings.App stored = new Settings(app).getApp("com.example.pinned");
        assertEquals(1, stored.policy);
        assertEquals(600, stored.expireTime);

        // The earlier grant changed the policy, so policy 2 and the app PIN are stored again
        // before each case.
        storePolicy("com.example.pinned", 2, Settings.encodePin("1111"));
        PINActivity left = pinPrompt(153, "com.example.pinned");
        Run.typePin(left, "1111");
        left.onUserLeaveHint(); // Home while the expiry list is open
        Run.until(() -> true);
        // Leaving while the expiry list is open answers deny.
        assertEquals("0", answer(153));

        storePolicy("com.example.pinned", 2, Settings.encodePin("1111"));
        Run.typePin(pinPrompt(152, "com.example.pinned"), "2222");
        assertEquals("0", answer(152));
        // A wrong app PIN denies this request but leaves the stored policy at 2.
        assertEquals(2, new Settings(app).getApp("com.example.pinned").policy);
    }

    @Test
    public void refusedNamesCloseWithoutAnswer() throws Exception {
        // "default" is refused in any letter case, and so is any name containing \n or \r.
        for (String name : new String[] { "default", "Default", "evil\napp", "evil\rapp" }) {
            Intent intent = new Intent();
            intent.putExtra("eu.chainfire.supersu.extra.code", 161);
            intent.putExtra("eu.chainfire.supersu.extra.appname", name);
            // Only create() runs; the activity finishes there and writes no answer file.
            PromptActivity activity = Robolectric.buildActivity(PromptActivity.class, intent).create().get();
            assertTrue(activity.isFinishing());
            assertNull(answer(161));
        }
    }

    /** A refused request leaves the queue: the next good one gets its prompt, and the app opens. */
    private void refusedThenGood(String refused, int code) throws Exception {
        // send() is used because the refused name is never installed.
        send(code, refused, 10070);
        request(code + 1, "com.example.good" + code, 10071);
        PromptActivity first = prompt();
        assertTrue(first.isFinishing());
        assertNull(answer(code));
        // The refused prompt finishes without an answer, and the queue moves on to the good one.
        PromptActivity good = prompt();
        assertFalse(good.isFinishing());
        good.findViewById(R.id.prompt_button_grant).performClick();
        assertEquals("1", answer(code + 1));

        MainActivity main = Run.main();
        // The default access and log summaries must still show their initial values after a
        // refused request.
        assertEquals("[ Prompt ]", Run.summary(main, R.string.settings_access));
        assertEquals("[ Log access ]", Run.summary(main, R.string.settings_log));
    }

    @Test
    public void requestNamedDefaultNeitherBlocksNorBreaksDefaults() throws Exception {
        refusedThenGood("default", 171);
    }

    @Test
    public void requestNameWithLineBreakDoesNotBlockTheQueue() throws Exception {
        refusedThenGood("evil\napp", 181);
    }
}
