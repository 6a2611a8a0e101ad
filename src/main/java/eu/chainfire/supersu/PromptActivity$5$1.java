package eu.chainfire.supersu;

/**
 * Denies with the expiry picked in the dialog.
 */
class PromptActivity$5$1 implements Constants.OnExpireTimeSelected {
    final PromptActivity$5 listener;

    PromptActivity$5$1(PromptActivity$5 listener) {
        this.listener = listener;
    }

    @Override
    public void onSelected(final long seconds) {
        listener.activity.deny(seconds);
    }
}
