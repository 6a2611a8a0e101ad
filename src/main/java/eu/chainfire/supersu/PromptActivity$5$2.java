package eu.chainfire.supersu;

/**
 * Resumes the countdown when the expiry dialog ends.
 */
class PromptActivity$5$2 implements Runnable {
    final PromptActivity$5 listener;

    PromptActivity$5$2(PromptActivity$5 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.paused = false;
    }
}
