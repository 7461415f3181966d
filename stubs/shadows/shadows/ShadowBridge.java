// Stand-in for the Go VPN runtime behind bridge.Bridge, whose native library can't be had here: a
// Robolectric shadow that keeps the runtime's state and computes each reply from it as JSON text.
// Errors take the runtime's form "EldeLioError v1|code=...|stage=...|message=...".
package shadows;

import bridge.Bridge;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Bridge.class)
public class ShadowBridge {
    private static final String DEFAULT_PREFERENCES =
            "{\"lan_sharing_enabled\": false, \"app_rules\": {\"mode\": \"global\", \"packages\": []}}";

    public static JSONObject config;
    public static JSONObject preferences;
    /** "stopped" or "connected". */
    public static String connection;
    public static String lastError;
    public static String stoppedReason;
    public static long tunFd;
    public static boolean controlCancelled;
    public static int runtimeCancels;
    public static int networkResets;
    public static int syncs;

    static {
        reset();
    }

    @Resetter
    public static synchronized void reset() {
        config = null;
        preferences = parse(DEFAULT_PREFERENCES);
        connection = "stopped";
        lastError = "";
        stoppedReason = "";
        tunFd = -1;
        controlCancelled = false;
        runtimeCancels = 0;
        networkResets = 0;
        syncs = 0;
    }

    /** A test's or the start's own call: the runtime drops its running connection for a reason. */
    public static synchronized void dropConnection(String reason) {
        if ("connected".equals(connection)) {
            connection = "stopped";
            tunFd = -1;
            lastError = reason;
            stoppedReason = reason;
        }
    }

    static IllegalStateException error(String code, String stage, String message) {
        return new IllegalStateException("EldeLioError v1|code=" + code + "|stage=" + stage + "|message=" + message);
    }

    static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            throw error("unknown", "ipc_decode", "invalid JSON: " + json);
        }
    }

    static void requireInitialized() {
        if (config == null) {
            throw error("environment", "runtime_init", "runtime is not initialized");
        }
    }

    static void requireConnected() {
        if (!"connected".equals(connection)) {
            throw error("network", "control_sync", "runtime is not connected");
        }
    }

    static JSONObject connectionJson() {
        try {
            return new JSONObject().put("state", connection).put("last_error", lastError);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric runs this empty body in place of Bridge's own static initializer, so loading
     * Bridge here sets nothing up.
     */
    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected static synchronized String initialize(String json) {
        config = parse(json);
        return status();
    }

    @Implementation
    protected static synchronized String preferences() {
        requireInitialized();
        return preferences.toString();
    }

    @Implementation
    protected static synchronized String setPreferences(String json) {
        requireInitialized();
        preferences = parse(json);
        return status();
    }

    @Implementation
    protected static synchronized String connect(long fd) {
        requireInitialized();
        if (fd < 0) {
            throw error("environment", "runtime_start", "invalid tun descriptor");
        }
        tunFd = fd;
        connection = "connected";
        lastError = "";
        stoppedReason = "";
        return status();
    }

    @Implementation
    protected static synchronized String status() {
        requireInitialized();
        try {
            return new JSONObject()
                    .put("connection", connectionJson())
                    .put("preferences", preferences)
                    .put("device", config)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static synchronized String connectionStatus() {
        requireInitialized();
        try {
            return new JSONObject().put("connection", connectionJson()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static synchronized void stop() {
        connection = "stopped";
        tunFd = -1;
    }

    @Implementation
    protected static synchronized void cancelRuntime() {
        runtimeCancels++;
    }

    @Implementation
    protected static synchronized void cancelControl() {
        controlCancelled = true;
    }

    @Implementation
    protected static synchronized void resetNetwork() {
        requireConnected();
        networkResets++;
    }

    @Implementation
    protected static synchronized String sync() {
        requireInitialized();
        requireConnected();
        syncs++;
        return status();
    }

    @Implementation
    protected static synchronized String stoppedReason() {
        return stoppedReason;
    }

    @Implementation
    protected static synchronized boolean canConnect() {
        return config != null && !controlCancelled;
    }

    @Implementation
    protected static synchronized String refreshAccess() {
        requireInitialized();
        return status();
    }
}
