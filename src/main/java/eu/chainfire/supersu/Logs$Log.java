package eu.chainfire.supersu;

import java.util.Calendar;
import java.util.Locale;

/**
 * One su log entry parsed from a file name. status is 1 for granted, 0 for denied and 2 otherwise.
 */
public class Logs$Log {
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

    public Logs$Log(Logs owner) {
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
        // "31122359" and "31121159PM" put the day first; every other format puts the month first.
        if (logFormat.equals("31122359") || logFormat.equals("31121159PM")) {
            return String.format(Locale.ENGLISH, "%02d/%02d", new Object[]{day, month});
        } else {
            return String.format(Locale.ENGLISH, "%02d/%02d", new Object[]{month, day});
        }
    }

    public String formatTime(String logFormat) {
        // Only "31122359" and "12312359" use 24-hour time. Otherwise hour 0 shows as 00 AM, 12 as
        // 12 PM and 13 as 01 PM.
        if (logFormat.equals("31122359") || logFormat.equals("12312359")) {
            return String.format(Locale.ENGLISH, "%02d:%02d", new Object[]{hour, minute});
        }
        String amPm = "AM";
        int hour12 = hour;
        if (hour >= 12) {
            amPm = "PM";
        }
        if (hour >= 13) {
            hour12 -= 12;
        }
        return String.format(Locale.ENGLISH, "%02d:%02d %s", new Object[]{hour12, minute, amPm});
    }
}
