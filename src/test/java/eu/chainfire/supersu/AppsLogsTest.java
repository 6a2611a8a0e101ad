/*
 * Exercises MainActivity's Apps and Logs tabs with Robolectric: the sorted app list and its detail
 * screen, status icons, update broadcasts, log files, the clear-logs menu, action-bar items per
 * tab, and the dual-pane layout. store() writes apps through Settings, and log() creates empty log
 * files whose names hold all the data. loaded() waits for a list adapter to reach an expected
 * count. Detail screens are started for result, and their results are fed back into MainActivity
 * by hand through receiveResult.
 */
package eu.chainfire.supersu;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppsLogsTest {
    /**
     * Cast to the project's Application subclass, which supplies the status icons compared by
     * identity below.
     */
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Run.cleanDevice();
    }

    /**
     * Installs the package with its last dotted segment as label, so "com.example.bravo" is listed
     * as "bravo", all with uid 10080. A new Settings is loaded on each call, so calls add up
     * instead of overwriting one another.
     */
    private void store(String name, int policy, long expireTime) {
        Run.install(name, name.substring(name.lastIndexOf('.') + 1), 10080);
        Settings settings = new Settings(app);
        settings.getApp(name).policy = policy;
        settings.getApp(name).expireTime = expireTime;
        settings.getApp(name).update();
        settings.save(app);
    }

    /**
     * The name is L, 10-digit seconds, 4-digit sequence, status and package. For example, seconds
     * 42 and sequence 1 give "L00000000420001.GRANTED.com.example.first". mkdirs covers a log
     * directory that does not exist yet.
     */
    private File log(long seconds, int sequence, String status, String name) throws Exception {
        File dir = new File(Constants.getLogPath(app));
        dir.mkdirs();
        File f = new File(dir, String.format("L%010d%04d.%s.%s", seconds, sequence, status, name));
        f.createNewFile();
        return f;
    }

    private static ListAdapter loaded(android.support.v4.app.ListFragment fragment, int count) {
        // The null check comes first because the fragment has no adapter until its load completes.
        Run.until(() -> (fragment.getListAdapter() != null) && (fragment.getListAdapter().getCount() == count));
        return fragment.getListAdapter();
    }

    private void selectTab(MainActivity main, int tab) {
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(tab));
        Run.until(() -> true);
    }

    @Test
    public void appsListDetailSaveAndForget() {
        // bravo is stored before alpha but listed second, so the list is sorted by label and not
        // by storage order.
        store("com.example.bravo", 2, 0);
        store("com.example.alpha", 0, 0);
        MainActivity main = Run.main();
        loaded(main.appsFragment, 2);
        View row = main.appsFragment.getListAdapter().getView(0, null, main.appsFragment.getListView());
        assertEquals("alpha", ((TextView) row.findViewById(R.id.text)).getText().toString());

        main.appsFragment.getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The request code must match what MainActivity expects, or the result would not be
        // applied to the list.
        assertEquals(4352, request.requestCode);
        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, request.intent).setup().get();
        Spinner access = (Spinner) detail.findViewById(R.id.appdetail_access);
        // Spinner positions are not policy codes: alpha's stored policy 0 shows as position 2, and
        // choosing position 1 stores policy 1.
        assertEquals(2, access.getSelectedItemPosition());
        access.setSelection(1);
        detail.findViewById(R.id.appdetail_apply).performClick();
        // receiveResult delivers the detail screen's result; both the list's item and a fresh
        // Settings must show the new policy.
        shadowOf(main).receiveResult(request.intent, shadowOf(detail).getResultCode(), null);
        assertEquals(1, ((Settings.App) main.appsFragment.getListAdapter().getItem(0)).policy);
        assertEquals(1, new Settings(app).getApp("com.example.alpha").policy);

        // Row 1 is bravo; forgetting it shrinks the list to one row, and a reloaded entry reads
        // back as new.
        main.appsFragment.getListView().performItemClick(null, 1, 1);
        request = shadowOf(main).getNextStartedActivityForResult();
        detail = Robolectric.buildActivity(AppDetailActivity.class, request.intent).setup().get();
        detail.findViewById(R.id.appdetail_forget).performClick();
        shadowOf(main).receiveResult(request.intent, shadowOf(detail).getResultCode(), null);
        loaded(main.appsFragment, 1);
        assertTrue(new Settings(app).getApp("com.example.bravo").isNew);
    }

    @Test
    public void statusIconFollowsPolicyAndTimedChoice() {
        store("com.example.p2", 2, 0);
        store("com.example.p1", 1, 0);
        // expireTime 60 makes update() set a non-zero until, which is what switches the icon to a
        // badge.
        store("com.example.p1timed", 1, 60);
        store("com.example.p0", 0, 0);
        store("com.example.p0timed", 0, 60);
        MainActivity main = Run.main();
        ListAdapter adapter = loaded(main.appsFragment, 5);
        for (int i = 0; i < 5; i++) {
            Settings.App a = (Settings.App) adapter.getItem(i);
            Object icon = ((ImageView) adapter.getView(i, null, main.appsFragment.getListView()).findViewById(R.id.status_icon)).getDrawable();
            // Policy 2 gives the disabled icon. Policy 1 gives the ok icon, or the ok badge while
            // a timed choice is running, and policy 0 does the same with error. assertSame needs
            // the Application to return the same drawable instances each time.
            Object expected = (a.policy == 2) ? app.getDisabledIcon() : (a.policy == 1)
                    ? ((a.until == 0) ? app.getOkIcon() : app.getOkBadge())
                    : ((a.until == 0) ? app.getErrorIcon() : app.getErrorBadge());
            assertSame(a.packageName, expected, icon);
        }
    }

    /**
     * With the Apps tab visible, an update broadcast with flag 1 reloads the list from 0 rows to
     * 1. Once the Logs tab is selected, the same broadcast only sets pendingAppsRefresh.
     */
    @Test
    public void updateBroadcastRefreshesVisibleTabOrMarksTheOther() {
        MainActivity main = Run.main();
        loaded(main.appsFragment, 0);
        store("com.example.late", 1, 0);
        MainActivity.sendUpdateBroadcast(main, 1, null);
        loaded(main.appsFragment, 1);
        selectTab(main, 1);
        MainActivity.sendUpdateBroadcast(main, 1, null);
        Run.until(() -> main.pendingAppsRefresh);
    }

    @Test
    public void logsNewestFirstExpiredDeletedAndDetail() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Both fresh logs share a second, so sequence 2 decides that "second" is newest and sorts
        // to row 0.
        log(now, 1, "GRANTED", "com.example.first");
        log(now, 2, "DENIED", "com.example.second");
        // Four days old, this file is deleted while the list loads, so only two rows appear.
        File old = log(now - 4 * 86400, 1, "GRANTED", "com.example.old");
        MainActivity main = Run.main();
        selectTab(main, 1);
        ListAdapter adapter = loaded(main.logsFragment, 2);
        assertEquals("com.example.second", ((Logs.Log) adapter.getItem(0)).packageName);
        assertFalse(old.exists());

        main.logsFragment.getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        LogDetailActivity detail = Robolectric.buildActivity(LogDetailActivity.class, request.intent).setup().get();
        String text = ((TextView) detail.findViewById(R.id.log_detail)).getText().toString();
        assertTrue(text.contains("com.example.second"));
        // The detail text shows the status as the localized "denied" string, not the raw DENIED
        // from the file name.
        assertTrue(text.contains(app.getString(R.string.denied)));
    }

    @Test
    public void clearLogsMenuRemovesThem() throws Exception {
        File f = log(System.currentTimeMillis() / 1000, 1, "GRANTED", "com.example.cleared");
        MainActivity main = Run.main();
        selectTab(main, 1);
        loaded(main.logsFragment, 1);
        // the logs tab's first menu item, "Clear logs" (the items carry no ids)
        main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 0, 0);
        // Clearing asks for confirmation first; the positive button deletes the files and the list
        // reloads empty.
        Run.dialog(R.string.clear_logsneed_confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loaded(main.logsFragment, 0);
        assertFalse(f.exists());
    }

    /** The action bar's shown items after a tab change, once the posted menu invalidation ran. */
    private List<View> shownItems(MainActivity main, int tab) {
        selectTab(main, tab);
        // Advancing the main looper one second of fake time also runs posts that are delayed, not
        // just pending ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<View> items = new ArrayList<View>();
        collect(main.getWindow().getDecorView(), items);
        return items;
    }

    /**
     * A depth-first walk that skips hidden subtrees. Items are matched by simple class name
     * because the action-bar item class is not referenced directly, and a matched item is not
     * searched further.
     */
    private static void collect(View view, List<View> items) {
        if (!view.isShown()) return;
        if (view.getClass().getSimpleName().equals("ActionMenuItemView")) items.add(view);
        else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), items);
    }

    private static String titles(List<View> items) {
        StringBuilder titles = new StringBuilder();
        // Each content description is followed by ';', so two items give "Clear logs;Refresh;" and
        // none give "".
        for (View item : items) titles.append(item.getContentDescription()).append(';');
        return titles.toString();
    }

    @Test
    public void actionBarItemsFollowTabsAfterSettingsVisit() {
        MainActivity main = Run.main();
        assertEquals("Clear logs;Refresh;", titles(shownItems(main, 1)));
        assertEquals("", titles(shownItems(main, 2)));
        List<View> logs = shownItems(main, 1);
        assertEquals("Clear logs;Refresh;", titles(logs));
        logs.get(0).performClick();
        Run.dialog(R.string.clear_logsneed_confirm).dismiss();
        assertEquals("Refresh;", titles(shownItems(main, 0)));
    }

    @Test
    public void turningToDualPaneWithARowSelectedGivesWorkingControls() {
        store("com.example.turned", 1, 0);
        MainActivity main = Run.main();
        loaded(main.appsFragment, 1);
        // A row must already be selected before the layout turns dual-pane, which is the case
        // under test.
        Run.until(() -> main.appsFragment.getSelectedPosition() == 0);
        RuntimeEnvironment.setQualifiers("xlarge-land");
        // The new qualifiers only take effect on the activity once onConfigurationChanged is
        // called by hand.
        main.onConfigurationChanged(main.getResources().getConfiguration());
        assertTrue(main.largeLayout);
        Run.until(() -> main.findViewById(R.id.apps_policy).isShown());
        ((Spinner) main.findViewById(R.id.appdetail_access)).setSelection(2);
        shown(main, R.id.apps_policy_save, R.id.apps_policy_save2).performClick();
        assertEquals(0, new Settings(app).getApp("com.example.turned").policy);
    }

    /** The one of these views that the screen shows. */
    private static View shown(MainActivity main, int... ids) {
        // When more than one id is visible, the first one listed wins.
        for (int id : ids) if (main.findViewById(id).isShown()) return main.findViewById(id);
        throw new AssertionError("none shown");
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void dualPaneShowsDetailsBesideTheLists() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        store("com.example.dual", 1, 0);
        log(now, 1, "GRANTED", "com.example.dual");
        // The DENIED log is 60 seconds older, so it sorts after the GRANTED one.
        log(now - 60, 1, "DENIED", "com.example.dual");
        MainActivity main = Run.main();
        assertTrue(main.largeLayout);
        loaded(main.appsFragment, 1);
        main.appsFragment.getListView().performItemClick(null, 0, 0);
        Run.until(() -> main.findViewById(R.id.apps_log_list).isShown());
        ((Spinner) main.findViewById(R.id.appdetail_access)).setSelection(2);
        shown(main, R.id.apps_policy_save, R.id.apps_policy_save2).performClick();
        assertEquals(0, new Settings(app).getApp("com.example.dual").policy);
        // Forgetting from the pane empties the app list, but the app's logs stay: the Logs tab
        // below still has 2 rows.
        shown(main, R.id.apps_forget_button, R.id.apps_forget_button2).performClick();
        loaded(main.appsFragment, 0);
        assertTrue(new Settings(app).getApp("com.example.dual").isNew);

        selectTab(main, 1);
        loaded(main.logsFragment, 2);
        main.logsFragment.getListView().performItemClick(null, 0, 0);
        Run.until(() -> main.findViewById(R.id.log_detail).isShown());
        TextView detail = (TextView) main.findViewById(R.id.log_detail);
        assertTrue(detail.getText().toString().contains(app.getString(R.string.granted)));
        // Previous and next controls must share one visibility state.
        assertEquals(main.findViewById(R.id.log_prev_normal).getVisibility(), main.findViewById(R.id.log_next_normal).getVisibility());
        shown(main, R.id.logs_next, R.id.logs_next2).performClick();
        // Next moves from row 0 (newest, granted) to row 1, and the detail pane follows to the
        // denied entry.
        assertEquals(1, main.logsFragment.getCurrentPosition());
        assertTrue(detail.getText().toString().contains(app.getString(R.string.denied)));
    }
}
