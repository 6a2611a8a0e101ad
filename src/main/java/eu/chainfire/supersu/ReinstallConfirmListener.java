/*
 * Confirm handler of the reinstall warning dialog: pressing it runs Installer.reinstall with the
 * fragment's activity.
 */
package eu.chainfire.supersu;

import android.content.DialogInterface;

class ReinstallConfirmListener implements DialogInterface.OnClickListener {
	final SuperSuInstallPreferenceListener owner;
	
	ReinstallConfirmListener(SuperSuInstallPreferenceListener owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		new Installer().reinstall(owner.fragment.getActivity());
	}
}
