// Stand-in for Flutter's method-channel result, which can't be had here: how one call is answered.
package channel;

public interface ResultCallback {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
