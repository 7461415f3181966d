/*
 * Carries a channel call's result across threads and answers it through a ResultCallback. A kind 0
 * runner executes its Function0 and turns any throw into a logged Result failure. It then posts a
 * kind 1 runner with that outcome to the activity's UI thread. Kinds 1 and 2 answer the callback,
 * and kind 2 first parses a string reply into a connection status.
 */
package tasks;

import android.app.Activity;

import app.common.ExceptionLogger;
import app.runtime.NativeFailure;
import app.runtime.PrevalidatedIpcResult;

import channel.ResultCallback;

import com.eldelio.client.MainActivity;

import kotlin.Result;
import kotlin.jvm.functions.Function0;

/**
 * Kind 0 runs a Function0 on an executor and hands its outcome to the UI thread. Kind 1
 * answers that outcome. Kind 2 answers a finished preferences request, whose value is the
 * runtime's status text. A failure is answered as error(code, message, {"stage": ...}).
 */
public final class ResultRunner implements Runnable {
    public final int kind;
    public final Object value;
    public final Activity activity;
    public final ResultCallback callback;
    public final String fallbackCode;

    public ResultRunner(Function0 provider, ResultCallback callback, MainActivity activity, String fallbackCode) {
        this(0, provider, activity, callback, fallbackCode);
    }

    /**
     * Fixes the fallback error code to service.
     */
    public ResultRunner(Object result, Activity activity, ResultCallback callback, int kind) {
        this(kind, result, activity, callback, "service");
    }

    public ResultRunner(int kind, Object value, Activity activity, ResultCallback callback, String fallbackCode) {
        this.kind = kind;
        this.value = value;
        this.activity = activity;
        this.callback = callback;
        this.fallbackCode = fallbackCode;
    }

    @Override
    public final void run() {
        // For kind 1 the value already is the outcome, so no case matches and control falls
        // straight through to the answer below.
        Object outcome = value;
        switch (kind) {
            case 0:
                try {
                    outcome = ((Function0) value).invoke();
                } catch (Throwable error) {
                    outcome = ExceptionLogger.logFailure(error);
                }
                activity.runOnUiThread(new ResultRunner(1, outcome, activity, callback, fallbackCode));
                return;
            case 2:
                // A failure passed in is answered as it is; a string that fails to parse or
                // convert becomes a new logged failure.
                if (!(outcome instanceof Result.Failure)) {
                    try {
                        outcome = MainActivity.buildConnectionStatus(ExceptionLogger.parseResult((String) outcome));
                    } catch (Throwable error) {
                        outcome = ExceptionLogger.logFailure(error);
                    }
                }
                break;
        }
        // toErrorInfo maps a failure's exception together with fallbackCode to a code and message,
        // which are answered with a stage map.
        if (outcome instanceof Result.Failure) {
            NativeFailure error = MainActivity.toErrorInfo(((Result.Failure) outcome).exception, fallbackCode);
            callback.error(error.code, error.message, MainActivity.stageMap(error.code, error.stage));
        } else if (outcome instanceof PrevalidatedIpcResult) {
            callback.success(((PrevalidatedIpcResult) outcome).value);
        } else {
            callback.success(outcome);
        }
    }
}
