/*
 * Hosts the three-tab main screen and runs the startup checks that decide whether the app can be
 * used. Tabs sit at fixed positions 0 (apps), 1 (logs) and 2 (settings), and the fragments are
 * cached from the pager callbacks. onCreate either sends the user to the guide or builds the tabs
 * and layout, then starts a chain of checks: checkUser, checkPin, checkInstaller,
 * checkCompetitors, checkKnox, checkBackup and checkDone, each starting the next from a dialog or
 * async callback. Update broadcasts either reload the visible fragment at once or set a pending
 * flag that is used on onStart or on a tab switch. Touches recorded in dispatchTouchEvent give the
 * origin for scale-up launch animations, and finishOnLeave, shared by the async steps, decides
 * whether leaving the app finishes the activity.
 */
package eu.chainfire.supersu;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import eu.chainfire.supersu.compat.FragmentActivity;
import eu.chainfire.supersu.compat.TabCallbacks;
import eu.chainfire.supersu.prefs.RootHelper;
import eu.chainfire.supersu.prefs.UserPrefs;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tab container activity; the fields below carry state between the touch handler, the update
 * receiver, the tab callbacks and the startup chain.
 */
public class MainActivity extends FragmentActivity {
	/**
	 * Time from SystemClock.elapsedRealtime in milliseconds, written together with lastTouchPoint
	 * under the activity's monitor so getLastTouch reads a matching pair.
	 */
	private long lastTouchTime = 0L;
	private PointF lastTouchPoint = new PointF(0f, 0f);
	/**
	 * Set by onConfigurationChanged; pagePadding is in pixels and stays 0 until a large layout is
	 * detected.
	 */
	public boolean largeLayout = false;
	public int pagePadding = 0;

	//////////////
	/* Receiver */
	//////////////

	public static class Launch extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent act = new Intent(Intent.ACTION_MAIN);
			// A start from a receiver context has no task to join, so Android requires
			// FLAG_ACTIVITY_NEW_TASK.
			act.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			act.setComponent(new ComponentName(context, MainActivity.class));
			MainActivity.startActivityAnimated(context, act);
		}
	}

	///////////////////
	/* PIN Constants */
	///////////////////

	private static final int PIN_REQUEST_ON_START = 5121;
	/**
	 * Request codes in hex: 4865 is 0x1301, 4866 is 0x1302 and 5121 is 0x1401; masked with 0xFF00
	 * they give 0x1300 and 0x1400, so none of them matches the 0x1100 range that onActivityResult
	 * hands to the apps fragment.
	 */
	static final int PIN_REQUEST_SET = 4865;
	private static final int PIN_REQUEST_CONFIRM = 4866;
	/**
	 * Holds the first PIN entry between the SET request and the CONFIRM request that confirms it.
	 */
	private String pinCode = "";

	///////////////
	/* Variables */
	///////////////

	int currentTab = 0;
	/**
	 * Filled by onFragmentInstantiated once the pager creates each tab; they stay null until then,
	 * which is why most uses check for null first.
	 */
	AppsFragment appsFragment = null;
	LogsFragment logsFragment = null;
	SettingsFragment settingsFragment = null;
	/**
	 * True only between onStart and onStop; the receiver reloads a fragment directly only while
	 * this is set.
	 */
	boolean started = false;
   	/**
   	 * Set when an update arrives for a tab that is hidden or while the activity is stopped, and
   	 * cleared by refreshPendingFragments when that tab is next shown.
   	 */
   	public boolean pendingAppsRefresh = false;
   	public boolean pendingLogsRefresh = false;
   	/**
   	 * When true, onUserLeaveHint finishes the activity; each async check clears it while it runs,
   	 * and the install paths clear it until the install callback.
   	 */
   	boolean finishOnLeave = true;

   	/////////////
   	/* Updates */
   	/////////////

   	private IntentFilter updateFilter = new IntentFilter("eu.chainfire.supersu.action.UPDATE");
   	/**
   	 * Registered in onCreate and unregistered in onDestroy, so it lives for the whole activity
   	 * instance, even while stopped.
   	 */
   	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {   		
   		@Override
		public void onReceive(Context context, Intent intent) {
   			if (intent.getAction().equals("eu.chainfire.supersu.action.UPDATE")) {
   				int flags = intent.getIntExtra("eu.chainfire.supersu.extra.FLAGS", 0);
   				String appName = intent.getStringExtra("eu.chainfire.supersu.extra.APPNAME");
   				// Bit 1 asks for an app list reload; with flags 3 both this branch and the bit 2
   				// branch below run.
   				if ((flags & 1) == 1) {
   					if (started && currentTab == 0 && appsFragment != null) {
   						appsFragment.reloadList();
   					} else {
   						pendingAppsRefresh = true;
   					}
   				}
   				// Bit 2 marks a logs update; the logs reload is deferred as usual.
   				if ((flags & 2) == 2) {
   					SuperUser.logQuiet("Received logs update");
   					if (started && currentTab == 1 && logsFragment != null) {
   						logsFragment.reloadLogs();
   					} else {
   						pendingLogsRefresh = true;
   					}
   					// The apps tab is asked to refresh only the entry for appName, and only when
   					// it is visible; unlike the reloads, this call is never queued.
   					if (started && currentTab == 0 && appsFragment != null) {
   	   					appsFragment.refreshForPackage(appName);
   					}
   				}
   			}
   		}
   	};

   	/**
   	 * Called from onStart and onTabSelected; only the current tab's flag is used, so the other
   	 * tab's pending flag waits until that tab is selected.
   	 */
   	final void refreshPendingFragments() {
   		// refresh the visible fragment if it received an update while hidden
   		if (currentTab == 0 && pendingAppsRefresh) {
   			pendingAppsRefresh = false;
   			if (appsFragment != null) {
   				appsFragment.reloadList();
   			}
   		}
	   	if (currentTab == 1 && pendingLogsRefresh) {
	   		pendingLogsRefresh = false;
   			if (logsFragment != null) {
   				logsFragment.reloadLogs();
   			}
   		}
   	}

   	/////////////////////////////
   	/* Activity transition API */
   	/////////////////////////////

    @TargetApi(16)
    static public void startActivityAnimated(Context context, Intent intent) {
    	// The animation needs API 16 or later, a MainActivity context and a touch less than 1000
    	// ms old; for example, a touch at 5000 ms and a call at 5600 ms give 600 ms and an
    	// animated start, while a call at 6200 ms starts plainly.
    	if ((Build.VERSION.SDK_INT >= 16) && (context != null) && (context instanceof MainActivity)) {
    		View view = ((MainActivity)context).findViewById(android.R.id.content);
    		PointF point = new PointF(0f, 0f);
    		// getLastTouch fills point with the touch position; the scale-up starts as a 1x1 area
    		// at that point inside the content view.
    		long lastTouch = ((MainActivity)context).getLastTouch(point);
    		long now = SystemClock.elapsedRealtime();
    		if ((now - lastTouch) < 1000L) {
		   		context.startActivity(
		   				intent,
		   				ActivityOptions.makeScaleUpAnimation(
		    					view,
		    					(int)point.x,
		    					(int)point.y,
		    					1, 1
		    			).toBundle()
		    	);
		   		return;
    		}
    	}	    	

    	context.startActivity(intent);
    }

    /**
     * Same rule as startActivityAnimated, but the result comes back through onActivityResult with
     * requestCode.
     */
    @TargetApi(16)
    static public void startActivityForResultAnimated(Activity activity, int requestCode, Intent intent) {
    	if ((Build.VERSION.SDK_INT >= 16) && (activity != null) && (activity instanceof MainActivity)) {
    		View view = ((MainActivity)activity).findViewById(android.R.id.content);
    		PointF point = new PointF(0f, 0f);
    		long lastTouch = ((MainActivity)activity).getLastTouch(point);
    		long now = SystemClock.elapsedRealtime();
    		if ((now - lastTouch) < 1000L) {
		   		activity.startActivityForResult(
		   				intent,
		   				requestCode,
		   				ActivityOptions.makeScaleUpAnimation(
		    					view,
		    					(int)point.x,
		    					(int)point.y,
		    					1, 1
		    			).toBundle()
		    	);
		   		return;
    		}
    	}	    	

    	activity.startActivityForResult(intent, requestCode);
    }

   	/**
   	 * Sends nothing when the "refresh" preference is false (it defaults to true) or when neither
   	 * bit 1 nor bit 2 is set; for example, flags 4 gives 4 & 3 = 0.
   	 */
   	public static void sendUpdateBroadcast(Context context, int flags, String appName) {
    	boolean refresh = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("refresh", true);
    	if (refresh) {
    		if ((flags & 3) != 0) {
    			SuperUser.logQuiet("Sending update");
    			Intent intent = new Intent("eu.chainfire.supersu.action.UPDATE");
    			intent.putExtra("eu.chainfire.supersu.extra.FLAGS", flags);
    			intent.putExtra("eu.chainfire.supersu.extra.APPNAME", appName);

    			// explicitly target our own package
    			intent.setPackage(context.getPackageName());

    			context.sendBroadcast(intent);
    		}
    	}
	}

	/**
	 * Copies into the caller's PointF rather than returning lastTouchPoint, because
	 * dispatchTouchEvent keeps changing that object; the lock pairs the copy with the same touch's
	 * time.
	 */
	public long getLastTouch(PointF point) {
		long result;
		synchronized(this) {
			point.x = lastTouchPoint.x;
			point.y = lastTouchPoint.y;
			result = lastTouchTime;
		}
		return result;
	}

	/**
	 * Menu depends on the tab at build time: tab 1 gets Clear logs and Refresh, tab 0 gets Refresh
	 * only, and tab 2 gets no items; icons pick dark or light by lightBar and tinted or static
	 * variants by tint.
	 */
	@Override
	public void configureMenu(Object menu) {
		final boolean lightBar = ((Application)getApplication()).isLightBar();
		final boolean tint = ((Application)getApplication()).shouldTintDrawables();

		if (currentTab == 1) {
			int icon = tint ? (lightBar ? R.drawable.ic_clear_dark : R.drawable.ic_clear_light) : (lightBar ? R.drawable.ic_clear_dark_static : R.drawable.ic_clear_light_static);
			addMenuItem(menu, "Clear logs", icon, new Runnable() {
				@Override
				public void run() {
					Constants.dialogBuilder(MainActivity.this).
    				setTitle("SuperSU").
    				setMessage(R.string.clear_logsneed_confirm).
    				setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						// Clearing runs off the main thread behind a progress dialog that
    						// cannot be cancelled, and the logs are reloaded in onPostExecute once
    						// the shell command returns.
    						new AsyncTask<Integer, Integer, Integer>()                				
    						{
    							private ProgressDialog progressDialog = null;

    							@Override
    							protected Integer doInBackground(Integer... params)
    							{
    								try {
    									Thread.sleep(500);
    								} catch (Exception e) {}
    								// The trailing * lets the shell match every file whose path
    								// starts with the log path, run through su.
    								SuperUser.runSuAnyPath(new String[] { "rm " + Constants.getLogPath(MainActivity.this) + "*" });
    								return 0;
    							}

    							@Override
    							protected void onPreExecute()
    							{
    								try
    								{
    									progressDialog = Constants.getProgressDialog(MainActivity.this);
    									progressDialog.setIndeterminate(true);
    									progressDialog.setCancelable(false);
    									progressDialog.setTitle("SuperSU");
    									progressDialog.setMessage(getResources().getString(R.string.clear_logs_progress));
    									progressDialog.show();
    								}
    								catch (Exception e)
    								{
    									e.printStackTrace();
    								}
    							}

    							@Override
    							protected void onPostExecute(Integer status)
    							{
    								try
    								{
    									progressDialog.dismiss();
    									// The pending flag is cleared because the reload that
    									// follows already covers any queued logs update.
    									pendingLogsRefresh = false;
    									logsFragment.reloadLogs();   										
    								}
    								catch (Exception e)
    								{
    									e.printStackTrace();
    								}
    							}
    						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    					}
    				}).
    				setNegativeButton(R.string.no, null).
    				show();
				}
			});
		}

		if (currentTab != 2) {
			int icon = tint ? (lightBar ? R.drawable.ic_refresh_dark : R.drawable.ic_refresh_light) : (lightBar ? R.drawable.ic_refresh_dark_static : R.drawable.ic_refresh_light_static);
			addMenuItem(menu, "Refresh", icon, new Runnable() {
				@Override
				public void run() {
					// Reads currentTab when clicked, not when the menu was built, so it reloads
					// whichever list is showing.
					if (currentTab == 0) {
						appsFragment.reloadList();
					} else if (currentTab == 1) {
						logsFragment.reloadLogs();
					}
				}
			});
		}
	}

	/**
	 * Records the time and position of every touch event before dispatch; the lock is held through
	 * super.dispatchTouchEvent, so getLastTouch waits until dispatch finishes.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		synchronized(this) {
			lastTouchTime = SystemClock.elapsedRealtime();
			lastTouchPoint.set(ev.getX(), ev.getY());
			return super.dispatchTouchEvent(ev);
		}
	}

	/////////////////////////
	/* Install / Uninstall */
	/////////////////////////
	
	private void checkUser() {
		// First startup check; without multi-user support a warning with no cancel option is
		// shown, and its OK finishes the activity, ending the chain.
		if (!User.isMultiUserEnabled(this)) {
			Constants.dialogBuilder(this).
			setTitle("SuperSU").
			setMessage(R.string.multiuser_warning).
			setCancelable(false).
			setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					MainActivity.this.finish();
				}
			}).
			show();
		} else {
			checkPin();
		}
	}

	/**
	 * With a PIN set, the outcome arrives in onActivityResult as PIN_REQUEST_ON_START, which
	 * decides between checkInstaller and finish.
	 */
	private void checkPin() {
		if (Settings.isPinEnabled(this)) {
			PINActivity.startPinForResult(this, false, PIN_REQUEST_ON_START, false);
		} else {
			checkInstaller();
		}
	}

	@Override
	@TargetApi(11)
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any code whose high byte is 0x11, such as 0x1105, goes to the apps fragment's handler.
		if ((requestCode & 0xFF00) == 0x1100) {
			appsFragment.handleResult(requestCode, resultCode, data);
		} else if (requestCode == PIN_REQUEST_SET) {
			// Status 3 is also the value used when data or its status extra is missing, and it
			// ends the request with no change.
			int pinStatus = 3;
    		if ((data != null) && data.hasExtra("eu.chainfire.supersu.pin.status")) {
    			pinStatus = data.getIntExtra("eu.chainfire.supersu.pin.status", 3);
    		}
    		if (pinStatus != 3) {
        		String hash = data.getStringExtra("eu.chainfire.supersu.pin.code");
        		if (hash == null) hash = "";
        		pinCode = hash;
        		// A non-empty entry is kept in pinCode and must be typed again under
        		// PIN_REQUEST_CONFIRM; an empty one removes the PIN file right away.
        		if (!hash.equals("")) {
        			PINActivity.startPinForResult(this, true, PIN_REQUEST_CONFIRM, true);
        		} else {
        			// Picks the su path: "su" when suVersion is 0 or more, else the .ext path; if
        			// neither is found, no command runs but the settings summaries are still
        			// refreshed.
        			final Installer installer = new Installer();
        			installer.detect(this);
        			String execute = null;
        			if (installer.suVersion >= 0) execute = "su";
        			else if (installer.extSuVersion >= 0) execute = "/system/bin/.ext/.su";
        			if (execute != null) {
        				List<String> inst = new ArrayList<String>();
        				// The file change is wrapped by the installer's mount commands, with true
        				// before and false after, and all of them run as one su command list.
        				installer.addMountCommands(true, inst);
        				inst.add(String.format(Locale.ENGLISH, "rm %s", Constants.PIN_FILE));
        				installer.addMountCommands(false, inst);
        				SuperUser.runCommand(installer.getSuCommand(execute), inst);
        			}
        			if (settingsFragment != null) {
        				settingsFragment.updateSummaries(null);
        			}
        		}
    		}
		} else if (requestCode == PIN_REQUEST_CONFIRM) {
			int pinStatus = 3;
    		if ((data != null) && data.hasExtra("eu.chainfire.supersu.pin.status")) {
    			pinStatus = data.getIntExtra("eu.chainfire.supersu.pin.status", 3);
    		}
    		if (pinStatus != 3) {
    			String hash = data.getStringExtra("eu.chainfire.supersu.pin.code");
    			if (hash == null) hash = "";
    			// The second entry must equal the first kept in pinCode; on a mismatch a dialog is
    			// shown and nothing is written.
    			if ((pinCode == null) || !pinCode.equals(hash)) {
        			Constants.dialogBuilder(this).
        			setTitle("SuperSU").
        			setMessage(R.string.disable_pin_wrong).
        			setNeutralButton(R.string.ok, null).
        			show();
        			return;
        		} else {
	    			final Installer installer = new Installer();
	    			installer.detect(this);
	    			String execute = null;
	    			if (installer.suVersion >= 0) execute = "su";
	    			else if (installer.extSuVersion >= 0) execute = "/system/bin/.ext/.su";
	    			if (execute != null) {
	    				// For example, entering 1234 twice writes the encoded PIN into the file
	    				// with mode 644, while an empty confirmed entry only deletes the file.
	    				if (!hash.equals("")) {
		    				List<String> inst = new ArrayList<String>();
		    				installer.addMountCommands(true, inst);
	    					inst.add(String.format(Locale.ENGLISH, "rm %s", Constants.PIN_FILE));
		    				inst.add(String.format(Locale.ENGLISH, "echo %s > %s", Settings.encodePin(hash), Constants.PIN_FILE));
		    				inst.add(String.format(Locale.ENGLISH, "chmod 644 %s", Constants.PIN_FILE));
		    				installer.addMountCommands(false, inst);
		    				SuperUser.runCommand(installer.getSuCommand(execute), inst);
	    				} else {
		    				List<String> inst = new ArrayList<String>();
		    				installer.addMountCommands(true, inst);
	    					inst.add(String.format(Locale.ENGLISH, "rm %s", Constants.PIN_FILE));
		    				installer.addMountCommands(false, inst);
		    				SuperUser.runCommand(installer.getSuCommand(execute), inst);
	    				}
	    			}
	    			if (settingsFragment != null) {
	    				settingsFragment.updateSummaries(null);
	    			}
        		}
    		}
			// Cleared so a first entry from this request cannot match a later confirmation.
			pinCode = "";
		} else if (requestCode == PIN_REQUEST_ON_START) {
    		// The first callback goes on to checkInstaller and the second finishes the activity.
    		PINActivity.checkPin(this, resultCode, data, new Runnable() {
    			@Override
    			public void run() {
    				MainActivity.this.checkInstaller();
    			}
    		}, new Runnable() {
    			@Override
    			public void run() {
    				MainActivity.this.finish();
    			}
    		});
		}
	}

	/////////////
	/* Install */
	/////////////

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	final void checkInstaller() {
		// Detection runs on a pool thread; if it throws, installer stays null and onPostExecute
		// shows nothing, so the chain stops there.
		new AsyncTask<Integer, Integer, Integer>()
		{
			Installer installer = null;

			@Override
			protected Integer doInBackground(Integer... params)
			{
				try {
					installer = new Installer();
					installer.detect(MainActivity.this);
				} catch (Exception e) {
					installer = null;
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPreExecute()
			{
				// Cleared while detection runs so that leaving the app then does not finish the
				// activity.
				finishOnLeave = false;
			}

			@Override
			protected void onPostExecute(Integer result)
			{
				// Set before the next check starts, so its own onPreExecute can clear it again
				// while it runs. A later install clears it on its own too.
				finishOnLeave = true;
				try {
					if (installer != null) {
						// Three outcomes: install needed with root gives the install offer,
						// install needed without root gives an explanation, and anything else goes
						// to checkCompetitors.
						if (installer.isInstallRequired() && installer.isRootAvailable()) {
							Constants.dialogBuilder(MainActivity.this).
							setTitle("SuperSU").
							setMessage(R.string.intro_install).
							setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									// The method dialog appears only when both Constants flags are
									// false; the alternative choice does not go on to
									// checkCompetitors, while the normal install does once its
									// callback runs.
									if (!Constants.noInstallChoice && !Constants.singleInstallMethod) {
										// let the user choose the installation method
										Constants.dialogBuilder(MainActivity.this).
										setTitle("SuperSU").
										setMessage(R.string.install_method_question).
										setPositiveButton(R.string.install_method_alternative, new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int id)
											{
												installer.installAlternative(MainActivity.this);
											}
										}).
										setNegativeButton(R.string.install_method_normal, new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int id)
											{
												finishOnLeave = false;
												installer.install(MainActivity.this, true, false, new Runnable()
												{
													@Override
													public void run()
													{
														finishOnLeave = true;
														checkCompetitors();
													}
												});
											}
										}).
										setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												MainActivity.this.finish();
											}
										}).
										show();
										return;
									}
									// Kept false for the whole install and set back in its
									// callback before the chain goes on.
									finishOnLeave = false;
									installer.install(MainActivity.this, true, false, new Runnable()
									{
										@Override
										public void run()
										{
											finishOnLeave = true;
											checkCompetitors();
										}
									});
								}
							}).
							setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
							{
								// Declining shows only an information dialog; the activity stays
								// open, but no further checks run.
								public void onClick(DialogInterface dialog, int id)
								{
									Constants.dialogBuilder(MainActivity.this).
									setTitle("SuperSU").
									setMessage(R.string.install_required).
									setNeutralButton(R.string.ok, null).
									show();
								}
							}).
							setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									// Back finishes the activity, and
									// setCanceledOnTouchOutside(false) keeps outside touches from
									// cancelling it.
									MainActivity.this.finish();
								}
							}).
							show().
							setCanceledOnTouchOutside(false);
						} else if (installer.isInstallRequired() && !installer.isRootAvailable()) {
							// Message choice: the default text, the alternative text when
							// altNotRootMessage is set, and on API 21 or later the third text
							// replaces both.
							int resId = R.string.intro_notroot;
							if (Constants.altNotRootMessage) {
								resId = R.string.settings_perappfallback;
							}
		   					if (Build.VERSION.SDK_INT >= 21) {
		   						resId = R.string.intro_64bit;
		   					}
							Constants.dialogBuilder(MainActivity.this).
							setTitle("SuperSU").
							setMessage(resId).
							setNeutralButton(R.string.install_unsupported_howto, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									// Opens the how-to page and then finishes the activity.
									RootHelper.openUrl(MainActivity.this, RootHelper.howToRootUrl);
									MainActivity.this.finish();
								}
							}).
							setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog) {
									MainActivity.this.finish();
								}
							}).
							show().
							setCanceledOnTouchOutside(false);
						} else {
							checkCompetitors();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Checks off the main thread; the prompt is shown at most once, because
	 * shown_remove_competitors is saved before the dialog even appears.
	 */
	final void checkCompetitors() {
		new AsyncTask<Integer, Integer, Integer>()
		{
			@Override
			protected Integer doInBackground(Integer... params)
			{
				boolean shown = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("shown_remove_competitors", false);

				if (!shown && new Installer().hasCompetitors(MainActivity.this)) {
					return 1;
				} else {
					return 0;
				}
			}

			@Override
			protected void onPreExecute()
			{
				finishOnLeave = false;
			}

			@Override
			protected void onPostExecute(Integer result)
			{
				// Set before the next check starts, whose onPreExecute clears it while it runs.
				finishOnLeave = true;
				if (result == 1) {
					PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("shown_remove_competitors", true).commit();
					Constants.dialogBuilder(MainActivity.this).
					setTitle("SuperSU").
					setMessage(R.string.competitors_removal_required).
					setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Runs the uninstall in UNINSTALL_COMPETITORS mode and goes on to
							// checkKnox in its callback; cancelling the dialog does nothing, which
							// ends the chain.
							new Installer().uninstall(MainActivity.this, Installer.UninstallMode.UNINSTALL_COMPETITORS, new Runnable() {
								public void run() {
									checkKnox();
								}
							});
						}
					}).
					setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							checkKnox();
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
						}
					}).
					show();
				} else {
					checkKnox();
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The knox_never preference skips straight to checkBackup; it is set only by the Never button
	 * below.
	 */
	final void checkKnox() {
		if (PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("knox_never", false)) {
			checkBackup();
			return;
		}
		// The activity is passed as the task parameter, so doInBackground can keep it in context
		// for removeKnox.
		new AsyncTask<Context, Integer, Integer>()
		{
			Installer installer = null;
			Context context = null;

			@Override
			protected Integer doInBackground(Context... params)
			{
				context = params[0];
				installer = new Installer();
				if (installer.hasKnox(context)) {
					return 1;
				} else {
					return 0;
				}
			}

			@Override
			protected void onPreExecute()
			{
				finishOnLeave = false;
			}

			@Override
			protected void onPostExecute(Integer result)
			{
				// Set before the next check starts, whose onPreExecute clears it while it runs.
				finishOnLeave = true;
				if (result == 1) {
					Constants.dialogBuilder(MainActivity.this).
					setTitle("SuperSU").
					setMessage(R.string.knox_removal_required).
					setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// installer is assigned in doInBackground, and AsyncTask runs
							// onPostExecute only after it, so it is set by the time this click is
							// handled.
							if (installer != null) {
								installer.removeKnox(context, new Runnable()
								{
									public void run()
									{
										checkBackup();
									}
								});
							}
						}
					}).
					setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							checkBackup();
						}
					}).
					setNeutralButton(R.string.never, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("knox_never", true).commit();
							checkBackup();
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
						}
					}).
					show().
					setCanceledOnTouchOutside(false);
				} else {
					checkBackup();
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
	}

	/**
	 * Marks shown_backup on the first run, whatever the outcome, so the backup offer can appear at
	 * most once.
	 */
	final void checkBackup() {
		new AsyncTask<Context, Integer, Integer>()
		{
			Context context = null;

			@Override
			protected Integer doInBackground(Context... params)
			{
				context = params[0];
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				boolean shown = prefs.getBoolean("shown_backup", false);
				if (!shown) {
					prefs.edit().putBoolean("shown_backup", true).commit();
				}
				// The offer needs /system/addon.d to exist, no 99-supersu.sh in it yet, and
				// a system install of this app.
				if (!shown && (new File("/system/addon.d")).exists() && !(new File("/system/addon.d/99-supersu.sh")).exists() && Settings.isSystemInstalled(context)) {
					return 1;
				} else {
					return 0;
				}
			}

			@Override
			protected void onPreExecute()
			{
				finishOnLeave = false;
			}

			@Override
			protected void onPostExecute(Integer result)
			{
				if (result == 1) {
					Constants.dialogBuilder(MainActivity.this).
					setTitle("SuperSU").
					setMessage(R.string.backup_required).
					setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Installs the backup script and then ends the chain at checkDone.
							new Installer().installBackupScript(context, new Runnable() {
								public void run() {
									checkDone();
								}
							});
						}
					}).
					setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							checkDone();
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
						}
					}).
					show().
					setCanceledOnTouchOutside(false);
				} else {
					checkDone();
				}
				// Set back after the dialog is shown or after checkDone returns.
				finishOnLeave = true;
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
	}

	final void checkDone() {
		// last step of the startup checks, nothing left to do
	}

	/////////////////
	/* Android API */
	/////////////////

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so that the views created use it.
		setTheme(((Application)getApplication()).getThemeId());
		super.onCreate(savedInstanceState);

		// Registered before the early guide exit, so onDestroy's unregister still has a
		// registration to undo.
		registerReceiver(updateReceiver, updateFilter);

		// check user mode
		UserPrefs prefs = new UserPrefs(this);
		int userMode = prefs.loadInt("user_mode", 0);
		// With user_mode 0, the guide opens unless the stored last boot version is positive and
		// lower than the current one; for example, 200 against 210 saves mode 1 and goes on, while
		// 0 or 210 opens the guide and finishes.
		if (userMode == 0)
		{
			SharedPreferences prefsPrivate = PreferenceManager.getDefaultSharedPreferences(this);
			int versionCurrent = ((Application)getApplication()).getVersionCode();
			int versionLast = prefsPrivate.getInt("last_boot_version", 0);
			if ((versionLast <= 0) || (versionLast >= versionCurrent))
			{
				Intent intent = new Intent(this, GuideActivity.class);
				startActivity(intent);
				finish();
				return;
			}
			else
			{
				prefs.saveInt("user_mode", 1);
			}
		}

		// apply the stored style unless launched through an activity alias
		try
		{
			// Any exception, such as from a null component, is ignored and the icon is left as it
			// was.
			if (!getIntent().getComponent().getClassName().contains(".MainActivity-"))
			{
				if (!((Application)getApplication()).shouldTintDrawables())
				{
					setIcon(Settings.getIconResource("material"));
				}
			}
		}
		catch (Exception e) {}

		// tinted drawables always use the default style
		if (((Application)getApplication()).shouldTintDrawables())
		{
			setIcon(0);
		}

		// onTabSelected keeps currentTab up to date and uses pending refreshes; the two fragment
		// callbacks store and return the cached instances by position and type.
		setTabCallbacks(new TabCallbacks() {
			
			@Override
			public void onTabSelected(int position) {
				currentTab = position;
		   		refreshPendingFragments();
			}

			@Override
			public void onFragmentInstantiated(int position, Object fragment) {
				if ((position == 0) && (fragment instanceof AppsFragment)) appsFragment = (AppsFragment)fragment;
				if ((position == 1) && (fragment instanceof LogsFragment)) logsFragment = (LogsFragment)fragment;
				if ((position == 2) && (fragment instanceof SettingsFragment)) settingsFragment = (SettingsFragment)fragment;
			}

			@Override
			public Object getCachedFragment(int position) {
				if ((position == 0) && (appsFragment != null)) return appsFragment;
				if ((position == 1) && (logsFragment != null)) return logsFragment;
				if ((position == 2) && (settingsFragment != null)) return settingsFragment;
				return null;
			}
			
		});
		// The order of the addTab calls fixes the positions 0, 1 and 2 that the code uses
		// everywhere.
		setPagerId(R.id.pager);
		addTab(R.string.tab_apps, AppsFragment.class);
		addTab(R.string.tab_logs, LogsFragment.class);
		addTab(R.string.tab_settings, SettingsFragment.class);
		// Called with null to compute the layout; the null check below skips the super call, which
		// would not accept it.
		onConfigurationChanged(null);

		// Starts the startup chain.
		checkUser();

	    // Requests the service action "update_auto" on every creation that gets past the guide
	    // check.
	    SuperUserIntentService.startAction(this, "update_auto");
	}

	/**
	 * Pushes the new padding to every fragment that already exists.
	 */
	private void setPagePadding(int pagePadding) {
		this.pagePadding = pagePadding;
		if (appsFragment != null) appsFragment.applyPagePadding();
		if (logsFragment != null) logsFragment.applyPagePadding();
		if (settingsFragment != null) settingsFragment.applyPagePadding();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// newConfig is null only on the call from onCreate.
		if (newConfig != null) {
			super.onConfigurationChanged(newConfig);
		}
		Configuration cfg = getResources().getConfiguration();
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		boolean hasSize = false;
		// Screen size comes from real metrics on API 17 and later, from the reflected getRawWidth
		// and getRawHeight on API 13 to 16, and otherwise from getMetrics; metrics is always
		// filled for the dp conversions below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealMetrics(metrics);
			size.set(metrics.widthPixels, metrics.heightPixels);
			hasSize = true;
		}
		if (!hasSize && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)) {
			try {
				display.getMetrics(metrics);
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				size.set((Integer) mGetRawW.invoke(display), (Integer) mGetRawH.invoke(display));
				hasSize = true;
			} catch (Exception e) {
			}
		}
		// Used before API 13 or when the reflection throws.
		if (!hasSize || (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)) {
			display.getMetrics(metrics);
			size.set(metrics.widthPixels, metrics.heightPixels);
		}
		boolean xlarge = ((cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean landscape = cfg.orientation == Configuration.ORIENTATION_LANDSCAPE;
		setShowHome(true);
		setShowTitle(true);
		// 600 dp in pixels; at density 2.0 this is 1200, so a landscape 1920x1200 screen has a
		// shorter side of 1200 and counts as large.
		int sw600dp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 600f, metrics);
		largeLayout = (xlarge || (landscape && (Math.min(size.x, size.y) >= sw600dp)));
		if (largeLayout) setPagePadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, metrics));
		// This overrides the 12 dp padding with 36 dp on xlarge screens without tinting. At density
		// 2.0 that is 72 px instead of 24.
		if (xlarge && !((Application)getApplication()).shouldTintDrawables()) setPagePadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, metrics));
		// Passes newConfig on as received, so the fragments get null on the onCreate call.
		if (appsFragment != null) appsFragment.onConfigurationChanged(newConfig);
		if (logsFragment != null) logsFragment.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Finishes when the user leaves, for example by pressing Home, unless a startup check or
		// install has cleared the flag.
		if (finishOnLeave) {
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Set after super.onStart, then any updates queued while stopped are applied to the
		// visible tab.
		started = true;
		refreshPendingFragments();
	}

	@Override
	protected void onStop() {
		// Cleared first, so updates that arrive from here on are queued as pending.
		started = false;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate, which happens on every creation, including the
		// guide exit.
		unregisterReceiver(updateReceiver);
		super.onDestroy();
	}
}
