package eu.chainfire.supersu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the su binary in place and installs the one this app ships (its asset "su") into the
 * device's /system.
 */
public class Installer {
    public enum UninstallMode { UNINSTALL_COMPETITORS }

    // the version of the su binary this app ships
    public static final int SU_VERSION = 282;
    private static final String[] COMPETITORS = { "com.noshufou.android.su", "com.koushikdutta.superuser", "com.kingroot.kinguser" };
    private static final String[] KNOX = { "com.sec.knox.seandroid" };

    public int suVersion = -1;
    public int extSuVersion = -1;

    public void detect(Context context) {
        suVersion = SuperUser.probeVersion("su");
        extSuVersion = SuperUser.probeVersion("/system/bin/.ext/.su");
    }

    public boolean isRootAvailable() {
        return (suVersion >= 0) || (extSuVersion >= 0);
    }

    public boolean isInstallRequired() {
        return Math.max(suVersion, extSuVersion) < SU_VERSION;
    }

    // /system is remounted in the global mount namespace
    public String getSuCommand(String execute) {
        return (Build.VERSION.SDK_INT >= 18) ? execute + " --mount-master" : execute;
    }

    public void addMountCommands(boolean writable, List<String> commands) {
        commands.add("mount -o remount," + (writable ? "rw " : "ro ") + Constants.SYSTEM);
    }

    public boolean supportsMountNamespace(Context context) {
        return Build.VERSION.SDK_INT >= 18;
    }

    private String getInstalledSu() {
        return (suVersion >= 0 || extSuVersion < 0) ? "su" : "/system/bin/.ext/.su";
    }

    private static List<String> installedOf(Context context, String[] packages) {
        List<String> found = new ArrayList<String>();
        for (String p : packages) {
            if (Settings.getApplicationInfo(context.getPackageManager(), p) != null) found.add(p);
        }
        return found;
    }

    /**
     * Runs the commands as root on a background task, with a progress dialog and a result dialog
     * when an activity is given, then runs done.
     */
    private void runAsRoot(final Context context, final List<String> commands, final String check, final Runnable done) {
        new AsyncTask<Void, Void, Boolean>() {
            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                if (context instanceof Activity) {
                    progressDialog = Constants.getProgressDialog(context);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.setTitle("SuperSU");
                    progressDialog.setMessage(context.getString(R.string.install_progress));
                    progressDialog.show();
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                detect(context);
                List<String> output = SuperUser.runCommand(getSuCommand(getInstalledSu()), commands);
                return (output != null) && ((check == null) || new File(check).exists());
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (progressDialog == null) {
                    if (done != null) done.run();
                    return;
                }
                progressDialog.dismiss();
                Constants.dialogBuilder(context)
                    .setTitle("SuperSU")
                    .setMessage(success ? R.string.install_success : R.string.install_failed)
                    .setNeutralButton(R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (done != null) done.run();
                        }
                    })
                    .show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private List<String> copyCommands(String source, String target) {
        List<String> commands = new ArrayList<String>();
        commands.add("mkdir -p " + new File(target).getParent());
        commands.add("rm -f " + target);
        commands.add("cat " + source + " > " + target);
        commands.add("chmod 0755 " + target);
        return commands;
    }

    public void install(Activity activity) {
        install(activity, true, false, null);
    }

    /**
     * Copies the shipped su to its system path; the alternative method places it as the .ext su
     * as well.
     */
    public void install(Activity activity, boolean showResult, boolean alternative, Runnable done) {
        String source = Asset.copyAsset(activity, "su");
        List<String> commands = new ArrayList<String>();
        addMountCommands(true, commands);
        commands.addAll(copyCommands(source, Constants.SU_TARGET));
        if (alternative) commands.addAll(copyCommands(source, Constants.SYSTEM + "/bin/.ext/.su"));
        addMountCommands(false, commands);
        runAsRoot(showResult ? activity : activity.getApplicationContext(), commands, Constants.SU_TARGET, done);
    }

    public void installAlternative(Activity activity) {
        install(activity, true, true, null);
    }

    public void reinstall(Activity activity) {
        install(activity, true, false, null);
    }

    public boolean hasCompetitors(Context context) {
        return installedOf(context, COMPETITORS).size() > 0;
    }

    public void uninstall(Context context, UninstallMode mode, Runnable done) {
        List<String> commands = new ArrayList<String>();
        for (String p : installedOf(context, COMPETITORS)) {
            commands.add("pm uninstall " + p);
        }
        runAsRoot(context, commands, null, done);
    }

    public boolean hasKnox(Context context) {
        return installedOf(context, KNOX).size() > 0;
    }

    public void removeKnox(Context context, Runnable done) {
        List<String> commands = new ArrayList<String>();
        for (String p : installedOf(context, KNOX)) {
            commands.add("pm disable " + p);
        }
        runAsRoot(context, commands, null, done);
    }

    // an addon.d script that keeps su across ROM updates
    public void installBackupScript(Context context, Runnable done) {
        List<String> commands = new ArrayList<String>();
        addMountCommands(true, commands);
        commands.add("mkdir -p " + new File(Constants.BACKUP_SCRIPT).getParent());
        commands.add("printf '#!/sbin/sh\\n# backs up and restores su around a ROM update\\ncase \"$1\" in\\n"
                + "  backup) cp /system/xbin/su /tmp/su.bak ;;\\n  restore) cp /tmp/su.bak /system/xbin/su ;;\\nesac\\n' > "
                + Constants.BACKUP_SCRIPT);
        commands.add("chmod 0755 " + Constants.BACKUP_SCRIPT);
        addMountCommands(false, commands);
        runAsRoot(context, commands, Constants.BACKUP_SCRIPT, done);
    }

    public void prepare(Context context) {
        detect(context);
    }

    public void setSurvival(Context context, boolean enabled) {
        List<String> commands = new ArrayList<String>();
        addMountCommands(true, commands);
        commands.add((enabled ? "touch " : "rm -f ") + Constants.SURVIVAL_FILE);
        addMountCommands(false, commands);
        SuperUser.runCommand(getSuCommand(getInstalledSu()), commands);
    }
}
