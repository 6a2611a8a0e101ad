/*
 * Handles the install preference by choosing between two confirmation dialogs. If any listed
 * superuser or SuperSU APK path exists under /system/app, the install question is shown and
 * confirming runs Installer.install through InstallConfirmListener. Otherwise the reinstall
 * warning is shown and confirming runs Installer.reinstall through ReinstallConfirmListener.
 */
package eu.chainfire.supersu;

import android.preference.Preference;

class SuperSuInstallPreferenceListener implements Preference.OnPreferenceClickListener
{
	final SettingsFragment fragment;
	
	SuperSuInstallPreferenceListener(SettingsFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// The paths are case variants of the file name plus a SuperSU folder layout, and a single
		// match picks the first dialog.
		if (fragment.fileExists("/system/app/superuser.apk") || fragment.fileExists("/system/app/Superuser.apk") || fragment.fileExists("/system/app/SuperUser.apk") || fragment.fileExists("/system/app/supersu.apk") || fragment.fileExists("/system/app/Supersu.apk") || fragment.fileExists("/system/app/SuperSU.apk") || fragment.fileExists("/system/app/SuperSU/SuperSU.apk")) {
			Constants.dialogBuilder(fragment.getActivity())
			.setTitle("SuperSU")
			.setMessage(R.string.install_question)
			.setPositiveButton(R.string.install_continue, new InstallConfirmListener(this))
        	.setNegativeButton(R.string.cancel, null)
        	.show();
		} else {
			Constants.dialogBuilder(fragment.getActivity())
				.setTitle("SuperSU")
	        	.setMessage(R.string.reinstall_warning)
	        	.setPositiveButton(R.string.install_continue, new ReinstallConfirmListener(this))
	        	.setNegativeButton(R.string.cancel, null)
	        	.show();
		}
		
        return(false);
	}
}
