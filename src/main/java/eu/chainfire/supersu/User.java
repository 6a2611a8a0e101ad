/*
 * Static helpers that answer multi-user questions from the API level, the calling process's uid
 * and a default-preference flag.
 */
package eu.chainfire.supersu;

import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.preference.PreferenceManager;

public class User {
    public static boolean supportsMultiUser() {
        return Build.VERSION.SDK_INT >= 17;
    }

    // user 0 is the device owner; each user has a uid range of 100000
    public static boolean isPrimaryUserOnly(Context context) {
        // Example: uid 10057 / 100000 is 0, so this is true, while uid 1010057 gives 10, so it is
        // false.
        return Process.myUid() / 100000 == 0;
    }

    public static boolean isMultiUserEnabled(Context context) {
        // The || short-circuits, so the preference is read only for non-primary users, and the
        // primary user always gets true.
        return isPrimaryUserOnly(context) ||
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean("config_default_enablemultiuser", false);
    }
}
