/*
 * Holds one tab's fragment class and arguments; it is set as the tab's tag to map tabs to pages.
 */
package eu.chainfire.supersu.compat;

import android.os.Bundle;

final class TabInfo {
    final TabPagerAdapter owner;
    final Class cls;
    final Bundle args;

    TabInfo(TabPagerAdapter _owner, Class _cls, Bundle _args) {
        owner = _owner;
        cls = _cls;
        args = _args;
    }
}
