/*
 * Checks what the app shows when no su answers: DetectionActivity eventually makes its result
 * section visible, and MainActivity's start brings up the dialog with R.string.intro_64bit.
 */
package eu.chainfire.supersu;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** Runs with no su on PATH: the device is not rooted. */
@RunWith(RobolectricTestRunner.class)
public class NoSuTest {
    @Test
    public void detectionShowsNotRooted() {
        DetectionActivity detection = Robolectric.buildActivity(DetectionActivity.class).setup().get();
        Run.until(() -> detection.findViewById(R.id.resultSection).getVisibility() == View.VISIBLE);
    }

    @Test
    public void startExplainsThatRootIsMissing() {
        Run.main();
        Run.dialog(R.string.intro_64bit);
    }
}
