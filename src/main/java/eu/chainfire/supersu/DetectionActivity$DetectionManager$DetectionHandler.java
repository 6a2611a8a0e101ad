package eu.chainfire.supersu;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import eu.chainfire.supersu.prefs.RootHelper;

/**
 * Runs on the detection thread, so the blocking probes and sleeps stay off the UI thread.
 */
class DetectionActivity$DetectionManager$DetectionHandler extends Handler {
    final DetectionActivity$DetectionManager manager;

    public DetectionActivity$DetectionManager$DetectionHandler(DetectionActivity$DetectionManager manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    public void handleMessage(Message message) {
        super.handleMessage(message);
        switch (message.what) {
            // Root check. Each check takes at least 700 ms; an interrupt is only logged and the
            // result still stands.
            case 0:
                boolean rooted = RootHelper.isRooted();
                try {
                    Thread.sleep(700L);
                }
                catch (InterruptedException exception) {
                    exception.printStackTrace();
                }
                if (rooted) {
                    this.manager.activity.uiHandler.sendEmptyMessage(1);
                    return;
                }
                // No root: state 1 makes the UI show the result section.
                this.manager.state = 1;
                this.manager.activity.uiHandler.sendEmptyMessage(0);
                return;
            case 1:
                int probeVersion = SuperUser.probeVersion("su");
                try {
                    Thread.sleep(700L);
                }
                catch (InterruptedException exception) {
                    exception.printStackTrace();
                }
                // A negative probe result or a version from 1 to 276 fails; 0 and 277 or above
                // pass.
                if (probeVersion < 0 || (probeVersion > 0 && probeVersion < 277)) {
                    this.manager.state = 2;
                    this.manager.activity.uiHandler.sendEmptyMessage(2);
                    return;
                }
                this.manager.activity.uiHandler.sendEmptyMessage(3);
                return;
        }
    }
}
