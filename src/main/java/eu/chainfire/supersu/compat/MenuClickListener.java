/*
 * Turns a Runnable into an action bar menu item click listener: clicking the item runs the
 * Runnable and reports the click as handled.
 */
package eu.chainfire.supersu.compat;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;

class MenuClickListener implements OnMenuItemClickListener {
    final FragmentActivity activity;    
    final Runnable runnable;

    MenuClickListener(FragmentActivity _activity, Runnable _runnable) {
        activity = _activity;
        runnable = _runnable;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // With no Runnable the click returns false, so it is reported as not consumed.
        if (runnable != null) {
            runnable.run();
            return true;
        } else {
            return false;
        }
    }
}
