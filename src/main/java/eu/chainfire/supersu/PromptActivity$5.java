package eu.chainfire.supersu;

import android.view.View;

/**
 * A long press on deny pauses the countdown while the expiry dialog is open. Returning true
 * consumes the press.
 */
class PromptActivity$5 implements View.OnLongClickListener {
    final PromptActivity activity;

    PromptActivity$5(PromptActivity activity) {
        this.activity = activity;
    }

    public boolean onLongClick(View v) {
        activity.paused = true;
        Constants.showExpireDialog(activity,
                activity.getString(R.string.prompt_expire_deny_title),
                new PromptActivity$5$1(this),
                new PromptActivity$5$2(this)
        );
        return true;
    }
}
