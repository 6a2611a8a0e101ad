package eu.chainfire.supersu;

import android.view.View;

/**
 * A long press on grant pauses the countdown while the expiry dialog is open. Returning true
 * consumes the press.
 */
class PromptActivity$4 implements View.OnLongClickListener {
    final PromptActivity activity;

    PromptActivity$4(PromptActivity activity) {
        this.activity = activity;
    }

    public boolean onLongClick(View v) {
        activity.paused = true;
        Constants.showExpireDialog(activity,
                activity.getString(R.string.prompt_expire_grant_title),
                new PromptActivity$4$1(this),
                new PromptActivity$4$2(this)
        );
        return true;
    }
}
