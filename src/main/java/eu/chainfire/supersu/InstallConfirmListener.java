/*
 * Confirm handler of the install question dialog: pressing it runs Installer.install with the
 * fragment's activity.
 */
package eu.chainfire.supersu;

import android.content.DialogInterface;

class InstallConfirmListener implements DialogInterface.OnClickListener {
	final SuperSuInstallPreferenceListener owner;
	
	InstallConfirmListener(SuperSuInstallPreferenceListener owner) {
		this.owner = owner;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		new Installer().install(owner.fragment.getActivity());
	}
}
