/*
 * Acts on a choice from the icon chooser, where which is the row index in the order the preference
 * listener built the items. Each row except the first sets its named icon on the fragment at once,
 * while row 0 shows a warning whose confirm button hands over to InvisibleConfirmListener.
 */
package eu.chainfire.supersu;

import android.content.DialogInterface;

class IconChooserClickListener implements DialogInterface.OnClickListener
{
	final IconChooserPreferenceListener owner;
	
	IconChooserClickListener(IconChooserPreferenceListener preferenceListener)
	{
		owner = preferenceListener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case 0: // invisible
				Constants.dialogBuilder(owner.fragment.getActivity())
					.setTitle("SuperSU")
					.setMessage(R.string.iconchooser_invisible_warning)
					.setPositiveButton(R.string.install_continue, new InvisibleConfirmListener(this))
		        	.setNegativeButton(R.string.cancel, null)
		        	.show();
				break;
			case 1: // original, or material in the reduced list
				// The material list has only two rows, so index 1 there means material, and cases
				// 2 to 6 come only from the full list.
				if (owner.material) {
					owner.fragment.setIcon("material");
				} else {
					owner.fragment.setIcon("original");
				}
				break;
			case 2: // superandy
				owner.fragment.setIcon("superandy");
				break;
			case 3: // chip
				owner.fragment.setIcon("chip");
				break;
			case 4: // supersu
				owner.fragment.setIcon("supersu");
				break;
			case 5: // emblem
				owner.fragment.setIcon("emblem");
				break;
			case 6: // material
				owner.fragment.setIcon("material");
				break;
		}
	}
}
