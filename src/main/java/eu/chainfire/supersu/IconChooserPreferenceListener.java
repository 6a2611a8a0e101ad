/*
 * Opens the icon chooser dialog when its preference is clicked, offering only invisible and
 * material when material is set, otherwise seven icons. The array order fixes the indexes
 * IconChooserClickListener switches on, so both must change together.
 */
package eu.chainfire.supersu;

import android.preference.Preference;
import android.util.TypedValue;

class IconChooserPreferenceListener implements Preference.OnPreferenceClickListener
{
	final SettingsFragment fragment;
	final boolean material;
	
	IconChooserPreferenceListener(SettingsFragment fragment, boolean material)
	{
		this.fragment = fragment;
		this.material = material;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		IconItem items[] = null;
		if (material) {
			items = new IconItem[] {
					new IconItem(fragment, R.string.iconchooser_invisible, R.drawable.bubble_invisible),
					new IconItem(fragment, R.string.iconchooser_material, R.drawable.bubble_material),
			};
		} else {
			items = new IconItem[] {
					new IconItem(fragment, R.string.iconchooser_invisible, R.drawable.bubble_invisible),
					new IconItem(fragment, R.string.iconchooser_original, R.drawable.bubble_original),
					new IconItem(fragment, R.string.iconchooser_superandy, R.drawable.bubble_superandy),
					new IconItem(fragment, R.string.iconchooser_chip, R.drawable.bubble_chip),
					new IconItem(fragment, R.string.iconchooser_supersu, R.drawable.bubble_supersu),
					new IconItem(fragment, R.string.iconchooser_emblem, R.drawable.bubble_emblem),
					new IconItem(fragment, R.string.iconchooser_material, R.drawable.bubble_material),
			};
		}

		// Converts 48 dp to pixels for this display, truncating; at density 2.0 this gives 96 px,
		// and the 8 dp padding gives 16 px.
		int iconSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, fragment.getResources().getDisplayMetrics());
		int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, fragment.getResources().getDisplayMetrics());
		// The array goes in twice: as the ArrayAdapter list, which sets row count and labels, and
		// as the array getView reads icons from.
		IconChooserAdapter adapter = new IconChooserAdapter(this, fragment.getActivity(), android.R.layout.select_dialog_item, android.R.id.text1, items, items, iconSize, padding);

		Constants.dialogBuilder(fragment.getActivity())
			.setTitle(R.string.iconchooser_title)
			.setAdapter(adapter, new IconChooserClickListener(this))
			.show();
		
		return false;
	}
}
