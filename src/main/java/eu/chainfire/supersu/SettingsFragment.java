/*
 * Builds and maintains the settings page as a list of preferences grouped into categories, each
 * backed by the default SharedPreferences. onCreatePreferenceScreen creates every entry, disabling
 * or trimming some according to the pro, user, xbin and restricted flags, then registers the
 * fragment as a preference listener and fills all summaries once. Each later preference change
 * arrives in onSharedPreferenceChanged and goes to updateSummaries, which refreshes the matching
 * summary. For some keys it also reapplies Settings, reconfigures survival, or restarts the
 * activity. The store and follow dialogs are opened from preference clicks and from some of those
 * change paths.
 */
package eu.chainfire.supersu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

@SuppressLint("NewApi")
public class SettingsFragment extends PreferenceListFragment implements OnSharedPreferenceChangeListener {
	Handler h = new Handler();
	
	private String baseTitle = "SuperSU";
	private PreferenceScreen preferenceScreen = null;
	SharedPreferences prefs = null;

	private Preference copyrightPref = null;
	
	private CheckBoxPreference superuserPref = null;
	private CheckBoxPreference survivalPref = null;
	private CheckBoxPreference reauthenticatePref = null;
	private ListPreference accessPref = null;
	private ListPreference waitPref = null;
	private CheckBoxPreference notifyPref = null;

	private Preference iconPref = null;
	private ListPreference themePref = null;
	private CheckBoxPreference respectCmPref = null;

	private Preference addonPref = null;
	
	private ListPreference logPref = null;
	private ListPreference logAgePref = null;
	private ListPreference logFormatPref = null;

	private Preference pinPref = null;
	private CheckBoxPreference multiuserPref = null;
	
	private ListPreference localePref = null;
	
	/**
	 * Filled in onViewCreated and read when building the screen and refreshing summaries. pro
	 * gates entries and list choices; realPro and sauce decide whether the donate and notices
	 * entries are added.
	 */
	private boolean pro = false;
	private boolean realPro = false;
	private boolean sauce = false;
	/**
	 * Result of User.isPrimaryUserOnly. When false, disableIfNotUser greys out the entries that
	 * pass through it.
	 */
	private boolean userEnabled = false;
	
	/**
	 * Set in onCreatePreferenceScreen, so resString and resStringArray can only be used after that
	 * point.
	 */
	private Resources r = null;
	String resString(int id) { return r.getString(id); }
	private String[] resStringArray(int id) { return r.getStringArray(id); }
	
	/**
	 * Only reports whether the path exists; it could be a file or a directory.
	 * onCreatePreferenceScreen uses it to test a directory.
	 */
	boolean fileExists(String filename) {
		File f = new File(filename);
		return (f.exists());
	}
	
	/**
	 * Two lookups are tried in turn, first application info and then package info. Any exception,
	 * such as a name-not-found error, is swallowed and the next step runs. The method returns
	 * false only if both lookups fail or return null.
	 */
	private boolean isPackageInstalled(String packagename) {
		try { 
			ApplicationInfo applicationInfo = getActivity().getPackageManager().getApplicationInfo(packagename, 0);
			if (applicationInfo != null) return true;
		} catch (Exception e) {
		}
		
		try { 
			PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(packagename, 0);
			if (packageInfo != null) return true;
		} catch (Exception e) {
		}
		
		return false;
	}
	
	private boolean hasPlayStore() {
		return isPackageInstalled("com.android.vending");
	}
	
	private boolean isFromAmazon() {
		if (isPackageInstalled("com.amazon.venezia")) {
			// not installed from the Play Store?
			String installerPackageName = getActivity().getPackageManager().getInstallerPackageName("eu.chainfire.supersu");
			if ((installerPackageName == null) || (!installerPackageName.equals("com.android.vending"))) {
				// Try Amazon
				return true;
			}
		}
		return false;
	}
	
	// open the Play Store and close this app
	private void openMarket(boolean full) {
		// With full set, opens the publisher search; otherwise opens the details page of the pro
		// package. After a successful start the activity is finished and the process exits. If no
		// activity handles the URI, startActivity throws, the catch swallows it, and the app stays
		// open.
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
		    i.setData(full ? 
		    		Uri.parse("market://search?q=pub:ExampleDev") :
		    		Uri.parse("market://details?id=eu.chainfire.supersu.pro")
		    );
	        startActivity(i);
	        getActivity().finish();
	        System.exit(0);
		} catch (Exception e) {
		}
	}
	
	// open the Amazon Appstore and close this app
	private void openAmazon(boolean full) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
		    i.setData(full ? 
		    		Uri.parse("amzn://apps/android?p=eu.chainfire.supersu.pro&showAll=1") :
		    		Uri.parse("amzn://apps/android?p=eu.chainfire.supersu.pro")
		    );
	        startActivity(i);
	        getActivity().finish();
	        System.exit(0);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Chooses a store from what is installed. If both match, a list dialog lets the user pick. If
	 * only one matches, it opens directly. If neither matches, nothing happens. full is passed on
	 * unchanged to whichever opener runs.
	 */
	private void showStoreDialog(final boolean full) {
		boolean googlePlayStore = hasPlayStore();
		boolean amazonAppstore = isFromAmazon();
		
		// switch based on detected stores
		if (googlePlayStore && amazonAppstore) {
            // both stores available, let user choose
			Constants.dialogBuilder(getActivity())
            .setTitle(R.string.upgrade_dialog_title)
            .setItems(
            		new CharSequence[] { 
    				        resString(R.string.play_store_products), 
    				        resString(R.string.amazon_appstore_products) 
            		},
            		new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        	switch (i) {
                        	case 0:
                        		openMarket(full);
                        		break;
                        	case 1:
                        		openAmazon(full);
                        		break;
                        	}
                        }
                    }
            )
            .setNegativeButton(R.string.cancel, null)
            .show();
			
		} else if (googlePlayStore) {
			// open Play Store
			openMarket(full);
			
		} else if (amazonAppstore) {
			// open Amazon Appstore
			openAmazon(full);
		}
	}	
	
	/**
	 * giveTwitterOption selects between a three-button message dialog and a two-item list with a
	 * cancel button. Both variants are shown the same way, below.
	 */
	private void showFollowDialog(boolean giveTwitterOption) {
		if (giveTwitterOption) {
			AlertDialog.Builder alert = Constants.dialogBuilder(getActivity())
    		.setTitle(R.string.app_name)
    		.setMessage(R.string.follow_popup)
            .setPositiveButton(R.string.follow_popup_google,
            		new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                     })
            .setNeutralButton(R.string.follow_popup_twitter, 
            		new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                     })
             .setNegativeButton(R.string.follow_popup_no,
            		new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                     });
		      
			// If show() throws, for example when the activity is no longer usable, the exception
			// is swallowed and no dialog appears. Outside taps are disabled, so the dialog is only
			// closed through its buttons.
			try {
				alert.show().setCanceledOnTouchOutside(false);
			} catch (Exception e) {
			}
			
		} else {
			AlertDialog.Builder alert = Constants.dialogBuilder(getActivity())
            .setTitle(R.string.app_name)
            .setItems(
            		new CharSequence[] { 
            				resString(R.string.follow_popup_google), 
            				resString(R.string.follow_popup_twitter) 
            		},
            		new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }
            )
            .setNegativeButton(R.string.cancel, null);

			try {
				alert.show().setCanceledOnTouchOutside(false);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Each of the four disableIf helpers disables the entry, sets its explanatory summary and
	 * returns true when its condition holds. Chained with ||, they stop at the first match, so
	 * that summary stays in place and the else branch setting on and off summaries is skipped.
	 */
	private boolean disableIfNotPro(Preference preference) {
		if (!this.pro) {
			preference.setEnabled(false);
			preference.setSummary(R.string.settings_pro_needed);
			return true;
		} else {
			return false;
		}
	}
	
	private boolean disableIfNotUser(Preference preference) {
		if (!this.userEnabled) {
			preference.setEnabled(false);
			preference.setSummary(R.string.settings_user_only);
			return true;
		} else {
			return false;
		}
	}
	
	private boolean disableIfXbin(Preference preference) {
		if (Constants.xbinMode) {
			preference.setEnabled(false);
			preference.setSummary(R.string.settings_xbin);
			return true;
		} else {
			return false;
		}
	}
	
	private boolean disableIfRestricted(Preference preference) {
		if (Constants.restrictedMode) {
			preference.setEnabled(false);
			preference.setSummary(R.string.settings_restricted);
			return true;
		} else {
			return false;
		}
	}
	
	// icon preference was selected
	void setIcon(String icon) {
		// Stores the choice synchronously with commit before Settings.setIcon runs. prefs is null
		// until the screen or view has been set up, and in that case the value is not written
		// here.
		if (prefs != null) prefs.edit().putString("icon", icon).commit();
		Settings.setIcon(getActivity(), icon);
		
		// The activity's own icon is only swapped when drawables are not tinted. When they are
		// tinted, the activity icon is left unchanged.
		if (!((Application)getActivity().getApplication()).shouldTintDrawables()) {
			((MainActivity)getActivity()).setIcon(Settings.getIconResource(icon));
		}
		
		updateSummaries("icon");
	}
	
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Padding is applied before anything else. applyPagePadding relies on getListView, so the
		// list view must already exist at this point.
		applyPagePadding();
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		pro = Settings.isPro(getActivity());
        realPro = Settings.isRealPro(getActivity(), true);
        sauce = Settings.isSauce(getActivity());
		baseTitle = "SuperSU";
		// Builds the title suffix. Example: pro and realPro with donated stored as true gives
		// "SuperSU SuperPro". pro without realPro gives "SuperSU PseudoPro". Not pro but sauce
		// gives "SuperSU Sauce", and otherwise the result is "SuperSU Free".
		if (pro) {
            if (realPro) {
                if (prefs.getBoolean("donated", false)) {
                    baseTitle += " SuperPro";
                } else {
                    baseTitle += " Pro";
                }
            } else {
                baseTitle += " PseudoPro";
            }
		} else {
            if (Settings.isSauce(getActivity())) {
                baseTitle += " Sauce";
            } else {
                baseTitle += " Free";
            }
		}
		getActivity().setTitle(baseTitle);
		updateTitle();
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	protected PreferenceScreen onCreatePreferenceScreen(PreferenceManager preferenceManager) {
		// The returned screen is populated in display order: each Pref.addCategory call starts a
		// new category, and the preferences added after it land in that category until the next
		// one.
		this.preferenceScreen = preferenceManager.createPreferenceScreen(getActivity());
		
		this.prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		this.r = getActivity().getResources();
		
		// Must be set before any disableIfNotUser call below, because that helper reads this
		// field.
		this.userEnabled = User.isPrimaryUserOnly(getActivity());
		
		final boolean restricted = Constants.restrictedMode;
		
		// get preference category to which preferences will be added
		PreferenceCategory category = null;		

		copyrightPref = new Preference(getActivity());
		copyrightPref.setTitle(baseTitle);			// temporary - the real one is set in updateTitle()
		copyrightPref.setSummary(
				Html.fromHtml(
						"Copyright &#169; 2011-2016 &#8211; ExampleDev<br>" +
						"Twitter: @ExampleDev<br>" +
						"G+: http://plus.example/+ExampleDev<br>" +
						resString(R.string.copyright_popup_donate)
				)
		);
		copyrightPref.setKey("prefCopyright");
		copyrightPref.setEnabled(true);
		copyrightPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
        		showFollowDialog(true);
            	return true;
            }
		});
		preferenceScreen.addPreference(copyrightPref);
		
		// update the title
		updateTitle();
		
		// The donate entry is only added when realPro is false. The summary text depends on sauce,
		// and tapping opens the store dialog with full set to false.
		if (!realPro) {
			Preference donatePref = new Preference(getActivity());
			donatePref.setTitle(R.string.donate_popup_title);
        	donatePref.setSummary(this.sauce ? R.string.donate_popup_message_sauce : R.string.donate_popup_message);
			donatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            @Override
	            public boolean onPreferenceClick(Preference preference) {
	            	showStoreDialog(false);
	            	return true;
	            }
			});
			preferenceScreen.addPreference(donatePref);
		}
		
		category = Pref.addCategory(getActivity(), preferenceScreen, R.string.category_supersu);
		superuserPref = Pref.addCheckBox(getActivity(), category, R.string.settings_enable_superuser, 0, "superuser", true);
		// Superuser can be blocked by the user or xbin check. Only when neither applies are the
		// on/off summaries and the change listener attached; the listener accepts every change.
		if (disableIfNotUser(superuserPref) || disableIfXbin(superuserPref)) {
		} else {
			superuserPref.setSummaryOn(R.string.settings_enable_superuser_summary_enabled);
			superuserPref.setSummaryOff(R.string.settings_enable_superuser_summary_disabled);
	        superuserPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            @Override
	            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
	                return true;
	            }
	        });
		}
        if (Constants.supportsSurvival()) {
	        survivalPref = Pref.addCheckBox(getActivity(), category, R.string.settings_enable_survival, 0, "survival", false);
	        // Checked in the order pro, user, xbin, restricted. The first failing check supplies
	        // the summary shown.
	        if (disableIfNotPro(survivalPref) || disableIfNotUser(survivalPref) || disableIfXbin(survivalPref) || disableIfRestricted(survivalPref)) {
	        } else {
				survivalPref.setSummaryOn(R.string.settings_enable_survival_summary_enabled);
				survivalPref.setSummaryOff(R.string.settings_enable_survival_summary_disabled);
	        }
        }
        
        reauthenticatePref = Pref.addCheckBox(getActivity(), category, R.string.settings_reauthenticate, 0, "reauthenticate", true);
		reauthenticatePref.setSummaryOn(R.string.settings_reauthenticate_summary_on);
		reauthenticatePref.setSummaryOff(R.string.settings_reauthenticate_summary_off);
		
		category = Pref.addCategory(getActivity(), preferenceScreen, R.string.category_su_request);
		// The key is built with String.format, giving "config_default_access". updateSummaries
		// compares keys against the same formatted strings.
		accessPref = Pref.addListPreference(
    		getActivity(),
        	category,
        	R.string.settings_access,
        	0,
        	R.string.settings_access_help,
        	String.format("config_%s_access", "default"),
        	"prompt",
        	resStringArray(R.array.settings_access_values),
        	new CharSequence[] { "prompt", "grant", "deny" },
        	true
        );
		// Both branches register the same key, default "10", labels and values. The non-pro branch
		// differs only in the summary resource passed and the final flag. updateSummaries only
		// writes a wait summary when pro is set.
		if (pro) {
			waitPref = Pref.addListPreference(
				getActivity(),
				category,
				R.string.settings_access_countdown,
				0,
				R.string.settings_access_countdown,
		    	String.format("config_%s_wait", "default"),
		    	String.valueOf(10),
	            new CharSequence[]{
	            	resString(R.string.settings_access_countdown_1),
	            	resString(R.string.settings_access_countdown_2),
	            	resString(R.string.settings_access_countdown_3),
	            	resString(R.string.settings_access_countdown_4),
	            	resString(R.string.settings_access_countdown_5),
	            	resString(R.string.settings_access_countdown_6)
	            },
	            new CharSequence[]{"10","20","30","60","120","300"},
	            true
	        );
		} else {
			waitPref = Pref.addListPreference(
				getActivity(), 
				category, 
				R.string.settings_access_countdown, 
				R.string.settings_pro_needed, 
				R.string.settings_access_countdown,
		    	String.format("config_%s_wait", "default"), 
		    	String.valueOf(10), 
	            new CharSequence[]{
	            	resString(R.string.settings_access_countdown_1),
	            	resString(R.string.settings_access_countdown_2),
	            	resString(R.string.settings_access_countdown_3),
	            	resString(R.string.settings_access_countdown_4),
	            	resString(R.string.settings_access_countdown_5),
	            	resString(R.string.settings_access_countdown_6)
	            }, 
	            new CharSequence[]{"10","20","30","60","120","300"}, 
	            false
	        );
		}
		
		notifyPref = Pref.addCheckBox(getActivity(), category, R.string.settings_notify, 0, String.format("config_%s_notify", "default"), true);
		notifyPref.setSummaryOn(R.string.settings_notify_summary_on);
		notifyPref.setSummaryOff(R.string.settings_notify_summary_off);

		category = Pref.addCategory(getActivity(), preferenceScreen, R.string.category_request_logging);
		if (pro) {
		    // Pro users get all three log modes. Otherwise the stored value is reset first and the
		    // list is narrowed to two choices.
		    logPref = Pref.addListPreference(getActivity(), category, R.string.settings_log, 0, R.string.settings_log_help, String.format("config_%s_log", "default"), "access", resStringArray(R.array.settings_log_values), new CharSequence[] { "content", "access", "none" }, true);
		} else {
			// maybe the log setting was content logging, then we have to set it back to default
            if (prefs.getString(String.format("config_%s_log", "default"), "access").equals("content")) {
            	prefs.edit().putString(String.format("config_%s_log", "default"), "access").commit();
            }

            // labels[1] and labels[2] pair with "access" and "none", matching positions 1 and 2 of
            // the pro values array. Because a stored "content" was rewritten to "access" just
            // above, the stored value is always one of these two entries.
            String[] labels = resStringArray(R.array.settings_log_values);
		    logPref = Pref.addListPreference(getActivity(), category, R.string.settings_log, 0, R.string.settings_log_help, String.format("config_%s_log", "default"), "access", new CharSequence[] { labels[1], labels[2] }, new CharSequence[] { "access", "none" }, true);
		}
		logAgePref = Pref.addListPreference(getActivity(), category, R.string.settings_log_clean, 0, R.string.settings_log_clean_help, String.format("config_%s_logage", "default"), "3", resStringArray(R.array.settings_log_clean_values), new CharSequence[] { "0", "14", "7", "3", "2", "1" }, true);
		Pref.addPreference(getActivity(), category, R.string.settings_log_clearlog, R.string.settings_log_clearlog_help, true, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	// Removes every file whose path starts with the log path, through su, then
            	// broadcasts an update so other screens can refresh their log views.
            	SuperUser.runSuAnyPath(new String[] { "rm " + Constants.getLogPath(getActivity()) + "*" });
            	MainActivity.sendUpdateBroadcast(getActivity(), 2, null);
            	return true;
            }
		});
		logFormatPref = Pref.addListPreference(getActivity(), category, R.string.settings_log_format, 0, R.string.settings_log_format_help, String.format("config_%s_logformat", "default"), "31122359", resStringArray(R.array.settings_log_format_values), new CharSequence[] { "31122359", "12312359", "31121159PM", "12311159PM" }, true);
	    CheckBoxPreference refreshPref = Pref.addCheckBox(getActivity(), category, R.string.settings_log_refresh, 0, "refresh", true);
	    refreshPref.setSummaryOn(R.string.settings_log_refresh_summary_on);
	    refreshPref.setSummaryOff(R.string.settings_log_refresh_summary_off);
	    
		category = Pref.addCategory(getActivity(), preferenceScreen, R.string.category_security);
	    pinPref = Pref.addPreference(getActivity(), category, R.string.settings_pin, 0, true, new PinPreferenceListener(this));
		// The PIN entry stays enabled without pro only if a PIN is already stored. It is still
		// subject to the user check in that case, and updateSummaries may disable it later.
		if (!(pro || PINActivity.hasStoredPin(getActivity()))) {
			pinPref.setEnabled(false);
			pinPref.setSummary(R.string.settings_pro_needed);
		} else {
			disableIfNotUser(pinPref);
		}
		
		CheckBoxPreference enableDuringBootPref = Pref.addCheckBox(getActivity(), category, R.string.settings_enableduringboot, 0, String.format("config_%s_enableduringboot", "default"), false);
		enableDuringBootPref.setSummaryOn(R.string.settings_enableduringboot_summary_on);
		enableDuringBootPref.setSummaryOff(R.string.settings_enableduringboot_summary_off);
		disableIfNotUser(enableDuringBootPref);
        
        if (User.supportsMultiUser()) {
    		CheckBoxPreference enablemountnamespaceseparationPref = Pref.addCheckBox(getActivity(), category, R.string.settings_enablemountnamespaceseparation, 0, String.format("config_%s_enablemountnamespaceseparation", "default"), true);
    		enablemountnamespaceseparationPref.setSummaryOn(R.string.settings_enablemountnamespaceseparation_summary_on);
    		enablemountnamespaceseparationPref.setSummaryOff(R.string.settings_enablemountnamespaceseparation_summary_off);
    		disableIfNotUser(enablemountnamespaceseparationPref);
	    	
    		multiuserPref = Pref.addCheckBox(getActivity(), category, R.string.settings_multiuser, 0, String.format("config_%s_enablemultiuser", "default"), false);
    	    if (disableIfNotUser(multiuserPref)) {
    	    } else {
        	    multiuserPref.setSummaryOn(R.string.settings_multiuser_summary_enabled);
        	    multiuserPref.setSummaryOff(R.string.settings_multiuser_summary_disabled);
    	    }
        }
        
        // The tapjack option is only added on SDK level 9 and above.
        if (Build.VERSION.SDK_INT >= 9) {
		    CheckBoxPreference tapjackPref = Pref.addCheckBox(getActivity(), category, R.string.settings_tapjack, 0, "tapjack", true);
		    tapjackPref.setSummaryOn(R.string.settings_tapjack_summary_enabled);
		    tapjackPref.setSummaryOff(R.string.settings_tapjack_summary_disabled);
        }
	    
        category = Pref.addCategory(getActivity(), preferenceScreen, R.string.category_style);
        if (!Settings.isStyleLocked(getActivity())) {
        	iconPref = Pref.addPreference(getActivity(), category, R.string.settings_custom_icon, 0, true, new IconChooserPreferenceListener(this, ((Application)getActivity().getApplication()).shouldTintDrawables()));
        } 
	    // Entries are only offered when the style is not locked. The theme list is also withheld
	    // in restricted mode, and iconPref and themePref stay null when not created.
	    if ((!Settings.isStyleLocked(getActivity())) && (!restricted)) {
			// custom themes are only offered when not restricted
			ArrayList<CharSequence> names = new ArrayList<CharSequence>();
			ArrayList<CharSequence> values = new ArrayList<CharSequence>();
			
			// names and values are added in step, so index i of names labels index i of values.
			// Example on SDK 21: the three base themes come first, then three material themes,
			// then three device-default themes, nine pairs in all.
			names.add(resString(R.string.settings_custom_theme_1));
			names.add(resString(R.string.settings_custom_theme_2));
			names.add(resString(R.string.settings_custom_theme_3));
			values.add("dark");
			values.add("light");
			values.add("light_darkbar");
			
	        if (Build.VERSION.SDK_INT >= 20) {
				names.add(resString(R.string.settings_custom_theme_material_1));
				names.add(resString(R.string.settings_custom_theme_material_2));
				names.add(resString(R.string.settings_custom_theme_material_3));
				values.add("material_dark");
				values.add("material_light");
				values.add("material_light_darkbar");
	        }
	
	        if (Build.VERSION.SDK_INT >= 14) {
				names.add(resString(R.string.settings_custom_theme_4));
				names.add(resString(R.string.settings_custom_theme_5));
				names.add(resString(R.string.settings_custom_theme_6));
				values.add("devicedefault");
				values.add("devicedefault_light");
				values.add("devicedefault_light_darkbar");
	        }
			
			themePref = Pref.addListPreference(
				getActivity(), 
				category, 
				R.string.settings_theme, 
				0, 
				R.string.settings_theme, 
				"theme",  
				Settings.DEFAULT_THEME,
				names.toArray(new CharSequence[names.size()]), 
				values.toArray(new CharSequence[values.size()]), 
				true
			);		
	    }
	    
	    // locales available in the assets, normalized to the language_COUNTRY form
	    ArrayList<String> localeList = new ArrayList<String>();
	    // Asset locales are normalized to an underscore form. Example: "en-US" becomes "en_US",
	    // while a value with neither "_" nor "-", such as "fr", is dropped.
	    for (String localeVal : getActivity().getAssets().getLocales()) {
	    	if (localeVal.contains("_")) {
	    		localeList.add(localeVal);
	    	} else if (localeVal.contains("-")) {
	    		localeList.add(localeVal.replace('-', '_'));
	    	}
	    }
	    // Sorted by display name.
	    Collections.sort(localeList, new LocaleNameComparator(this));
	    // One extra slot is reserved at index 0 for the default entry. Each sorted locale i lands
	    // at i + 1 in both arrays.
	    CharSequence[] localeNames = new CharSequence[localeList.size() + 1];
	    CharSequence[] localeVals = new CharSequence[localeList.size() + 1];
	    localeNames[0] = resString(R.string.settings_locale_default);
	    localeVals[0] = "";
	    for (int i = 0; i < localeList.size(); i++) {
	    	String s = localeList.get(i);
	    	Locale l;
	    	// Splits at the first underscore into language and country. Example: "pt_BR" gives
	    	// Locale("pt", "BR"). A value ending in "_" is passed whole to the single-argument
	    	// constructor.
	    	if (s.contains("_") && (!s.endsWith("_"))) {
	    		l = new Locale(s.substring(0, s.indexOf("_")), s.substring(s.indexOf("_") + 1));
	    	} else {
	    		l = new Locale(s);
	    	}
	    	localeNames[i + 1] = l.getDisplayName();
	    	localeVals[i + 1] = s;
	    }
		localePref = Pref.addListPreference(
			getActivity(), 
			category, 
			R.string.settings_locale, 
			0, 
			R.string.settings_locale_title, 
			"locale",  
			"",
			localeNames, 
			localeVals,
			true
		);		
	    
	    category = Pref.addCategory(getActivity(), preferenceScreen, R.string.category_installation);
		// The help text and the fifth argument both depend on Settings.isSystemInstalled, so a
		// system install gets the plain help text and the opposite flag.
		Preference installPref = Pref.addPreference(getActivity(), category, R.string.settings_superuser, Settings.isSystemInstalled(getActivity()) ? R.string.settings_superuser_help : R.string.settings_superuser_help_version, !Settings.isSystemInstalled(getActivity()), new SuperSuInstallPreferenceListener(this));
		// These three helpers run unconditionally, and each one that matches overwrites the
		// summary. When several apply, the restricted text wins over xbin, and xbin wins over
		// user.
		disableIfNotUser(installPref);
		disableIfXbin(installPref);
		disableIfRestricted(installPref);
		
		CheckBoxPreference trustSystemPref = Pref.addCheckBox(getActivity(), category, R.string.settings_trustsystem, 0, String.format("config_%s_trustsystem", "default"), false);
		trustSystemPref.setSummaryOn(R.string.settings_trustsystem_summary_on);
		trustSystemPref.setSummaryOff(R.string.settings_trustsystem_summary_off);
		disableIfNotUser(trustSystemPref);
	    
		if (Settings.isCyanogenMod()) {
			// CM installed

	        category = Pref.addCategory(getActivity(), preferenceScreen, R.string.category_cyanogenmod);
		    respectCmPref = Pref.addCheckBox(getActivity(), category, R.string.settings_respectcm, 0, String.format("config_%s_respectcm", "default"), false);
		    respectCmPref.setSummaryOn(R.string.settings_respectcm_summary_on);
		    respectCmPref.setSummaryOff(R.string.settings_respectcm_summary_off);
			disableIfNotUser(respectCmPref);
		}
		
		// The boot-script category is only added when the /system/addon.d directory exists.
		// Otherwise addonPref stays null and updateSummaries skips it.
		if (fileExists("/system/addon.d")) {
			// system boot script support available

	        category = Pref.addCategory(getActivity(), preferenceScreen, R.string.category_boot_script_support);
	        addonPref = Pref.addPreference(getActivity(), category, R.string.settings_addon, 0, false, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                	// After the installer finishes, the callback refreshes every summary so the
                	// addon entry reflects whether the script is now present.
                	new Installer().installBackupScript(getActivity(), new Runnable() {
                		public void run() {
                			updateSummaries(null);
                		}
                	});
                	return false;
                }
            });
	        disableIfNotUser(addonPref);
	    }
        
	    category = Pref.addCategory(getActivity(), preferenceScreen, R.string.category_shell);
		Preference daemonPref = Pref.addPreference(getActivity(), category, R.string.settings_daemon, R.string.settings_daemon_help, true, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	return false;
            }
        });
		disableIfNotUser(daemonPref);
		disableIfXbin(daemonPref);
		Preference superuserSettingsPref = Pref.addPreference(getActivity(), category, R.string.settings_su, R.string.settings_su_help, true, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	return false;
            }
        });
		disableIfNotUser(superuserSettingsPref);
		disableIfXbin(superuserSettingsPref);
		Installer installer = new Installer();
		if (installer.supportsMountNamespace(getActivity())) {
			Preference mountMasterPref = Pref.addPreference(getActivity(), category, R.string.settings_mount_global_namespace, R.string.settings_mount_global_namespace_help, true, new Preference.OnPreferenceClickListener() {
	            @Override
	            public boolean onPreferenceClick(Preference preference) {
	            	return false;
	            }
	        });
			disableIfNotUser(mountMasterPref);
			disableIfXbin(mountMasterPref);
		}
		Preference developerSuPref = Pref.addPreference(getActivity(), category, R.string.settings_developer_su, R.string.settings_developer_su_help, true, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	return false;
            }
        });
		disableIfNotUser(developerSuPref);
		disableIfXbin(developerSuPref);

	    category = Pref.addCategory(getActivity(), preferenceScreen, R.string.category_his_little_helper);
		Pref.addPreference(getActivity(), category, R.string.settings_pro, R.string.settings_pro_help, true, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	showStoreDialog(false);
            	return true;
            }
        });
		Pref.addPreference(getActivity(), category, R.string.settings_googleplus, R.string.settings_googleplus_help, true, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	showFollowDialog(false);
            	return true;
            }
        });
		// The notices checkbox, stored under "freeload", is only offered when neither realPro nor
		// sauce is set.
		if (!(realPro || sauce)) {
	        CheckBoxPreference noticesPref = Pref.addCheckBox(getActivity(), category, R.string.settings_notices, 0, "freeload", false);
	        noticesPref.setSummaryOn(R.string.settings_notices_summary_enabled);
	        noticesPref.setSummaryOff(R.string.settings_notices_summary_disabled);
		}
	    
	    category = Pref.addCategory(getActivity(), preferenceScreen, R.string.category_debug);
		Pref.addPreference(getActivity(), category, R.string.settings_viewlog, R.string.settings_viewlog_help, true, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	return true;
            }
        });
        
        // show the follow dialog once
        if (prefs.getInt("shown_follow", 0) == 0) {
        	// The flag is committed before the dialog is shown, so the first-run follow dialog
        	// appears once even if showing it fails.
        	prefs.edit().putInt("shown_follow", 1).commit();
        	showFollowDialog(true);
        }

        // Registration comes after every entry is built, because updateSummaries dereferences the
        // preference fields.
        prefs.registerOnSharedPreferenceChangeListener(this);
		// A null key refreshes every summary. On this pass no settings are reapplied and no
		// restart is triggered.
		updateSummaries(null);
		
	    return preferenceScreen;
	}
	
	private void updateTitle() {
		// Appends " (XBIN)" and " (CM)" when the matching modes apply, then " v" plus the package
		// versionName. A failed package lookup leaves the version off.
		String title = this.baseTitle;
		
		if (Constants.xbinMode) {
			title += " (XBIN)";
		}

		if (Settings.isCyanogenMod()) {
			title += " (CM)";
		}
		
		PackageManager pm = getActivity().getPackageManager();
		if (pm != null) {
			try {
				PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
				if (pi != null) {
					title += " v" + pi.versionName;
				}
			}
			catch (Exception e) {
			}
		}
		
		if (copyrightPref != null) {
			copyrightPref.setTitle(title);
		}
		getActivity().setTitle(baseTitle);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Every changed key is forwarded, including keys written by this fragment itself, such as
		// the log reset and the icon choice.
		updateSummaries(key);
	}
	
	/**
	 * The page padding goes on all four sides. When it is positive, the list draws into the
	 * padding and the scrollbars sit outside it. When it is zero, the list clips to its edges.
	 */
	public void applyPagePadding() {
		// pagePadding comes from the hosting MainActivity, so this cast fails if the fragment is
		// hosted elsewhere.
		int padding = ((MainActivity)getActivity()).pagePadding;
		
		ListView lv = getListView();
		lv.setPadding(padding, padding, padding, padding);
		lv.setClipToPadding(padding <= 0);
		lv.setScrollBarStyle(padding > 0 ? View.SCROLLBARS_OUTSIDE_OVERLAY : View.SCROLLBARS_INSIDE_OVERLAY);
	}
	
	/**
	 * Refreshes summaries for interestingKey, or for every key when it is null. Each matching
	 * section may set reloadProcesses, and a single Settings apply runs at the end. The whole body
	 * is in one try block, so an exception in any section silently skips the later ones and the
	 * final apply.
	 */
	public void updateSummaries(String interestingKey) {
        boolean reloadProcesses = false;
        
		try {
			if ((interestingKey == null) || (interestingKey.equals(String.format("config_%s_access", "default")))) {
				// The parsed access code maps to array indexes in reverse: 0 shows [2], 1 shows
				// [1], and 2 shows [0]. Any other code leaves the summary unchanged.
				switch (Constants.parseAccess(prefs.getString(String.format("config_%s_access", "default"), "prompt"))) {
					case 0:
						accessPref.setSummary(String.format(Locale.ENGLISH, "[ %s ]", resStringArray(R.array.settings_access_values)[2]));
						break;
					case 1:
						accessPref.setSummary(String.format(Locale.ENGLISH, "[ %s ]", resStringArray(R.array.settings_access_values)[1]));
						break;
					case 2:
						accessPref.setSummary(String.format(Locale.ENGLISH, "[ %s ]", resStringArray(R.array.settings_access_values)[0]));
						break;
				}
				// Only a real change asks for the settings to be reapplied. The initial null pass
				// only writes text.
				if (interestingKey != null) reloadProcesses = true;
			}
	
			if ((interestingKey == null) || (interestingKey.equals(String.format("config_%s_wait", "default")))) {
				if (pro) {
					// The resource is found by name from the stored value. Example: "30" looks up
					// settings_access_countdown_30. The countdown help line follows after a
					// newline.
					waitPref.setSummary(
						"[ " + resString(r.getIdentifier("settings_access_countdown_" + prefs.getString(String.format("config_%s_wait", "default"), String.valueOf(10)), "string", getActivity().getPackageName())) + " ]" + 
						'\n' + 
						resString(R.string.settings_access_countdown_summary)
					);
				}
				if (interestingKey != null) reloadProcesses = true;
			}
	
			if ((interestingKey == null) || (interestingKey.equals(String.format("config_%s_notify", "default")))) {
				if (interestingKey != null) reloadProcesses = true;
			}
	
			if ((interestingKey == null) || (interestingKey.equals(String.format("config_%s_log", "default")))) {
				switch (Constants.parseLog(prefs.getString(String.format("config_%s_log", "default"), "access"))) {
					case 0:
						logPref.setSummary(String.format(Locale.ENGLISH, "[ %s ]", resStringArray(R.array.settings_log_values)[2]));
						break;
					case 1:
						logPref.setSummary(String.format(Locale.ENGLISH, "[ %s ]", resStringArray(R.array.settings_log_values)[1]));
						break;
					case 2:
						logPref.setSummary(String.format(Locale.ENGLISH, "[ %s ]", resStringArray(R.array.settings_log_values)[0]));
						break;
				}
				if (interestingKey != null) reloadProcesses = true;
			}
	
			if ((interestingKey == null) || (interestingKey.equals(String.format("config_%s_logage", "default")))) {
				// The stored value is parsed as an integer and mapped to the label at the same
				// position as in the values array {0, 14, 7, 3, 2, 1}. Example: 7 is at position
				// 2, so label [2] is shown. A value outside these leaves the summary unchanged,
				// and a non-numeric value throws and ends the pass.
				switch (Integer.parseInt(prefs.getString(String.format("config_%s_logage", "default"), "3"))) {
					case 0:
						logAgePref.setSummary(String.format(Locale.ENGLISH, "[ %s ]", resStringArray(R.array.settings_log_clean_values)[0]));
						break;
					case 1:
						logAgePref.setSummary(String.format(Locale.ENGLISH, "[ %s ]", resStringArray(R.array.settings_log_clean_values)[5]));
						break;
					case 2:
						logAgePref.setSummary(String.format(Locale.ENGLISH, "[ %s ]", resStringArray(R.array.settings_log_clean_values)[4]));
						break;
					case 3:
						logAgePref.setSummary(String.format(Locale.ENGLISH, "[ %s ]", resStringArray(R.array.settings_log_clean_values)[3]));
						break;
					case 7:
						logAgePref.setSummary(String.format(Locale.ENGLISH, "[ %s ]", resStringArray(R.array.settings_log_clean_values)[2]));
						break;
					case 14:
						logAgePref.setSummary(String.format(Locale.ENGLISH, "[ %s ]", resStringArray(R.array.settings_log_clean_values)[1]));
						break;
				}
				if (interestingKey != null) reloadProcesses = true;
			}
			
			if ((interestingKey == null) || (interestingKey.equals(String.format("config_%s_logformat", "default")))) {
				String s = prefs.getString(String.format("config_%s_logformat", "default"), "31122359");
				
				// The four literals match the values registered for the format list, in the same
				// order as the labels array. Any other stored string leaves the summary unchanged.
				if (s.equals("31122359")) {
					logFormatPref.setSummary(String.format(Locale.ENGLISH, "[ %s ]\n%s", resStringArray(R.array.settings_log_format_values)[0], resString(R.string.settings_log_format_second_help)));
				}
				if (s.equals("12312359")) {
					logFormatPref.setSummary(String.format(Locale.ENGLISH, "[ %s ]\n%s", resStringArray(R.array.settings_log_format_values)[1], resString(R.string.settings_log_format_second_help)));
				}
				if (s.equals("31121159PM")) {
					logFormatPref.setSummary(String.format(Locale.ENGLISH, "[ %s ]\n%s", resStringArray(R.array.settings_log_format_values)[2], resString(R.string.settings_log_format_second_help)));
				}
				if (s.equals("12311159PM")) {
					logFormatPref.setSummary(String.format(Locale.ENGLISH, "[ %s ]\n%s", resStringArray(R.array.settings_log_format_values)[3], resString(R.string.settings_log_format_second_help)));
				}
				if (interestingKey != null) reloadProcesses = true;
			}
			
			// The PIN summary is refreshed only on the full pass and only while the entry is
			// enabled. A stored empty PIN disables the entry for non-pro users.
			if (interestingKey == null) {
				if (pinPref.isEnabled()) {
					if (PINActivity.readStoredPin().equals("")) {
						if (!(pro)) {
							pinPref.setSummary(R.string.settings_pro_needed);
							pinPref.setEnabled(false);
						} else {
							pinPref.setSummary(R.string.settings_pin_help);
						}
					} else {
						pinPref.setSummary(
							resString(R.string.settings_pin_help_alt) + 
							'\n' + 
							resString(R.string.settings_pin_help_timeout)
						);
					}
				}
			}
			
	        if ((interestingKey == null) || (interestingKey.equals(String.format("config_%s_respectcm", "default")))) {
	        	if (interestingKey != null) reloadProcesses = true;
	        }
        
	        // The addon entry is disabled once the script file exists, or when the app is not
	        // system-installed. It is enabled only when neither of those applies.
	        if (interestingKey == null) {
	        	if (addonPref != null) {
		        	if (new File("/system/addon.d/99-supersu.sh").exists()) {
		        		addonPref.setSummary(R.string.settings_addon_help_on);
		        		addonPref.setEnabled(false);
		        	} else if (!Settings.isSystemInstalled(getActivity())) {
		        		addonPref.setSummary(R.string.settings_addon_help_off_permissions);
		        		addonPref.setEnabled(false);
		        	} else {
		        		addonPref.setSummary(R.string.settings_addon_help_off);
		        		addonPref.setEnabled(true);
		        	}
	        	}
	        }

	        // These keys have no summary to update here, but a change to any of them still
	        // reapplies the settings.
	        if (interestingKey != null) {
	        	if (
	        			(interestingKey.equals(String.format("config_%s_trustsystem", "default"))) ||
	        			(interestingKey.equals(String.format("config_%s_enableduringboot", "default"))) ||
	        			(interestingKey.equals(String.format("config_%s_enablemountnamespaceseparation", "default")))
	        	) {
	        		reloadProcesses = true;
	        	}
	        }
	        
	        // A change to survival prepares an Installer and passes it the new stored boolean. The
	        // initial null pass does not touch survival.
	        if ((interestingKey != null) && (interestingKey.equals("survival"))) {
	        	Installer i = new Installer();
	        	i.prepare(getActivity());
	        	i.setSurvival(getActivity(), prefs.getBoolean("survival", false));
	        }
			
	        if ((interestingKey == null) || interestingKey.equals("locale")) {
				String s = prefs.getString("locale", "");
				// An empty stored value is the default entry added at index 0 when the list was
				// built.
				if ("".equals(s)) {
					localePref.setSummary("[ " + resString(R.string.settings_locale_default) + " ]" + '\n' + resString(R.string.settings_locale_help));
				} else {
			    	Locale l;
			    	// The stored value is split at its first underscore, the same way the list
			    	// values were built. Example: "de_AT" shows Locale("de",
			    	// "AT").getDisplayName().
			    	l = new Locale(s.substring(0, s.indexOf("_")), s.substring(s.indexOf("_") + 1));
					localePref.setSummary("[ " + l.getDisplayName() + " ]" + '\n' + resString(R.string.settings_locale_help));
				}

		        // A real locale change resets the application locale, finishes the activity and
		        // starts a fresh instance of the same class without animation. It then ends the
		        // process.
		        if (interestingKey != null) {
					((Application)getActivity().getApplication()).resetLocale();

					// restart the activity
					getActivity().finish();
		            Intent intent = new Intent(getActivity(), getActivity().getClass());
		     	   	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		     	   	getActivity().startActivity(intent);
		     	   	getActivity().overridePendingTransition(0, 0);
		            System.exit(0);
		        }
	        }
	        
	        if ((interestingKey == null) || interestingKey.equals("icon")) {
				iconPref.setSummary("[ " + resString(r.getIdentifier("settings_custom_icon_" + prefs.getString("icon", "material"), "string", getActivity().getPackageName())) + " ]");
	        }
	        
	        if ((interestingKey == null) || interestingKey.equals("theme")) {
				// The label resource name is "settings_custom_theme_5_" plus the stored theme.
				// Example: "dark" looks up settings_custom_theme_5_dark.
				themePref.setSummary(
					"[ " + resString(r.getIdentifier("settings_custom_theme_5_" + prefs.getString("theme", Settings.DEFAULT_THEME), "string", getActivity().getPackageName())) + " ]" + 
					'\n' + 
					resString(R.string.settings_theme_help)
				);

				// A real theme change clears the application caches and restarts the activity the
				// same way as a locale change, but without ending the process.
				if (interestingKey != null) {
					((Application)getActivity().getApplication()).clearCaches();
	
					// restart the activity
					getActivity().finish();
		            Intent intent = new Intent(getActivity(), getActivity().getClass());
		     	   	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		     	   	getActivity().startActivity(intent);
		     	   	getActivity().overridePendingTransition(0, 0);
				}
	        }
	        
	        if ((interestingKey == null) || interestingKey.equals(String.format("config_%s_enablemultiuser", "default"))) {
	        	// The notice appears only for an actual change that leaves multiuser checked. On
	        	// the initial pass, or when it is unchecked, only the settings reapply is
	        	// requested.
	        	if ((interestingKey != null) && (multiuserPref != null) && (multiuserPref.isChecked())) {
					final AlertDialog.Builder alert = Constants.dialogBuilder(getActivity())
					.setTitle("SuperSU")
					.setMessage(R.string.settings_multiuser_alert)
		            .setNeutralButton(R.string.ok, null);
					alert.show();
	        	}

	        	if (interestingKey != null) reloadProcesses = true;
	        } 
	        
	        // Toggling the notices checkbox in either direction shows a notice. Its OK button
	        // opens the store dialog with full set, which leads to the publisher-wide store pages.
	        if ((interestingKey != null) && interestingKey.equals("freeload")) {
				final AlertDialog.Builder alert = Constants.dialogBuilder(getActivity())
				.setTitle("SuperSU")
				.setMessage(R.string.settings_notices_alert)
	            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	showStoreDialog(true);
	                }
	            });
				alert.show();
	        } 

	        // Settings are applied once here, no matter how many sections asked for it.
	        if (reloadProcesses) {
	    	    new Settings(getActivity()).apply(getActivity());
	        }
		} catch (Exception e) {
		}
	}
	
}
