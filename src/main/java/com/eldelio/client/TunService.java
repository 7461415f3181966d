/*
 * Runs the VPN as an Android foreground service. Start, stop and preference intents arrive in
 * onStartCommand, which moves the shared static state through STOPPED, STARTING, RUNNING and
 * STOPPING while holding that state's lock, and bumps its generation whenever a start or stop
 * actually begins. Blocking work goes to one single-threaded scheduled executor, while state
 * notifications and generation tasks are posted to the main looper. startTunnel builds the tun
 * interface over the best-scoring physical network and hands its descriptor to Bridge.
 * startPolling then registers a network callback and periodic polls tagged with a generation, so
 * tasks and callbacks from an older session find a mismatch and do nothing.
 */
package com.eldelio.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import app.config.ConfigParser;
import app.lifecycle.TaskRunnable;
import app.runtime.AndroidPerAppPolicy;
import app.runtime.NetworkUpdateTask;
import app.runtime.PhysicalNetwork;
import app.runtime.PhysicalPath;
import app.runtime.PollTask;
import app.runtime.PreferenceRequest;
import app.runtime.RuntimeThreadFactory;
import app.runtime.ServicePhase;
import app.runtime.StartTransition;
import app.runtime.StateNotifyTask;
import app.runtime.StopTask;
import app.runtime.StopTransition;
import app.runtime.TunNetworkCallback;
import app.runtime.TunServiceState;
import app.runtime.VpnNotificationPresentation;
import app.state.StateChangeTask;

import bridge.Bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.NoWhenBranchMatchedException;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class TunService extends VpnService {
    /**
     * Static, so it outlives any one service instance; phase changes made in this class happen
     * inside synchronized (state) blocks, and state.generation rises by one on each real start or
     * stop.
     */
    public static final TunServiceState state;
    public static final CopyOnWriteArraySet<Function1> listeners = new CopyOnWriteArraySet<>();
    /**
     * A single worker thread, so start tasks, polls, debounced network updates and stop cleanup
     * submitted here run one at a time, in submission order for immediate tasks.
     */
    public static final ScheduledThreadPoolExecutor executor;
    public static final AtomicLong requestSequence = new AtomicLong();
    /**
     * Pending preference requests keyed by the id carried in the preference_request_id extra;
     * onStartCommand removes an entry before running it, so a repeated intent finds nothing.
     */
    public static final ConcurrentHashMap<Long, PreferenceRequest> preferenceRequests = new ConcurrentHashMap<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards tunDescriptor so handing the descriptor to Bridge and closing it can never
     * interleave.
     */
    public final Object tunLock = new Object();
    /**
     * Guards the polling generation, the tracked networks, the network callback, the scheduled
     * futures and underlyingNetwork.
     */
    public final Object stateLock = new Object();
    /**
     * Non-VPN networks seen by the callback; insertion order decides ties in
     * selectUnderlyingNetwork.
     */
    public final LinkedHashMap<Network, PhysicalNetwork> networks = new LinkedHashMap<>();
    public ParcelFileDescriptor tunDescriptor;
    /**
     * Generation the current polling session belongs to, or 0 when none runs; this is separate
     * from state.generation and is compared against it by tasks and callbacks.
     */
    public long generation;
    /**
     * Set only after Bridge.connect succeeds, so it names the network the running tunnel was built
     * on.
     */
    public PhysicalPath underlyingNetwork;
    public TunNetworkCallback networkCallback;
    public ScheduledFuture<?> networkUpdateFuture;
    public ScheduledFuture<?> statusPollFuture;
    public ScheduledFuture<?> healthPollFuture;
    public int startId;

    static {
        TunServiceState initial = new TunServiceState();
        initial.phase = ServicePhase.STOPPED;
        initial.error = "";
        state = initial;
        // One core thread; RuntimeThreadFactory supplies the thread.
        ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1, new RuntimeThreadFactory());
        // Cancelled futures leave the queue at once, so repeated debounce cancellations in
        // scheduleNetworkUpdate do not pile up dead entries.
        pool.setRemoveOnCancelPolicy(true);
        executor = pool;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // The channel id must match the one buildNotification passes to Notification.Builder; low
        // importance keeps the ongoing notification silent.
        NotificationChannel channel = new NotificationChannel(
                "eldelio",
                getString(R.string.vpn_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.vpn_channel_description));
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Kept from the latest delivery.
        this.startId = startId;
        // A null intent or a null action falls through to the final STOPPED check below.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                case "com.eldelio.STOP":
                    // Defaults 7 forces explicit to true, an empty stop message and a stopped
                    // notification.
                    stopTunnel(this, false, null, 7);
                    return START_NOT_STICKY;
                case "com.eldelio.START":
                    StartTransition transition;
                    // The check and the update share one lock, so two START intents racing can
                    // produce only one generation that starts the runtime.
                    synchronized (state) {
                        ServicePhase phase = state.phase;
                        // Already STARTING, RUNNING or STOPPING: report the current phase and
                        // generation without starting anything.
                        if (phase != ServicePhase.STOPPED) {
                            transition = new StartTransition(state.generation, false, phase);
                        } else {
                            // For example generation 4 becomes 5; every task created for this
                            // start carries 5, and a later stop bumps it to 6 so those tasks can
                            // tell they are stale.
                            long next = ++state.generation;
                            state.phase = ServicePhase.STARTING;
                            state.error = "";
                            transition = new StartTransition(next, true, ServicePhase.STARTING);
                        }
                    }
                    // Posted before the foreground call so listeners see STARTING, or the current
                    // phase, even if that call fails.
                    postStateNotify();
                    if (!transition.startRuntime) {
                        // A STOPPING service is still put in the foreground with the stopping
                        // notification, and failure there is ignored; STOPPED cannot reach this
                        // branch, because STOPPED always takes the start path.
                        switch (transition.phase) {
                            case RUNNING:
                            case STARTING:
                                break;
                            case STOPPING:
                                try {
                                    startForeground(1, buildNotification(ServicePhase.STOPPING, null));
                                } catch (Throwable throwable) {
                                    // Best effort.
                                }
                                break;
                            case STOPPED:
                                throw new IllegalStateException(
                                        "invalid non-starting transition: " + transition.phase);
                        }
                        return START_NOT_STICKY;
                    }
                    long generation = transition.generation;
                    Throwable failure = null;
                    try {
                        // Runs before any runtime work is queued; if it throws, the generation is
                        // failed and no start task is submitted.
                        startForeground(1, buildNotification(ServicePhase.STARTING, null));
                    } catch (Throwable throwable) {
                        failure = throwable;
                    }
                    if (failure != null) {
                        String message = failure.getMessage();
                        // failStart records the message, or a fixed fallback text when the
                        // exception has none; a generation task is queued only when it returns
                        // true.
                        boolean shouldPostStop = state.failStart(generation, message != null ? message : "无法启动 VPN 前台服务");
                        postStateNotify();
                        if (shouldPostStop) {
                            postGenerationTask(generation);
                        }
                        return START_NOT_STICKY;
                    }
                    try {
                        // The start task for this generation runs on the executor thread; a
                        // rejected submission becomes the same failure path as the foreground
                        // error.
                        executor.execute(new PollTask(generation, this));
                        return START_NOT_STICKY;
                    } catch (RuntimeException error) {
                        String message = error.getMessage();
                        boolean shouldPostStop = state.failStart(generation, message != null ? message : "隧道运行时启动任务提交失败");
                        postStateNotify();
                        if (shouldPostStop) {
                            postGenerationTask(generation);
                        }
                        return START_NOT_STICKY;
                    }
                case "com.eldelio.SET_PREFERENCES":
                    // The extra defaults to 0 when missing, which simply finds no entry.
                    PreferenceRequest request = preferenceRequests.remove(intent.getLongExtra("preference_request_id", 0L));
                    if (request == null) {
                        // With no request to serve and nothing running, a generation task with a
                        // null generation is posted.
                        if (state.getPhase() == ServicePhase.STOPPED) {
                            postGenerationTask(null);
                        }
                        return START_NOT_STICKY;
                    }
                    try {
                        executor.execute(new TaskRunnable(request, 2, this));
                    } catch (RuntimeException error) {
                        // The caller's completion callback receives a failed Result carrying the
                        // rejection, so it is never left waiting.
                        request.complete.invoke(ResultKt.createFailure(error));
                        if (state.getPhase() == ServicePhase.STOPPED) {
                            postGenerationTask(null);
                        }
                    }
                    return START_NOT_STICKY;
            }
        }
        // Unknown actions and null intents end here; while the tunnel runs they are ignored.
        if (state.getPhase() == ServicePhase.STOPPED) {
            postGenerationTask(null);
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        // Defaults 2 gives an empty stop message and no stopped notification; the explicit
        // argument stays false, so a stored error is kept.
        stopTunnel(this, false, null, 2);
        // Closed again after stopTunnel as a second guard, so no descriptor outlives the service.
        closeTunDescriptor();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        // The revoke text becomes the stop message; defaults 4 requests the stopped notification,
        // and explicit stays false, so the error text is not cleared.
        stopTunnel(this, false, "VPN 权限已被系统撤销", 4);
        closeTunDescriptor();
        super.onRevoke();
    }

    public final void postStateNotify() {
        mainHandler.post(
                new StateNotifyTask());
    }

    /**
     * A null generation is passed through unchanged to the task.
     */
    public final void postGenerationTask(Long generation) {
        mainHandler.post(new TaskRunnable(generation, 3, this));
    }

    /**
     * errorMessage is a string resource id; when given it replaces the phase's status text, while
     * the stop button still follows the phase.
     */
    public final Notification buildNotification(ServicePhase phase, Integer errorMessage) {
        Notification.Builder builder = new Notification.Builder(this, "eldelio");
        VpnNotificationPresentation presentation;
        // Only STARTING and RUNNING get an action button; STOPPED and STOPPING show text alone.
        switch (phase) {
            case STOPPED:
                presentation = new VpnNotificationPresentation(R.string.vpn_status_stopped, null);
                break;
            case STARTING:
                presentation = new VpnNotificationPresentation(R.string.vpn_status_starting, R.string.vpn_action_stop);
                break;
            case RUNNING:
                presentation = new VpnNotificationPresentation(R.string.vpn_status_running, R.string.vpn_action_disconnect);
                break;
            case STOPPING:
                presentation = new VpnNotificationPresentation(R.string.vpn_status_stopping, null);
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        // Request code 1 here and 2 for the stop intent keep the two PendingIntents apart; the
        // flags reopen an existing MainActivity instead of stacking a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                1,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder
                .setContentTitle(getString(R.string.vpn_notification_title))
                .setContentText(getString(errorMessage != null ? errorMessage : presentation.status))
                .setSmallIcon(R.drawable.ic_stat_eldelio)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setColor(getColor(R.color.eldelio_primary))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setLocalOnly(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);

        Integer action = presentation.action;
        if (action != null) {
            // The button sends the STOP action back to this service, which reaches stopTunnel with
            // defaults 7.
            PendingIntent stopIntent = PendingIntent.getService(
                    this,
                    2,
                    new Intent(this, TunService.class).setAction("com.eldelio.STOP"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(
                    new Notification.Action.Builder(
                            Icon.createWithResource(this, R.drawable.ic_notification_stop),
                            getString(action),
                            stopIntent).build());
        }
        // On Android 12 and later this asks the system to show the foreground notification at once
        // instead of deferring it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return builder.build();
    }

    /**
     * Cancels the runtime and moves the service to {@code STOPPING}.
     * Bits 1, 2 and 4 of {@code defaults} select the default values of
     * {@code explicit}, {@code stopMessage} and the stop notification.
     */
    public static void stopTunnel(
            TunService service,
            boolean explicit,
            String stopMessage,
            int defaults) {
        // Each set bit overrides its argument: for example defaults 6 keeps the caller's explicit
        // value, blanks the message and asks for the stopped notification.
        if ((defaults & 1) != 0) {
            explicit = true;
        }
        if ((defaults & 2) != 0) {
            stopMessage = "";
        }
        boolean notifyStopped;
        if ((defaults & 4) != 0) {
            notifyStopped = true;
        } else {
            notifyStopped = false;
        }
        try {
            // Cancelled before the phase changes, and any failure is ignored so the stop always
            // proceeds.
            Bridge.cancelRuntime();
        } catch (Throwable throwable) {
            // Best effort.
        }
        // A null generation tears down polling and the network watch whatever session they belong
        // to.
        service.resetPolling(null);
        StopTransition transition;
        synchronized (state) {
            ServicePhase phase = state.phase;
            // Already stopped: nothing to clean up, and the generation is not bumped; an explicit
            // stop still clears a leftover error.
            if (phase == ServicePhase.STOPPED) {
                if (explicit) {
                    state.error = "";
                }
                transition = new StopTransition(state.generation, false, true);
            } else if (phase == ServicePhase.STOPPING) {
                transition = new StopTransition(state.generation, false, false);
            } else {
                // Moving from STARTING or RUNNING bumps the generation, which invalidates start
                // and poll tasks carrying the old one.
                long next = ++state.generation;
                state.phase = ServicePhase.STOPPING;
                if (explicit) {
                    state.error = "";
                }
                transition = new StopTransition(next, true, false);
            }
        }
        service.postStateNotify();
        // Closed on the calling thread, before cleanup is queued, so the tun interface goes down
        // without waiting for the executor.
        service.closeTunDescriptor();
        if (transition.alreadyStopped) {
            if (notifyStopped) {
                service.postGenerationTask(transition.generation);
            }
            return;
        }
        service.mainHandler.post(
                new StateChangeTask(
                        transition.generation,
                        ServicePhase.STOPPING,
                        service,
                        null));
        // Only the caller that performed the transition submits StopTask, so one stop produces one
        // cleanup.
        if (!transition.startCleanup) {
            return;
        }
        executor.execute(
                new StopTask(
                        service,
                        stopMessage,
                        transition,
                        notifyStopped));
    }

    public final void startTunnel(String preferences) {
        try {
            // Parsed first, so malformed JSON fails before any network lookup or VPN setup.
            JSONObject jsonObject = new JSONObject(preferences);
            PhysicalPath selected = selectUnderlyingNetwork();
            // The /30 and /126 prefixes each hold four addresses, enough for the interface address
            // and the DNS address beside it; the two default routes send all IPv4 and IPv6 traffic
            // into the tunnel.
            VpnService.Builder builder = new VpnService.Builder()
                    .setSession("EldeLio")
                    .setMtu(1500)
                    .addAddress("172.19.0.1", 30)
                    .addAddress("fdfe:dcba:9876::1", 126)
                    .addRoute("0.0.0.0", 0)
                    .addRoute("::", 0)
                    .addDnsServer("172.19.0.2")
                    .addDnsServer("fdfe:dcba:9876::2");
            // On Android 10 and later the VPN is marked unmetered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setMetered(false);
            }
            Network[] underlying = null;
            if (selected != null) {
                underlying = new Network[]{selected.network};
            }
            // Passing null lets the system track its default network; otherwise the tunnel is tied
            // to the selected one.
            builder.setUnderlyingNetworks(underlying);
            String packageName = getPackageName();
            // The app's own package name is passed to the parser along with the preferences.
            AndroidPerAppPolicy perApp = ConfigParser.parse(jsonObject, packageName);
            // GLOBAL excludes only this app. WHITELIST is an allowlist. BLACKLIST excludes this app
            // plus the listed packages. Uninstalled packages are skipped in the last two.
            switch (perApp.mode) {
                case GLOBAL:
                    builder.addDisallowedApplication(getPackageName());
                    break;
                case WHITELIST:
                    // Counts only packages that were actually added; an empty list or a list of
                    // only uninstalled apps leaves 0 and the start fails.
                    int allowed = 0;
                    for (String allowedPackage : perApp.packages) {
                        try {
                            builder.addAllowedApplication(allowedPackage);
                            allowed++;
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                    }
                    if (allowed <= 0) {
                        throw new IllegalArgumentException("所选应用已卸载，请重新选择");
                    }
                    break;
                case BLACKLIST:
                    // The app itself is excluded first, so its own traffic bypasses the tunnel as
                    // in GLOBAL mode.
                    builder.addDisallowedApplication(getPackageName());
                    for (String excludedPackage : perApp.packages) {
                        try {
                            builder.addDisallowedApplication(excludedPackage);
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                    }
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            // Returns null when the app is not prepared for VPN or its permission was revoked,
            // which is turned into a failure here.
            ParcelFileDescriptor tun = builder.establish();
            if (tun == null) {
                throw new IllegalStateException("无法建立 Android VPN");
            }
            // Holding tunLock across connect means a concurrent closeTunDescriptor waits until the
            // descriptor is either handed over or cleared.
            synchronized (tunLock) {
                tunDescriptor = tun;
                try {
                    Bridge.connect(tun.getFd());
                    synchronized (stateLock) {
                        underlyingNetwork = selected;
                    }
                } catch (Throwable error) {
                    // On failure the field is cleared before closing, so later closes see nothing,
                    // and a close error is attached to the original as suppressed.
                    tunDescriptor = null;
                    try {
                        tun.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unwrapped, checked ones included, so callers see the
            // real cause.
            throw sneakyThrow(throwable);
        }
    }

    public final void closeTunDescriptor() {
        synchronized (tunLock) {
            // Swapping to null before close makes repeated calls harmless: the second caller sees
            // null and skips the close.
            ParcelFileDescriptor old = tunDescriptor;
            tunDescriptor = null;
            if (old != null) {
                try {
                    old.close();
                } catch (Throwable throwable) {
                    // Best effort.
                }
            }
        }
    }

    /**
     * Returns the failure instead of throwing, so the caller can finish its own cleanup and decide
     * what to report.
     */
    public final Throwable stopRuntime() {
        closeTunDescriptor();
        try {
            Bridge.stop();
            return null;
        } catch (Throwable throwable) {
            return throwable;
        }
    }

    public final PhysicalPath selectUnderlyingNetwork() {
        // Read outside the lock; it is used both for scoring and as the fallback.
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        Network active = connectivity.getActiveNetwork();
        Map snapshot;
        // The map is copied under stateLock so the callback thread can keep updating it while
        // scoring runs unlocked.
        synchronized (stateLock) {
            LinkedHashMap networkMap = networks;
            int size = networkMap.size();
            snapshot = size != 0 ? size != 1 ? new LinkedHashMap(networkMap) : MapsKt.toSingletonMap(networkMap) : MapsKt.emptyMap();
        }
        Iterator iterator = snapshot.entrySet().iterator();
        Object maxElem = null;
        // A single entry is returned without scoring; otherwise the first highest score wins,
        // because the comparison is strict and ties keep the earlier entry.
        if (iterator.hasNext()) {
            maxElem = iterator.next();
            if (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) maxElem;
                int maxValue = scoreNetwork(
                        (Network) entry.getKey(),
                        active,
                        ((PhysicalNetwork) entry.getValue()).capabilities);
                do {
                    Object next = iterator.next();
                    entry = (Map.Entry) next;
                    int value2 = scoreNetwork(
                            (Network) entry.getKey(),
                            active,
                            ((PhysicalNetwork) entry.getValue()).capabilities);
                    if (maxValue < value2) {
                        maxElem = next;
                        maxValue = value2;
                    }
                } while (iterator.hasNext());
            }
        }
        Map.Entry entry = (Map.Entry) maxElem;
        Network fastest;
        // Any tracked network wins over the fallback, even one that scores poorly.
        if (entry != null && (fastest = (Network) entry.getKey()) != null) {
            active = fastest;
        } else if (active != null) {
            // Fall back to the active network unless it is itself a VPN.
            NetworkCapabilities activeCapabilities = connectivity.getNetworkCapabilities(active);
            // Missing capabilities, for example a network that just disconnected, also count as
            // unusable.
            if (activeCapabilities == null
                    || !activeCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                active = null;
            }
        } else {
            active = null;
        }
        return active != null ? new PhysicalPath(active) : null;
    }

    public final void scheduleNetworkUpdate(long generation, TunNetworkCallback callback) {
        synchronized (stateLock) {
            // Drops calls from a callback or generation that is no longer current.
            if (generation != this.generation || networkCallback != callback) {
                return;
            }
            // No rescheduling unless the shared state still reports this generation as running.
            if (!state.isRunning(generation)) {
                return;
            }
            // Debounce: each change cancels the pending update and restarts the 500 ms wait, so a
            // burst of changes yields one NetworkUpdateTask 500 ms after the last change.
            ScheduledFuture schedule = networkUpdateFuture;
            if (schedule != null) {
                schedule.cancel(false);
            }
            networkUpdateFuture = executor.schedule(new NetworkUpdateTask(this, generation, callback), 500, TimeUnit.MILLISECONDS);
        }
    }

    public final void updateNetwork(
            long generation,
            TunNetworkCallback callback,
            Network network,
            NetworkCapabilities capabilities) {
        boolean changed;
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        // When the callback supplies no capabilities they are queried; if the network is already
        // gone the update is dropped.
        if (capabilities == null) {
            capabilities = connectivity.getNetworkCapabilities(network);
            if (capabilities == null) {
                return;
            }
        }
        // VPN networks, this tunnel included, are never tracked, so the VPN cannot pick itself as
        // its underlying network.
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
            synchronized (stateLock) {
                if (generation != this.generation || networkCallback != callback) {
                    return;
                }
                PhysicalNetwork sanitized = new PhysicalNetwork(capabilities);
                // An entry equal to the stored one schedules nothing.
                if (Intrinsics.areEqual(networks.get(network), sanitized)) {
                    changed = false;
                } else {
                    networks.put(network, sanitized);
                    changed = true;
                }
            }
            // Scheduled after leaving stateLock; scheduleNetworkUpdate takes the lock again and
            // repeats the generation check.
            if(changed) {
                scheduleNetworkUpdate(generation, callback);
            }

        }
    }

    public final boolean startPolling(long generation) {
        synchronized (stateLock) {
            // Any earlier session's polls and network watch are torn down first, so at most one
            // set runs at a time.
            ScheduledFuture statusFuture = statusPollFuture;
            if (statusFuture != null) {
                statusFuture.cancel(false);
            }
            statusPollFuture = null;
            ScheduledFuture healthFuture = healthPollFuture;
            if (healthFuture != null) {
                healthFuture.cancel(false);
            }
            healthPollFuture = null;
            cancelNetworkWatch();
            // Zeroed before the running check, so if the state has moved on, old callbacks and
            // tasks still fail the generation comparison.
            this.generation = 0L;
            if (!state.isRunning(generation)) {
                return false;
            }
            this.generation = generation;
            // The callback is stored before registering, because callbacks may arrive right away
            // and updateNetwork compares against networkCallback.
            TunNetworkCallback callback = new TunNetworkCallback(generation, this);
            networkCallback = callback;
            try {
                // Only networks with NOT_VPN are requested, matching the filter in updateNetwork.
                getSystemService(ConnectivityManager.class).registerNetworkCallback(
                        new NetworkRequest.Builder()
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                                .build(),
                        callback);
            } catch (Throwable throwable) {
                networkCallback = null;
                throw throwable;
            }
            // Status polls run every 2 seconds and health polls every 30, each first after one
            // full interval and timed from the end of the previous run.
            statusPollFuture = executor.scheduleWithFixedDelay(new PollTask(this, generation, 1), 2L, 2L, TimeUnit.SECONDS);
            healthPollFuture = executor.scheduleWithFixedDelay(new PollTask(this, generation, 2), 30L, 30L, TimeUnit.SECONDS);
            return true;
        }
    }

    public final void cancelNetworkWatch() {
        // Called only while stateLock is held, so the future, callback and map change together.
        ScheduledFuture schedule = networkUpdateFuture;
        if (schedule != null) {
            schedule.cancel(false);
        }
        networkUpdateFuture = null;
        // Unregister failures are ignored, and the field is cleared either way so a later session
        // does not reuse the old callback.
        TunNetworkCallback tunNetworkCallback = networkCallback;
        if (tunNetworkCallback != null) {
            try {
                getSystemService(ConnectivityManager.class).unregisterNetworkCallback(tunNetworkCallback);
            } catch (Throwable th) {
                // Best effort.
            }
        }
        networkCallback = null;
        // Cleared so the next session starts with no networks from an old one.
        networks.clear();
    }

    public final void resetPolling(Long generation) {
        synchronized (stateLock) {
            // A non-null generation makes this a no-op unless it matches the current session, so a
            // stale task cannot stop a newer session's polling; null always resets.
            if (generation != null && generation != this.generation) {
                return;
            }
            ScheduledFuture statusFuture = statusPollFuture;
            if (statusFuture != null) {
                statusFuture.cancel(false);
            }
            statusPollFuture = null;
            ScheduledFuture healthFuture = healthPollFuture;
            if (healthFuture != null) {
                healthFuture.cancel(false);
            }
            healthPollFuture = null;
            cancelNetworkWatch();
            this.generation = 0L;
        }
    }

    /**
     * Ranks a network: the active one first, then validated and internet-capable
     * networks, then ethernet over Wi-Fi over cellular.
     */
    public static int scoreNetwork(
            Network network,
            Network activeNetwork,
            NetworkCapabilities capabilities) {
        // Worked example: the active validated Wi-Fi network with internet scores 1000 + 100 + 10
        // + 2 = 1112, while a validated ethernet network with internet that is not active scores
        // 113, so the active network always wins.
        int score = Intrinsics.areEqual(network, activeNetwork) ? 1000 : 0;
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            score += 100;
        }
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            score += 10;
        }
        // Only the first matching transport adds points, so a network reporting both ethernet and
        // Wi-Fi gets 3.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return score + 3;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return score + 2;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return score + 1;
        }
        return score;
    }

    /** Rethrows checked exceptions without declaring them. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler demands no throws
        // clause; the method never returns, and the return type only lets callers write throw
        // sneakyThrow(t).
        throw (T) thrown;
    }
}
