/*
 * Handles app-level background work, one intent at a time, on IntentService's worker thread.
 * Callers queue work through startAction, which sends an explicit intent carrying the action and
 * any extras. Each intent loads a fresh Settings, so it sees what is stored at that moment.
 * "package_removed" forgets the app's stored entry only when clear_data is set, saves, and
 * broadcasts an update with flag 1. "update_auto" re-applies the stored settings, and any other
 * action is ignored.
 */
package eu.chainfire.supersu;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SuperUserIntentService extends IntentService {
    public SuperUserIntentService() {
        super("SuperUserIntentService");
    }

    public static void startAction(Context context, String action) {
        startAction(context, action, null);
    }

    public static void startAction(Context context, String action, Bundle args) {
        Intent intent = new Intent(context, SuperUserIntentService.class);
        intent.setAction(action);
        // A null bundle adds no extras, so the two-argument overload sends just the action.
        if (args != null) intent.putExtras(args);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Settings settings = new Settings(this);
        if ("package_removed".equals(intent.getAction())) {
            // Without clear_data the removed package's entry is kept, and nothing is saved or
            // broadcast.
            if (intent.getBooleanExtra("clear_data", false)) {
                settings.getApp(intent.getStringExtra("package_name")).remove();
                settings.save(this);
                // The entry is saved before the broadcast so that receivers reloading Settings no
                // longer find it.
                MainActivity.sendUpdateBroadcast(this, 1, null);
            }
        } else if ("update_auto".equals(intent.getAction())) {
            settings.apply(this);
        }
    }
}
