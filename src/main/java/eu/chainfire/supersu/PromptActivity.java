/*
 * Shows a system-alert dialog asking whether one queued root request may run, then stores the
 * answer as the requesting app's policy and sends it back. startPrompt builds the launching
 * intent; onCreate reads its extras (merged with saved state), loads the app's Settings entry, may
 * hand off to the PIN screen, and starts a countdown in tenths of a second. Every way out (grant
 * or deny buttons, long-press expiry dialogs, back, leaving the app, the countdown reaching zero,
 * or a delayed deny after a pause) sets responding, remember and expireTime and then calls
 * finishPrompt. finishPrompt turns those into a policy, saves, responds, removes the request from
 * PromptQueue and shows the next one.
 */
package eu.chainfire.supersu;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Asks the user to grant or deny one app's root request.
 */
public class PromptActivity extends Activity {
    /**
     * Incremented in every onCreate. DelayedDeny compares it with the value captured at pause, so
     * a pending deny is dropped if a newer prompt instance has been created since.
     */
    static volatile int instanceCount = 0;

    /**
     * Created lazily in onStart, acquired on each start and released in onStop.
     */
    private PowerManager.WakeLock wakeLock = null;
    CheckBox rememberCheckBox = null;
    private SpinnerHelper expireSpinner = null;
    TextView countdownView = null;
    private Timer countdownTimer = null;
    /**
     * Remaining time in tenths of a second. CountdownTick lowers it every 100 ms while not paused,
     * and its value is copied into extras so a recreated activity resumes the countdown.
     */
    int counter = 0;
    /**
     * The timeout in seconds minus one; it caps the seconds shown and sets the window in which
     * onPause arms a delayed deny.
     */
    int maxCounter = 0;
    private int requestCode = 0;
    String appName = "";
    private String pkgName = "";
    private int fromUid = -1;
    private int toUid = -1;
    private String command = "";
    private Settings settings = null;
    Settings.App app = null;
    /**
     * True only when the answer is a grant; every deny path leaves or sets it false.
     */
    boolean responding = false;
    /**
     * Seconds for a timed answer, or 0 for none; a value above 0 stops the answer from becoming
     * the lasting policy.
     */
    private long expireTime = 0;
    boolean remember = false;
    boolean appPolicySet = false;
    /**
     * Set once finishPrompt has run or the activity is destroyed, so later calls send no second
     * response.
     */
    boolean finished = false;
    /**
     * Set when grant hands off to the PIN screen, so the resulting onUserLeaveHint does not count
     * as a deny.
     */
    private boolean pinShown = false;
    /**
     * Starts true and is cleared in onPostResume; it is also set while an expiry dialog is open,
     * and countdown ticks are skipped while it is true.
     */
    boolean paused = true;
    private boolean newUi = false;
    /**
     * Receivers told to hide or show their overlays around this prompt; stays null when the
     * tapjack check is off, which turns setOverlaysHidden into a no-op.
     */
    private List<ComponentName> overlayReceivers = null;

    Handler handler = new Handler();
    /**
     * Intent extras merged with saved state; it also carries saved_counter, and
     * onSaveInstanceState writes it back so the countdown survives recreation.
     */
    Bundle extras = new Bundle();

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {
        SuperUser.logQuiet("PromptActivity::onCreate");

        super.onCreate(savedInstanceState);

        // Suppresses the opening animation so the dialog appears at once.
        overridePendingTransition(0, 0);
        instanceCount++;

        boolean largeDevice = (getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        boolean landscape = getResources().getConfiguration().orientation ==
			Configuration.ORIENTATION_LANDSCAPE;
        // Minimalist mode is landscape on anything smaller than a large screen; it drops the title
        // bar and header to save height.
        boolean minimalist = landscape && !largeDevice;

        newUi = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        // Window features must be requested before setContentView, otherwise Android throws, so
        // this runs first and setFeatureInt follows the layout.
        if (newUi) {
            getWindow().requestFeature(minimalist ?
                Window.FEATURE_NO_TITLE : Window.FEATURE_CUSTOM_TITLE);
            setTheme(((Application)getApplication()).getFrameworkTheme());
        }
        setContentView(R.layout.activity_prompt);
        if (newUi && !minimalist)
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar_spinner);
        // The system-alert window type lets the prompt appear above whatever app is in front.
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Keeps a tap outside the dialog from closing it without going through finishPrompt.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			setFinishOnTouchOutside(false);

        // Fixes the width at 440 dp on large screens; for example, at a density of 2.0 this is 880
        // pixels.
        if (newUi && largeDevice) {
            int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        440, getResources().getDisplayMetrics());
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(getWindow().getAttributes());
            params.width = width;
            getWindow().setAttributes(params);
        }

        if (newUi) {
            // The framework title divider is looked up by name at run time; if no such id exists
            // the lookup yields no view, hence the null check.
            View divider = findViewById(getResources().getIdentifier("titleDivider", "id", "android"));
            if (divider != null) {
                divider.setBackgroundColor(((Application)getApplication()).getActionBarColor());
            }
        }

        // Saved state is merged after the intent extras, so its values win for any key present in
        // both.
        extras = new Bundle();
        if (getIntent().getExtras() != null)
            extras.putAll(getIntent().getExtras());
        if (savedInstanceState != null)
            extras.putAll(savedInstanceState);

        requestCode = extras.getInt("eu.chainfire.supersu.extra.code", 0);
        appName = extras.getString("eu.chainfire.supersu.extra.appname");
        pkgName = extras.getString("eu.chainfire.supersu.extra.pkgname");
        fromUid = extras.getInt("eu.chainfire.supersu.extra.from_uid", -1);
        toUid = extras.getInt("eu.chainfire.supersu.extra.to_uid", -1);
        command = extras.getString("eu.chainfire.supersu.extra.command");
        // A missing saved_counter reads as 0, which later means start the countdown from the full
        // timeout.
        int savedCounter =  extras.getInt("eu.chainfire.supersu.extra.saved_counter");

        // Null values become empty strings so the string checks below cannot throw.
        if (appName == null) appName = "";
        if (pkgName == null) pkgName = "";
        if (command == null) command = "";

        // A name of "default" in any case closes the prompt at once, with no response sent. The
        // request leaves the queue, so the next one shows.
        String checkPkgName = pkgName.toLowerCase(Locale.ENGLISH);
        if (appName.toLowerCase(Locale.ENGLISH).equals("default") ||
        	checkPkgName.equals("default")) {
            PromptQueue.remove(requestCode);
            finish();
            PromptQueue.showNext(this);
            return;
        }

        // Names containing a line break are dropped the same way as "default": no response is
        // sent, the request is removed and the next one is shown.
        if (appName.indexOf('\n') > -1 ||
        	appName.indexOf('\r') > -1 ||
        	pkgName.indexOf('\n') > -1 ||
        	pkgName.indexOf('\r') > -1) {
            PromptQueue.remove(requestCode);
            finish();
            PromptQueue.showNext(this);
            return;
        }

        View header = findViewById(R.id.prompt_header);
        if (header != null) header.setVisibility(minimalist ? View.GONE : View.VISIBLE);
        if (!newUi) findViewById(R.id.prompt_options).setVisibility(minimalist ? View.GONE : View.VISIBLE);
        ImageView promptIcon = (ImageView)findViewById(R.id.prompt_icon);
        // On the new UI the prompt icon lives in the custom title bar rather than in the body.
        if (newUi)
            promptIcon = (ImageView)findViewById(R.id.actionbar_icon);
        ImageView appIcon = (ImageView)findViewById(R.id.prompt_app_icon);
        TextView label = (TextView)findViewById(R.id.prompt_app_name);
        TextView from = (TextView)findViewById(R.id.prompt_from);
        rememberCheckBox = (CheckBox)findViewById(R.id.prompt_switch);
        countdownView = (TextView)findViewById(R.id.prompt_countdown);
        Button deny = (Button)findViewById(R.id.prompt_button_deny);
        Button grant = (Button)findViewById(R.id.prompt_button_grant);
        TextView expireLabel = (TextView)findViewById(R.id.prompt_expire_label);
        TextView tapHint = (TextView)findViewById(R.id.prompt_button_hint);
		expireSpinner = new SpinnerHelper(findViewById(R.id.prompt_expire_spinner));

        settings = new Settings(this);

        if (promptIcon != null)
            promptIcon.setImageResource(Settings.getIconResource(settings.getPrefs().getString("icon", "material")));

        // The Settings entry is keyed by package name, falling back to the app name when no
        // package was given.
        app = settings.getApp(pkgName.equals("") ? appName : pkgName);

        if (newUi) {
            int color = ((Application)getApplication()).getErrorColor();
            if (countdownView != null) countdownView.setTextColor(color);
            if (expireLabel != null) expireLabel.setTextColor(color);
            if (expireSpinner != null) {
                // Entry 0 is replaced by a prompt text so position 0 acts as "no expiry". Without
                // pro the list keeps only entries 0 and 3, so position 1 there stands for entry 3,
                // which finishPrompt maps through getExpireTime(3).
                String[] items = getResources().getStringArray(R.array.expire_values);
                items[0] = getResources().getString(R.string.prompt_expire_options);
                if (!Settings.isPro(this)) {
                    items = new String[] {
                        items[0],
                        items[3]
                    };
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                expireSpinner.setAdapter(adapter);
                expireSpinner.setItemSelectedListener(new ExpireSelectionListener(this));
                if (!Settings.isPro(this)) {
                    if (app.expirePosition == 0) expireSpinner.setSelection(0);
                    else expireSpinner.setSelection(1);
                } else {
                    // A stored position is reused only when set and within the list; otherwise
                    // entry 3 is preselected.
                    if ((app.expirePosition != -1) && (app.expirePosition < items.length)) {
                        expireSpinner.setSelection(app.expirePosition);
                    } else {
                        expireSpinner.setSelection(3);
                    }
                }
            }
        } else {
            // On the old UI, timed answers are only reachable by long-pressing the buttons, and
            // only with pro.
            if (Settings.isPro(this)) {
                deny.setOnLongClickListener(denyLongClickListener);
                grant.setOnLongClickListener(grantLongClickListener);
                if (tapHint != null) tapHint.setVisibility(View.VISIBLE);
            }
        }

        // Only the uid modulo 10000 is shown; for example, a fromUid of 10057 is shown as "(57)".
        label.setText(String.format(Locale.ENGLISH, "%s (%d)", appName, fromUid % 10000));
        from.setText(pkgName);

        if (pkgName == null || pkgName.equals("")) {
            label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }

        // An entry with policy 2 and its own PIN skips this dialog and goes straight to the PIN
        // screen, which takes over the request.
        if ((app.policy == 2) && (app.pin != null)) {
            PINActivity.startPinPrompt(this, requestCode, app.packageName, rememberCheckBox.isChecked(),
                    0);
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        // The tapjack check is on unless the preference turns it off, and needs API 9 for touch
        // filtering.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD &&
			settings.getPrefs().getBoolean("tapjack", true)) {
			// reject touches while another window overlays the prompt
			findViewById(android.R.id.content).setFilterTouchesWhenObscured(true);
			if (!findViewById(android.R.id.content).getFilterTouchesWhenObscured()) {
				findViewById(android.R.id.content).setFilterTouchesWhenObscured(false);
			}

			// Collects enabled receivers of the hide-overlays action whose apps have a Settings
			// entry that is not new and has policy 1. The requesting app's own entry is skipped by
			// identity, and new entries found here get handleNew called.
			Intent i = new Intent("eu.chainfire.supersu.action.HIDE_OVERLAYS");
			i.addCategory(Intent.CATEGORY_INFO);
			List<ResolveInfo> overlays = getPackageManager().queryBroadcastReceivers(i, 0);
			overlayReceivers = new ArrayList<ComponentName>();
			for (ResolveInfo info : overlays) {
			    if ((info.activityInfo != null) &&
				    (info.activityInfo.applicationInfo != null) &&
				    (info.activityInfo.isEnabled())) {
					Settings.App other = settings.getApp(info.activityInfo.applicationInfo.packageName);
					if (other != app) {
						if ((other != null) && (!other.isNew) && (other.policy == 1)) {
							overlayReceivers.add(new ComponentName(
								info.activityInfo.applicationInfo.packageName, 
								info.activityInfo.name));
						}
						if ((other != null) && (other.isNew)) {
							other.handleNew();
						}
					}
			    }
			}
		}

        // The app icon is hidden when there is no package name; any failure to resolve the package
        // or load its icon leaves the layout's default image.
        if (appIcon != null) {
            if ((pkgName == null) || (pkgName.equals(""))) {
                appIcon.setVisibility(View.GONE);
            } else {
                try {
                    String packageName = Settings.resolvePackageName(getPackageManager(), pkgName);
                    appIcon.setImageDrawable(getPackageManager().getApplicationIcon(packageName));
                } catch (Exception e) {
                }
            }
        }

        // The remember box starts checked only for an existing entry with policy 2.
        remember = (app.policy == 2) && (!app.isNew);
        rememberCheckBox.setChecked(remember);

        counter = app.timeout;
        // A timeout of -1 means use the default entry's timeout.
        if (counter == -1) counter = settings.getDefaultApp().timeout;

        // Worked example: a timeout of 10 gives maxCounter 9 and counter 100 tenths, and the shown
        // value runs 9 down to 0. A saved counter is already in tenths and is used as is. A
        // timeout of 0 starts no timer at all.
        maxCounter = counter - 1;
        if (savedCounter > 0) {
            counter = savedCounter;
        } else if (counter > 0) {
            counter *= 10;
        }
        if (counter > 0) {
            countdownView.setText("");
            countdownTimer = new Timer();
            // Fires every 100 ms on the timer's own thread after a 100 ms delay; CountdownTask
            // only posts the real work to the handler.
            countdownTimer.scheduleAtFixedRate(new CountdownTask(this), 100, 100);
        }
    }

    /**
     * Field initialisers run before onCreate, so both listeners exist when onCreate attaches them.
     */
    public View.OnLongClickListener grantLongClickListener = new GrantLongClickListener(this);

    public View.OnLongClickListener denyLongClickListener = new DenyLongClickListener(this);

    /**
     * With a stored PIN, the countdown stops and the request, package, remember box state and
     * seconds go to the PIN screen; finishPrompt is not called, so the request stays queued.
     * Otherwise the answer is remembered only when the box is checked and the grant is not timed.
     */
    private void grant(long seconds) {
        if (PINActivity.hasStoredPin(this)) {
            pinShown = true;

            if (countdownTimer != null) countdownTimer.cancel();
            countdownTimer = null;

            PINActivity.startPinPrompt(this, requestCode, app.packageName, rememberCheckBox.isChecked(), seconds);
            finish();
            overridePendingTransition(0, 0);
        } else {
            responding = true;
            remember = rememberCheckBox.isChecked() && (seconds == 0);
            expireTime = seconds;
            finishPrompt();
        }
    }

    /**
     * Relies on responding still being false, so finishPrompt records a deny; a timed deny is
     * never remembered.
     */
    final void deny(long seconds) {
        remember = rememberCheckBox.isChecked() && (seconds == 0);
        expireTime = seconds;
        finishPrompt();
    }

    public static void startPrompt(Context context,
                                   int requestCode,
                                   String appName,
                                   String pkgName,
                                   int fromUid,
                                   int toUid,
                                   String command) {
        // Raises the calling thread's priority before launching.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(context.getPackageName(), "eu.chainfire.supersu.PromptActivity"));
        // NEW_TASK is added only for a non-activity context, which Android requires when starting
        // an activity from one; the other flags keep the prompt out of history and recents.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_NO_USER_ACTION |
                (!(context instanceof Activity) ? Intent.FLAG_ACTIVITY_NEW_TASK : 0 ));

        intent.putExtra("eu.chainfire.supersu.extra.code", requestCode);
        intent.putExtra("eu.chainfire.supersu.extra.appname", appName == null?"":appName);
        intent.putExtra("eu.chainfire.supersu.extra.pkgname", pkgName == null?"":pkgName);
        intent.putExtra("eu.chainfire.supersu.extra.from_uid", fromUid);
        intent.putExtra("eu.chainfire.supersu.extra.to_uid", toUid);
        intent.putExtra("eu.chainfire.supersu.extra.command", command == null?"":command);
        context.startActivity(intent);
    }

    /**
     * Sends one targeted broadcast per collected receiver with the hide flag; onPostResume hides
     * the overlays and onPause shows them again.
     */
    private void setOverlaysHidden(boolean hidden) {
        if (overlayReceivers != null) {
            for (ComponentName target : overlayReceivers) {
                Intent intent = new Intent("eu.chainfire.supersu.action.HIDE_OVERLAYS");
                intent.addCategory(Intent.CATEGORY_INFO);
                intent.setComponent(target);
                intent.putExtra("eu.chainfire.supersu.extra.HIDE", hidden);
                sendBroadcast(intent);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Adds the merged extras, including the latest saved_counter, so onCreate can restore
        // them.
        outState.putAll(extras);
    }

    public void onGrant(View v) {
        grant(0);
    }

    public void onDeny(View v) {
        deny(0);
    }

    @Override
    public void onBackPressed() {
        // Back counts as a deny. A new entry is always remembered and has handleNew called; once
        // finished, only the closing steps in finishPrompt run again.
        if (!finished) {
            responding = false;
            remember = app.isNew || rememberCheckBox.isChecked();
            appPolicySet = app.isNew;
            if (app.isNew) app.handleNew();
        }
        finishPrompt();
    }

    @Override
    protected void onPostResume() {
        SuperUser.logQuiet("PromptActivity::onPostResume");

        super.onPostResume();

        paused = false;
        setOverlaysHidden(true);
    }

    @Override
    protected void onPause() {
        SuperUser.logQuiet(String.format(Locale.ENGLISH, "PromptActivity::onPause - counter:%d, maxcounter:%d", counter, maxCounter));

        super.onPause();

        paused = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // On API 11+, a deny is armed for 10 seconds later only if the pause comes early in
            // the countdown. With a timeout of 10 (maxCounter 9), counter / 10 >= 8 holds while
            // counter is 80 or more, the first two seconds. With no timeout, counter 0 and
            // maxCounter -1 always satisfy it.
            if ((counter / 10) >= (maxCounter - 1)) {
                handler.postDelayed(new DelayedDeny(this, counter, instanceCount), 10000);
            }
        }

        setOverlaysHidden(false);
    }

    @Override
    protected void onStart() {
        SuperUser.logQuiet("PromptActivity::onStart");

        super.onStart();

        if (wakeLock == null) {
            PowerManager pm;
            pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // Acquiring with ACQUIRE_CAUSES_WAKEUP turns the screen on for the prompt, and
            // ON_AFTER_RELEASE keeps it on a little after release.
            wakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.ON_AFTER_RELEASE,
                    "SuperSU Prompt Wakelock");
        }
        if (!wakeLock.isHeld()) wakeLock.acquire();
    }

    @Override
    protected void onStop() {
        SuperUser.logQuiet("PromptActivity::onStop");

        if (wakeLock != null) {
            if (wakeLock.isHeld()) wakeLock.release();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Set before anything else so any later countdown tick or DelayedDeny finds the prompt
        // finished.
        finished = true;

        SuperUser.logQuiet("PromptActivity::onDestroy");

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        SuperUser.logQuiet("PromptActivity::onUserLeaveHint");

        // Leaving for the PIN screen after a grant is expected and must not turn into a deny.
        if (pinShown) {
            return;
        }

        // Leaving the prompt counts as a deny. Only a new entry is forced to remember; otherwise
        // remember keeps the value it had from onCreate.
        if (!finished) {
            responding = false;
            if (app.isNew) {
                remember = true;
                appPolicySet = app.isNew;
            }
        }
        finishPrompt();
    }

    /**
     * The timer is cancelled on every call, but the response is built and sent only on the first
     * call while not finished. Whatever happens, the closing steps run: the update broadcast,
     * finish and showing the next queued request.
     */
    final void finishPrompt() {
        if (countdownTimer != null) countdownTimer.cancel();

        if (!finished) {
            try {
                // A spinner position above 0 turns a remembered answer into a timed one. Without
                // pro the duration always comes from entry 3. Position 0 keeps a lasting answer
                // and is stored for the next prompt.
                if (newUi && remember && (expireSpinner != null)) {
                    int position = expireSpinner.getSelectedPosition();
                    if (position > 0) {
                        remember = false;
                        if (Settings.isPro(this))
                            expireTime = Constants.getExpireTime(position);
                        else
                            expireTime = Constants.getExpireTime(3);
                        app.expirePosition = position;
                    } else {
                        app.expirePosition = 0;
                    }
                }

                // Worked cases: an unchecked grant gives policy 1; an unchecked deny gives 0; a
                // timed grant or deny gives 1 or 0; a remembered answer with no expiry keeps 2.
                int policy = 2;
                if (responding && (!remember || (expireTime > 0))) {
                    policy = 1;
                } else if (!responding && (!remember || (expireTime > 0))) {
                    policy = 0;
                }
                app.expireTime = expireTime;
                app.policy = policy;
                app.update();
                settings.save(this);
                if (responding)
                    app.respond(this, requestCode, 1);
                else
                    app.respond(this, requestCode, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            PromptQueue.remove(requestCode);
        }
        finished = true;
        MainActivity.sendUpdateBroadcast(this, 1, null);
        finish();
        PromptQueue.showNext(this);
    }

    /**
     * Picking any spinner entry checks the remember box, because finishPrompt reads the spinner
     * only when remember is set.
     */
    static class ExpireSelectionListener implements AdapterView.OnItemSelectedListener {
        final PromptActivity activity;

        ExpireSelectionListener(PromptActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (activity.rememberCheckBox != null) {
                activity.rememberCheckBox.setChecked(true);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            if (activity.rememberCheckBox != null) {
                activity.rememberCheckBox.setChecked(true);
            }
        }
    }

    /**
     * Runs on the Timer thread and only posts a CountdownTick, so the fields and views are touched
     * on the handler's thread.
     */
    static class CountdownTask extends TimerTask {
        final PromptActivity activity;

        CountdownTask(PromptActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.handler.post(new CountdownTick(this));
        }
    }

    static class CountdownTick implements Runnable {
        final CountdownTask task;

        CountdownTick(CountdownTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            // Ticks are skipped while the prompt is paused or a dialog is open, so time does not
            // run out in the background.
            if (task.activity.paused) return;

            task.activity.counter--;
            task.activity.extras.putInt("eu.chainfire.supersu.extra.saved_counter", task.activity.counter);
            // Worked example: with maxCounter 119 and counter 755, visible is 75 and shows "1:15";
            // with counter 95 it shows "9". Seconds get a leading zero only when minutes are
            // shown.
            int visible = Math.min(task.activity.counter / 10, task.activity.maxCounter);
            String seconds = String.valueOf(visible % 60);
            int minutes = visible / 60;
            if (minutes > 0) {
                if (seconds.length() == 1) {
                    seconds = "0" + seconds;
                }
                seconds = String.valueOf(minutes) + ":" + seconds;
            }
            task.activity.countdownView.setText(seconds);
            // At zero the prompt is denied on the same terms as pressing back.
            if (task.activity.counter == 0) {
                try {
                    task.activity.responding = false;
                    task.activity.remember = task.activity.app.isNew || task.activity.rememberCheckBox.isChecked();
                    task.activity.appPolicySet = task.activity.app.isNew;
                    if (task.activity.app.isNew) {
                        task.activity.app.handleNew();
                    }
                    task.activity.finishPrompt();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Denies a prompt that stayed paused for the whole 10-second delay. It acts only if the
     * counter is unchanged since the pause, no newer instance exists, and the prompt is not
     * finished.
     */
    static class DelayedDeny implements Runnable {
        final int counterAtPause;
        final int instanceCountAtPause;
        final PromptActivity activity;

        DelayedDeny(PromptActivity activity, int counter, int instanceCount) {
            this.activity = activity;
            this.counterAtPause = counter;
            this.instanceCountAtPause = instanceCount;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void run() {
            if ((counterAtPause == activity.counter) && (instanceCountAtPause == PromptActivity.instanceCount)) {
                if (!activity.finished) {
                    SuperUser.logQuiet(String.format(Locale.ENGLISH, "PromptActivity::onPause-Timer - c:%d, counter:%d, maxcounter:%d",
                            counterAtPause, activity.counter, activity.maxCounter));
                    activity.responding = false;
                    activity.remember = activity.app.isNew || activity.rememberCheckBox.isChecked();
                    activity.appPolicySet = activity.app.isNew;
                    if (activity.app.isNew) {
                        activity.app.handleNew();
                    }

                    // Records the app name once in the silently_denied_requests set, building a
                    // new set instead of changing the one returned by the preferences.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                    Set<String> list = prefs.getStringSet("silently_denied_requests", null);

                    String[] saved = new String[] {};
                    if (list != null) {
                        saved = list.toArray(new String[list.size()]);
                    }

                    boolean found = false;
                    for (String s : saved) {
                        if (s.equals(activity.appName)) {
                            found = true;
                        }
                    }
                    if (!found) {
                        String[] updated = new String[saved.length + 1];
                        System.arraycopy(saved, 0, updated, 0, saved.length);
                        updated[updated.length - 1] = activity.appName;
                        prefs.edit().putStringSet("silently_denied_requests", new HashSet<String>(Arrays.asList(updated))).commit();
                    }

                    activity.finishPrompt();
                }
            }
        }
    }

    /**
     * Pauses the countdown while the expiry dialog is open; the dialog's end callback clears the
     * pause. Returning true consumes the long press, so the button's normal click does not also
     * fire.
     */
    static class GrantLongClickListener implements View.OnLongClickListener {
        final PromptActivity activity;

        GrantLongClickListener(PromptActivity activity) {
            this.activity = activity;
        }

        public boolean onLongClick(View v) {
            activity.paused = true;
            Constants.showExpireDialog(activity,
                    activity.getString(R.string.prompt_expire_grant_title),
                    new GrantExpirySelected(this),
                    new GrantDialogEnded(this)
            );
            return true;
        }
    }

    /**
     * Passes the chosen duration to grant, which may still divert to the PIN screen.
     */
    static class GrantExpirySelected implements Constants.OnExpireTimeSelected {
        final GrantLongClickListener listener;

        GrantExpirySelected(GrantLongClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSelected(final long seconds) {
            listener.activity.grant(seconds);
        }
    }

    static class GrantDialogEnded implements Runnable {
        final GrantLongClickListener listener;

        GrantDialogEnded(GrantLongClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            listener.activity.paused = false;
        }
    }

    /**
     * Mirrors the grant long-press: pauses the countdown, shows the expiry dialog, and consumes
     * the long press.
     */
    static class DenyLongClickListener implements View.OnLongClickListener {
        final PromptActivity activity;

        DenyLongClickListener(PromptActivity activity) {
            this.activity = activity;
        }

        public boolean onLongClick(View v) {
            activity.paused = true;
            Constants.showExpireDialog(activity,
                    activity.getString(R.string.prompt_expire_deny_title),
                    new DenyExpirySelected(this),
                    new DenyDialogEnded(this)
            );
            return true;
        }
    }

    /**
     * Passes the chosen duration to deny, so a timed deny is stored but not remembered.
     */
    static class DenyExpirySelected implements Constants.OnExpireTimeSelected {
        final DenyLongClickListener listener;

        DenyExpirySelected(DenyLongClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSelected(final long seconds) {
            listener.activity.deny(seconds);
        }
    }

    static class DenyDialogEnded implements Runnable {
        final DenyLongClickListener listener;

        DenyDialogEnded(DenyLongClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            listener.activity.paused = false;
        }
    }
}
