/*
 * Builds the rows of the icon chooser dialog, each a standard text row labelled by its item's
 * toString with that item's icon drawn at its start. Icons are loaded through the owning
 * listener's fragment activity, scaled to an iconSize square and spaced from the text by padding,
 * both sized by the caller.
 */
package eu.chainfire.supersu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class IconChooserAdapter extends ArrayAdapter {
		private final IconChooserPreferenceListener owner;
		final IconItem[] items;
		final int iconSize;
		final int padding;

        IconChooserAdapter(IconChooserPreferenceListener owner, Context context, int resource, int textViewResourceId, IconItem[] objects, IconItem[] items, int iconSize, int padding) {
			super(context, resource, textViewResourceId, objects);
			this.owner = owner;
            this.items = items;
            this.iconSize = iconSize;
            this.padding = padding;
		}

		@SuppressWarnings("deprecation")
		@Override
        @SuppressLint("NewApi")
        public View getView(int position, View convertView, ViewGroup parent) {
			// The parent call inflates or reuses the row and fills text1, so only the icon is
			// added here.
			View row = super.getView(position, convertView, parent);
			TextView text = (TextView)row.findViewById(android.R.id.text1);
			Drawable d = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				d = owner.fragment.getActivity().getResources().getDrawableForDensity(items[position].iconRes, DisplayMetrics.DENSITY_XHIGH);
			} else {
				d = owner.fragment.getActivity().getResources().getDrawable(items[position].iconRes);
			}

			// Taking the bitmap allows filtered scaling to an iconSize by iconSize square,
			// whatever the source size.
			Bitmap bmap = ((BitmapDrawable)d).getBitmap();
			text.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(owner.fragment.getActivity().getResources(), Bitmap.createScaledBitmap(bmap, iconSize, iconSize, true)), null, null, null);
			text.setCompoundDrawablePadding(padding);
			return row;
        }
	}
