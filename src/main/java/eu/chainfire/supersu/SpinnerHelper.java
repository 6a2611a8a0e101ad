package eu.chainfire.supersu;

import android.view.View;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/**
 * Wraps the Spinner view given to the constructor.
 */
public class SpinnerHelper {
    private final Spinner spinner;

    public SpinnerHelper(View view) {
        spinner = (Spinner) view;
    }

    public void setAdapter(SpinnerAdapter adapter) {
        spinner.setAdapter(adapter);
    }

    public void setItemSelectedListener(OnItemSelectedListener listener) {
        spinner.setOnItemSelectedListener(listener);
    }

    public void setSelection(int position) {
        spinner.setSelection(position);
    }

    public int getSelectedPosition() {
        return spinner.getSelectedItemPosition();
    }

    public void setEnabled(boolean enabled) {
        spinner.setEnabled(enabled);
    }
}
