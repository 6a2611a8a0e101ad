package eu.chainfire.supersu;

import android.view.View;
import android.widget.AdapterView;

/**
 * Selecting any expiry entry ticks remember, because finishPrompt reads the spinner only when
 * remember is set.
 */
class PromptActivity$1 implements AdapterView.OnItemSelectedListener {
    final PromptActivity activity;

    PromptActivity$1(PromptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (activity.rememberCheckBox != null) {
            activity.rememberCheckBox.setChecked(true);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if (activity.rememberCheckBox != null) {
            activity.rememberCheckBox.setChecked(true);
        }
    }
}
