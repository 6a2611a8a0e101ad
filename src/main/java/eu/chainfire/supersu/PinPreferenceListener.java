/*
 * Opens the PIN activity for its result, with the PIN_REQUEST_SET request value, when its
 * preference is clicked.
 */
package eu.chainfire.supersu;

import android.preference.Preference;

class PinPreferenceListener implements Preference.OnPreferenceClickListener {
	private final SettingsFragment fragment;
	
	PinPreferenceListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		PINActivity.startPinForResult(fragment.getActivity(), true, MainActivity.PIN_REQUEST_SET, false);
		return false;
	}
}
