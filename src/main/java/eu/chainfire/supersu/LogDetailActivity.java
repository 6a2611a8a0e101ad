package eu.chainfire.supersu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.io.FileInputStream;

/**
 * Shows one entry of Logs.instance: date and time, the app, the status and the log file's text.
 */
public class LogDetailActivity extends Activity {
    public static void launch(Activity from, int position, int requestCode) {
        Intent intent = new Intent(from, LogDetailActivity.class);
        intent.putExtra("eu.chainfire.supersu.extra.position", position);
        MainActivity.startActivityForResultAnimated(from, requestCode, intent);
    }

    public static void showLog(Activity activity, Logs logs, int position, String logFormat) {
        Logs.Log log = logs.entries.get(position);
        String content = "";
        try {
            FileInputStream in = new FileInputStream(log.filePath);
            try {
                byte[] buf = new byte[Math.min(log.size, 65536)];
                content = new String(buf, 0, Math.max(in.read(buf), 0), "UTF-8");
            } finally {
                in.close();
            }
        } catch (Exception e) {
        }
        int status = (log.status == 1) ? R.string.granted : (log.status == 0) ? R.string.denied : R.string.not_registered;
        ((TextView) activity.findViewById(R.id.log_detail)).setText(
                log.formatDate(logFormat) + " " + log.formatTime(logFormat) + "\n" +
                log.packageName + "\n" +
                activity.getString(status) +
                (content.equals("") ? "" : "\n\n" + content));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(((Application) getApplication()).getThemeId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logdetail);
        showLog(this, Logs.instance, getIntent().getIntExtra("eu.chainfire.supersu.extra.position", 0), Logs.getLogFormat(this));
    }
}
