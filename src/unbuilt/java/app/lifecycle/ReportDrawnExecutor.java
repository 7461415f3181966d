/*
 * Runs a pending task on the activity's next frame draw, then detaches itself as a draw listener
 * once drawing is reported or a deadline passes. execute stores the task and asks for a redraw or
 * schedules an action for the next animation frame. onDraw runs the task, and run removes the
 * listener.
 */
package app.lifecycle;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import kotlin.jvm.internal.Intrinsics;

import tasks.ActionRunnable;

public final class ReportDrawnExecutor implements FullyDrawnExecutor, ViewTreeObserver.OnDrawListener, Runnable {
    public Runnable pendingRunnable;

    public boolean drawnPending;
    public final androidx.fragment.app.i_2 activity;
    public final long deadlineMillis;

    public ReportDrawnExecutor(androidx.fragment.app.i_2 activity) {
        this.activity = activity;
        // The deadline is ten seconds after construction, on the uptime clock.
        this.deadlineMillis = SystemClock.uptimeMillis() + 10000;
    }

    @Override
    public final void execute(Runnable runnable) {
        Intrinsics.checkNotNullParameter(runnable, "runnable");
        this.pendingRunnable = runnable;
        View decorView = this.activity.getWindow().getDecorView();
        Intrinsics.checkNotNullExpressionValue(decorView, "window.decorView");
        if (this.drawnPending) {
            // invalidate is only allowed on the main thread, so other threads use postInvalidate.
            if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                decorView.invalidate();
                return;
            } else {
                decorView.postInvalidate();
                return;
            }
        }
        decorView.postOnAnimation(new ActionRunnable(2, this));
    }

    @Override
    public final void onDraw() {
        Runnable runnable = this.pendingRunnable;
        if (runnable != null) {
            runnable.run();
            // Cleared after running, so each stored task runs on at most one draw.
            this.pendingRunnable = null;

            FullyDrawnReporter fullyDrawnReporter = this.activity.getFullyDrawnReporter();
            boolean fullyDrawnReported;
            synchronized (fullyDrawnReporter.lock) {
                fullyDrawnReported = fullyDrawnReporter.fullyDrawn;
            }
            if (fullyDrawnReported) {
                this.drawnPending = false;
                // A draw listener may not be removed while onDraw is being dispatched, so
                // detachment is posted to run later.
                this.activity.getWindow().getDecorView().post(this);
            }
        } else if (SystemClock.uptimeMillis() > this.deadlineMillis) {
            this.drawnPending = false;
            this.activity.getWindow().getDecorView().post(this);
        }
    }

    @Override
    public final void run() {
        this.activity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
