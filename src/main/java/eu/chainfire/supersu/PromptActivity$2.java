package eu.chainfire.supersu;

import java.util.TimerTask;

/**
 * Runs on the Timer thread and posts each tick to the handler, so state and views change only on
 * the main thread.
 */
class PromptActivity$2 extends TimerTask {
    final PromptActivity activity;

    PromptActivity$2(PromptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.handler.post(new PromptActivity$2$1(this));
    }
}
