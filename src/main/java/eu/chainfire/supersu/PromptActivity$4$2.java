package eu.chainfire.supersu;

/**
 * Resumes the countdown when the expiry dialog ends.
 */
class PromptActivity$4$2 implements Runnable {
    final PromptActivity$4 listener;

    PromptActivity$4$2(PromptActivity$4 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.paused = false;
    }
}
