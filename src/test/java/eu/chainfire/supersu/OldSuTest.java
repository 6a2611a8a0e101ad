/*
 * Covers an su that answers but is outdated. DetectionActivity shows its error section and stays
 * open, and MainActivity's start offers an install. The install is driven through three dialogs
 * and must leave an executable su at Constants.SU_TARGET.
 */
package eu.chainfire.supersu;

import android.content.DialogInterface;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.*;

/** Runs with SU_STANDIN_VERSION=276: su answers, but older than the version the app ships. */
@RunWith(RobolectricTestRunner.class)
public class OldSuTest {
    @Before
    public void setUp() {
        Run.cleanDevice();
    }

    @Test
    public void detectionShowsTheError() {
        DetectionActivity detection = Robolectric.buildActivity(DetectionActivity.class).setup().get();
        Run.until(() -> detection.findViewById(R.id.errorSection).getVisibility() == View.VISIBLE);
        // An error keeps detection open so the error stays readable.
        assertFalse(detection.isFinishing());
    }

    @Test
    public void startOffersTheInstall() {
        Run.main();
        // The order matters: accept the intro, take the negative install-method choice, then wait
        // for the success dialog.
        Run.dialog(R.string.intro_install).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Run.dialog(R.string.install_method_question).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Run.dialog(R.string.install_success);
        assertTrue(new File(Constants.SU_TARGET).canExecute());
    }
}
