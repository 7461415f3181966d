package app.runtime;

import channel.ResultCallback;

import com.eldelio.client.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import tasks.ResultRunner;

/**
 * Hands a result (a value or a Result.Failure) to a ResultRunner on the UI thread. runOnUiThread runs it at once when already on
 * that thread and queues it otherwise; invoke returns Unit either way.
 */
public final class UiDispatch implements Function1 {
    public final MainActivity activity;
    public final ResultCallback callback;

    public UiDispatch(MainActivity activity, ResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override // Function1
    public final Object invoke(Object other) {
        activity.runOnUiThread(new ResultRunner(
                        other,
                        activity,
                        this.callback,
                        2
                )
        );

        return Unit.INSTANCE;
    }
}
