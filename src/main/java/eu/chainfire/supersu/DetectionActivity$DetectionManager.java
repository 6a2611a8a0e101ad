package eu.chainfire.supersu;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Owns the detection thread. state stays 0 until a check ends it: 1 when no root was found, 2 when
 * the su check failed.
 */
class DetectionActivity$DetectionManager {
    final DetectionActivity activity;
    private final int busyState;
    private Handler handler;
    private final int idleState;
    int state;

    public DetectionActivity$DetectionManager(DetectionActivity activity) {
        this.idleState = 0;
        this.busyState = 1;
        this.activity = activity;
        this.state = 0;
        HandlerThread handlerThread = new HandlerThread("super_su_detection");
        handlerThread.start();
        this.handler = new DetectionActivity$DetectionManager$DetectionHandler(this, handlerThread.getLooper());
    }

    public void quit2() {
        this.handler.getLooper().quit();
    }

    public int getState() {
        return this.state;
    }

    /**
     * Both starters do nothing once state has left 0.
     */
    public void startRootCheck() {
        if (this.state == 0) {
            this.handler.sendEmptyMessage(0);
        }
    }

    public void startSuCheck() {
        if (this.state == 0) {
            this.handler.sendEmptyMessage(1);
        }
    }
}
