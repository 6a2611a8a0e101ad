package eu.chainfire.supersu.compat;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class FragmentActivity extends com.actionbarsherlock.app.SherlockFragmentActivity {
    ActionBar actionBar = null;
    private ViewPager viewPager = null;
    private TabPagerAdapter pagerAdapter = null;
    TabCallbacks tabCallbacks = null;

    // Hook for subclasses to populate the options menu
    public void configureMenu(Object menu) {
    }

    /**
     * menu must be the ActionBarSherlock Menu passed to configureMenu, or the cast fails.
     */
    public void addMenuItem(Object menu, String title, int icon, final Runnable runnable) {
        MenuItem item = ((Menu) menu).add(title);
        item.setOnMenuItemClickListener(new MenuClickListener(this, runnable))
            .setIcon(icon)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);            
    }
    
    public void setShowHome(boolean show) {
    	actionBar.setDisplayShowHomeEnabled(show);
    }
    
    public void setIcon(int icon) {
    	actionBar.setIcon(icon);
    }
    
    public void setShowTitle(boolean show) {
    	actionBar.setDisplayShowTitleEnabled(show);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // actionBar, viewPager and pagerAdapter are only set here, so the setters and addTab must
        // be called after super.onCreate.
        actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        viewPager = new ViewPager(this);
        // The adapter attaches itself to viewPager as its adapter and page listener.
        pagerAdapter = new TabPagerAdapter(this, this, viewPager);
    }
    
    /**
     * FragmentPagerAdapter needs the pager to have an id. This also makes the pager the content
     * view, so call it once, after onCreate.
     */
    public void setPagerId(int id) {
        viewPager.setId(id);
        setContentView(viewPager);
    }
    
    public void addTab(int title, Class cls) {
        pagerAdapter.addTab(actionBar.newTab().setText(title), cls, null);
    }
    
    public void setTabCallbacks(TabCallbacks callbacks) {
        tabCallbacks = callbacks;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        configureMenu(menu);
        // An empty menu (the settings tab) is reported here as not created, so the window builds a
        // new one for the next tab. Left to the prepare step, the action bar keeps the old menu
        // detached and shows no items again.
        return super.onCreateOptionsMenu(menu) && menu.hasVisibleItems();
    }    
}
