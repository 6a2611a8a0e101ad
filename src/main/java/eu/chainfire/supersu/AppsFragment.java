/*
 * Shows the apps known to Settings as a list with a status icon per row and, in the dual-pane
 * layout, a bottom bar for the selected app with its log entries and save and forget buttons.
 * loadApps builds the adapter and fills apps in a background task, then selectApp marks the row,
 * scrolls to it, creates the uiHandler that drives the save and forget buttons and starts a second
 * task that loads that app's logs. Results from the detail screen and the bar's buttons arrive
 * through handleResult, which may refresh the row or reload the whole list. A reload keeps the
 * scroll position and re-selects the same package.
 */
package eu.chainfire.supersu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.chainfire.supersu.compat.SimpleListFragment;

public class AppsFragment extends SimpleListFragment {

    /**
     * Created in loadApps' background step; onListItemClick treats null as "not loaded yet".
     */
    Settings settings = null;
    /**
     * Backing array of the current adapter, replaced by createListAdapter on every load; positions
     * from the list index into it directly.
     */
    Settings.App apps[] = null;
    Settings.App selectedApp = null;
    /**
     * Set only after the first successful showResult; until then handleResult ignores every
     * result.
     */
    boolean loaded = false;

    View rootView;
    private View bottomBar;
    /**
     * Mirrors the last setListShown call so the bar can stay GONE while the list is hidden.
     */
    private boolean listShown = false;
    /**
     * When true, selectApp runs even if the index equals the current selection; it is only true
     * for the length of a synchronous call.
     */
    private boolean reloading = false;

    AppDetailActivity.UIHandler uiHandler = null;

    /**
     * The log load for the current selection, cancelled whenever another selection starts.
     */
    private AsyncTask<View, Integer, ListAdapter> loadTask = null;

    static class AppArrayAdapter extends ArrayAdapter<Settings.App> {
        private LayoutInflater inflater = null;
        /**
         * -1 means no row is selected.
         */
        private int selectedPosition = -1;
        final AppsFragment fragment;

        public AppArrayAdapter(AppsFragment parent, Context context, int textViewResourceId, Settings.App[] objects) {
            super(context, textViewResourceId, objects);
            fragment = parent;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public void setSelectedPosition(int index) {
            selectedPosition = index;
            // Redraws the rows so the old and new selected markers update.
            notifyDataSetChanged();
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The inflater is fetched lazily on the first row and then reused.
            if (inflater == null) {
                inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            View row = convertView;
            // Recycled rows are reused and only fully re-bound below; new rows are inflated from
            // the shared layout.
            if (row == null) {
                row = inflater.inflate(R.layout.simple_list_item, null);
            }

            Settings.App app = getItem(position);
            ((android.widget.ImageView) row.findViewById(R.id.icon)).setImageDrawable(app.getIcon());
            ((TextView) row.findViewById(R.id.text)).setText(app.getLabel());

            // Policy 2 picks the disabled icon, policy 1 the ok icon and any other value the error
            // icon; within ok and error, a non-zero until swaps the icon for its badge variant.
            Application application = (Application) getContext().getApplicationContext();
            ((android.widget.ImageView) row.findViewById(R.id.status_icon)).setImageDrawable(
                            (app.policy == 2 ?
                                             application.getDisabledIcon() :
                                             app.policy == 1 ?
                                                             (app.until == 0L ?
                                                                             application.getOkIcon() :
                                                                             application.getOkBadge()) :
                                                             (app.until == 0L ?
                                                                             application.getErrorIcon() :
                                                                             application.getErrorBadge())
                            )
            );

            // The marker takes no space in single pane; in dual pane it is visible on the selected
            // row and INVISIBLE on the rest, so all rows keep the same width.
            row.findViewById(R.id.selected_marker).setVisibility(fragment.isDualPane() ? (position == selectedPosition ? View.VISIBLE : View.INVISIBLE) : View.GONE);

            return row;
        }
    }

    final ListAdapter createListAdapter() {
        // Also refreshes the apps field, so the adapter and the array always match.
        apps = settings.getApps(true);
        return new AppArrayAdapter(this, getActivity(), 0, apps);
    }

    private void setElevationCompat(View view, int elevation) {
        // Elevation exists only from Lollipop on; earlier releases skip it silently.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            view.setElevation(elevation);
        }
    }

    public void selectApp(int index) {
        // Re-selecting the current row does nothing unless a reload forces it.
        if ((index != getSelectedPosition()) || reloading) {
            if (loadTask != null) {
                loadTask.cancel(false);
                loadTask = null;
            }
            if (uiHandler != null) {
                uiHandler.clearListeners();
                uiHandler = null;
            }
            // The previous selection's log task and button handler are dropped before anything
            // else, so a late result cannot land on the new row.
            selectedApp = null;

            ((AppArrayAdapter) getListAdapter()).setSelectedPosition(index);
            updateBottomBarVisibility();

            // An index of -1 or one past the end only clears the selection and starts no log load.
            if ((index >= 0) && (index < apps.length)) {
                selectedApp = apps[index];

                // Keeps the row at least one row away from either edge; for example with rows 10
                // to 20 visible, index 25 gives in = 9 and scrolls to 16, putting 25 one row above
                // the bottom.
                if (index < getListView().getFirstVisiblePosition() + 1) {
                    getListView().setSelectionFromTop(index, 0);
                } else if (index > getListView().getLastVisiblePosition() - 1) {
                    int in = (getListView().getLastVisiblePosition() - getListView().getFirstVisiblePosition()) - 1;
                    getListView().setSelectionFromTop(index - in, 0);
                }

                // The handler is built only while the bar is shown; updateBottomBarVisibility
                // re-selects when the bar appears later.
                if (bottomBar.getVisibility() == View.VISIBLE) {
                    uiHandler = new AppDetailActivity.UIHandler(getActivity(), selectedApp.packageName) {
                        @Override
                        public void cancel() {
                        }

                        @Override
                        public void setButtonsEnabled(boolean enabled) {
                            if (rootView != null) {
                                View v;
                                v = rootView.findViewById(R.id.apps_policy_save);
                                if (v != null) {
                                    v.setEnabled(enabled);
                                }
                                v = rootView.findViewById(R.id.apps_policy_save2);
                                if (v != null) {
                                    v.setEnabled(enabled);
                                }
                            }
                        }
                    };
                }

                // The log list is hidden and the progress bar shown until the task finishes; the
                // progress bar is passed as the task's second argument and serves as its
                // emptyView.
                final ListView listView = (ListView) rootView.findViewById(R.id.apps_log_list);
                listView.setVisibility(View.GONE);
                listView.setOnItemClickListener(null);
                final View progressBar = rootView.findViewById(R.id.apps_data_progress);
                progressBar.setVisibility(View.VISIBLE);
                loadTask = new AsyncTask<View, Integer, ListAdapter>() {
                    Logs logs;

                    @Override
                    protected ListAdapter doInBackground(View... arg) {
                        return loadLogs(arg);
                    }

                    private View emptyView;
                    private ListView listView;

                    protected ListAdapter loadLogs(View... arg) {
                        try {
                            listView = (ListView) arg[0];
                            emptyView = arg[1];

                            logs = new Logs(getActivity(), selectedApp.packageName);
                            // Any failure while reading the logs yields null.
                            return Logs.createAdapter(getActivity(), logs.entries, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(final ListAdapter logsAdapter) {
                        int count = 0;
                        boolean hasDetails;

                        // With a null adapter the progress bar stays visible and the list stays
                        // hidden.
                        if (logsAdapter == null) {
                            return;
                        }

                        try {
                            if (logsAdapter.getCount() > 0) {
                                count = logsAdapter.getCount();
                            }
                            hasDetails = (count > 0);

                            if (hasDetails) {
                                listView.setAdapter(logsAdapter);
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // The detail screen is given the loaded Logs through the
                                        // static field before launch; 4608 is the request code for
                                        // that launch.
                                        Logs.instance = logs;
                                        LogDetailActivity.launch(getActivity(), position, 4608);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }


                        try {
                            // Animation errors are ignored so the visibility change below still
                            // happens.
                            emptyView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                            if (hasDetails) {
                                listView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                            }
                        } catch (Exception e) {
                        }

                        try {
                            emptyView.setVisibility(View.GONE);
                            // With no log entries the list stays GONE once the progress bar is
                            // hidden.
                            if (hasDetails) {
                                listView.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // The list view and progress bar arrive in doInBackground as arg[0] and arg[1].
                loadTask.execute(new View[] { listView, progressBar });
            }
        }
    }

    // requestCode 4352 is the app detail request; its resultCode is 2 after forget, 1 after save, 0 otherwise
    public void handleResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before the first load or with nothing selected are dropped.
        if (!loaded || (selectedApp == null)) {
            return;
        }

        if (requestCode == 4352) {
            if (resultCode == 2) {
                selectedApp.remove();
                selectedApp = null;
                reloadList();
            } else if (resultCode == 1) {
                selectedApp.refresh();
                // In dual pane the app stays selected so the bar keeps showing it.
                if (!isDualPane()) {
                    selectedApp = null;
                }
                ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            } else if (resultCode == 0) {
                selectedApp = null;
            }
        } else if ((requestCode == 4353) || (requestCode == 4354)) {
            if (uiHandler != null) {
                uiHandler.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void refreshForPackage(String packageName) {
        // Only the dual-pane bar shows one package's data, so only then is a reload needed, and
        // only when the selected row belongs to packageName.
        if ((packageName != null) && isDualPane()) {
            int position = getSelectedPosition();
            if ((position >= 0) && (position < apps.length)) {
                if (apps[position].packageName.equals(packageName)) {
                    reloadList();
                }
            }
        }
    }

    /**
     * Optional params are the first visible position and its top offset, used to restore the
     * scroll after the load; with fewer than two both stay 0.
     */
    public void loadApps(Integer... params) {
        new AsyncTask<Integer, Integer, Integer>() {
            private ListAdapter adapter = null;
            private int scrollPosition = 0;
            private int scrollOffset = 0;

            @Override
            protected Integer doInBackground(Integer... params) {
                return findSelectedIndex(params);
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(Integer selected) {
                showResult(selected);
            }

            // Returns the new index of the previously selected package when it still exists,
            // otherwise 0 when there are apps, otherwise -1; an exception also gives -1.
            protected Integer findSelectedIndex(Integer... params) {
                if ((params != null) && (params.length >= 2)) {
                    scrollPosition = params[0];
                    scrollOffset = params[1];
                }
                try {
                    settings = new Settings(getActivity());
                    adapter = createListAdapter();

                    if (selectedApp != null) {
                        // A removed app is never re-selected, so a forgotten app falls back to the
                        // first row.
                        if (!selectedApp.isRemoved() && (apps != null)) {
                            for (int i = 0; i < apps.length; i++) {
                                if (selectedApp.packageName.equals(apps[i].packageName)) {
                                    return i;
                                }
                            }
                        }
                    }
                    if (apps.length > 0) {
                        return 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return -1;
            }

            protected void showResult(Integer selected) {
                try {
                    // A new adapter starts at selection -1, so selectApp below with any index of 0
                    // or more always passes its change check.
                    setListAdapter(adapter);
                    setListShown(true);
                    if (selected >= 0) {
                        selectApp(selected);
                        // For index 0 selectApp has already scrolled to the top, so the saved
                        // scroll is applied only for later rows, overriding selectApp's own
                        // scroll.
                        if (selected > 0) {
                            getListView().setSelectionFromTop(scrollPosition, scrollOffset);
                        }
                    } else {
                        selectApp(-1);
                    }
                    loaded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    boolean isDualPane() {
    	return ((MainActivity) getActivity()).largeLayout;
    }

    /**
     * Saves the first visible row and its pixel offset, for example row 12 at -30, and passes them
     * to loadApps so the rebuilt list opens at the same spot.
     */
    public void reloadList() {
        reloading = true;
        try {
            int index = getListView().getFirstVisiblePosition();
            View v = getListView().getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();

            // Hiding the list also hides the bar through setListShown until the load finishes.
            setListShown(false);
            loadApps(index, top);
        } finally {
            // reloading covers only this synchronous span; the asynchronous load finishes later
            // with it already false.
            reloading = false;
        }
    }

    public void applyPagePadding() {
    	MainActivity mainActivity = (MainActivity) getActivity();
    	Application application = (Application) mainActivity.getApplication();

        // The padding is taken from the activity's pagePadding.
        int padding = mainActivity.pagePadding;

        boolean tint = application.shouldTintDrawables();
        boolean light = application.isLightTheme();
        boolean dark = !application.isLightBar();
        boolean merge = isDualPane();
        // The raised, padded look is used only when tinting, the light theme, a dark bar and dual
        // pane all hold at once.
        boolean needPadding = tint && light && dark && merge;

        ListView listView = getListView();
        // In dual pane the right padding is 0 so the list meets the bar.
        listView.setPadding(padding, padding, merge ? 0 : padding, padding);
        // With padding and the raised look, content scrolls under the padding and the scrollbars
        // sit in the inset; otherwise the list clips to its padding.
        listView.setClipToPadding(!((padding > 0) && needPadding));
        listView.setScrollBarStyle(((padding > 0) && needPadding) ? ListView.SCROLLBARS_OUTSIDE_INSET : ListView.SCROLLBARS_INSIDE_OVERLAY);

        if (bottomBar != null) {
            // The bar has no left padding, since it sits beside the list, which already supplies
            // the gap.
            bottomBar.setPadding(0, padding, padding, padding);
            // Dividers and footers are hidden in the raised look, where elevation separates the
            // panes instead.
            int visibility = needPadding ? View.GONE : View.VISIBLE;
            bottomBar.findViewById(R.id.apps_forget_divider).setVisibility(visibility);
            bottomBar.findViewById(R.id.apps_forget_separator).setVisibility(visibility);
            bottomBar.findViewById(R.id.apps_forget_footer).setVisibility(visibility);
            bottomBar.findViewById(R.id.apps_policy_divider).setVisibility(visibility);
            bottomBar.findViewById(R.id.apps_policy_separator).setVisibility(visibility);
            bottomBar.findViewById(R.id.apps_policy_bottom).setVisibility(visibility);

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // 5dp is converted to pixels for this display, for example 10 px at density 2.0;
            // outside the raised look the elevation is 0 with a transparent background.
            int elevation = needPadding ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics) : 0;
            int bgcolor = needPadding ? Color.rgb(255, 255, 255) : Color.TRANSPARENT;

            View listContainer = (View) listView.getParent();
            setElevationCompat(listContainer, elevation);
            listContainer.setBackgroundColor(bgcolor);

            View contentView = bottomBar.findViewById(R.id.apps_log_list);
            setElevationCompat(contentView, elevation);
            contentView.setBackgroundColor(bgcolor);
        }
    }

    public void updateBottomBarVisibility() {
        if (bottomBar == null) {
            return;
        }
        // The old visibility is kept to detect the change to VISIBLE below.
        int visibility = bottomBar.getVisibility();
        int newVisibility = View.GONE;
        // The bar is GONE unless the list is shown in dual pane with at least one app; with no
        // selection it is INVISIBLE, so it keeps its space.
        if (listShown && isDualPane() && (apps != null) && (apps.length > 0)) {
            newVisibility = (getSelectedPosition() >= 0) ? View.VISIBLE : View.INVISIBLE;
        }
        bottomBar.setVisibility(newVisibility);
        // Only when the bar turns visible. selectApp builds the handler only while the bar is
        // visible, so the selected row is selected anew here, as a reload would. selectApp itself
        // drops its log load before it comes here and then builds the handler on its own, so it
        // is skipped. The nested call finds the bar already visible and does not come back here.
        if ((visibility != View.VISIBLE) && (newVisibility == View.VISIBLE) && (loadTask != null)) {
            reloading = true;
            try {
                selectApp(getSelectedPosition());
            } finally {
                reloading = false;
            }
        }
    }

    public int getSelectedPosition() {
        // Before the first load there is no adapter, so there is no selection.
        if (getListAdapter() == null) {
            return -1;
        } else {
            return ((AppArrayAdapter) getListAdapter()).getSelectedPosition();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getResources().getString(R.string.apps_loading));
        // Starts the first load without a scroll position to restore.
        loadApps();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the bar against the current dual-pane state.
        updateBottomBarVisibility();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.apps_fragment, container, false);

        // give the layout's views the internal ids the list fragment base class looks up
        rootView.findViewById(R.id.content).setId(16711682);
        rootView.findViewById(R.id.list).setId(16711683);
        rootView.findViewById(R.id.empty).setId(16711681);
        // Either button variant may be absent from the layout, so both ids are tried and null ones
        // are skipped.
        bottomBar = rootView.findViewById(R.id.apps_policy);

        for (View v : new View[]{ rootView.findViewById(R.id.apps_forget_button), rootView.findViewById(R.id.apps_forget_button2) }) {
            if (v != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (uiHandler != null) {
                            uiHandler.forget();
                            // Treated as if the detail screen had returned forget, which removes
                            // the app and reloads the list.
                            handleResult(4352, 2, null);
                        }
                    }
                });
            }
        }

        for (View v : new View[]{ rootView.findViewById(R.id.apps_policy_save), rootView.findViewById(R.id.apps_policy_save2) }) {
            if (v != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (uiHandler != null) {
                            uiHandler.save();
                            // Treated as a save result, which refreshes the app's row.
                            handleResult(4352, 1, null);
                            selectApp(getSelectedPosition());
                        }
                    }
                });
            }
        }

        boolean tint = ((Application) getActivity().getApplication()).shouldTintDrawables();
        // Exactly one of the two footers is shown, depending on whether drawables are tinted.
        rootView.findViewById(R.id.apps_policy_footer).setVisibility(tint ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.apps_policy_footer2).setVisibility(tint ? View.VISIBLE : View.GONE);

        return rootView;
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        if ((settings == null) || (apps == null) || position < 0 || position >= apps.length) {
            return;
        }

        // Guarded against clicks before the load or outside the array.
        selectedApp = apps[position];
        selectApp(position);
        if (!isDualPane()) {
            // In single pane the app opens in its own screen; its result is matched in
            // handleResult by code 4352.
            AppDetailActivity.launch(getActivity(), apps[position].packageName, 4352);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Padding needs the list view, which exists only once the view has been created.
        applyPagePadding();
    }

    @Override
    public void setListShown(boolean shown) {
        // The flag is stored before the base call so the bar update at the end sees the new value.
        listShown = shown;
        super.setListShown(shown);
        updateBottomBarVisibility();
    }
}
