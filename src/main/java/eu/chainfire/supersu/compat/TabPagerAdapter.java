/*
 * Keeps the action bar tabs and a ViewPager in step, backing each page with a fragment built from
 * a list of TabInfo entries. Adding a tab appends its TabInfo, registers the tab with the action
 * bar and refreshes the page count. Swiping to a page selects the matching tab. Selecting a tab
 * moves the pager to it, tells the activity's TabCallbacks and, from API 11, invalidates the
 * options menu so it is rebuilt for that tab.
 */
package eu.chainfire.supersu.compat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, ActionBar.TabListener {
    final FragmentActivity activity;
    private final Context context;
    private final ArrayList tabs = new ArrayList();
    private final ViewPager pager;

    public TabPagerAdapter(FragmentActivity _activity, Activity _context, ViewPager _pager) {
        super(_activity.getSupportFragmentManager());
        activity = _activity;
        context = _context;
        pager = _pager;
        // The adapter registers itself with the pager both as adapter and as page listener, and
        // keeps up to three pages alive on each side of the current one.
        pager.setAdapter(this);
        pager.setOnPageChangeListener(this);
        pager.setOffscreenPageLimit(3);
    }

    @Override
    public void onPageSelected(int position) {
        // Page index and tab index agree because addTab appends the tab and its TabInfo together.
        activity.actionBar.setSelectedNavigationItem(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void addTab(ActionBar.Tab tab, Class cls, Bundle args) {
        TabInfo info = new TabInfo(this, cls, args);
        tab.setTag(info);
        tab.setTabListener(this);
        tabs.add(info);
        activity.actionBar.addTab(tab);
        notifyDataSetChanged();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        // A cached Fragment from the callbacks is returned as is; a null or non-Fragment object
        // falls through to a new instance, so onFragmentInstantiated fires only for fresh
        // fragments.
        if (activity.tabCallbacks != null) {
            Object cached = activity.tabCallbacks.getCachedFragment(position);
            if ((cached != null) && (cached instanceof Fragment)) {
                return (Fragment)cached;
            }
        }
        TabInfo info = (TabInfo)tabs.get(position);
        Fragment result = Fragment.instantiate(context, info.cls.getName(), info.args);
        if (activity.tabCallbacks != null) {
            activity.tabCallbacks.onFragmentInstantiated(position, result);
        }
        return result;
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @TargetApi(11)
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        Object tag = tab.getTag();
        // Tags are compared by identity, so the pager moves to the index of this tab's own
        // TabInfo.
        for (int i=0; i < tabs.size(); i++) {
            if (tabs.get(i) == tag) {
                pager.setCurrentItem(i);
            }
        }
        if (activity.tabCallbacks != null) {
            activity.tabCallbacks.onTabSelected(tab.getPosition());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
