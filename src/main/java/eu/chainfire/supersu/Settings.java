package eu.chainfire.supersu;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The policy store. Each app su asked about is kept under its package name, or its app name when
 * it has none, in keys of the form config_NAME_FIELD of the default shared preferences. The
 * "default" app holds the settings tab's defaults.
 */
public class Settings {
    public static final String DEFAULT_THEME = "material_light_darkbar";
    public static final String CONFIG_FILE = "supersu.cfg";
    private static final String[] ICONS = { "original", "superandy", "chip", "supersu", "emblem", "material" };
    private static int logSequence = 0;

    private final Context context;
    private final SharedPreferences prefs;
    private final HashMap<String, App> apps = new HashMap<String, App>();

    public class App {
        public String packageName;
        public int policy = 2;
        public long expireTime = 0;
        public long until = 0;
        public String pin = null;
        public int expirePosition = -1;
        public int expireInterval = -1;
        public int timeout = -1;
        public int toastMode = -1;
        public int logging = -1;
        public boolean isNew = true;
        private boolean updated = false;
        private boolean removed = false;

        App(String name) {
            packageName = name;
            refresh();
        }

        private String key(String field) {
            return String.format("config_%s_%s", packageName, field);
        }

        public void refresh() {
            isNew = !prefs.contains(key("access"));
            policy = Constants.parseAccess(prefs.getString(key("access"), "prompt"));
            if (packageName.equals("default")) {
                timeout = Integer.parseInt(prefs.getString(key("wait"), "10"));
                toastMode = prefs.getBoolean(key("notify"), true) ? 1 : 0;
                logging = Constants.parseLog(prefs.getString(key("log"), "access"));
                return;
            }
            expireTime = prefs.getLong(key("expire"), 0);
            until = prefs.getLong(key("until"), 0);
            pin = prefs.getString(key("pin"), null);
            expirePosition = prefs.getInt(key("expireposition"), -1);
            expireInterval = prefs.getInt(key("interval"), -1);
            timeout = prefs.getInt(key("wait"), -1);
            toastMode = prefs.getInt(key("notify"), -1);
            logging = prefs.getInt(key("log"), -1);
            // a timed choice that has run out asks again
            if ((until != 0) && (until < System.currentTimeMillis())) {
                policy = 2;
                until = 0;
            }
        }

        public void update() {
            until = (expireTime > 0) ? System.currentTimeMillis() + expireTime * 1000L : 0;
            updated = true;
        }

        public void save() {
            if (packageName.equals("default")) {
                // the form that refresh and the settings tab read: text, a boolean and text
                prefs.edit()
                    .putString(key("access"), new String[] { "deny", "grant", "prompt" }[policy])
                    .putString(key("wait"), String.valueOf(timeout))
                    .putBoolean(key("notify"), toastMode != 0)
                    .putString(key("log"), new String[] { "none", "access", "content" }[logging])
                    .commit();
                updated = false;
                return;
            }
            prefs.edit()
                .putString(key("access"), new String[] { "deny", "grant", "prompt" }[policy])
                .putLong(key("expire"), expireTime)
                .putLong(key("until"), until)
                .putString(key("pin"), pin)
                .putInt(key("expireposition"), expirePosition)
                .putInt(key("interval"), expireInterval)
                .putInt(key("wait"), timeout)
                .putInt(key("notify"), toastMode)
                .putInt(key("log"), logging)
                .commit();
            updated = false;
        }

        public boolean isSaved() {
            return prefs.contains(key("access"));
        }

        public void remove() {
            removed = true;
        }

        public boolean isRemoved() {
            return removed;
        }

        private void forget() {
            SharedPreferences.Editor editor = prefs.edit();
            for (String field : new String[] { "access", "expire", "until", "pin", "expireposition", "interval", "wait", "notify", "log" }) {
                editor.remove(key(field));
            }
            editor.commit();
        }

        public void handleNew() {
            policy = getDefaultApp().policy;
            isNew = false;
            update();
        }

        public Drawable getIcon() {
            PackageManager pm = context.getPackageManager();
            try {
                return pm.getApplicationIcon(packageName);
            } catch (Exception e) {
                return pm.getDefaultActivityIcon();
            }
        }

        public String getLabel() {
            return Settings.getLabel(context.getPackageManager(), packageName);
        }

        // su waits for a file named after the request code that holds the answer
        public void respond(Context context, int code, int allow) {
            try {
                FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), String.valueOf(code)));
                try {
                    out.write(String.valueOf(allow).getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void addLog(Context context, int code, int policy) {
            int log = (logging == -1) ? getDefaultApp().logging : logging;
            if (log == 0) return;
            File dir = new File(Constants.getLogPath(context));
            dir.mkdirs();
            String name = String.format(Locale.ENGLISH, "L%010d%04d.%s.%s", System.currentTimeMillis() / 1000L,
                    (logSequence++) % 10000, (policy == 1) ? "GRANTED" : "DENIED", packageName);
            try {
                new File(dir, name).createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Settings(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public App getApp(String name) {
        App app = apps.get(name);
        if (app == null) {
            app = new App(name);
            apps.put(name, app);
        }
        return app;
    }

    public App getDefaultApp() {
        return getApp("default");
    }

    public App[] getApps(boolean sorted) {
        ArrayList<App> list = new ArrayList<App>();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("config_") && key.endsWith("_access")) {
                String name = key.substring(7, key.length() - 7);
                if (!name.equals("default")) list.add(getApp(name));
            }
        }
        if (sorted) {
            Collections.sort(list, new Comparator<App>() {
                @Override
                public int compare(App a, App b) {
                    return a.getLabel().compareToIgnoreCase(b.getLabel());
                }
            });
        }
        return list.toArray(new App[list.size()]);
    }

    public void save(Context context) {
        for (App app : apps.values()) {
            if (app.removed) app.forget();
            else if (app.updated) app.save();
        }
        apply(context);
    }

    // writes what the su binary reads: the superuser switch and every config_ value
    public void apply(Context context) {
        try {
            StringBuilder config = new StringBuilder();
            for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(prefs.getAll()).entrySet()) {
                if (entry.getKey().equals("superuser") || entry.getKey().startsWith("config_")) {
                    config.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
                }
            }
            FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), CONFIG_FILE));
            try {
                out.write(config.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleUidMismatch(Context context) {
        prefs.edit().putInt("uid_mismatch_count", prefs.getInt("uid_mismatch_count", 0) + 1).commit();
        MainActivity.sendUpdateBroadcast(context, 1, null);
    }

    public static boolean isPinEnabled(Context context) {
        return new File(Constants.PIN_FILE).length() > 0;
    }

    public static String encodePin(String pin) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(pin.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format(Locale.ENGLISH, "%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isPro(Context context) {
        return isRealPro(context, false);
    }

    // true only when the paid key package is installed
    public static boolean isRealPro(Context context, boolean recheck) {
        return getApplicationInfo(context.getPackageManager(), "eu.chainfire.supersu.pro") != null;
    }

    public static boolean isSauce(Context context) {
        return isSystemInstalled(context);
    }

    public static boolean isSystemInstalled(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public static boolean isStyleLocked(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("style_locked", false);
    }

    public static boolean useDeviceDefaultTheme(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("devicedefault_theme", false);
    }

    public static boolean ignoreThemeSetting(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ignore_theme", false);
    }

    public static boolean isCyanogenMod() {
        return !android.os.SystemProperties.get("ro.cm.version", "").equals("");
    }

    public static int getIconResource(String icon) {
        switch (Arrays.asList(ICONS).indexOf(icon)) {
            case 0: return R.drawable.bubble_original;
            case 1: return R.drawable.bubble_superandy;
            case 2: return R.drawable.bubble_chip;
            case 3: return R.drawable.bubble_supersu;
            case 4: return R.drawable.bubble_emblem;
            default: return "invisible".equals(icon) ? R.drawable.bubble_invisible : R.drawable.bubble_material;
        }
    }

    // enables the launcher alias of the chosen icon and disables the others
    public static void setIcon(Context context, String icon) {
        PackageManager pm = context.getPackageManager();
        for (String name : ICONS) {
            pm.setComponentEnabledSetting(
                    new ComponentName(context.getPackageName(), "eu.chainfire.supersu.MainActivity-" + name),
                    name.equals(icon) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    public static ApplicationInfo getApplicationInfo(PackageManager pm, String packageName) {
        try {
            return pm.getApplicationInfo(packageName, 0);
        } catch (Exception e) {
            return null;
        }
    }

    // the app's label, or the name itself when no such package is installed
    public static String getLabel(PackageManager pm, String name) {
        ApplicationInfo info = getApplicationInfo(pm, name);
        return (info == null) ? name : pm.getApplicationLabel(info).toString();
    }

    // the package a requested name stands for, or null when none is installed
    public static String resolvePackageName(PackageManager pm, String name) {
        return (getApplicationInfo(pm, name) == null) ? null : name;
    }

    public static boolean shouldWarnSynchronousLogging(Context context, String packageName, String label) {
        return (packageName != null) && !packageName.equals("");
    }
}
