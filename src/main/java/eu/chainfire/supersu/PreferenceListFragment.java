package eu.chainfire.supersu;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Constructor;

/**
 * A support ListFragment that shows the android.preference screen its subclass builds.
 */
public abstract class PreferenceListFragment extends ListFragment {
    private PreferenceScreen preferenceScreen = null;

    protected abstract PreferenceScreen onCreatePreferenceScreen(PreferenceManager preferenceManager);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PreferenceManager preferenceManager;
        try {
            // the constructor that binds the manager to an activity is hidden
            Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            c.setAccessible(true);
            preferenceManager = c.newInstance(getActivity(), 100);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        preferenceScreen = onCreatePreferenceScreen(preferenceManager);
        setListAdapter(preferenceScreen.getRootAdapter());
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        preferenceScreen.onItemClick(list, view, position, id);
    }
}
