/*
 * Confirm handler of the invisible icon warning; it sets the invisible icon on the fragment
 * reached through the chooser click listener.
 */
package eu.chainfire.supersu;

import android.content.DialogInterface;

class InvisibleConfirmListener implements DialogInterface.OnClickListener
{
	final IconChooserClickListener owner;
	
	InvisibleConfirmListener(IconChooserClickListener owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.owner.fragment.setIcon("invisible");
	}
}
