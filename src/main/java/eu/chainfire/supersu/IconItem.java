/*
 * Holds one chooser entry's title and icon resource IDs; toString resolves the title, which
 * ArrayAdapter shows as the row label.
 */
package eu.chainfire.supersu;

class IconItem {
		public final int titleRes;
		public final int iconRes;
		final SettingsFragment fragment;

        public IconItem(SettingsFragment fragment, int titleRes, Integer iconRes) {
			this.fragment = fragment;
			this.titleRes = titleRes;
			this.iconRes = iconRes;			
		}
		
		@Override
		public String toString() {
			return fragment.resString(titleRes);
		}
	}
