/*
 * Deferred initialization step: serializes the captured map to JSON, passes it to
 * Bridge.initialize, and converts the returned string into a connection status through
 * ExceptionLogger.parseResult and MainActivity.buildConnectionStatus. It runs synchronously on
 * whichever thread invokes it.
 */
package app.runtime;

import app.common.ExceptionLogger;

import bridge.Bridge;

import com.eldelio.client.MainActivity;

import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class InitializeTask implements Function0 {
    public final MainActivity activity;
    public final Map map;

    public InitializeTask(MainActivity activity, Map map) {
        this.activity = activity;
        this.map = map;
    }

    @Override
    public final Object invoke() {
        // The map is read when invoke runs, not when the task is built, so its contents at that
        // moment are what gets sent.
        String config = (new JSONObject(this.map)).toString();
        Intrinsics.checkNotNullExpressionValue(config, "toString(...)");

        String response = Bridge.initialize(config);
        Intrinsics.checkNotNullExpressionValue(response, "initialize(...)");
        return MainActivity.buildConnectionStatus(ExceptionLogger.parseResult(response));
    }
}
