/*
 * Drives the launch path with Robolectric. On first start MainActivity finishes at once and opens
 * GuideActivity. The guide's manual button opens MainActivity again, which then stays open with
 * three action-bar tabs tied to a ViewPager. A second test delivers the LAUNCH action straight to
 * its registered receiver and checks that it starts MainActivity in a new task.
 */
package eu.chainfire.supersu;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void firstStartShowsGuideAndManualOpensTabs() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs the full create/start/resume sequence, so the guide redirect has already
        // happened when get() returns.
        MainActivity first = (MainActivity) Robolectric.buildActivity(Run.target(launch), launch).setup().get();
        // The first start hands over to the guide rather than showing tabs.
        assertTrue(first.isFinishing());
        Intent guide = shadowOf(first).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());

        GuideActivity guideActivity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        guideActivity.findViewById(R.id.manualButton).performClick();
        Intent main = shadowOf(guideActivity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertFalse(activity.isFinishing());
        // Index 0 is Apps and index 2 is Settings, so the Logs tab asserted nowhere by title is
        // index 1.
        assertEquals(3, activity.getSupportActionBar().getTabCount());
        assertEquals("Apps", activity.getSupportActionBar().getTabAt(0).getText());
        assertEquals("Settings", activity.getSupportActionBar().getTabAt(2).getText());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Selecting a tab must move the pager and update currentTab together, and both are checked
        // against index 1.
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, activity.currentTab);
    }

    @Test
    public void launchBroadcastOpensMainActivity() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent("eu.chainfire.supersu.action.LAUNCH");
        // The first receiver matching the action is called directly, so no broadcast queue or
        // looper is involved.
        shadowOf(app).getReceiversForIntent(launch).get(0).onReceive(app, launch);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so the
        // receiver must set it.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
