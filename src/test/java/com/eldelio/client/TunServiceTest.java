/*
 * Runs TunService under Robolectric with a shadowed Bridge and VPN builder and checks its
 * lifecycle: start, stop, revoke, network following, status polling, preference requests and
 * ignoring stale generations. TunService.state, listeners and preferenceRequests are static, so
 * setUp resets them and registers a listener that records each phase it is handed, and tearDown
 * stops the tunnel. Actions arrive as intents through startCommand with a rising start id. Work
 * then runs on TunService.executor and the main looper, which settle drains, and hold blocks the
 * executor so that a phase on the way can be asserted.
 */
package com.eldelio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import app.common.ExceptionLogger;
import app.runtime.PollTask;
import app.runtime.PreferenceRequest;
import app.runtime.ServicePhase;
import app.runtime.TunNetworkCallback;
import app.runtime.UiDispatch;

import bridge.Bridge;

import channel.ResultCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;

import shadows.ShadowBridge;
import shadows.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
public class TunServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Object> heard = new ArrayList<>();
    /**
     * Records each phase passed to listeners, so tests can check the last one heard.
     */
    final Function1 listener = phase -> heard.add(phase);
    ServiceController<TunService> controller;
    TunService service;
    int startId;

    @Before
    public void setUp() {
        TunService.state.phase = ServicePhase.STOPPED;
        TunService.state.error = "";
        TunService.listeners.clear();
        TunService.listeners.add(listener);
        TunService.preferenceRequests.clear();
        ShadowBridge.reset();
        // The runtime is initialized for every test, so status and preference calls work without
        // an activity.
        Bridge.initialize("{\"machine_id\": \"test\"}");
        controller = Robolectric.buildService(TunService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Stops with 3 as the last argument, as most tests do, and settles so that the stop
        // finishes before the next test's setUp.
        TunService.stopTunnel(service, false, null, 3);
        settle();
        TunService.listeners.clear();
    }

    /** Runs what the executor and the main looper have queued, until both are idle. */
    static void settle() throws Exception {
        // Four rounds, because an executor task can post to the main looper, which can queue more
        // executor work. Each get waits at most ten seconds and throws TimeoutException instead of
        // hanging.
        for (int i = 0; i < 4; i++) {
            TunService.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Holds the executor until the latch is released, so a phase on the way can be seen. */
    static CountDownLatch hold() {
        CountDownLatch latch = new CountDownLatch(1);
        // Work queued after this task waits until countDown, which lets tests assert STARTING or
        // STOPPING. The ten-second bound frees the executor if a test never counts down.
        TunService.executor.execute(() -> {
            try {
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        });
        return latch;
    }

    void send(String action) {
        // Each command gets a new, increasing start id, as the system would give.
        controller.withIntent(new Intent(app, TunService.class).setAction(action)).startCommand(0, ++startId);
    }

    Notification notification() {
        // The notification is read under id 1, the id that StateChangeTask posts updates under.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static String action(Notification notification) {
        // Null when the notification has no actions; otherwise the title of the first action.
        return notification.actions == null ? null : notification.actions[0].title.toString();
    }

    void startRunning() throws Exception {
        send("com.eldelio.START");
        settle();
        // The stored error is used as the assertion message, so a failed start shows its reason.
        assertEquals(TunService.state.error, ServicePhase.RUNNING, TunService.state.phase);
    }

    String connectionState() throws Exception {
        // Reads the runtime's own connection state, without the phase overlay that MainActivity
        // adds.
        return ExceptionLogger.parseResult(Bridge.status()).getJSONObject("connection").getString("state");
    }

    @Test
    public void startBuildsTheVpnAndRuns() throws Exception {
        CountDownLatch held = hold();
        send("com.eldelio.START");
        // STARTING is set when the command is handled, before the held executor reaches the start
        // work; the foreground notification then shows the connecting text and a stop action.
        assertEquals(ServicePhase.STARTING, TunService.state.phase);
        held.countDown();
        Notification starting = shadowOf(service).getLastForegroundNotification();
        assertEquals("正在连接…", text(starting));
        assertEquals("停止", action(starting));

        settle();
        assertEquals(ServicePhase.RUNNING, TunService.state.phase);
        ShadowVpnBuilder vpn = ShadowVpnBuilder.established;
        // The established VPN gets an IPv4 /30 and an IPv6 /126 address, routes all traffic,
        // points DNS at the .2 and ::2 addresses of those ranges, uses MTU 1500 and excludes the
        // app's own package.
        assertEquals(Arrays.asList("172.19.0.1/30", "fdfe:dcba:9876::1/126"), vpn.addresses);
        assertEquals(Arrays.asList("0.0.0.0/0", "::/0"), vpn.routes);
        assertEquals(Arrays.asList("172.19.0.2", "fdfe:dcba:9876::2"), vpn.dnsServers);
        assertEquals(1500, vpn.mtu);
        assertEquals(Arrays.asList(app.getPackageName()), vpn.disallowedApplications);
        // The tun file descriptor handed to the runtime is the one the builder established.
        assertEquals(vpn.descriptor.getFd(), ShadowBridge.tunFd);
        assertEquals("connected", connectionState());
        assertEquals("已连接", text(notification()));
        assertEquals("断开连接", action(notification()));
        assertEquals(ServicePhase.RUNNING, heard.get(heard.size() - 1));
        // Reaching RUNNING also starts status polling and registers a network callback.
        assertNotNull(service.statusPollFuture);
        assertNotNull(service.networkCallback);
    }

    @Test
    public void perAppRulesShapeTheVpnAndAnUninstalledAllowlistFailsTheStart() throws Exception {
        SessionRunner.install("a.app", false, 0, true, "A");
        // gone.app is not installed, and the whitelist is expected to keep only a.app.
        Bridge.setPreferences("{\"app_rules\": {\"mode\": \"whitelist\", \"packages\": [\"gone.app\", \"a.app\"]}}");
        startRunning();
        assertEquals(Arrays.asList("a.app"), ShadowVpnBuilder.established.allowedApplications);
        TunService.stopTunnel(service, false, null, 3);
        settle();

        Bridge.setPreferences("{\"app_rules\": {\"mode\": \"blacklist\", \"packages\": [\"a.app\", \"gone.app\"]}}");
        startRunning();
        // The blacklist starts with the app's own package, followed by the installed entries;
        // gone.app is dropped.
        assertEquals(Arrays.asList(app.getPackageName(), "a.app"), ShadowVpnBuilder.established.disallowedApplications);
        TunService.stopTunnel(service, false, null, 3);
        settle();

        Bridge.setPreferences("{\"app_rules\": {\"mode\": \"whitelist\", \"packages\": [\"gone.app\"]}}");
        // With no installed package left in the whitelist, the start fails: the phase is STOPPED
        // with the stored error text, the runtime reports stopped, and the service stops itself.
        send("com.eldelio.START");
        settle();
        assertEquals(ServicePhase.STOPPED, TunService.state.phase);
        assertEquals("所选应用已卸载，请重新选择", TunService.state.error);
        assertEquals("stopped", connectionState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    static NetworkCapabilities wifi() {
        return TunServiceNetworkTest.capabilities(NetworkCapabilities.TRANSPORT_WIFI,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    @Test
    public void whileRunningNetworksAndPollsAreFollowed() throws Exception {
        startRunning();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().contains(service.networkCallback));
        Network wifi = ShadowNetwork.newInstance(301);
        // Calls the callback directly with a validated Wi-Fi network. The update runs only after a
        // debounce, hence the 700 ms sleep before settle.
        service.networkCallback.onCapabilitiesChanged(wifi, wifi());
        Thread.sleep(700);
        settle();
        assertEquals(wifi, service.underlyingNetwork.network);
        // Moving to a new underlying network resets the runtime's network exactly once.
        assertEquals(1, ShadowBridge.networkResets);
        service.networkCallback.onLost(wifi);
        // onLost removes the network from the tracked map at once, without waiting for the
        // debounce.
        assertFalse(service.networks.containsKey(wifi));

        // A PollTask of the current generation with 2 as its last argument makes the runtime sync
        // once.
        TunService.executor.submit(new PollTask(service, TunService.state.generation, 2)).get();
        assertEquals(1, ShadowBridge.syncs);

        ShadowBridge.dropConnection("服务器已断开");
        // After the shadow drops the connection, this wait gives the service's scheduled polling
        // time to notice, and the service then stops with the runtime's message and stops itself.
        Thread.sleep(2300);
        settle();
        assertEquals(ServicePhase.STOPPED, TunService.state.phase);
        assertEquals("服务器已断开", TunService.state.error);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopClosesTheTunnelAndStopsTheService() throws Exception {
        startRunning();
        ShadowVpnBuilder vpn = ShadowVpnBuilder.established;
        CountDownLatch held = hold();
        send("com.eldelio.STOP");
        // The phase is STOPPING as soon as the command is handled, while the stop work waits on
        // the held executor.
        assertEquals(ServicePhase.STOPPING, TunService.state.phase);
        held.countDown();
        settle();
        assertEquals(ServicePhase.STOPPED, TunService.state.phase);
        assertEquals("", TunService.state.error);
        assertNull(service.tunDescriptor);
        // The tun descriptor is both closed and cleared, and the service leaves the foreground and
        // stops itself.
        assertFalse(vpn.descriptor.getFileDescriptor().valid());
        assertEquals("stopped", connectionState());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(ServicePhase.STOPPED, heard.get(heard.size() - 1));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void revokeStopsWithItsMessage() throws Exception {
        startRunning();
        // onRevoke is what the platform calls when it withdraws the VPN. Its message then appears
        // as last_error through MainActivity's overlay.
        service.onRevoke();
        settle();
        assertEquals(ServicePhase.STOPPED, TunService.state.phase);
        Map<String, Object> connection = (Map<String, Object>) MainActivity
                .buildConnectionStatus(ExceptionLogger.parseResult(Bridge.status())).value.get("connection");
        assertEquals("VPN 权限已被系统撤销", connection.get("last_error"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** The preferences request as MainActivity makes it, with the answer it gets. */
    final List<Object> answers = new ArrayList<>();

    void setPreferences(String json) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // Taking the id from the shared sequence avoids clashing with ids given out elsewhere.
        long id = TunService.requestSequence.incrementAndGet();
        // The request is registered before the intent is sent, because the service looks it up by
        // the id in the preference_request_id extra. Answers are recorded either as the result or
        // as "code: message".
        TunService.preferenceRequests.put(id, new PreferenceRequest(json, new UiDispatch(activity, new ResultCallback() {
            public void success(Object result) {
                answers.add(result);
            }

            public void error(String code, String message, Object details) {
                answers.add(code + ": " + message);
            }

            public void notImplemented() {
                answers.add("notImplemented");
            }
        })));
        controller.withIntent(new Intent(app, TunService.class).setAction("com.eldelio.SET_PREFERENCES")
                .putExtra("preference_request_id", id)).startCommand(0, ++startId);
        settle();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void setPreferencesSavesAndRebuildsOnlyWhenRoutesChange() throws Exception {
        setPreferences("{\"lan_sharing_enabled\": false, \"theme\": \"dark\"}");
        assertEquals("dark", new JSONObject(Bridge.preferences()).getString("theme"));
        // Saved while STOPPED: the service handles the request and then stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());

        startRunning();
        ShadowVpnBuilder first = ShadowVpnBuilder.established;
        setPreferences("{\"lan_sharing_enabled\": false, \"theme\": \"light\"}");
        assertEquals("light", new JSONObject(Bridge.preferences()).getString("theme"));
        // A theme change leaves the routes alone, so the same builder instance stays established.
        assertEquals(first, ShadowVpnBuilder.established);

        SessionRunner.install("a.app", false, 0, true, "A");
        setPreferences("{\"app_rules\": {\"mode\": \"blacklist\", \"packages\": [\"a.app\"]}}");
        assertEquals(ServicePhase.RUNNING, TunService.state.phase);
        // Changing the app rules rebuilds the VPN with the new disallowed list while the phase
        // stays RUNNING. The answer reports connected, and the notification shows the connected
        // text again.
        assertEquals(Arrays.asList(app.getPackageName(), "a.app"), ShadowVpnBuilder.established.disallowedApplications);
        Map<String, Object> answer = (Map<String, Object>) answers.get(answers.size() - 1);
        assertEquals("connected", ((Map<String, Object>) answer.get("connection")).get("state"));
        assertEquals("已连接", text(notification()));

        // While STOPPING the request is refused with a service error, and the phase is then set
        // back to RUNNING.
        TunService.state.phase = ServicePhase.STOPPING;
        setPreferences("{}");
        assertEquals("service: VPN 正在切换状态，请稍后重试", answers.get(answers.size() - 1));
        TunService.state.phase = ServicePhase.RUNNING;
    }

    @Test
    public void unknownPreferenceRequestOnlyStopsAnIdleService() throws Exception {
        startRunning();
        // An id with no registered request changes nothing while the service is RUNNING, and the
        // service keeps going.
        controller.withIntent(new Intent(app, TunService.class).setAction("com.eldelio.SET_PREFERENCES")
                .putExtra("preference_request_id", 999L)).startCommand(0, ++startId);
        settle();
        assertEquals(ServicePhase.RUNNING, TunService.state.phase);
        assertFalse(shadowOf(service).isStoppedBySelf());
        TunService.stopTunnel(service, false, null, 3);
        settle();
        // A request with no id at all, sent while STOPPED, makes the service stop itself.
        controller.withIntent(new Intent(app, TunService.class).setAction("com.eldelio.SET_PREFERENCES")).startCommand(0, ++startId);
        settle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    // Rules beneath the jobs.

    @Test
    public void stopTunnelDefaultBitsPickExplicitEmptyMessageAndStoppedNotice() throws Exception {
        // Already STOPPED: with 0 the message x is not stored and old remains; with 1 the error is
        // cleared at once, even before settle.
        TunService.state.error = "old";
        TunService.stopTunnel(service, false, "x", 0);
        settle();
        assertEquals("old", TunService.state.error);
        TunService.stopTunnel(service, false, "x", 1);
        assertEquals("", TunService.state.error);

        startRunning();
        // While RUNNING, 0 stores the given reason as the error, and the service does not stop
        // itself.
        TunService.stopTunnel(service, false, "reason", 0);
        settle();
        assertEquals("reason", TunService.state.error);
        assertFalse(shadowOf(service).isStoppedBySelf());

        startRunning();
        // With 6 the reason is not stored, the error is left empty, and the service stops itself.
        TunService.stopTunnel(service, false, "reason", 6);
        settle();
        assertEquals("", TunService.state.error);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void secondStartKeepsARunningOrStoppingService() throws Exception {
        startRunning();
        long generation = TunService.state.generation;
        ShadowVpnBuilder vpn = ShadowVpnBuilder.established;
        // A START while RUNNING keeps the same generation and the same established VPN.
        send("com.eldelio.START");
        settle();
        assertEquals(ServicePhase.RUNNING, TunService.state.phase);
        assertEquals(generation, TunService.state.generation);
        assertEquals(vpn, ShadowVpnBuilder.established);

        CountDownLatch held = hold();
        send("com.eldelio.STOP");
        // A START queued behind a STOP on the held executor leaves the phase at STOPPING with the
        // disconnecting notification, and after release the service ends STOPPED instead of
        // starting again.
        send("com.eldelio.START");
        assertEquals(ServicePhase.STOPPING, TunService.state.phase);
        assertEquals("正在断开…", text(shadowOf(service).getLastForegroundNotification()));
        held.countDown();
        settle();
        assertEquals(ServicePhase.STOPPED, TunService.state.phase);

        TunServiceLifecycle lifecycle = new TunServiceLifecycle();
        // On a fresh lifecycle, the first request opens generation 1 and asks to begin. A second
        // request during STARTING keeps generation 1 and does not ask to begin again.
        assertEquals(new StartTransition(1L, true, TunServicePhase.STARTING), lifecycle.requestStart(1));
        assertEquals(new StartTransition(1L, false, TunServicePhase.STARTING), lifecycle.requestStart(2));
    }

    @Test
    public void staleGenerationsAreIgnored() throws Exception {
        startRunning();
        // stale is the first run's generation; the restart below moves the state to a newer one.
        long stale = TunService.state.generation;
        TunNetworkCallback old = service.networkCallback;
        TunService.stopTunnel(service, false, null, 3);
        settle();
        startRunning();

        TunService.state.phase = ServicePhase.STARTING;
        // A PollTask of the old generation must leave the new generation's STARTING phase
        // unchanged.
        TunService.executor.submit(new PollTask(stale, service)).get();
        assertEquals(ServicePhase.STARTING, TunService.state.phase);
        TunService.state.phase = ServicePhase.RUNNING;

        ShadowBridge.dropConnection("lost");
        // Even with the connection dropped, polls of the old generation neither stop the service
        // nor sync the runtime.
        TunService.executor.submit(new PollTask(service, stale, 1)).get();
        TunService.executor.submit(new PollTask(service, stale, 2)).get();
        settle();
        assertEquals(ServicePhase.RUNNING, TunService.state.phase);
        assertEquals(0, ShadowBridge.syncs);

        // The callback that the restart replaced tracks nothing when it fires.
        old.onCapabilitiesChanged(ShadowNetwork.newInstance(401), wifi());
        assertTrue(service.networks.isEmpty());
    }
}
