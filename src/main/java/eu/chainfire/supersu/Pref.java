/*
 * Static helpers that each create one preference, apply its title, summary and enabled state,
 * attach it to the given category or screen, and return it for further setup. Resource ids for
 * title, summary and dialog title are applied only when greater than zero, so passing 0 leaves
 * them unset.
 */
package eu.chainfire.supersu;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class Pref {
    /**
     * Same as the full overload with the checkbox enabled.
     */
    public static CheckBoxPreference addCheckBox(Context c, PreferenceCategory cx, int title, int summary,
                                                 String key, Object deflt) {
        return addCheckBox(c, cx, title, summary, key, deflt, true);
    }

    public static CheckBoxPreference addCheckBox(Context c, PreferenceCategory cx, int title, int summary,
                                                 String key, Object deflt, boolean enabled) {
        CheckBoxPreference p = new CheckBoxPreference(c);
        if (title > 0) p.setTitle(title);
        if (summary > 0) p.setSummary(summary);
        p.setEnabled(enabled);
        p.setKey(key);
        // Used when no value is yet stored under key.
        p.setDefaultValue(deflt);
        cx.addPreference(p);
        return p;
    }

    public static ListPreference addListPreference(Context c, PreferenceCategory cx, int title, int summary, int dialogTitle,
                                                   String key, Object deflt, CharSequence[] entries, CharSequence[] values,
                                                   boolean enabled) {
        ListPreference p = new ListPreference(c);
        if (title > 0) p.setTitle(title);
        if (summary > 0) p.setSummary(summary);
        p.setEnabled(enabled);
        p.setKey(key);
        p.setDefaultValue(deflt);
        if (dialogTitle > 0) p.setDialogTitle(dialogTitle);
        // Parallel arrays: the label at index i stands for the value at index i, which is what is
        // stored under key.
        p.setEntries(entries);
        p.setEntryValues(values);
        cx.addPreference(p);
        return p;
    }

    /**
     * No key is set, so nothing is persisted; the row acts only through onClick, and a null
     * onClick leaves it without a listener.
     */
    public static Preference addPreference(Context c, PreferenceCategory cx, int title, int summary, boolean enabled,
                                         Preference.OnPreferenceClickListener onClick) {
        Preference p = new Preference(c);
        if (title > 0) p.setTitle(title);
        if (summary > 0) p.setSummary(summary);
        p.setEnabled(enabled);
        if (onClick != null) p.setOnPreferenceClickListener(onClick);
        cx.addPreference(p);
        return p;
    }    

    /**
     * The category is added to the screen before it is returned, so preferences later added to it
     * appear on that screen.
     */
    public static PreferenceCategory addCategory(Context c, PreferenceScreen px, int title) {
        PreferenceCategory cx = new PreferenceCategory(c);
        if (title > 0) cx.setTitle(title);
        px.addPreference(cx);
        return cx; 
    }
}
