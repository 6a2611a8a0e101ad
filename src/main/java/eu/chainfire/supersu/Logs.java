package eu.chainfire.supersu;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Reads the su log files into entries, newest first, and deletes the expired ones.
 */
public class Logs{

	public static Logs instance = null;

	public ArrayList<Logs$Log> entries = new ArrayList<Logs$Log>();

	public Logs(Context context) {
		loadLogs(context, null);
	}

	public Logs(Context context, String packageName) {
		loadLogs(context, packageName);
	}

	private void loadLogs(Context context, final String packageName) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final PackageManager pm = context.getPackageManager();

		// The default age is 3 days: 3 * 86,400,000 = 259,200,000 ms. An unparsable setting leaves
		// 0, which turns expiry off.
		long expired = 0;
		try {
			// convert days to millis
			expired = Integer.parseInt(prefs.getString(String.format("config_%s_logage", "default"), "3")) * 24L * 60L * 60L * 1000L;
		} catch(Exception e) {
			// no age limit
		}
		long now = Calendar.getInstance().getTimeInMillis();
		try {
			ArrayList<String> expiredFiles = new ArrayList<String>();

			HashMap<String, String> mapPackages = new HashMap<String, String>();
			String logPath = Constants.getLogPath(context);

			// give the logs directory the SELinux context of the files directory
			if (Build.VERSION.SDK_INT >= 23) {
				// ls -lZ prints the SELinux context. The first token starting with "u:object_r:",
				// up to the next space, is taken.
				List<String> output = SuperUser.runCommand("sh", new String[] {
						"ls -lZ " + logPath.replace("/logs", "/files")
				});
				String tmpContext = null;
				int s;
				for (String o : output) {
					if ((s = o.indexOf("u:object_r:")) >= 0) {
						String found = o.substring(s);
						s = found.indexOf(" ");
						if (s >= 0) {
							tmpContext = found.substring(0, s);
							break;
						}
					}
				}
				if (tmpContext != null) {
					// The same chcon is issued through toybox, toolbox and plain chcon, so
					// whichever is present applies it.
					SuperUser.runSuAnyPath(new String[] {
							"toybox chcon " + tmpContext + " " + logPath,
							"toolbox chcon " + tmpContext + " " + logPath,
							"chcon " + tmpContext + " " + logPath,
							"toybox chcon " + tmpContext + " " + logPath + "/*",
							"toolbox chcon " + tmpContext + " " + logPath + "/*",
							"chcon " + tmpContext + " " + logPath + "/*"
					});
				}
			}

			File logDir = new File(logPath);
			File[] logArray = logDir.listFiles();
			if (logArray != null) {
				for (File logFile : logArray) {
					try {
						Logs$Log e = new Logs$Log(this);
						e.fileName = logFile.getName();
						e.filePath = logFile.getAbsolutePath();
						// names starting with "L" hold a timestamp in seconds, others a date and time
						if (e.fileName.substring(0, 1).equals("L")) {
							e.calendar = Calendar.getInstance();
							// Chars 1 to 10 are epoch seconds, followed by a 4-digit sequence: "L"
							// plus 14 characters before the first dot.
							e.calendar.setTimeInMillis(Long.parseLong(e.fileName.substring(1, 11), 10) * 1000L);
							e.year = e.calendar.get(Calendar.YEAR);
							e.month = e.calendar.get(Calendar.MONTH) + 1;
							e.day = e.calendar.get(Calendar.DAY_OF_MONTH);
							e.hour = e.calendar.get(Calendar.HOUR_OF_DAY);
							e.minute = e.calendar.get(Calendar.MINUTE);
							e.second = e.calendar.get(Calendar.SECOND);
							e.sequence = Integer.parseInt(e.fileName.substring(11, 15));
						} else {
							// Here the name starts with 14 digits, yyyyMMddHHmmss, followed by a
							// 4-digit sequence.
							e.year = Integer.parseInt(e.fileName.substring(0, 4));
							e.month = Integer.parseInt(e.fileName.substring(4, 6));
							e.day = Integer.parseInt(e.fileName.substring(6, 8));
							e.hour = Integer.parseInt(e.fileName.substring(8, 10));
							e.minute = Integer.parseInt(e.fileName.substring(10, 12));
							e.second = Integer.parseInt(e.fileName.substring(12, 14));
							e.sequence = Integer.parseInt(e.fileName.substring(14, 18));
							e.calendar = Calendar.getInstance();
							// Calendar months are 0-based, hence month - 1. The current time's
							// milliseconds are cleared so that equal seconds compare equal.
							e.calendar.set(e.year, e.month - 1, e.day, e.hour, e.minute, e.second);
							e.calendar.set(Calendar.MILLISECOND, 0);
						}
						e.size = (int)logFile.length();

						boolean goodEnough = true;

						// Expired files are collected and removed together after the scan, and are
						// never listed.
						if(expired > 0) {
							if(e.calendar.getTimeInMillis() < now - expired) {
								goodEnough = false;
								expiredFiles.add(logFile.getAbsolutePath());
							}
						}

						if(!goodEnough) continue;

						// The rest of the name is ".STATUS.package". A name with only one dot
						// throws in substring below, and the catch skips that file.
						int p = e.fileName.indexOf(".");
						if (p < 0)
							continue;
						String afterDot = e.fileName.substring(p + 1);
						p = afterDot.indexOf(".");
						String isAllowed = afterDot.substring(0, p);
						String packageNameFromFile = afterDot.substring(p + 1);

						// Any other status word keeps the default 2.
						if(isAllowed.equals("GRANTED"))
							e.status = 1;
						else if(isAllowed.equals("DENIED"))
							e.status = 0;

						e.packageName = packageNameFromFile;

						// The filter compares case-insensitively; a null packageName keeps every
						// package.
						if (packageName == null || e.packageName.toLowerCase(Locale.ENGLISH).equals(packageName.toLowerCase(Locale.ENGLISH))) {
							// mapPackages caches app names so each package is looked up once. A
							// name equal to its package is not cached and is looked up again.
							if (mapPackages.containsKey(e.packageName)) {
								e.originalPackage = e.packageName;
								e.packageName = mapPackages.get(e.originalPackage);
							} else {
								try {
									String name = Settings.getLabel(pm, e.packageName);
									if (!name.equals(e.packageName)) {
										e.originalPackage = e.packageName;
										e.packageName = name;
										mapPackages.put(e.originalPackage, e.packageName);
									}
								} catch (Exception ex) {
								}
							}

							entries.add(e);
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}



				if(expiredFiles.size() > 0) {
					ArrayList<String> args = new ArrayList<String>();
					for(String file : expiredFiles) {
						// Paths are double-quoted so that names with spaces stay one argument.
						args.add("rm \"" + file + "\"");
					}

					SuperUser.runSuAnyPath(args);
				}

				// newest first
				Collections.sort(entries, new Comparator<Logs$Log>() {
					public int compare(Logs$Log a, Logs$Log b) {
						// Descending by time, and by sequence when the times match.
						int result = -1;

						long timestampA = a.calendar.getTimeInMillis();
						long timestampB = b.calendar.getTimeInMillis();
						if (timestampA == timestampB) {
							if (a.sequence == b.sequence) {
								result = 0;
							} else if (a.sequence < b.sequence) {
								result = 1;
							}
						} else if (timestampA < timestampB) {
							result = 1;
						}

						return result;
					}
				});
			}
		}catch(OutOfMemoryError e){
			// On running out of memory the list is emptied and every log file is deleted.
			entries.clear();
			String cmd = String.format(Locale.ENGLISH, "rm %s/*", Constants.getLogPath(context));
			SuperUser.runSuCommand(cmd);
		}
	}

	public static ListAdapter createAdapter(Activity activity, List<Logs$Log> l, boolean hideSelection) {
		return new Logs$LogArrayAdapter(activity, 0, l, getLogFormat(activity), hideSelection);
	}

	public static String getLogFormat(Context act){
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
			return prefs.getString(String.format("config_%s_logformat", "default"), "31122359");
		}
		catch (Exception ex){
			// Any failure reading the preference falls back to the default format.
			return "31122359";
		}
	}
}
