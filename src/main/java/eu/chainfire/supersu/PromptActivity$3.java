package eu.chainfire.supersu;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Delayed auto-deny scheduled by onPause. It acts only if the counter has not moved and no newer
 * prompt started since.
 */
class PromptActivity$3 implements Runnable {
    final int counterAtPause;
    final int instanceCountAtPause;
    final PromptActivity activity;

    PromptActivity$3(PromptActivity activity, int counter, int instanceCount) {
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

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                // Adds the app name to this set at most once. A fresh set is built rather than
                // changing the one read back.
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
