/*
 * Shows a numeric keypad that collects a PIN. It reports the PIN either as an activity result
 * carrying a status and code, or, when launched as a root-request prompt, applies the outcome to
 * the requesting app's saved settings itself. Static helpers read the stored PIN from a 32-byte
 * file and compare an intent's status and encoded code against it. Callers gate actions with
 * checkPin and open the keypad with startPinPrompt or startPinForResult. onCreate merges launch
 * extras with saved state into one bundle, which onPIN keeps current and onSaveInstanceState
 * writes back, so typed digits survive recreation.
 */
package eu.chainfire.supersu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;

// PIN status values: 1 = PIN entered, 2 = cleared, 3 = none
public class PINActivity extends Activity {
    private TextView statusText = null;
    private TextView okButton = null;
    private TextView cancelButton = null;
    private TextView key0 = null;
    private TextView key1 = null;
    private TextView key2 = null;
    private TextView key3 = null;
    private TextView key4 = null;
    private TextView key5 = null;
    private TextView key6 = null;
    private TextView key7 = null;
    private TextView key8 = null;
    private TextView key9 = null;

    /**
     * Digits typed so far, in plain text; restored from extras in onCreate and encoded only when
     * compared.
     */
    private String pin = "";
    private boolean closeOnClear = false;
    /**
     * Set after back, close-on-clear, OK or leaving; once true, handleStatus returns at once, so a
     * later onUserLeaveHint cannot replace the reported status or respond a second time.
     */
    private boolean finishing = false;
    /**
     * True returns the status through setResult; false is prompt mode, where handleStatus writes
     * the app's settings and answers responseCode itself.
     */
    private boolean forResult = true;

    // for PIN request
    private String appName = null;
    /**
     * Identifies the pending root request; passed to app.respond and PromptQueue.remove.
     */
    int responseCode = 0;
    private boolean askAgain = false;
    /**
     * Copied into app.expireTime only in the branch where the app has no PIN of its own.
     */
    private long expireTime = 0;
    /**
     * Kept so onUserLeaveHint can cancel the expiry choice if the user leaves while it is open.
     */
    private AlertDialog expireDialog = null;
    
    private boolean isVerify = false;

    /**
     * Single source of launch and restored values; onCreate replaces this initial instance.
     */
    private Bundle extras = new Bundle();

    /**
     * Returns the stored PIN only when one read fills all 32 bytes, decoded as UTF-8; a missing or
     * unreadable file, or fewer bytes, gives "". The text is later compared against
     * Settings.encodePin output, not against typed digits.
     */
    public static String readStoredPin() {
        File file = new File(Constants.PIN_FILE);
        String storedPin = "";
        if (file.exists() && file.canRead()) {
            try {
                FileInputStream in = new FileInputStream(file);
                try {
                    byte[] buf = new byte[32];
                    // A short read, such as 10 bytes from a 10-byte file, leaves storedPin empty.
                    if (in.read(buf) == 32) {
                        storedPin = new String(buf, "UTF-8");
                    }
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                // an unreadable PIN file counts as no stored PIN
            }
        }
        return storedPin;
    }

    @SuppressLint("NewApi")
    public static void checkPin(Activity activity, int code, Intent intent, Runnable onSuccess, final Runnable onFail) {
        // Runs onSuccess when the intent satisfies the stored PIN. Otherwise onFail runs directly
        // if the intent carries status 3. In every other case, including a null intent or no
        // status extra, the pin_cleared dialog is shown first and onFail runs from its OK button
        // or on cancel.
        if (isPinSatisfied(activity, intent)) {
            if (onSuccess != null) onSuccess.run();
        } else {
            // True only for a non-null intent whose status extra is present and equals 3.
            boolean clearPin = (intent != null) && intent.hasExtra("eu.chainfire.supersu.pin.status") && (intent.getIntExtra("eu.chainfire.supersu.pin.status", 3) == 3);
            if (!clearPin) {
                Constants.dialogBuilder(activity)
                .setTitle("SuperSU")
                .setMessage(R.string.pin_cleared)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (onFail != null) onFail.run();
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (onFail != null) onFail.run();
                        }
                    }).show();
            } else {
                if (onFail != null) onFail.run();
            }
        }
    }

    /**
     * Launches prompt mode: forresult false makes handleStatus save the app's policy and respond
     * to responseCode instead of setting a result, and no result returns to the caller.
     */
    public static void startPinPrompt(Activity activity, int responseCode, String appName, boolean askAgain, long expireTime) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.setComponent(new ComponentName(activity.getPackageName(), PINActivity.class.getName()));
        // NO_HISTORY drops the keypad once it is left; NO_USER_ACTION keeps this launch from
        // firing onUserLeaveHint in the launching activity.
        i.setFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY | 
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | 
                    Intent.FLAG_ACTIVITY_NO_USER_ACTION | 
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
                    );

        i.putExtra("eu.chainfire.supersu.pin.forresult", false);
        i.putExtra("eu.chainfire.supersu.pin.responsecode", responseCode);
        i.putExtra("eu.chainfire.supersu.pin.appname", appName);
        i.putExtra("eu.chainfire.supersu.pin.askagain", askAgain);
        i.putExtra("eu.chainfire.supersu.pin.expiretime", expireTime);
        activity.startActivity(i);        
    }

    /**
     * Launches result mode; the result intent the caller receives holds the status and, for status
     * 1, the typed code under the same extra keys.
     */
    public static void startPinForResult(Activity activity, boolean closeOnClear, int code, boolean isVerify) {
        activity.overridePendingTransition(0, 0);
        Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.setComponent(new ComponentName(activity.getPackageName(), PINActivity.class.getName()));
        i.setFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY | 
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | 
                    Intent.FLAG_ACTIVITY_NO_USER_ACTION | 
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
                    );

        i.putExtra("eu.chainfire.supersu.pin.forresult", true);
        i.putExtra("eu.chainfire.supersu.pin.closeonclear", closeOnClear);
        i.putExtra("eu.chainfire.supersu.pin.isverify", isVerify);
        activity.startActivityForResult(i, code);        
    }

    /**
     * Builds an intent with the status, plus the code for status 1. Result mode stores it as the
     * pending RESULT_OK result, replacing any earlier one, and returns true. Prompt mode looks up
     * the app by appName and grants or denies in one of three branches. It returns false only in
     * the per-app PIN branch, because the expiry dialog's callbacks finish the activity
     * themselves.
     */
    private boolean handleStatus(int status, String code) {
        if (finishing) return true;

        boolean disposable = false;
        Intent i = new Intent("eu.chainfire.supersu.pin");
        i.putExtra("eu.chainfire.supersu.pin.status", status);
        if (status == 1) {
            i.putExtra("eu.chainfire.supersu.pin.code", code);
        }
        if (forResult) {
            this.setResult(Activity.RESULT_OK, i);
            return true;
        } else {
            final Settings s = new Settings(this);
            final Settings.App app = s.getApp(appName);
            // App has its own PIN and it matches: the user then picks an expiry. Choosing one
            // grants with policy 1 and the chosen time; the Runnable path denies with policy 2 and
            // expiry 0.
            if ((app.pin != null) && matchesPin(this, i, app.pin)) {
                expireDialog = Constants.showExpireDialog(this, this.getString(R.string.mleave_root), new Constants.OnExpireTimeSelected() {
                    @Override
                    public void onSelected(long expireTime) {
                        app.expireTime = expireTime;
                        app.policy = 1;
                        app.update();
                        s.save(PINActivity.this);
                        app.respond(PINActivity.this, responseCode, 1);
                        PINActivity.this.finish();
                        PINActivity.this.overridePendingTransition(0, 0);
                    }    
                }, new Runnable() {
                    @Override
                    public void run() {
                        app.expireTime = 0;
                        app.policy = 2;
                        app.update();
                        s.save(PINActivity.this);
                        app.respond(PINActivity.this, responseCode, 0);
                        PINActivity.this.finish();
                        PINActivity.this.overridePendingTransition(0, 0);
                    }
                });
            } else if ((app.pin == null) && 
                        ((isPinSatisfied(this, i)))) {
                app.expireTime = expireTime;
                // Example: askAgain true and expireTime 0 stores policy 2 while still responding
                // 1, granting this request only.
                if (askAgain && (expireTime <= 0)) {
                    app.policy = 2;
                } else {
                    app.policy = 1;
                }
                app.update();
                s.save(this);
                app.respond(this, responseCode, 1);           
                
                disposable = true;
            } else {
                // Wrong or missing PIN: store policy 2 with no expiry and respond 0.
                app.expireTime = 0;
                app.policy = 2;
                app.update();
                s.save(this);
                app.respond(this, responseCode, 0);            
                
                disposable = true;
            }
            // Runs after all three branches, so in the per-app branch the request leaves the queue
            // before the dialog is answered.
            PromptQueue.remove(responseCode);
            PromptQueue.showNext(this);
        }
        return disposable;
    }

    public static boolean hasStoredPin(Activity activity) {
        String storedPin = readStoredPin();
        return !storedPin.equals("");
    }

    /**
     * With a readable stored PIN, defers to matchesPin. Without one, returns false only when the
     * PIN setting is on and the file exists and is non-empty. Example: a 10-byte file with the
     * setting on gives false.
     */
    public static boolean isPinSatisfied(Context context, Intent i) {
        String storedPin = readStoredPin();
        if (storedPin.equals("")) {
            // a PIN file that has content but could not be read still holds a PIN
            File file = new File(Constants.PIN_FILE);
            return !(Settings.isPinEnabled(context) && file.exists() && (file.length() > 0));
        }
        return matchesPin(context, i, storedPin);
    }

    /**
     * Always true when the PIN setting is off or storedPin is null or empty, even for a null
     * intent.
     */
    public static boolean matchesPin(Context context, Intent i, String storedPin) {
        // The typed code is encoded before comparison, so the stored value must hold the encoded
        // form.
        if (Settings.isPinEnabled(context) && (storedPin != null) && !storedPin.equals("")) {
            // PIN required, but none entered or it does not match
            if ((i == null) ||
                !i.hasExtra("eu.chainfire.supersu.pin.status") ||
                (i.getIntExtra("eu.chainfire.supersu.pin.status", 3) != 1) ||
                !i.hasExtra("eu.chainfire.supersu.pin.code") ||
                !(Settings.encodePin(i.getStringExtra("eu.chainfire.supersu.pin.code")).equals(storedPin))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back counts as status 3: in result mode it replaces the pending result, in prompt mode
        // it denies the request.
        handleStatus(3, null);
        // Set after handleStatus, because handleStatus does nothing once finishing is true.
        finishing = true;
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_pin);

        // Saved state is merged after intent extras so restored values, such as typed digits,
        // override launch values.
        extras = new Bundle();
        if (this.getIntent().getExtras() != null) {
            extras.putAll(this.getIntent().getExtras());
        }
        if (savedInstanceState != null) {
            extras.putAll(savedInstanceState);
        }

        // A missing flag reads as false, which selects prompt mode.
        forResult = extras.getBoolean("eu.chainfire.supersu.pin.forresult");
        if (!forResult) {
            closeOnClear = false;
            appName = extras.getString("eu.chainfire.supersu.pin.appname");
            responseCode = extras.getInt("eu.chainfire.supersu.pin.responsecode");
            askAgain = extras.getBoolean("eu.chainfire.supersu.pin.askagain");
            expireTime = extras.getLong("eu.chainfire.supersu.pin.expiretime");
        } else {
            closeOnClear = extras.getBoolean("eu.chainfire.supersu.pin.closeonclear");
            isVerify = extras.getBoolean("eu.chainfire.supersu.pin.isverify", false);
        }
        // Neither launcher sets a code, so pin starts empty unless restored from saved state.
        pin = extras.getString("eu.chainfire.supersu.pin.code");
        if (pin == null) pin = "";

        statusText = (TextView) findViewById(R.id.pin_status);
        okButton = (TextView) findViewById(R.id.pin_ok);
        cancelButton = (TextView) findViewById(R.id.pin_cancel);
        key0 = (TextView) findViewById(R.id.pin_key0);
        key1 = (TextView) findViewById(R.id.pin_key1);
        key2 = (TextView) findViewById(R.id.pin_key2);
        key3 = (TextView) findViewById(R.id.pin_key3);
        key4 = (TextView) findViewById(R.id.pin_key4);
        key5 = (TextView) findViewById(R.id.pin_key5);
        key6 = (TextView) findViewById(R.id.pin_key6);
        key7 = (TextView) findViewById(R.id.pin_key7);
        key8 = (TextView) findViewById(R.id.pin_key8);
        key9 = (TextView) findViewById(R.id.pin_key9);

        if (isVerify) statusText.setText(R.string.enter_current_pin);

        // Grays a key while pressed and clears it on release; returning false leaves the touch
        // unconsumed so normal click handling still runs.
        View.OnTouchListener tl = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(Color.argb(255, 85, 85, 85));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(Color.TRANSPARENT);
                    return false;
                }
                return false;
            }
        };
        okButton.setOnTouchListener(tl);
        cancelButton.setOnTouchListener(tl);
        key0.setOnTouchListener(tl);
        key1.setOnTouchListener(tl);
        key2.setOnTouchListener(tl);
        key3.setOnTouchListener(tl);
        key4.setOnTouchListener(tl);
        key5.setOnTouchListener(tl);
        key6.setOnTouchListener(tl);
        key7.setOnTouchListener(tl);
        key8.setOnTouchListener(tl);
        key9.setOnTouchListener(tl);

        if (forResult) {
            // report "no PIN" as the result until one is entered
            handleStatus(3, null);
        }
        // A null view matches no key, so this only refreshes the status text and records pin in
        // extras.
        onPIN(null);
    }

    /**
     * A digit key appends its digit; cancel clears the input. The status text then shows the entry
     * prompt when empty, or one asterisk per digit, so "1234" shows "****". OK reports status 1
     * with the digits.
     */
    public void onPIN(View view) {
        if (view == key0) pin = pin + "0";
        if (view == key1) pin = pin + "1";
        if (view == key2) pin = pin + "2";
        if (view == key3) pin = pin + "3";
        if (view == key4) pin = pin + "4";
        if (view == key5) pin = pin + "5";
        if (view == key6) pin = pin + "6";
        if (view == key7) pin = pin + "7";
        if (view == key8) pin = pin + "8";
        if (view == key9) pin = pin + "9";
        // Without closeOnClear, cancel only empties the input and the keypad stays open.
        if (view == cancelButton) {
            pin = "";
            if (closeOnClear) {
                handleStatus(2, null);
                finishing = true;
                finish();
                overridePendingTransition(0, 0);
            }
        }
        if (pin.equals("")) {
            if (isVerify) {
                statusText.setText(R.string.enter_current_pin);
            } else {
                statusText.setText(R.string.enter_new_pin);
            }
        }
        else {
            String s = "";
            for (int i = 0; i < pin.length(); i++) {
                s += "*";
            }
            statusText.setText(s);
        }
        
        // Stored on every call so onSaveInstanceState keeps the current digits.
        extras.putString("eu.chainfire.supersu.pin.code", pin);
        if (view == okButton) {
            final boolean disposable = handleStatus(1, pin);
            // Set even when disposable is false, so back or leaving cannot act again while the
            // expiry dialog is deciding.
            finishing = true;
            if (disposable) {
                finish();
                overridePendingTransition(0, 0);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the merged extras, including mode flags and typed digits, which onCreate merges
        // back on recreation.
        outState.putAll(extras);
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving for another app counts as no PIN entered. This is a no-op if OK or back already
        // reported a status; an expiry dialog still deciding after OK is cancelled, which denies.
        if ((expireDialog != null) && expireDialog.isShowing()) expireDialog.cancel();
        handleStatus(3, null);

        finishing = true;
        finish();
        overridePendingTransition(0, 0);
    }
}
