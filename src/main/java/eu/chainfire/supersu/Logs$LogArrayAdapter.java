package eu.chainfire.supersu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Lists log entries, blanking repeated dates and times so that consecutive rows from one day read
 * as a group.
 */
public class Logs$LogArrayAdapter extends ArrayAdapter {
    private Activity activity;
    private boolean hideSelection;
    private LayoutInflater inflater;
    private String logFormat;
    private int selectedPosition;

    public Logs$LogArrayAdapter(Activity activity, int textViewResourceId, List objects, String strLogFormat, boolean hideSelection) {
        super(activity, textViewResourceId, objects);
        this.inflater = null;
        this.logFormat = null;
        this.activity = null;
        this.hideSelection = false;
        this.selectedPosition = -1;
        this.activity = activity;
        this.logFormat = strLogFormat;
        this.hideSelection = hideSelection;
    }

    /**
     * Selection is drawn only for MainActivity in its large layout.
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

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        int visibility;
        String date;
        String time;
        if (this.inflater == null) {
            this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        // Rows are recycled, so every field below is set again for each position.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.log_entry, null);
        }
        Logs$Log log = (Logs$Log) getItem(position);
        TextView dateText = (TextView) convertView.findViewById(R.id.date);
        TextView timeText = (TextView) convertView.findViewById(R.id.time);
        TextView nameText = (TextView) convertView.findViewById(R.id.name);
        ImageView statusImage = (ImageView) convertView.findViewById(R.id.image);
        date = log.formatDate(this.logFormat);
        time = log.formatTime(this.logFormat);
        // Entries are sorted newest first, so position - 1 is the next newer entry.
        if (position > 0) {
            Logs$Log log2 = (Logs$Log) getItem(position - 1);
            // Packs a date into one int for comparison: year * 10000 + month * 100 + day.
            int datePrev = (log2.year * 10000) + (log2.month * 100) + log2.day;
            int date2 = (log.year * 10000) + (log.month * 100) + log.day;
            if (datePrev == date2) {
                date = "";
                // Times compare to the minute, so 14:05 packs to 1405. The time is blanked only
                // when the date was blanked too.
                int timePrev = (log2.hour * 100) + log2.minute;
                int time2 = (log.hour * 100) + log.minute;
                if (timePrev == time2) {
                    time = "";
                }
            }
        }
        dateText.setText(date);
        timeText.setText(time);
        nameText.setText(log.packageName);
        Drawable icon = null;
        Application app = (Application) getContext().getApplicationContext();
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
        // For any other status no icon is set, and the image stays as inflated or recycled.
        if (icon != null) {
            statusImage.setImageDrawable(icon);
        }
        View selection = convertView.findViewById(R.id.selectionLayout);
        // 8, 0 and 4 are View.GONE, VISIBLE and INVISIBLE. INVISIBLE keeps the space, so
        // unselected rows line up with the selected one.
        if (this.hideSelection || !isSelectable()) {
            visibility = 8;
        } else if (position == this.selectedPosition) {
            visibility = 0;
        } else {
            visibility = 4;
        }
        selection.setVisibility(visibility);
        return convertView;
    }
}
