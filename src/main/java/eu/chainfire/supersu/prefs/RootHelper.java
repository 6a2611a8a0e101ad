/*
 * Static helpers that open a URL through a view intent and report whether root is available via
 * SuperUser.isAvailable, logging that result at debug level.
 */
package eu.chainfire.supersu.prefs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import eu.chainfire.supersu.SuperUser;

public class RootHelper {

    public static String logTag = "Util";
    public static String howToRootUrl = "http://www.vendor.example/faq/howtoroot/";
    public static String binaryFaqUrl = "http://www.vendor.example/faq/insteadbinaryfile/";

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // If no activity handles the view intent, startActivity throws instead of failing quietly.
        context.startActivity(intent);
    }

    public static boolean isRooted() {
        boolean result = SuperUser.isAvailable();
        Log.d(logTag, "isRooted = " + result);
        return result;
    }

}
