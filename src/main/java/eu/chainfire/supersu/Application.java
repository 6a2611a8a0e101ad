/*
 * Resolves the app's visual theme from settings and SDK level, maps it to framework dialog themes
 * and status colors, builds tinted status icons, and applies a user-chosen locale. resolveTheme
 * fills themeId lazily, and the theme queries call it first, so the result stays cached until
 * clearCaches sets it back to 0. Icons and the action bar color are cached in fields that
 * clearCaches also empties. The chosen Locale is kept in locale until resetLocale.
 * onConfigurationChanged reapplies it through the static handler when the system configuration
 * drifts away from it.
 */
package eu.chainfire.supersu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.Locale;

public class Application extends android.app.Application {
    /**
     * Shared static handler; onConfigurationChanged posts the locale reapplication here so it runs
     * after the configuration callback has returned.
     */
    public static Handler handler = new Handler();
    /**
     * Stays null while the system locale is used; once set, applyLocale returns early until
     * resetLocale clears it.
     */
    private Locale locale = null;
    /**
     * 0 marks the theme as unresolved; any real style id is non-zero.
     */
    private int themeId = 0;
    private Drawable okIcon = null;
    private Drawable errorIcon = null;
    private Drawable disabledIcon = null;
    private Drawable okBadge = null;
    private Drawable errorBadge = null;
    private int actionBarColor = 0;

    /**
     * Only reached through getOkColor when tinting is off: the darker green goes with light themes
     * and the brighter green with dark ones.
     */
    private int getGreenColor() {
        return isLightTheme() ? Color.rgb(102, 153, 0) : Color.rgb(153, 204, 0);
    }

    private int getRedColor() {
        return isLightTheme() ? Color.rgb(204, 0, 0) : Color.rgb(255, 68, 68);
    }

    private boolean isLegacyTinting() {
        return (!shouldTintDrawables());
    }

    /**
     * Priority order: the device-default override wins, then the ignore-theme setting, then the
     * stored "theme" preference.
     */
    private void resolveTheme() {
        if (themeId == 0) {
            if (Settings.useDeviceDefaultTheme(this)) {
                themeId = R.style.AppThemeDefault;
            } else if (Settings.ignoreThemeSetting(this)) {
                themeId = R.style.AppThemeDark;
                // On SDK 20 and up the ignore-theme path yields the material light theme with a
                // dark bar; below that it stays dark.
                if (android.os.Build.VERSION.SDK_INT >= 20) themeId = R.style.AppThemeMaterialLightDarkBar;
            } else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // Baseline by SDK: below 14 dark, 14 to 19 device-default light, 20 and up
                // material light with a dark bar. The preference below only overrides it. An
                // unknown value, or one needing a newer SDK, keeps the baseline; for example
                // "material_dark" on SDK 19 stays AppThemeDefaultLight.
                themeId = R.style.AppThemeDark;

                if (android.os.Build.VERSION.SDK_INT >= 14) themeId = R.style.AppThemeDefaultLight;
                if (android.os.Build.VERSION.SDK_INT >= 20) themeId = R.style.AppThemeMaterialLightDarkBar;

                // A failure reading or comparing the preference leaves the baseline theme in
                // place.
                try {
                    String theme = prefs.getString("theme", Settings.DEFAULT_THEME);
                    if (theme.equals("dark")) {
                        themeId = R.style.AppThemeDark;
                    } else if (theme.equals("light")) {
                        themeId = R.style.AppThemeLight;
                    } else if (theme.equals("light_darkbar")) {
                        themeId = R.style.AppThemeLightDarkBar;
                    } else if (theme.equals("material_dark") && android.os.Build.VERSION.SDK_INT >= 20) {
                        themeId = R.style.AppThemeMaterialDark;
                    } else if (theme.equals("material_light") && android.os.Build.VERSION.SDK_INT >= 20) {
                        themeId = R.style.AppThemeMaterialLight;
                    } else if (theme.equals("material_light_darkbar") && android.os.Build.VERSION.SDK_INT >= 20) {
                        themeId = R.style.AppThemeMaterialLightDarkBar;
                    } else if (theme.equals("devicedefault") && android.os.Build.VERSION.SDK_INT >= 14) {
                        themeId = R.style.AppThemeDefault;
                    } else if (theme.equals("devicedefault_light") && android.os.Build.VERSION.SDK_INT >= 14) {
                        themeId = R.style.AppThemeDefaultLight;
                    } else if (theme.equals("devicedefault_light_darkbar") && android.os.Build.VERSION.SDK_INT >= 14) {
                        themeId = R.style.AppThemeDefaultLightDarkBar;
                    }
                } catch (Exception ee) {
                }
            }
        }
    }

    final void applyLocale() {
        try {
            // Repeated calls do nothing once a locale has been chosen; resetLocale must run first
            // to re-read the preference.
            if (locale != null) return;

            android.content.res.Configuration config = getBaseContext().getResources().getConfiguration();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String l = prefs.getString("locale", "");

            // Only the configuration's language is compared with the full stored value, with
            // hyphens folded to underscores. "en" against a system "en" is left alone, but "en_US"
            // against a system "en" is applied.
            if ("".equals(l) ||
                    (config.locale.getLanguage().replace('-', '_').equals(l.replace('-', '_')))) {
                // system locale
            } else {
                if (l.contains("_")) {
                    // Splits at the first underscore: "pt_BR" becomes language "pt" and country
                    // "BR".
                    locale = new Locale(l.substring(0, l.indexOf("_")), l.substring(l.indexOf("_") + 1));
                } else {
                    locale = new Locale(l);
                }

                // Pushes the new locale into the JVM default and the base context's resources only
                // when the default differs, so an already-applied locale causes no configuration
                // update.
                if ((locale != null) && !Locale.getDefault().equals(locale)) {
                    Locale.setDefault(locale);
                    config.locale = locale;
                    getBaseContext().getResources().updateConfiguration(config,
                            getBaseContext().getResources().getDisplayMetrics());
                }
            }
        } catch (Exception ee) {
        }
    }

    public int getThemeId() {
        resolveTheme();
        return themeId;
    }

    /**
     * With tinting off, the original full-color resource is returned unchanged. Otherwise the
     * monochrome resource is mutated so that its color filter does not leak into other drawables
     * sharing the same state. MULTIPLY then scales each channel by the given color.
     */
    public Drawable getTintedDrawable(int resIdOrig, int resIdMono, int color) {
        if (!shouldTintDrawables()) return getResources().getDrawable(resIdOrig);
        Drawable d = getResources().getDrawable(resIdMono).mutate();
        d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        return d;
    }

    @SuppressLint("InlinedApi")
    public int getFrameworkTheme() {
        // Below SDK 11 this returns 0. Every theme resolveTheme can produce has a case, but the
        // material light dark-bar theme maps to the app's own prompt style rather than a framework
        // one.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            resolveTheme();
            switch (themeId) {
                case R.style.AppThemeDefault:
                    return android.R.style.Theme_DeviceDefault_Dialog;
                case R.style.AppThemeDefaultLight:
                case R.style.AppThemeDefaultLightDarkBar:
                    return android.R.style.Theme_DeviceDefault_Light_Dialog;
                case R.style.AppThemeMaterialDark:
                    return android.R.style.Theme_Material_Dialog;
                case R.style.AppThemeMaterialLight:
                    return android.R.style.Theme_Material_Light_Dialog;
                case R.style.AppThemeMaterialLightDarkBar:
                    return R.style.PromptThemeMaterialLightDarkBar;
                case R.style.AppThemeDark:
                    return android.R.style.Theme_Holo_Dialog;
                case R.style.AppThemeLight:
                case R.style.AppThemeLightDarkBar:
                    return android.R.style.Theme_Holo_Light_Dialog;
            }
        }
        return 0; // not supported
    }

    // dialog theme matching the current app theme
    @SuppressLint("InlinedApi")
    public int getThemeType() {
        // Below SDK 11 the traditional dialog theme is returned. Callers receive either an
        // AlertDialog theme constant or, for the material light dark-bar theme, an app style
        // resource id.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            resolveTheme();
            switch (themeId) {
                case R.style.AppThemeDefault:
                case R.style.AppThemeMaterialDark:
                    return AlertDialog.THEME_DEVICE_DEFAULT_DARK;
                case R.style.AppThemeDefaultLight:
                case R.style.AppThemeDefaultLightDarkBar:
                case R.style.AppThemeMaterialLight:
                    return AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
                case R.style.AppThemeMaterialLightDarkBar:
                    return R.style.DialogThemeMaterialLightDarkBar;
                case R.style.AppThemeDark:
                    return AlertDialog.THEME_HOLO_DARK;
                case R.style.AppThemeLight:
                case R.style.AppThemeLightDarkBar:
                    return AlertDialog.THEME_HOLO_LIGHT;
            }
        }
        return AlertDialog.THEME_TRADITIONAL;
    }

    public boolean isLightTheme() {
        resolveTheme();
        return ((themeId == R.style.AppThemeLight) ||
                (themeId == R.style.AppThemeLightDarkBar) ||
                (themeId == R.style.AppThemeMaterialLight) ||
                (themeId == R.style.AppThemeMaterialLightDarkBar) ||
                (themeId == R.style.AppThemeDefaultLight) ||
                (themeId == R.style.AppThemeDefaultLightDarkBar)
        );
    }

    public boolean isDarkTheme() {
        resolveTheme();
        // True only for the dark theme and the two non-material, non-device-default light themes;
        // shouldTintDrawables relies on this set.
        return ((themeId == R.style.AppThemeDark) ||
                (themeId == R.style.AppThemeLight) ||
                (themeId == R.style.AppThemeLightDarkBar)
        );
    }

    public boolean isLightBar() {
        resolveTheme();
        // Light themes whose action bar is also light, as opposed to the dark-bar variants.
        return ((themeId == R.style.AppThemeLight) ||
                (themeId == R.style.AppThemeMaterialLight) ||
                (themeId == R.style.AppThemeDefaultLight)
        );
    }

    public boolean shouldTintDrawables() {
        // Tinting needs SDK 20 or later and a theme outside the isDarkTheme set; for example,
        // AppThemeLight on SDK 21 is not tinted.
        return (android.os.Build.VERSION.SDK_INT >= 20) && !isDarkTheme();
    }

    public int getOkColor() {
        // Without tinting, the theme-dependent green is used; with tinting, a fixed RGB value is
        // used regardless of theme.
        if (isLegacyTinting()) return getGreenColor();
        else return Color.rgb(0x00, 0x96, 0x88);
    }

    public int getErrorColor() {
        if (isLegacyTinting()) return getRedColor();
        else return Color.rgb(0xe5, 0x1c, 0x23);
    }

    public int getDisabledColor() {
        return Color.rgb(158, 158, 158);
    }

    public Drawable getOkIcon() {
        // The color is read only when the icon is first built, so a theme change shows up only
        // after clearCaches.
        if (okIcon == null) okIcon = getTintedDrawable(R.drawable.checkmark, R.drawable.checkmark_mono, getOkColor());
        return okIcon;
    }

    public Drawable getErrorIcon() {
        // The tinted path reuses the checkmark monochrome shape; only the untinted path uses the
        // cancel resource.
        if (errorIcon == null) errorIcon = getTintedDrawable(R.drawable.cancel, R.drawable.checkmark_mono, getErrorColor());
        return errorIcon;
    }

    public Drawable getDisabledIcon() {
        if (disabledIcon == null) disabledIcon = getTintedDrawable(R.drawable.blank, R.drawable.checkmark_mono, getDisabledColor());
        return disabledIcon;
    }

    public Drawable getOkBadge() {
        if (okBadge == null) okBadge = getTintedDrawable(R.drawable.badge, R.drawable.checkmark_mono_badge, getOkColor());
        return okBadge;
    }

    public Drawable getErrorBadge() {
        if (errorBadge == null) errorBadge = getTintedDrawable(R.drawable.cancelbadge, R.drawable.checkmark_mono_badge, getErrorColor());
        return errorBadge;
    }

    @Override
    public void onConfigurationChanged(final android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // reapply the Locale if required
        try {
            if (locale != null) {
                if (!newConfig.locale.equals(locale) || !Locale.getDefault().equals(locale)) {
                    // resetLocale must run before applyLocale, otherwise the non-null locale makes
                    // applyLocale return immediately.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            resetLocale();
                            applyLocale();
                        }
                    });
                }
            }
        } catch (Exception ee) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Class.forName loads and statically initializes that class here, during application
            // creation; a missing class is ignored.
            Class.forName("eu.chainfire.supersu.AsyncTask");
        } catch (ClassNotFoundException e) {
        }

        // The theme is resolved before the locale is applied, so both are ready before any
        // activity asks for them.
        resolveTheme();
        applyLocale();
    }

    public int getActionBarColor() {
        if (actionBarColor == 0) {
            // The cache treats 0 as "not yet read", so a resolved color of 0 is looked up again on
            // every call. getThemeId resolves the theme first when clearCaches has reset it.
            TypedArray typedArray = getTheme().obtainStyledAttributes(getThemeId(), new int[] { R.attr.appActionBarColor });
            if (typedArray != null) {
                if (typedArray.length() > 0) {
                    Drawable drawable = typedArray.getDrawable(0);
                    if (drawable != null && drawable instanceof ColorDrawable) {
                        actionBarColor = ((ColorDrawable) drawable).getColor();
                    }
                    // The array is recycled only when it has entries; a zero-length array is left
                    // unrecycled.
                    typedArray.recycle();
                }
            }
        }

        return actionBarColor;
    }

    /**
     * The locale is not cleared here; that is resetLocale's job.
     */
    public void clearCaches() {
        themeId = 0;
        okIcon = null;
        errorIcon = null;
        disabledIcon = null;
        okBadge = null;
        errorBadge = null;
        actionBarColor = 0;
    }

    public void resetLocale() {
        locale = null;
    }

    public int getVersionCode() {
        // Stays 0 if the package manager is missing or the lookup throws.
        int versionCode = 0;

        PackageManager pm = getPackageManager();
        if (pm != null) {
            try {
                PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                if (pi != null) {
                    versionCode = pi.versionCode;
                }
            } catch (Exception e) {
            }
        }

        return versionCode;
    }
}
