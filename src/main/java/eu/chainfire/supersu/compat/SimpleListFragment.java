/*
 * An empty subclass of the support library list fragment that adds no behaviour.
 */
package eu.chainfire.supersu.compat;

import android.support.v4.app.ListFragment;

public class SimpleListFragment extends ListFragment {
}
