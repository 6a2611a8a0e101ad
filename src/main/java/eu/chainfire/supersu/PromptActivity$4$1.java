package eu.chainfire.supersu;

/**
 * Grants with the expiry picked in the dialog.
 */
class PromptActivity$4$1 implements Constants.OnExpireTimeSelected {
    final PromptActivity$4 listener;

    PromptActivity$4$1(PromptActivity$4 listener) {
        this.listener = listener;
    }

    @Override
    public void onSelected(final long seconds) {
        PromptActivity.grantWithExpiry(listener.activity, seconds);
    }
}
