package eu.chainfire.supersu;

/**
 * One countdown tick on the main thread, skipped while paused. The counter is saved for
 * recreation. 75 shows as "1:15" and 9 as "9".
 */
class PromptActivity$2$1 implements Runnable {
    final PromptActivity$2 task;

    PromptActivity$2$1(PromptActivity$2 task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.activity.paused) return;

        task.activity.counter--;
        task.activity.extras.putInt("eu.chainfire.supersu.extra.saved_counter", task.activity.counter);
        int visible = Math.min(task.activity.counter / 10, task.activity.maxCounter);
        String seconds = String.valueOf(visible % 60);
        int minutes = visible / 60;
        if (minutes > 0) {
            if (seconds.length() == 1) {
                seconds = "0" + seconds;
            }
            seconds = String.valueOf(minutes) + ":" + seconds;
        }
        task.activity.countdownView.setText(seconds);
        // At zero the prompt denies, the same way back does.
        if (task.activity.counter == 0) {
            try {
                task.activity.responding = false;
                task.activity.remember = task.activity.app.isNew || task.activity.rememberCheckBox.isChecked();
                task.activity.appPolicySet = task.activity.app.isNew;
                if (task.activity.app.isNew) {
                    task.activity.app.handleNew();
                }
                task.activity.finishPrompt();
            } catch (Exception e) {
            }
        }
    }
}
