// Stand-in for Flutter's method-channel handler, which can't be had here: receives the Dart side's
// calls on one channel.
package channel;

public interface MethodCallHandler {
    void onMethodCall(String method, Object arguments, ResultCallback result);
}
