// Stand-in for the Flutter host activity, which can't be had here: a plain Activity that keeps one
// method-call handler per channel name and delivers the Dart side's calls to it.
package activity;

import android.app.Activity;

import channel.MethodCallHandler;
import channel.ResultCallback;

import java.util.concurrent.ConcurrentHashMap;

public class BaseActivity extends Activity {
    public final ConcurrentHashMap<String, MethodCallHandler> handlers = new ConcurrentHashMap<>();

    /** A null handler unregisters the channel. */
    public final void setMethodCallHandler(String channel, MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The Dart side's call on a channel; one with no handler is answered notImplemented. */
    public final void invokeMethod(String channel, String method, Object arguments, ResultCallback result) {
        MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(method, arguments, result);
        }
    }
}
