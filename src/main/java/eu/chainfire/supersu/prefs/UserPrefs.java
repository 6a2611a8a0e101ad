/*
 * Wraps one named SharedPreferences file for storing and reading int values by key.
 */
package eu.chainfire.supersu.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class UserPrefs {

    public final String prefsName = "user_info";
    private SharedPreferences prefs;

    public UserPrefs(Context context) {
        // The file is readable only by this app.
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public void saveInt(String key, int value) {
        Editor editor = prefs.edit();
        editor.putInt(key, value);
        // commit writes synchronously, so the caller waits until the value is stored.
        editor.commit();
    }

    public int loadInt(String key, int defaultRes) {
        // If the key is absent, the given default is returned.
        return prefs.getInt(key, defaultRes);
    }
}
