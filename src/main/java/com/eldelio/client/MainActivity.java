/*
 * Connects the shell method channel to a native runtime bridge and to TunService. onMethodCall
 * sends each named call either to one of two single-thread executors through runOnExecutor, or to
 * TunService as an intent. A connect call goes through the system VPN consent flow: its callback
 * waits in pendingVpnRequest until onActivityResult or onDestroy answers it. startVpnService then
 * starts the service in the foreground and may ask once for the notification permission. Failures
 * become channel errors with a code and a stage, which toErrorInfo parses from structured messages
 * or classifyStage derives from a fallback code. buildConnectionStatus merges the service's own
 * phase into the runtime's connection snapshot.
 */
package com.eldelio.client;

import activity.BaseActivity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import bridge.Bridge;

import channel.MethodCallHandler;
import channel.ResultCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import org.json.JSONObject;

import app.common.ExceptionLogger;
import app.runtime.InitializeTask;
import app.runtime.NativeFailure;
import app.runtime.PendingConnect;
import app.runtime.PreferenceRequest;
import app.runtime.PrevalidatedIpcResult;
import app.runtime.ServicePhase;
import app.runtime.SplashExitListener;
import app.runtime.StatusProvider;
import app.runtime.TunServiceStatus;
import app.runtime.UiDispatch;

import tasks.NamedThreadFactory;
import tasks.ResultRunner;

public final class MainActivity extends BaseActivity implements MethodCallHandler {
    public final String channelName = "com.eldelio.client/shell";
    /**
     * Runs initialize and both status queries one at a time on one thread, so they reach the
     * bridge in the order they arrive; onDestroy shuts it down.
     */
    public final ExecutorService bridgeExecutor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory("eldelio-runtime-bridge", 1));
    /**
     * Kept apart from bridgeExecutor, so an installed-apps listing never queues behind status or
     * initialize calls on the same thread.
     */
    public final ExecutorService catalogExecutor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory("eldelio-app-catalog", 1));
    /**
     * Set in onDestroy; startVpnService reads it and skips the notification prompt once the
     * activity is gone.
     */
    public final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Non-null only while a connect call waits for the VPN consent dialog; onActivityResult or
     * onDestroy answers it and then clears it.
     */
    public PendingConnect pendingVpnRequest;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The splash screen exit listener exists only from Android 12 (S), so older versions skip
        // it; it is set before super.onCreate runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSplashScreen().setOnExitAnimationListener(new SplashExitListener());
        }
        super.onCreate(savedInstanceState);
        // Routes every call on the shell channel to onMethodCall below.
        setMethodCallHandler(channelName, this);
    }

    /** The Dart side's calls on the shell channel. */
    @Override
    @SuppressWarnings("unchecked")
    public final void onMethodCall(String method, Object arguments, ResultCallback result) {
        switch (method) {
            case "initialize":
                // Device info goes in first, so any key the caller also passes overrides it;
                // arguments that are not a Map add nothing.
                LinkedHashMap<String, Object> config = new LinkedHashMap<>(collectDeviceInfo());
                if (arguments instanceof Map) {
                    config.putAll((Map<String, Object>) arguments);
                }
                // "environment" is the fallback code, used when the task fails with a message that
                // is not in the EldeLioError form.
                runOnExecutor(bridgeExecutor, result, "environment", new InitializeTask(this, config));
                return;
            case "connectionStatus":
                // connectionStatus and status differ only in the mode number given to
                // StatusProvider; both report failures under the "service" code.
                runOnExecutor(bridgeExecutor, result, "service", new StatusProvider(this, 0));
                return;
            case "status":
                runOnExecutor(bridgeExecutor, result, "service", new StatusProvider(this, 2));
                return;
            case "installedApps":
                runOnExecutor(catalogExecutor, result, "environment", new StatusProvider(this, 1));
                return;
            case "connect":
                // A permission dialog to show first: the answer waits for onActivityResult.
                Intent prepare = VpnService.prepare(this);
                // A null intent means consent was already given, so the service starts at once
                // with no dialog.
                if (prepare == null) {
                    startVpnService(result);
                } else {
                    pendingVpnRequest = new PendingConnect(result);
                    startActivityForResult(prepare, 7001);
                }
                return;
            case "disconnect":
                // Answers "stopping" as soon as the stop intent is sent, without waiting for the
                // service to stop.
                startService(new Intent(this, TunService.class).setAction("com.eldelio.STOP"));
                result.success(MapsKt.mapOf(new Pair<>("state", "stopping")));
                return;
            case "setPreferences":
                // Each request gets a fresh id from the shared counter, and its callback waits in
                // TunService.preferenceRequests under that id. Only the id travels in the intent,
                // so the service answers through the stored UiDispatch. arguments must be a
                // String, or the cast throws.
                long id = TunService.requestSequence.incrementAndGet();
                TunService.preferenceRequests.put(id, new PreferenceRequest((String) arguments, new UiDispatch(this, result)));
                startService(new Intent(this, TunService.class)
                        .setAction("com.eldelio.SET_PREFERENCES")
                        .putExtra("preference_request_id", id));
                return;
            default:
                result.notImplemented();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 7001 is the VPN permission request
        if (requestCode != 7001) return;
        // The pending call is taken and cleared before it is answered, so neither a later result
        // nor onDestroy answers it a second time.
        PendingConnect pending = pendingVpnRequest;
        // A result that arrives with no waiting call, for example after onDestroy cleared it, is
        // ignored.
        if (pending == null) return;
        ResultCallback result = pending.result;
        pendingVpnRequest = null;
        if (resultCode == RESULT_OK) {
            startVpnService(result);
        } else {
            result.error("environment", "VPN permission denied", stageMap("environment", "vpn_permission"));
        }
    }

    @Override
    public final void onDestroy() {
        // A connect still waiting for consent gets an error with stage lifecycle, so the caller
        // still receives an answer.
        PendingConnect pending = pendingVpnRequest;
        if (pending != null) {
            pending.result.error(
                    "environment",
                    "VPN permission request was interrupted because the activity was destroyed",
                    stageMap("environment", "lifecycle")
            );
        }
        pendingVpnRequest = null;
        // Set before the executors stop; from here on startVpnService no longer prompts for
        // permissions.
        destroyed.set(true);
        ExecutorService[] executors = new ExecutorService[]{bridgeExecutor, catalogExecutor};
        try {
            // Cancels bridge work first. A failure here is only logged, so the executors are still
            // shut down and super.onDestroy still runs.
            Bridge.cancelControl();
        } catch (Throwable error) {
            ExceptionLogger.logFailure(error);
        }
        for (ExecutorService executor : executors) {
            // shutdownNow interrupts the running task and discards queued ones; any later
            // runOnExecutor call is rejected and answered as an error.
            executor.shutdownNow();
        }
        super.onDestroy();
    }

    /**
     * Starts TunService in the foreground and answers "starting" at once. If the start throws, the
     * outcome is a kotlin Result.Failure and the caller gets an error with stage vpn_start
     * instead.
     */
    public final void startVpnService(ResultCallback result) {
        Intent intent = new Intent(this, TunService.class).setAction("com.eldelio.START");
        Object startResult;
        try {
            startResult = startForegroundService(intent);
        } catch (Throwable error) {
            startResult = ExceptionLogger.logFailure(error);
        }
        if (!(startResult instanceof Result.Failure)) {
            result.success(MapsKt.mapOf(new Pair<>("state", "starting")));
            if (!destroyed.get()) {
                // Below Android 13 (TIRAMISU) notifications need no runtime permission, so they
                // count as ready.
                boolean notificationsReady = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                                == PackageManager.PERMISSION_GRANTED;
                SharedPreferences prefs = getSharedPreferences("eldelio-permission-prompts", MODE_PRIVATE);
                boolean asked = prefs.getBoolean("notification-permission-asked", false);
                // Ask for the notification permission only once
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationsReady && !asked) {
                    // The flag is committed before the request, so the prompt is never shown
                    // again, even if the request throws or the user dismisses it.
                    prefs.edit()
                            .putBoolean("notification-permission-asked", true)
                            .commit();
                    try {
                        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7002);
                    } catch (Throwable error) {
                        ExceptionLogger.logFailure(error);
                    }
                }
            }
        }
        Throwable startError = startResult instanceof Result.Failure
                ? ((Result.Failure) startResult).exception
                : null;
        if (startError != null) {
            result.error(
                    "environment",
                    startError.getMessage(),
                    stageMap("environment", "vpn_start")
            );
        }
    }

    /**
     * Builds the four base entries for initialize in a fixed order: machine_id from android_id
     * (empty string if absent), device_manufacturer, and the app's files and cache directory
     * paths.
     */
    public final LinkedHashMap<String, String> collectDeviceInfo() {
        String machineId = Settings.Secure.getString(getApplicationContext().getContentResolver(), "android_id");
        if (machineId == null) machineId = "";
        Pair<String, String> machineIdEntry = new Pair<>("machine_id", machineId);
        // Blank values are left out and the rest are joined with a space. For example,
        // manufacturer "A" and brand "B" give "A B", "A" and "A" give "A A", and a blank brand
        // gives just "A".
        ArrayList<String> manufacturerParts = new ArrayList<>();
        for (String part : ArraysKt.asList(new String[]{Build.MANUFACTURER, Build.BRAND})) {
            if (!StringsKt.isBlank(part)) {
                manufacturerParts.add(part);
            }
        }
        String manufacturer = String.join(" ", manufacturerParts);
        @SuppressWarnings("unchecked")
        Pair<String, String>[] entries = new Pair[]{
                machineIdEntry,
                new Pair<>("device_manufacturer", manufacturer),
                new Pair<>("data_directory", getApplicationContext().getFilesDir().getAbsolutePath()),
                new Pair<>("runtime_cache_directory", getApplicationContext().getCacheDir().getAbsolutePath())
        };
        // mapCapacity(4) sizes the map to hold the four entries without a resize.
        LinkedHashMap<String, String> info = new LinkedHashMap<>(MapsKt.mapCapacity(4));
        for (Pair<String, String> entry : entries) {
            info.put(entry.getFirst(), entry.getSecond());
        }
        return info;
    }

    /**
     * Wraps action in a ResultRunner, which answers result once the task has run. This method
     * answers only when scheduling fails. For example, after shutdownNow, execute throws
     * RejectedExecutionException, and toErrorInfo turns that into a code and a stage.
     */
    public final void runOnExecutor(ExecutorService executor, ResultCallback result, String fallbackCode, Function0 action) {
        Object scheduled;
        try {
            executor.execute(new ResultRunner(action, result, this, fallbackCode));
            scheduled = Unit.INSTANCE;
        } catch (Throwable error) {
            scheduled = ExceptionLogger.logFailure(error);
        }
        Throwable scheduleError = scheduled instanceof Result.Failure
                ? ((Result.Failure) scheduled).exception
                : null;
        if (scheduleError != null) {
            NativeFailure error = toErrorInfo(scheduleError, fallbackCode);
            result.error(error.code, error.message, stageMap(error.code, error.stage));
        }
    }

    /**
     * Builds the details map sent with channel errors; its only entry is the stage, under the key
     * "stage".
     */
    public static Map<String, String> stageMap(String code, String explicitStage) {
        return MapsKt.mapOf(new Pair<>("stage", explicitStage));
    }

    /**
     * Gives the default stage for an error code when no stage was parsed; any code outside the
     * four listed maps to control, as service does.
     */
    public static String classifyStage(String code) {
        switch (code) {
            case "unknown": return "ipc_decode";
            case "environment": return "runtime_init";
            case "network": return "control_sync";
            case "service": return "control";
            default: return "control";
        }
    }

    // Parses messages of the form "EldeLioError v1|code=...|stage=...|message=..."
    public static NativeFailure toErrorInfo(Throwable error, String fallbackCode) {
        // A null message is treated as empty, so it takes the fallback path below.
        String message = error.getMessage() == null ? "" : error.getMessage();
        if (!message.startsWith("EldeLioError v1|code=")) {
            // A plain message keeps its full text as the detail, with the fallback code and that
            // code's stage; for example, fallback "service" gives stage "control".
            return new NativeFailure(fallbackCode, classifyStage(fallbackCode), message);
        }
        // 21 is the length of "EldeLioError v1|code=", 7 the length of "|stage=", and 9 the length
        // of "|message=".
        int stageAt = StringsKt.indexOf(message, "|stage=", 21, false);
        int messageAt = StringsKt.indexOf(message, "|message=", stageAt + 7, false);
        // This check rejects a missing "|stage=" (stageAt is -1), an empty code (stageAt is 21),
        // and a missing or misplaced "|message=". In each case the whole text becomes the detail.
        if (stageAt <= 21 || messageAt <= stageAt + 7) {
            return new NativeFailure(fallbackCode, classifyStage(fallbackCode), message);
        }
        String code = message.substring(21, stageAt);
        String stage = message.substring(stageAt + 7, messageAt);
        // For example, "EldeLioError v1|code=network|stage=sync|message=timeout" gives code
        // "network", stage "sync" and detail "timeout". A blank code or stage falls back to
        // fallbackCode.
        String detail = message.substring(messageAt + 9);
        return new NativeFailure(
                StringsKt.isBlank(code) ? fallbackCode : code,
                StringsKt.isBlank(stage) ? classifyStage(fallbackCode) : stage,
                detail
        );
    }

    @SuppressWarnings("unchecked")
    public static PrevalidatedIpcResult buildConnectionStatus(JSONObject snapshotJson) {
        LinkedHashMap<String, Object> snapshot = ExceptionLogger.jsonToMap(snapshotJson);
        Object connection = snapshot.get("connection");
        if (!(connection instanceof Map)) {
            throw new IllegalArgumentException("runtime connection must be an object");
        }
        Map<String, Object> mutable = (Map<String, Object>) connection;
        TunServiceStatus status = ExceptionLogger.currentStatus();
        ServicePhase phase = status.phase;
        String serviceError = status.error;
        // Overlay the service's own phase onto the runtime's connection snapshot
        switch (phase) {
            // STOPPED forces the state to stopped but keeps any last_error the runtime reported.
            case STOPPED:
                mutable.put("state", "stopped");
                break;
            case STARTING:
                mutable.put("state", "starting");
                mutable.remove("last_error");
                break;
            case RUNNING:
                // While RUNNING the runtime's state is kept, except that "stopped" is shown as
                // "stopping".
                if ("stopped".equals(mutable.get("state"))) {
                    mutable.put("state", "stopping");
                }
                break;
            case STOPPING:
                mutable.put("state", "stopping");
                mutable.remove("last_error");
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        // A non-empty service error is applied after the switch, so it replaces last_error even in
        // STARTING and STOPPING, which cleared it.
        if (serviceError.length() > 0) {
            mutable.put("last_error", serviceError);
        }
        snapshot.put("connection", mutable);
        return new PrevalidatedIpcResult(snapshot);
    }
}
