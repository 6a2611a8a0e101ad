package eu.chainfire.supersu;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs commands through a shell or through su.
 */
public class SuperUser {
    private static final String[] SU_PATHS = { "su", "/system/xbin/su", "/system/bin/su", "/sbin/su" };

    public static void logQuiet(String message) {
        Log.d("SuperSU", message);
    }

    /**
     * Starts the shell (a command line such as "su --mount-master"), writes the commands to it and
     * returns its output lines, or null when it cannot be started.
     */
    public static List<String> runCommand(String shell, String[] commands) {
        try {
            Process process = new ProcessBuilder(shell.split(" ")).redirectError(Redirect.DISCARD).start();
            OutputStream in = process.getOutputStream();
            for (String command : commands) {
                in.write((command + "\n").getBytes("UTF-8"));
            }
            in.write("exit\n".getBytes("UTF-8"));
            in.close();
            List<String> output = new ArrayList<String>();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            String line;
            while ((line = out.readLine()) != null) {
                output.add(line);
            }
            process.waitFor();
            return output;
        } catch (Exception e) {
            return null;
        }
    }

    public static List<String> runCommand(String shell, List<String> commands) {
        return runCommand(shell, commands.toArray(new String[commands.size()]));
    }

    // as root, through the first su that starts
    public static List<String> runSuAnyPath(String[] commands) {
        for (String su : SU_PATHS) {
            List<String> output = runCommand(su, commands);
            if (output != null) return output;
        }
        return null;
    }

    public static List<String> runSuAnyPath(List<String> commands) {
        return runSuAnyPath(commands.toArray(new String[commands.size()]));
    }

    public static List<String> runSuCommand(String command) {
        return runSuAnyPath(new String[] { command });
    }

    public static boolean isAvailable() {
        List<String> output = runSuAnyPath(new String[] { "id" });
        return (output != null) && output.toString().contains("uid=0");
    }

    // the version code printed by "BINARY -V", or -1
    public static int probeVersion(String binary) {
        try {
            Process process = new ProcessBuilder(Arrays.asList(binary, "-V")).redirectError(Redirect.DISCARD).start();
            process.getOutputStream().close();
            String line = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8")).readLine();
            process.waitFor();
            return Integer.parseInt(line.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
