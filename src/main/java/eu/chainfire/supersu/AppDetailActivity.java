package eu.chainfire.supersu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class AppDetailActivity extends Activity {
    private Bundle extras = null;
    private UIHandler uiHandler = null;
    private boolean themed = false;
    
    /**
     * Opens the detail screen for one package, sending a null name as empty. The screen returns 1
     * after save, 2 after forget, and RESULT_CANCELED otherwise.
     */
    public static void launch(Activity from, String packageName, int requestCode) {
        Intent detail = new Intent();
        detail.setAction(Intent.ACTION_MAIN);
        detail.setComponent(new ComponentName(from.getPackageName(), AppDetailActivity.class.getName()));
        detail.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        detail.putExtra("eu.example.supersu.extra.appname", packageName == null ? "" : packageName);
        MainActivity.startActivityForResultAnimated(from, requestCode, detail);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Passes on the PIN entry results that the handler requested.
        uiHandler.handleActivityResult(requestCode, resultCode, intent);
    }

    public void onAppDetailCancel(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();        
    }

    public void onAppDetailForget(View view) {
        uiHandler.forget();
        setResult(2);
        finish();        
    }

    public void onAppDetailSave(View view) {
        uiHandler.save();
        setResult(1);
        finish();        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {    
        // The theme and the window feature have to be set before super.onCreate and
        // setContentView, because requestFeature fails once content is set.
        Application app = (Application)getApplication();
        if (app.shouldTintDrawables()) {
            themed = true;
            setTheme(app.getFrameworkTheme());
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        super.onCreate(savedInstanceState);
        
        if (themed) {
            setContentView(R.layout.activity_detail);
        } else {
            setContentView(R.layout.activity_detail_android);
        }

        // Saved state is merged after the launch extras, so its keys win when both have the same
        // key.
        extras = new Bundle();
        if (getIntent().getExtras() != null) {
            extras.putAll(getIntent().getExtras());
        }
        if (savedInstanceState != null) {
            extras.putAll(savedInstanceState);
        }

        uiHandler = new UIHandler(
                this, 
                extras.getString("eu.example.supersu.extra.appname")) {
            @Override
            public void cancel() {
                AppDetailActivity.this.setResult(Activity.RESULT_CANCELED);
                AppDetailActivity.this.finish();                
            }
            
            @Override
            public void setButtonsEnabled(boolean enabled) {
                View applyButton = findViewById(R.id.appdetail_apply);
                if (applyButton != null) applyButton.setEnabled(enabled);
                View forgetButton = findViewById(R.id.appdetail_forget);
                if (forgetButton != null) forgetButton.setEnabled(enabled);
            }
        };

        // This is the default result, so leaving with back without saving reports a cancel.
        setResult(Activity.RESULT_CANCELED);
    }
    
    @Override
    protected void onUserLeaveHint() {
        // Switching away through home counts as a cancel and ends the screen.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Loads one app's stored policy into the detail spinners and writes the chosen positions back.
     * Subclasses decide how the screen closes and how the apply and forget buttons are enabled.
     */
    public abstract static class UIHandler {
        private Activity activity = null;
        private Settings settings = null;
        private Settings.App app = null;
        private SpinnerHelper modeSpinner = null;
        long expireTime = 0;
        private String savedPassword = null;
        private SpinnerHelper loggingSpinner = null;
        private SpinnerHelper notificationSpinner = null;
        private SpinnerHelper expireSpinner = null;
        boolean pinEnabled = false;
        private String pendingPin = null;

        public abstract void cancel();
        public abstract void setButtonsEnabled(boolean enabled);

        private String getString(int resource) {
            return activity.getResources().getString(resource);
        }

        private String[] getStringArray(int resource) {
            return activity.getResources().getStringArray(resource);
        }

        /**
         * A view that is absent from the current layout is skipped.
         */
        private void setText(int id, String text) {
            TextView tv = (TextView) activity.findViewById(id);
            if (tv != null) {
                tv.setText(text);
            }
        }

        public UIHandler(final Activity activity, final String packageName) {
            this.activity = activity;

            String packageName_ = packageName == null ? "" : packageName;

            // An empty name stops here, so no settings are read and no views are filled.
            if (packageName_.equals("")) return;

            settings = new Settings(activity);
            app = settings.getApp(packageName_);

            expireTime = app.expireTime;
            savedPassword = app.pin;

            PackageManager pm = activity.getPackageManager();
            String titleStr = packageName_;
            String versionStr = "";
            if (pm != null) {
                String label = Settings.getLabel(pm, packageName_);
                // The package name moves to the second line only when the label differs from it.
                // Otherwise the title is the name and the second line stays empty.
                if (!label.equals(packageName_)) {
                    titleStr = label;
                    versionStr = packageName_;
                }
            }

            setText(R.id.appdetail_title, titleStr);
            if (!titleStr.equals(versionStr)) {
                setText(R.id.appdetail_version, versionStr);
            }

            pinEnabled = Settings.isPinEnabled(activity);

            modeSpinner = new SpinnerHelper(activity.findViewById(R.id.appdetail_access));
            ArrayAdapter<CharSequence> adapter;
            // In PIN mode the list is the PIN options plus a trailing PIN-modify entry. The positions
            // used in the switches below and in save() index into whichever array is chosen here, so
            // they must stay in step with it.
            if (!pinEnabled) {
                adapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, getStringArray(R.array.app_detail_access_options));
            } else {
                CharSequence[] pinOptions = new CharSequence[getStringArray(R.array.app_detail_pin_access_options).length + 1];                
                for (int x = 0; x <  getStringArray(R.array.app_detail_pin_access_options).length; x++) pinOptions[x] = getStringArray(R.array.app_detail_pin_access_options)[x];
                pinOptions[pinOptions.length - 1] = getString(R.string.set_pin_modify);
                adapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, pinOptions);
            }
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            modeSpinner.setAdapter(adapter);
            modeSpinner.setItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int selected, long id) {
                    // Every change clears any earlier time limit. In PIN mode, positions 2 and 4 ask
                    // for a new limit, and cancelling that dialog leaves it at 0, which the mapping
                    // below reads as no expiry.
                    expireTime = 0;

                    if (pinEnabled && (selected == 2 || selected == 4)) {
                        String timeTitle;
                        if (selected == 2) {
                            timeTitle = activity.getString(R.string.expire_gui_grant);
                        } else {
                            timeTitle = activity.getString(R.string.expire_gui_deny);                        
                        }
                        Constants.showExpireDialog(activity, timeTitle, new Constants.OnExpireTimeSelected() {
                            @Override
                            public void onSelected(long time) {
                                expireTime = time;
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                expireTime = 0;
                            }
                        });
                    } else if (pinEnabled && selected == 5) {
                        // This starts the two-step PIN entry, and the result comes back as request
                        // 4353 in handleActivityResult.
                        PINActivity.startPinForResult(activity, false, 4353, false);
                    }
                    setButtonsEnabled(true);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    expireTime = 0;
                    setButtonsEnabled(true);
                }
            });
            // map the stored access policy to a spinner position
            switch (app.policy) {
                // Access 0 shows as position 2 without PIN mode. With PIN mode it shows as 4 if an
                // expiry is stored and 3 if not. save() maps all three back to access 0.
                case 0: {
                    int value = 2;
                    if (pinEnabled) {
                        if (app.expireTime != 0) {
                            value = 4;
                        } else {
                            value = 3;
                        }
                    }
                    modeSpinner.setSelection(value);
                } break;

                // Access 1 with a PIN hash shows as position 5, with an expiry as position 2, and
                // otherwise as position 1. save() maps 1, and 2 in PIN mode, back to access 1.
                case 1: {
                    int value = 1;
                    if (pinEnabled) {
                        if (app.pin != null) {
                            value = 5;
                        } else if (app.expireTime != 0) {
                            value = 2;
                        } else {
                            value = 1;
                        }
                    }
                    modeSpinner.setSelection(value);
                } break;

                // Access 2 with a PIN hash shows as position 5, and otherwise as 0. Any other access
                // value makes no selection at all.
                case 2: {
                    int value = 0;
                    if (pinEnabled) {
                        if (app.pin != null) {
                            value = 5;
                        } else {
                            value = 0;
                        }
                    }
                    modeSpinner.setSelection(value);
                } break;
            }

            notificationSpinner = new SpinnerHelper(activity.findViewById(R.id.appdetail_notification));
            ArrayAdapter<CharSequence> notificationAdapter = ArrayAdapter.createFromResource(activity, R.array.app_detail_notification_options, android.R.layout.simple_spinner_item);
            notificationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            notificationSpinner.setAdapter(notificationAdapter);
            // Notification values -1, 1 and 0 map to positions 0, 1 and 2. save() reverses this, so
            // the order must match the options array.
            switch (app.toastMode) {
                case -1:
                    notificationSpinner.setSelection(0);
                    break;

                case 1:
                    notificationSpinner.setSelection(1);
                    break;

                case 0:
                    notificationSpinner.setSelection(2);
                    break;
            }
            notificationSpinner.setItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    setButtonsEnabled(true);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    setButtonsEnabled(true);
                }
            });

            loggingSpinner = new SpinnerHelper(activity.findViewById(R.id.appdetail_logging));
            if (pinEnabled) {
                ArrayAdapter<CharSequence> loggingAdapter = ArrayAdapter.createFromResource(activity, R.array.app_detail_logging_options, android.R.layout.simple_spinner_item);
                loggingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                loggingSpinner.setAdapter(loggingAdapter);
                // Logging values -1, 2, 1 and 0 map to positions 0 to 3, and save() applies the
                // inverse.
                switch (app.logging) {
                    case -1:
                        loggingSpinner.setSelection(0);
                        break;

                    case 0:
                        loggingSpinner.setSelection(3);
                        break;

                    case 1:
                        loggingSpinner.setSelection(2);
                        break;

                    case 2:
                        loggingSpinner.setSelection(1);
                        break;
                }
                // Position 1, stored as logging 2, shows a warning dialog when Settings asks for one.
                // The selection itself is kept either way.
                if (Settings.shouldWarnSynchronousLogging(activity, versionStr, titleStr)) {
                    loggingSpinner.setItemSelectedListener(new OnItemSelectedListener() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (position == 1) {
                                Constants.dialogBuilder(activity).
                                        setTitle("SuperSU").
                                        setMessage(R.string.logging_synchronous_warning).
                                        setNeutralButton(R.string.dialog_generic_ok, null).
                                        show();
                            }
                            setButtonsEnabled(true);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            setButtonsEnabled(true);
                        }
                    });
                } else {
                    loggingSpinner.setItemSelectedListener(new OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            setButtonsEnabled(true);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            setButtonsEnabled(true);
                        }
                    });
                }
            } else {
                // Without PIN mode the spinner shows one disabled entry, and save() leaves app.logging
                // unchanged.
                ArrayAdapter<CharSequence> loggingAdapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, new String[] { activity.getResources().getString(R.string.pin_disabled) } );
                loggingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                loggingSpinner.setAdapter(loggingAdapter);
                loggingSpinner.setSelection(0);
                loggingSpinner.setEnabled(false);
            }

            expireSpinner = new SpinnerHelper(activity.findViewById(R.id.appdetail_expire));
            if (pinEnabled) {
                // Position 0 is the unlimited entry and position x+1 is EXPIRE_INTERVALS[x]. A stored
                // interval equal to EXPIRE_INTERVALS[2] selects position 3, and a value that matches
                // nothing falls back to 0.
                String[] strings = new String[Constants.EXPIRE_INTERVALS.length + 1];
                strings[0] = activity.getString(R.string.expire_gui_infinite);
                int selected = 0;
                for (int x = 0; x < Constants.EXPIRE_INTERVALS.length; x++) {
                    strings[x + 1] = Constants.formatInterval(Constants.EXPIRE_INTERVALS[x]);
                    if (Constants.EXPIRE_INTERVALS[x] == app.expireInterval) {
                        selected = x + 1;
                    }
                }
                ArrayAdapter<CharSequence> expireAdapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, strings);
                expireAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                expireSpinner.setAdapter(expireAdapter);
                expireSpinner.setSelection(selected);
                expireSpinner.setItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        setButtonsEnabled(true);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        setButtonsEnabled(true);
                    }
                });
            } else {
                // This is the same single disabled entry, and save() leaves app.expireInterval
                // unchanged in this mode.
                ArrayAdapter<CharSequence> expireAdapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, new String[] { activity.getResources().getString(R.string.pin_disabled) } );
                expireAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                expireSpinner.setAdapter(expireAdapter);
                expireSpinner.setSelection(0);
                expireSpinner.setEnabled(false);            
            }        

            // The buttons start disabled and are turned on only from the selection listeners.
            setButtonsEnabled(false);
        }

        protected void handleActivityResult(int requestCode, int resultCode, Intent intent) {
            // 3 is the fallback when no status extra arrives. Only status 1 is accepted, and it can
            // only come from the intent's extra, so intent is non-null wherever pinStatus is 1.
            int pinStatus = 3;

            SuperUser.logQuiet("Activity Result: " + String.valueOf(resultCode));
            // On the first entry, a non-empty PIN is kept and a second entry is requested as 4354. Any
            // other outcome closes the screen through cancel(). Other request codes are ignored.
            if (requestCode == 4353) {
                if (intent != null) {
                    if (intent.hasExtra("eu.chainfire.supersu.pin.status")) {
                        pinStatus = intent.getIntExtra("eu.chainfire.supersu.pin.status", 3);
                    }
                }

                SuperUser.logQuiet("PIN code result: " + String.valueOf(pinStatus));

                if (pinStatus == 1) {
                    String pin = intent.getStringExtra("eu.chainfire.supersu.pin.code");
                     pin = pin == null ? "" : pin;

                    if (!pin.equals("")) {
                        // on first pin ok, ask for second pin to compare results
                        pendingPin = pin;
                        PINActivity.startPinForResult(activity, false, 4354, true);
                    } else {
                        // error determining pin
                        cancel();
                    }
                } else {
                    // cancelled
                    cancel();
                }
            } else if (requestCode == 4354) {
                // On the confirmation entry, only a PIN equal to the first one becomes savedPassword,
                // stored as a hash. save() writes it when position 5 is selected.
                if (intent != null) {
                    if (intent.hasExtra("eu.chainfire.supersu.pin.status")) {
                        pinStatus = intent.getIntExtra("eu.chainfire.supersu.pin.status", 3);
                    }
                }

                if (pinStatus == 1) {                
                    String pin = intent.getStringExtra("eu.chainfire.supersu.pin.code");
                    pin = pin == null ? "" : pin;

                    if (!pin.equals("")) {
                        // check if second pin matches first
                        if (pendingPin != null && pendingPin.equals(pin)) {
                            savedPassword = Settings.encodePin(pin);
                        } else {
                            // pins did not match
                            pendingPin = null;
                            // Both OK and dismissing the dialog close the screen, so a mismatch ends
                            // without changing savedPassword.
                            Constants.dialogBuilder(activity).
                                setTitle("SuperSU").
                                setMessage(R.string.pin_mismatch).
                                setCancelable(true).
                                setNeutralButton(R.string.dialog_generic_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        cancel();
                                    }                                
                                }).
                                setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        cancel();
                                    }                                
                                }).
                                show();
                        }
                    } else {
                        // error getting password
                        cancel();
                    }
                } else {
                    // cancelled
                    cancel();
                }
            }
        }

        /**
         * Turns spinner positions back into the stored policy, and each case must mirror the
         * constructor's mapping. Positions 0 to 4 clear the PIN hash.
         */
        public void save() {
            switch (modeSpinner.getSelectedPosition()) {
                case 0:
                    app.policy = 2;
                    app.expireTime = 0;
                    app.pin = null;
                    break;

                case 1:
                    app.policy = 1;
                    app.expireTime = 0;
                    app.pin = null;
                    break;

                case 2:
                    // In PIN mode, position 2 is a timed grant using expireTime. Without PIN mode it
                    // is access 0 with no expiry.
                    if (pinEnabled) {
                        app.policy = 1;
                        app.expireTime = expireTime;
                    } else {
                        app.policy = 0;
                        app.expireTime = 0;
                    }
                    app.pin = null;
                    break;

                case 3:
                    // Outside PIN mode, positions 3 and 4 keep the current access and only clear the
                    // hash.
                    if (pinEnabled) {
                        app.policy = 0;
                        app.expireTime = 0;
                    }
                    app.pin = null;
                    break;

                case 4:
                    if (pinEnabled) {
                        app.policy = 0;
                        app.expireTime = expireTime;
                    }
                    app.pin = null;
                    break;

                case 5: // pin set
                    // savedPassword holds either the stored hash or the newly confirmed one. Without
                    // PIN mode this position changes nothing.
                    if (pinEnabled) {
                        app.policy = 2;
                        app.expireTime = 0;
                        app.pin = savedPassword;
                    }
                    break;
            }

            switch (notificationSpinner.getSelectedPosition()) {
                case 0:
                    app.toastMode = -1;
                    break;

                case 1:
                    app.toastMode = 1;
                    break;

                case 2:
                    app.toastMode = 0;
                    break;
            }

            // Logging and the interval are written only in PIN mode, where their spinners are active.
            if (pinEnabled) {
                switch (loggingSpinner.getSelectedPosition()) {
                    case 0:
                        app.logging = -1;
                        break;

                    case 1:
                        app.logging = 2;
                        break;

                    case 2:
                        app.logging = 1;
                        break;

                    case 3:
                        app.logging = 0;
                        break;
                }

                if (expireSpinner.getSelectedPosition() == 0) {
                    app.expireInterval = -1;
                } else {
                    // Position p stores EXPIRE_INTERVALS[p - 1], so position 3 stores
                    // EXPIRE_INTERVALS[2], while position 0 stores -1.
                    app.expireInterval = Constants.EXPIRE_INTERVALS[expireSpinner.getSelectedPosition() - 1];
                }
            }

            app.update();
            settings.save(activity);

            // The buttons stay disabled until another selection changes something.
            setButtonsEnabled(false);        
        }

        public void forget() {
            // Removes this app's stored entry and writes the settings straight away.
            app.remove();
            settings.save(activity);
        }

        public void clearListeners() {
            // Detaching the listeners stops later selection changes from enabling buttons or opening
            // PIN and expiry dialogs.
            modeSpinner.setItemSelectedListener(null);
            notificationSpinner.setItemSelectedListener(null);
            loggingSpinner.setItemSelectedListener(null);
            expireSpinner.setItemSelectedListener(null);
        }
    }
}
