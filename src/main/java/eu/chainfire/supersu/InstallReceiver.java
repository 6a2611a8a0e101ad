/*
 * Turns a package-removed broadcast into a package_removed action for SuperUserIntentService.
 */
package eu.chainfire.supersu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class InstallReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
			String packageName = intent.getDataString();
			if (packageName != null) {
				int colon = packageName.indexOf(":");
				// Keeps the text after the first colon, so package:a.b.c gives a.b.c. With no
				// colon, indexOf is -1 and the whole string is kept.
				packageName = packageName.substring(colon + 1);

				boolean remove = intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false);
				boolean replace = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

				Bundle args = new Bundle();
				args.putString("package_name", packageName);
				// Data is cleared only on a real uninstall, not on an update that replaces the
				// package.
				args.putBoolean("clear_data", remove && !replace);
				SuperUserIntentService.startAction(context, "package_removed", args);
			}
		}
	}
}
