/*
 * Loads log entries from the files in the log directory and keeps them in entries, sorted newest
 * first. Each file name is parsed into a time, a sequence number, a status and a package. On API
 * 23 and up, loading first copies the SELinux context of the files directory onto the log
 * directory. It also deletes files older than the configured age through su and replaces package
 * names with their labels. LogArrayAdapter renders the entries as list rows, blanking a date or
 * time that repeats the row above and drawing a selection marker on large layouts.
 */
package eu.chainfire.supersu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Logs{

	public static Logs instance = null;

	/**
	 * Filled once by the constructor. An unfiltered load holds every package, a filtered one only
	 * the matching package.
	 */
	public ArrayList<Log> entries = new ArrayList<Log>();

	public Logs(Context context) {
		loadLogs(context, null);
	}

	public Logs(Context context, String packageName) {
		loadLogs(context, packageName);
	}

	/**
	 * For each file the steps run in order: parse the name, check its age, split status and
	 * package, filter, then relabel. An exception skips only that file.
	 */
	private void loadLogs(Context context, final String packageName) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final PackageManager pm = context.getPackageManager();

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

			// Caches package name to label, so each package whose label differs is looked up once
			// per load.
			HashMap<String, String> mapPackages = new HashMap<String, String>();
			String logPath = Constants.getLogPath(context);

			// give the logs directory the SELinux context of the files directory
			if (Build.VERSION.SDK_INT >= 23) {
				// Lists the files directory with SELinux labels and takes the first token that
				// starts with u:object_r:, up to the next space.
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
					// Tries toybox, toolbox and plain chcon on the directory and on its contents.
					// If no label was found, nothing is changed.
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
			// If listFiles returns null, entries stays empty and nothing is sorted.
			File[] logArray = logDir.listFiles();
			if (logArray != null) {
				for (File logFile : logArray) {
					try {
						Log e = new Log(this);
						e.fileName = logFile.getName();
						e.filePath = logFile.getAbsolutePath();
						// names starting with "L" hold a timestamp in seconds, others a date and time
						if (e.fileName.substring(0, 1).equals("L")) {
							e.calendar = Calendar.getInstance();
							// Characters 1 to 10 are seconds since the epoch and 11 to 14 are the
							// sequence. The fields are read in the device time zone.
							e.calendar.setTimeInMillis(Long.parseLong(e.fileName.substring(1, 11), 10) * 1000L);
							e.year = e.calendar.get(Calendar.YEAR);
							e.month = e.calendar.get(Calendar.MONTH) + 1;
							e.day = e.calendar.get(Calendar.DAY_OF_MONTH);
							e.hour = e.calendar.get(Calendar.HOUR_OF_DAY);
							e.minute = e.calendar.get(Calendar.MINUTE);
							e.second = e.calendar.get(Calendar.SECOND);
							e.sequence = Integer.parseInt(e.fileName.substring(11, 15));
						} else {
							// Characters 0 to 13 hold year, month, day, hour, minute and second as
							// 4+2+2+2+2+2 digits, and 14 to 17 hold the sequence.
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

						if(expired > 0) {
							// Files older than the cut-off, now minus expired, are queued for
							// deletion and not listed.
							if(e.calendar.getTimeInMillis() < now - expired) {
								goodEnough = false;
								expiredFiles.add(logFile.getAbsolutePath());
							}
						}

						if(!goodEnough) continue;

						// After the first dot the name holds the status, a dot, then the package:
						// for X.GRANTED.a.b.c the status is GRANTED and the package is a.b.c. With
						// only one dot, indexOf returns -1 and substring throws, so the catch
						// below skips the file.
						int p = e.fileName.indexOf(".");
						if (p < 0)
							continue;
						String afterDot = e.fileName.substring(p + 1);
						p = afterDot.indexOf(".");
						String status = afterDot.substring(0, p);
						String packageNameFromFile = afterDot.substring(p + 1);

						// Any other status text keeps the default 2, which is drawn with the
						// disabled icon.
						if(status.equals("GRANTED"))
							e.status = 1;
						else if(status.equals("DENIED"))
							e.status = 0;

						e.packageName = packageNameFromFile;

						// A null filter keeps every file; otherwise the package must match,
						// ignoring case.
						if (packageName == null || e.packageName.toLowerCase(Locale.ENGLISH).equals(packageName.toLowerCase(Locale.ENGLISH))) {
							if (mapPackages.containsKey(e.packageName)) {
								// A cached label replaces the package name, and originalPackage
								// keeps the raw name.
								e.originalPackage = e.packageName;
								e.packageName = mapPackages.get(e.originalPackage);
							} else {
								try {
									String name = Settings.getLabel(pm, e.packageName);
									// When the label equals the package name nothing is cached, so
									// that package is looked up again for each of its files. A
									// failed lookup keeps the raw name.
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
						// Builds one rm per file with the path in double quotes, and all of them
						// run together through su.
						args.add("rm \"" + file + "\"");
					}

					SuperUser.runSuAnyPath(args);
				}

				// newest first
				Collections.sort(entries, new Comparator<Log>() {
					public int compare(Log a, Log b) {
						// Returns -1 when a is newer and 1 when b is. On equal times the higher
						// sequence goes first: sequences 2 and 5 give 1, which puts 5 first.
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
			// When memory runs out, the partial list is dropped and every file in the log
			// directory is removed through su.
			entries.clear();
			String cmd = String.format(Locale.ENGLISH, "rm %s/*", Constants.getLogPath(context));
			SuperUser.runSuCommand(cmd);
		}
	}

	/**
	 * Reads the log format once, and the adapter keeps it for all rows.
	 */
	public static ListAdapter createAdapter(Activity activity, List<Log> l, boolean hideSelection) {
		return new LogArrayAdapter(activity, 0, l, getLogFormat(activity), hideSelection);
	}

	/**
	 * Any failure, or an unset key, gives 31122359.
	 */
	public static String getLogFormat(Context act){
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
			return prefs.getString(String.format("config_%s_logformat", "default"), "31122359");
		}
		catch (Exception ex){
			return "31122359";
		}
	}

	/**
	 * One parsed log file. Until its name is parsed, status is 2 and calendar is null.
	 */
	public static class Log {
		final Logs owner;
		String fileName;
		String filePath;
		int year;
		int month;
		int day;
		int hour;
		int minute;
		int second;
		int sequence;
		int size;
		Calendar calendar;
		int status;
		String packageName;
		String originalPackage;

		public Log(Logs owner) {
			this.owner = owner;
			this.fileName = "";
			this.filePath = "";
			this.year = 1900;
			this.month = 1;
			this.day = 1;
			this.hour = 0;
			this.minute = 0;
			this.second = 0;
			this.sequence = 0;
			this.size = 0;
			this.calendar = null;
			this.status = 2;
			this.packageName = "";
			this.originalPackage = "";
		}

		public String formatDate(String logFormat) {
			// Two formats put the day first and any other puts the month first, so day 7 of month
			// 3 gives 07/03 or 03/07.
			if (logFormat.equals("31122359") || logFormat.equals("31121159PM")) {
				return String.format(Locale.ENGLISH, "%02d/%02d", day, month);
			} else {
				return String.format(Locale.ENGLISH, "%02d/%02d", month, day);
			}
		}

		public String formatTime(String logFormat) {
			// Two formats use 24-hour time and every other one gets AM or PM. Hour 12 stays 12 PM,
			// hour 15 becomes 03 PM, and hour 0 prints as 00 AM.
			if (logFormat.equals("31122359") || logFormat.equals("12312359")) {
				return String.format(Locale.ENGLISH, "%02d:%02d", hour, minute);
			}
			String amPm = "AM";
			int hour12 = hour;
			if (hour >= 12) {
				amPm = "PM";
			}
			if (hour >= 13) {
				hour12 -= 12;
			}
			return String.format(Locale.ENGLISH, "%02d:%02d %s", hour12, minute, amPm);
		}
	}

	public static class LogArrayAdapter extends ArrayAdapter {
		private Activity activity;
		private boolean hideSelection;
		private LayoutInflater inflater;
		private String logFormat;
		private int selectedPosition;

		public LogArrayAdapter(Activity activity, int textViewResourceId, List objects, String logFormat, boolean hideSelection) {
			super(activity, textViewResourceId, objects);
			this.selectedPosition = -1;
			this.activity = activity;
			this.logFormat = logFormat;
			this.hideSelection = hideSelection;
		}

		/**
		 * Selection is drawn only when the hosting activity is a MainActivity with largeLayout
		 * set.
		 */
		private boolean isSelectable() {
			if (this.activity instanceof MainActivity) {
				return ((MainActivity) this.activity).largeLayout;
			}
			return false;
		}

		public int getSelectedPosition() {
			return this.selectedPosition;
		}

		/**
		 * Redraws the rows so the marker moves to the new position. The start value, -1, marks no
		 * row.
		 */
		public void setSelectedPosition(int selectedPosition) {
			this.selectedPosition = selectedPosition;
			notifyDataSetChanged();
		}

		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			int visibility;
			String date;
			String time;
			// The inflater is fetched on the first row and then reused.
			if (this.inflater == null) {
				this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			if (convertView == null) {
				// A recycled row keeps its old content, so every field below is set on each call.
				convertView = this.inflater.inflate(R.layout.log_entry, null);
			}
			Log log = (Log) getItem(position);
			TextView dateText = (TextView) convertView.findViewById(R.id.date);
			TextView timeText = (TextView) convertView.findViewById(R.id.time);
			TextView nameText = (TextView) convertView.findViewById(R.id.name);
			ImageView statusImage = (ImageView) convertView.findViewById(R.id.image);
			date = log.formatDate(this.logFormat);
			time = log.formatTime(this.logFormat);
			// Compares each row with the one above it. Dates pack as year×10000+month×100+day and
			// times as hour×100+minute. Two entries at 14:05 on the same day both give 1405, so
			// the lower row shows no date and no time.
			if (position > 0) {
				Log previous = (Log) getItem(position - 1);
				int datePrev = (previous.year * 10000) + (previous.month * 100) + previous.day;
				int dateCurrent = (log.year * 10000) + (log.month * 100) + log.day;
				if (datePrev == dateCurrent) {
					date = "";
					int timePrev = (previous.hour * 100) + previous.minute;
					int timeCurrent = (log.hour * 100) + log.minute;
					if (timePrev == timeCurrent) {
						time = "";
					}
				}
			}
			dateText.setText(date);
			timeText.setText(time);
			nameText.setText(log.packageName);
			Drawable icon = null;
			Application app = (Application) getContext().getApplicationContext();
			// Status 1 gets the ok icon, 0 the error icon and 2 the disabled icon.
			switch (log.status) {
				case 1:
					icon = app.getOkIcon();
					break;
				case 0:
					icon = app.getErrorIcon();
					break;
				case 2:
					icon = app.getDisabledIcon();
					break;
			}
			if (icon != null) {
				statusImage.setImageDrawable(icon);
			}
			View selection = convertView.findViewById(R.id.selectionLayout);
			// INVISIBLE keeps the space, so
			// unselected rows line up with the selected one.
			if (this.hideSelection || !isSelectable()) {
				// GONE removes the marker entirely when selection is hidden or the layout cannot
				// select.
				visibility = View.GONE;
			} else if (position == this.selectedPosition) {
				visibility = View.VISIBLE;
			} else {
				visibility = View.INVISIBLE;
			}
			selection.setVisibility(visibility);
			return convertView;
		}
	}
}
