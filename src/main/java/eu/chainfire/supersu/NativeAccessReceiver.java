/*
 * Handles a broadcast that describes one su request, then either queues a prompt or records the
 * outcome. It reads the request from the extras and, through Settings, tries to turn the reported
 * name into a package and label. If the caller's UID disagrees with the package's UID, it only
 * logs the request and stops. When access is 2, a new app or one with policy 2 is queued on
 * PromptQueue; otherwise the stored policy is logged and applied. On the paths that do not return
 * early it may show a toast, skipping repeats through two static fields, and sends an update
 * broadcast.
 */
package eu.chainfire.supersu;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.widget.Toast;

import java.util.Locale;

public class NativeAccessReceiver extends BroadcastReceiver {
	/**
	 * These are shared by every receiver instance in the process: the last toast text and the time
	 * it was shown, used to drop repeats within 30 seconds.
	 */
	private static String lastMessage = "";
	private static long lastMessageTime = 0L;

	private String getStringResource(Context context, int id) {
		return context.getResources().getString(id);
	}

	@SuppressLint("Wakelock")
	@Override
	public void onReceive(final Context context, Intent intent) {
		SuperUser.logQuiet("NativeAccessReceiver::onReceive");
		final Bundle extras = intent.getExtras();
		// Without extras these defaults stand: no package, both UIDs 0, and not_registered text
		// for the name and the command.
		int access = 0;
		String appName = null;
		String appPackage = null;
		int uidFrom = 0;
		int uidTo = 0;
		String command = null;
		int code = 0;
		boolean uidMismatch = false;
		int uidPackage = 0;

		if (extras != null) {
			access = extras.getInt("su_access");
			appName = extras.getString("su_appname");
			uidFrom = extras.getInt("su_fromuid");
			uidTo = extras.getInt("su_touid");
			command = extras.getString("su_cmd");
			code = extras.getInt("su_code");
			uidMismatch = (extras.getInt("su_uid_mismatch") == 1);

			final PackageManager packageManager = context.getPackageManager();

			if (packageManager != null) {
				try {
					// Kept aside because appName may be replaced by a label below.
					final String requestedName = appName;

					// a known package resolves to a different display name
					String label = Settings.getLabel(packageManager, requestedName);
					// A label that differs from the name means the name resolved to a package, so
					// it becomes appPackage; an unknown name leaves appPackage null.
					if (!label.equals(requestedName)) {
						appPackage = requestedName;
						appName = label;
					}

					// get possible UID
					ApplicationInfo info = Settings.getApplicationInfo(packageManager, Settings.resolvePackageName(packageManager, requestedName));
					if (info != null) {
						uidPackage = info.uid;
					}

					// no package
					if ((info == null) && requestedName.contains(".") && !uidMismatch && (uidFrom >= Process.FIRST_APPLICATION_UID)) {
						// appName might be an oldschool shared app
						appName = "app_user_" + String.valueOf(uidFrom);
						// For uidFrom 10057 the name tried is app_user_10057, and again a
						// differing label counts as a match.
						label = Settings.getLabel(packageManager, appName);
						if (!label.equals(appName)) {
							// looks legit, and fits the UID
							appPackage = appName;
							appName = label;
						}
					}
				} catch (Exception e) {
					// keep what was resolved so far
				}
			}
		}

		if (appName == null) {
			appName = getStringResource(context, R.string.not_registered);
		}
		if (command == null) {
			command = getStringResource(context, R.string.not_registered);
		}
		// Only the exact command INTERACTIVE counts as an interactive shell.
		boolean interactive = command.equals("INTERACTIVE");

		Settings settings = new Settings(context);
		// The package is the settings key when known, otherwise the display name or the
		// not_registered text.
		Settings.App app = settings.getApp(appPackage != null ? appPackage : appName);

		// uidFrom 10123 against uidPackage 10123 passes; against 10456 it compares 123 with 456,
		// logs with policy 0 and returns before any toast or broadcast.
		if ((uidFrom >= Process.FIRST_APPLICATION_UID) && (uidPackage > 0) && ((uidFrom % 10000) != (uidPackage % 10000))) {
			SuperUser.logQuiet(String.format(Locale.ENGLISH, "UID mismatch: from[%d] pkg[%d]", uidFrom, uidPackage));
			app.addLog(context, code, 0);
			if (app.isNew) {
				app.save();
			}
			return; // this request is invalid
		}

		// check policy
		if (access == 2) {
			if (interactive) {
				command = getStringResource(context, R.string.shell);
			}

			// A new app is saved before it is queued, so the stored entry exists while the prompt
			// is pending.
			if (app.isNew || (app.policy == 2)) {
				if (app.isNew) {
					app.save();
				}
				if (PromptQueue.enqueue(code, appName, appPackage, uidFrom, uidTo, command)) {
					PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "SuperSU Receiver Wakelock");
					// The timeout releases the wake lock after 10 seconds on its own; it is taken
					// only when enqueue returns true.
					wl.acquire(10000);
				}
				// showNext runs even when enqueue returned false.
				PromptQueue.showNext(context);

				return;
			} else {
				int policy = app.policy;
				app.addLog(context, code, policy);
				// From here access holds the stored policy, so the toast reports granted only for
				// policy 1.
				access = policy;

				if ((uidFrom >= Process.FIRST_APPLICATION_UID) && (uidPackage > 0) && uidMismatch) {
					// the request was flagged with a UID mismatch
					settings.handleUidMismatch(context);
				}
			}
		}

		// Covers access values other than 2, where the app was not saved above.
		if (app.isNew) {
			if (!app.isSaved()) {
				app.save();
			}
		}

		boolean notify = false;
		// toastMode 1 forces a toast, 0 suppresses it, and any other value defers to the default
		// app's toastMode.
		switch (app.toastMode) {
			case 1:
				notify = true;
				break;
			case 0:
				notify = false;
				break;
			default:
				notify = (settings.getDefaultApp().toastMode != 0);
				break;
		}

		if (notify) {
			String message;
			if (appPackage == null) {
				try {
					// Without a package the message also describes the UID; if the localized
					// format throws, an English text with the same arguments is used.
					message = String.format(getStringResource(context, R.string.app_toast_6), appName, Constants.describeUid(uidFrom), getStringResource(context, (access == 1) ? R.string.granted : R.string.denied));
				} catch (Exception e) {
					message = String.format(Locale.ENGLISH, "%s (%s) has been %s superuser permissions", appName, Constants.describeUid(uidFrom), getStringResource(context, (access == 1) ? R.string.granted : R.string.denied));
				}
			} else {
				try {
					message = String.format(getStringResource(context, R.string.app_toast_5), appName, getStringResource(context, (access == 1) ? R.string.granted : R.string.denied));
				} catch (Exception e) {
					message = String.format(Locale.ENGLISH, "%s has been %s superuser permissions", appName, getStringResource(context, (access == 1) ? R.string.granted : R.string.denied));
				}
			}
			final String finalMessage;
			if (interactive) {
				finalMessage = message + " " + getStringResource(context, R.string.shell_executed);
			} else {
				finalMessage = message + ":\n\n" + command;
			}

			// The same text at elapsedRealtime 100000 and again at 120000 is shown once, since
			// 100000 is not below 90000; new text or a gap over 30 seconds shows it.
			if (!finalMessage.equals(lastMessage) || (lastMessageTime < SystemClock.elapsedRealtime() - 30000)) {
				lastMessage = finalMessage;
				lastMessageTime = SystemClock.elapsedRealtime();

				// The toast is posted to the main looper so it is built on the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, finalMessage, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		// notify any provider clients
		MainActivity.sendUpdateBroadcast(context, 2, app.packageName);
	}
}
