package tasks;

import app.lifecycle.ActionReference;

/**
 * Runs a tile action, such as after the device is unlocked.
 */
public final class ActionRunnable implements Runnable {
    public final ActionReference action;

    public ActionRunnable(ActionReference action) {
        this.action = action;
    }

    @Override
    public final void run() {
        action.invoke();
    }
}
