/*
 * Shows the saved su logs as a list and keeps one entry selected. loadLogs builds a Logs object
 * and its adapter on a pool thread. It picks the row to select: the earlier selection's file path,
 * else the first entry, else -1. It then installs the adapter on the main thread and calls
 * selectPosition. The selected index lives in the Logs.LogArrayAdapter, so getCurrentPosition and
 * the prev/next buttons need that adapter to be set. selectPosition sends each valid selection to
 * LogDetailActivity.showLog. In single pane a click also launches the detail activity, and in dual
 * pane a footer shows for a non-empty list.
 */
package eu.chainfire.supersu;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import eu.chainfire.supersu.compat.SimpleListFragment;

import java.util.List;

public class LogsFragment extends SimpleListFragment {
	private View rootView;
	private View footerView;
	/**
	 * Mirrors the last value passed to setListShown; the footer stays GONE while this is false.
	 */
	private boolean listShown = false;

	/**
	 * Assigned on the loader thread, then read by selection, footer and click handling, each of
	 * which checks for null entries first.
	 */
	Logs logs = null;
	/**
	 * Set only at the end of a successful onPostExecute; until then loadLogs(false) still starts a
	 * load, and afterwards only a forced load does.
	 */
	boolean loaded = false;

	// selection
	Logs.Log selectedLog = null;

	/**
	 * selectPosition and getCurrentPosition cast the installed adapter to Logs.LogArrayAdapter, so
	 * the adapter returned here has to be of that type.
	 */
	private ListAdapter createAdapter(List<Logs.Log> data) {
		return Logs.createAdapter(getActivity(), data, false);
	}

	@SuppressLint("NewApi")
	private void setViewElevation(View v, int elevation) {
		// View.setElevation exists from API 21, so older releases skip it, which is what the lint
		// suppression above relies on.
		if (Build.VERSION.SDK_INT >= 21) v.setElevation(elevation);
	}

	// =============================================================================================
	// TOP LEVEL METHODS
	// =============================================================================================

	public void selectPosition(int position) {
		// Cleared first so that an out-of-range position such as -1 leaves no selection; it is set
		// again only for an index into the entries.
		selectedLog = null;

		// mark the position as selected in the adapter
		((Logs.LogArrayAdapter) getListAdapter()).setSelectedPosition(position);

		// hide or show footer
		updateFooterVisibility();

		// For an invalid index the adapter still records it and the footer is updated, but nothing
		// scrolls and no detail is shown.
		if ((logs != null) && (logs.entries != null) && (position >= 0) && (position < logs.entries.size())) {
			// A row at or above the first visible one is scrolled to the top; with the first
			// visible row at 10, selecting 10 or 9 puts that row at the top.
			if (position < getListView().getFirstVisiblePosition() + 1) {
				// ensure selected item is visible
				getListView().setSelectionFromTop(position, 0);
			} else if (position > getListView().getLastVisiblePosition() - 1) {
				// ensure selected item is visible
				final int pos = position - (getListView().getLastVisiblePosition() - getListView().getFirstVisiblePosition()) + 1;
				// With rows 10 to 17 visible and position 20, pos is 20 - 7 + 1 = 14, so the list
				// scrolls down until 20 sits near the bottom.
				getListView().setSelectionFromTop(pos, 0);
			}

			// set detail
			selectedLog = logs.entries.get(position);
			// Runs on every valid selection, in single and dual pane alike, with the log format
			// read from the activity.
			LogDetailActivity.showLog(getActivity(), logs, position, Logs.getLogFormat(getActivity()));
		}
	}

	/**
	 * When given, params are the first visible position and its pixel offset, handed through to
	 * the task so the scroll can be restored.
	 */
	public void loadLogs(boolean force, Integer... params) {
		if (force || !loaded) {
			// Reading the logs happens off the main thread, while the adapter is installed and the
			// selection made in onPostExecute on the main thread.
			new AsyncTask<Integer, Void, Integer>() {
				private ListAdapter adapter = null;
				private int savedPosition = 0;
				private int savedOffset = 0;

				@Override
				protected void onPreExecute() {
				}

				@Override
				protected Integer doInBackground(Integer... params) {
					// Any exception while reading or matching falls through to the -1 result
					// below.
					try {
						// restore previous position
						if ((params != null) && (params.length >= 2)) {
							savedPosition = params[0];
							savedOffset = params[1];
						}

						logs = new Logs(getActivity());
						adapter = createAdapter(logs.entries);

						// restore selection position

						if (selectedLog != null) {
							if ((logs != null) && (logs.entries != null)) {
								// The earlier selection is matched by filePath, not by index, so
								// if a reload moves it from index 0 to index 2, 2 is returned.
								for (int i = 0; i < logs.entries.size(); i++) {
									if (selectedLog.filePath.equals(logs.entries.get(i).filePath)) {
										return i;
									}
								}
							}
						}

						// select first entry if anything is there
						if ((logs != null) && (logs.entries != null) && (logs.entries.size() > 0)) {
							// Without an earlier selection or a match, the first entry is chosen.
							return 0;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// in case of error / no selection
					return -1;
				}

				@Override
				protected void onPostExecute(Integer position) {
					try {
						// show the loaded data
						setListAdapter(adapter);
						// Goes through the override below, which stores listShown and recomputes
						// the footer.
						setListShown(true);

						// select first entry if anything was loaded
						if (position >= 0) {
							selectPosition(position);

							// restore previous position
							if (position > 0) {
								// The saved scroll is put back only when the chosen position is
								// above 0, undoing any scrolling that selectPosition did to reach
								// the row.
								getListView().setSelectionFromTop(savedPosition, savedOffset);
							}
						} else {
							selectPosition(-1);
						}

						// Reached only if nothing above threw, so after a failure a later
						// loadLogs(false) tries again.
						loaded = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
	}

	// =============================================================================================
	// HELPER METHODS
	// =============================================================================================

	boolean isDualPane() {
		// Casts the host to MainActivity, whose largeLayout flag decides dual pane.
		return ((MainActivity) getActivity()).largeLayout;
	}

	public void applyPagePadding() {
		final MainActivity mainActivity = (MainActivity) getActivity();
		final Application application = (Application) mainActivity.getApplication();
		final int padding = mainActivity.pagePadding;
		// force needs tinted drawables, a light theme without a light bar, and dual pane; it makes
		// the list draw into its padding on a white, raised parent.
		final boolean force = application.shouldTintDrawables() && application.isLightTheme() && !application.isLightBar() && isDualPane();

		final ListView listView = getListView();
		// The padding is in pixels. In dual pane the list gets no right padding.
		listView.setPadding(padding, padding, isDualPane() ? 0 : padding, padding);
		// With padding and force, rows scroll through the padding and scrollbars sit outside it;
		// otherwise rows are clipped to the padding.
		listView.setClipToPadding((padding <= 0) || !force);
		listView.setScrollBarStyle((padding > 0) && force ? View.SCROLLBARS_OUTSIDE_OVERLAY : View.SCROLLBARS_INSIDE_OVERLAY);

		if (footerView != null) {
			footerView.setPadding(0, padding, padding, padding);
			final int vis = (force ? View.GONE : View.VISIBLE);
			footerView.findViewById(R.id.logs_footer_text).setVisibility(vis);
			footerView.findViewById(R.id.logs_footer_buttons).setVisibility(vis);
			footerView.findViewById(R.id.logs_footer_padding).setVisibility(vis);

			final DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// 5dp turned into pixels with the display density, for example 10 px at density 2.0;
			// zero when not forced.
			final int elevation = (force ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics) : 0);
			final int color = force ? Color.rgb(0xff, 0xff, 0xff) : Color.TRANSPARENT;

			// The elevation and background go on the list's parent view, not on the list.
			final View v = (View) listView.getParent();
			setViewElevation(v, elevation);
			v.setBackgroundColor(color);
		}
	}

	// =============================================================================================
	// CALLBACK METHODS
	// =============================================================================================

	public void reloadLogs() {
		// remember current position
		int position = getListView().getFirstVisiblePosition();
		// The first child's top is the pixel offset of the first visible row, negative when it is
		// partly scrolled off, and 0 when there are no children.
		View v = getListView().getChildAt(0);
		int offset = (v == null) ? 0 : v.getTop();

		// show progress bar
		setListShown(false);

		// load!
		loadLogs(true, position, offset);
	}

	public void updateFooterVisibility() {
		int visibility = View.GONE;
		if (listShown && isDualPane() && (logs != null) && (logs.entries != null) && (logs.entries.size() > 0)) {
			// INVISIBLE rather than GONE keeps the footer's space when dual pane has entries but
			// nothing is selected.
			visibility = (getCurrentPosition() >= 0 ? View.VISIBLE : View.INVISIBLE);
		}
		final int vis = footerView.getVisibility();
		footerView.setVisibility(visibility);
		// Only on a change to VISIBLE is the selection reapplied; the nested call from
		// selectPosition then finds the footer already VISIBLE and goes no deeper.
		if ((vis != View.VISIBLE) && (visibility == View.VISIBLE)) {
			selectPosition(getCurrentPosition());
		}
	}

	public int getCurrentPosition() {
		// Reads the index stored by setSelectedPosition, so an adapter has to be installed before
		// this is called.
		return ((Logs.LogArrayAdapter) getListAdapter()).getSelectedPosition();
	}

	// =============================================================================================
	// OVERRIDDEN CALLBACK METHODS
	// =============================================================================================

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// text to display if there is no data
		setEmptyText(getResources().getString(R.string.logs_loading));

		// start loading data
		loadLogs(false);
	}

	/**
	 * After a configuration change isDualPane may give a different answer, so the footer is
	 * recomputed and any failure is ignored.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		try {
			// update whether detail must be displayed
			updateFooterVisibility();
		} catch (Exception e) {
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.logs, container, false);
		// ids the list fragment base class looks up
		rootView.findViewById(R.id.logs_list).setId(16711683);
		rootView.findViewById(R.id.logs_empty).setId(16711681);
		rootView.findViewById(R.id.logs_progress).setId(16711682);

		// updateFooterVisibility dereferences this without a null check.
		footerView = rootView.findViewById(R.id.logs_footer);

		// button prev/next
		for (View v : new View[] { rootView.findViewById(R.id.logs_prev), rootView.findViewById(R.id.logs_prev2) }) {
			if (v != null) {
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// At index 0 this passes -1, which clears the selection instead of
						// wrapping.
						selectPosition(getCurrentPosition() - 1);
					}
				});
			}
		}
		for (View v : new View[] { rootView.findViewById(R.id.logs_next), rootView.findViewById(R.id.logs_next2) }) {
			if (v != null) {
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// At the last index this passes the entry count, which also clears the
						// selection.
						selectPosition(getCurrentPosition() + 1);
					}
				});
			}
		}

		final boolean tint = ((Application) getActivity().getApplication()).shouldTintDrawables();
		// The two views of the pair show or hide together for the same flag.
		rootView.findViewById(R.id.log_prev_normal).setVisibility(tint ? View.GONE : View.VISIBLE);
		rootView.findViewById(R.id.log_next_normal).setVisibility(tint ? View.GONE : View.VISIBLE);

		return rootView;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if ((logs != null) && (logs.entries != null) && (position >= 0) && (position < logs.entries.size())) {
			selectPosition(position);

			// Logs.instance hands the loaded logs to LogDetailActivity, which in single pane is
			// launched with this position.
			if (!isDualPane()) {
				Logs.instance = logs;
				LogDetailActivity.launch(getActivity(), position, 4608);
			}
		}
	}

	@Override
	public void onResume() {
		// Redraws the existing rows without reading the logs again.
		super.onResume();

		// refresh the list contents
		if (getListAdapter() != null) {
			((BaseAdapter) getListAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Padding is applied here because it needs the list view and the footer from onCreateView.
		applyPagePadding();
	}

	@Override
	public void setListShown(boolean shown) {
		// Stored before updateFooterVisibility reads it.
		listShown = shown;
		super.setListShown(shown);
		updateFooterVisibility();
	}
}
