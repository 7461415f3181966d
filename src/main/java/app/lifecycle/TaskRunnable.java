/*
 * Runnable that picks one of two tunnel-service tasks by kind and takes its inputs from the
 * untyped first and second fields. Kind 2 applies a preferences request. It reads the shared
 * service state and decides whether the change alters routing. It then either stores the
 * preferences directly, or stops the runtime, stores them and restarts tunnel and polling under
 * the same generation, always answering through the request's completion callback. Kind 3 stops
 * the service once it is stopped. Other kinds do nothing.
 */
package app.lifecycle;

import android.app.Service;

import app.common.ExceptionLogger;
import app.config.ConfigParser;
import app.runtime.PreferenceRequest;
import app.runtime.ServicePhase;
import app.runtime.TunServiceState;
import app.state.StateChangeTask;

import bridge.Bridge;

import com.eldelio.client.R;
import com.eldelio.client.TunService;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public TaskRunnable(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 2:
                PreferenceRequest req = (PreferenceRequest) this.first;
                TunService svc = (TunService) this.second;
                try {
                    TunServiceState st = TunService.state;
                    ServicePhase running;
                    Long observedGeneration;
                    // Only a running session keeps its generation.
                    synchronized (st) {
                        // Generation and phase are read together under the state lock so that they
                        // describe the same moment.
                        observedGeneration = st.generation;
                        ServicePhase phase = st.phase;
                        running = ServicePhase.RUNNING;
                        if (phase != running) {
                            observedGeneration = null;
                        }
                    }
                    // The phase is read again outside the lock. A phase that is neither running
                    // nor STOPPED means a transition is under way, so the request is refused with
                    // an IllegalStateException instead of racing it.
                    ServicePhase currentPhase = st.getPhase();
                    if (observedGeneration == null && currentPhase != ServicePhase.STOPPED) {
                        req.complete.invoke(ExceptionLogger.createFailure(new IllegalStateException("VPN 正在切换状态，请稍后重试")));
                    } else {
                        String prevPrefs;
                        // A stopped service has no live configuration to compare against, so
                        // prevPrefs stays null and the preferences are simply stored.
                        if (observedGeneration == null) {
                            prevPrefs = null;
                        } else {
                            prevPrefs = Bridge.preferences();
                        }
                        boolean affectsVpnRoutes;
                        if (prevPrefs != null) {
                            String preferences = req.preferences;
                            String pkg = svc.getPackageName();
                            Intrinsics.checkNotNullExpressionValue(pkg, "getPackageName(...)");
                            JSONObject oldObj = new JSONObject(prevPrefs);
                            JSONObject newObj = new JSONObject(preferences);
                            affectsVpnRoutes = true;
                            // Routes count as unaffected only when lan_sharing_enabled (default
                            // false) matches and the configurations parsed for this package are
                            // equal. For example, flipping only that flag from false to true makes
                            // affectsVpnRoutes true.
                            if (oldObj.optBoolean("lan_sharing_enabled", false) == newObj.optBoolean("lan_sharing_enabled", false) && ConfigParser.parse(oldObj, pkg).equals(ConfigParser.parse(newObj, pkg))) {
                                affectsVpnRoutes = false;
                            }
                        } else {
                            affectsVpnRoutes = false;
                        }
                        if (observedGeneration != null && affectsVpnRoutes) {
                            // Reapply path: polling is reset and a reapplying status is posted to
                            // the main thread before the runtime is torn down.
                            svc.resetPolling(observedGeneration);
                            long generation = observedGeneration;
                            Integer statusText = R.string.vpn_status_reapplying;
                            svc.mainHandler.post(new StateChangeTask(generation, running, svc, statusText));
                            try {
                                // stopRuntime reports failure by returning a Throwable. It is
                                // rethrown so that the catch below completes the request with it
                                // and stops the tunnel.
                                Throwable runtimeFailure = svc.stopRuntime();
                                if (runtimeFailure != null) {
                                    throw runtimeFailure;
                                }
                                Bridge.setPreferences(req.preferences);
                                // If the session left this generation while the runtime was down,
                                // the new preferences stay stored but the tunnel is not restarted.
                                if (!st.isRunning(observedGeneration)) {
                                    req.complete.invoke(Bridge.status());
                                } else {
                                    String prefs = Bridge.preferences();
                                    Intrinsics.checkNotNullExpressionValue(prefs, "preferences(...)");
                                    svc.startTunnel(prefs);
                                    boolean restarted = false;
                                    Throwable restartFailure = null;
                                    try {
                                        // A startPolling failure is held so that polling is reset
                                        // first. Any restart state update is still posted before
                                        // the failure is rethrown.
                                        restarted = svc.startPolling(generation);
                                    } catch (Throwable t) {
                                        restartFailure = t;
                                        svc.resetPolling(observedGeneration);
                                    }
                                    if (restarted) {
                                        svc.mainHandler.post(new StateChangeTask(generation, running, svc, null));
                                    }
                                    if (restartFailure != null) {
                                        throw restartFailure;
                                    }
                                    req.complete.invoke(Bridge.status());
                                }
                            } catch (Throwable failure) {
                                req.complete.invoke(ExceptionLogger.createFailure(failure));
                                String message = failure.getMessage();
                                // Any reapply failure stops the whole tunnel, using a fallback
                                // message when the failure has none.
                                TunService.stopTunnel(svc, false, message == null ? "应用规则更新失败" : message, 4);
                            }
                        } else {
                            req.complete.invoke(Bridge.setPreferences(req.preferences));
                            if (observedGeneration == null) {
                                svc.postGenerationTask(null);
                            }
                        }
                    }
                } catch (Throwable error) {
                    // Errors such as malformed preference JSON end here, and the request still
                    // completes with a failure value.
                    req.complete.invoke(ExceptionLogger.createFailure(error));
                    if (TunService.state.getPhase() == ServicePhase.STOPPED) {
                        svc.postGenerationTask(null);
                    }
                }
                return;
            case 3:
                Long generation = (Long) this.first;
                TunService tunService = (TunService) this.second;
                // Both must hold: the phase is STOPPED, and either no generation was given or the
                // state reports that generation as stopped.
                if (TunService.state.getPhase() == ServicePhase.STOPPED && (generation == null || TunService.state.isStopped(generation))) {
                    int startId = tunService.startId;
                    // stopSelfResult succeeds only if startId is still the latest start request,
                    // and only then is the notification removed. A startId of 0 or less skips
                    // stopping entirely.
                    if (startId > 0 && tunService.stopSelfResult(startId)) {
                        tunService.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
