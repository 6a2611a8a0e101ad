package eu.chainfire.supersu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Arrays;
import java.util.Locale;

public class Constants {
    // build flags
    public static final boolean xbinMode = false;
    public static final boolean restrictedMode = false;
    public static final boolean altNotRootMessage = false;
    public static final boolean noInstallChoice = false;
    public static final boolean singleInstallMethod = false;

    /**
     * Device paths hang off one root: empty on a phone, the eu.chainfire.supersu.root property
     * where it is set.
     */
    public static final String DEVICE_ROOT = System.getProperty("eu.chainfire.supersu.root", "");
    public static final String SYSTEM = DEVICE_ROOT + "/system";
    public static final String PIN_FILE = SYSTEM + "/etc/.supersu_pin";
    public static final String SURVIVAL_FILE = SYSTEM + "/etc/.installed_su_daemon";
    public static final String SU_TARGET = SYSTEM + "/xbin/su";
    public static final String BACKUP_SCRIPT = SYSTEM + "/addon.d/99-supersu.sh";

    // seconds of each expire_values position; position 0 is the caption
    private static final long[] EXPIRE_TIMES = { 0, 60, 300, 600, 1800, 3600, 86400 };

    // re-authentication intervals in seconds
    public static final int[] EXPIRE_INTERVALS = { 60, 300, 600, 1800, 3600 };

    public interface OnExpireTimeSelected {
        void onSelected(long seconds);
    }

    public static boolean supportsSurvival() {
        return !restrictedMode;
    }

    public static AlertDialog.Builder dialogBuilder(Context context) {
        return new AlertDialog.Builder(context, ((Application) context.getApplicationContext()).getThemeType());
    }

    public static ProgressDialog getProgressDialog(Context context) {
        return new ProgressDialog(context, ((Application) context.getApplicationContext()).getThemeType());
    }

    public static long getExpireTime(int position) {
        return EXPIRE_TIMES[position];
    }

    public static AlertDialog showExpireDialog(Context context, String title, final OnExpireTimeSelected onSelected, final Runnable onCancel) {
        String[] values = context.getResources().getStringArray(R.array.expire_values);
        return dialogBuilder(context)
            .setTitle(title)
            .setItems(Arrays.copyOfRange(values, 1, values.length), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onSelected.onSelected(getExpireTime(which + 1));
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (onCancel != null) onCancel.run();
                }
            })
            .show();
    }

    public static String formatInterval(int seconds) {
        if (seconds < 3600) return String.format(Locale.ENGLISH, "%d min", seconds / 60);
        return String.format(Locale.ENGLISH, "%d h", seconds / 3600);
    }

    public static int parseAccess(String access) {
        if ("deny".equals(access)) return 0;
        if ("grant".equals(access)) return 1;
        if ("prompt".equals(access)) return 2;
        return -1;
    }

    public static int parseLog(String log) {
        if ("none".equals(log)) return 0;
        if ("access".equals(log)) return 1;
        if ("content".equals(log)) return 2;
        return -1;
    }

    // the logs folder beside the files folder, with a trailing slash
    public static String getLogPath(Context context) {
        return context.getFilesDir().getParent() + "/logs/";
    }

    public static String describeUid(int uid) {
        return "uid " + uid;
    }
}
