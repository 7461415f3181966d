/*
 * Drives MainActivity through its method channel as the Dart side would, using Robolectric and a
 * shadowed Bridge, and checks each answer. Each call goes through invokeMethod with an Answer that
 * records whichever of success, error or notImplemented was used. settle then drains the
 * activity's two executors, the service executor and the main looper, so replies posted back from
 * worker threads arrive before the assertions. Tests set TunService.state directly to check that
 * the service phase is laid over what the runtime reports, and they read started services and
 * activities from the application and activity shadows.
 */
package com.eldelio.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import app.runtime.ServicePhase;

import bridge.Bridge;

import channel.ResultCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import shadows.ShadowBridge;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityChannelTest {
    /** One answer on the channel, as the Dart side sees it. */
    static final class Answer implements ResultCallback {
        /**
         * Holds the success result. It stays null when the reply was an error or has not come yet,
         * and the denied connect check relies on that.
         */
        Object value;
        String code;
        String message;
        Object details;
        boolean notImplemented;

        public void success(Object result) {
            value = result;
        }

        public void error(String code, String message, Object details) {
            // Error replies carry a code, a message and details; the tests expect details to be a
            // singleton map naming the failing stage.
            this.code = code;
            this.message = message;
            this.details = details;
        }

        public void notImplemented() {
            notImplemented = true;
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        // The shadow keeps Bridge state statically and TunService.state is static too, so both are
        // reset here because earlier tests leave them changed.
        ShadowBridge.reset();
        TunService.state.phase = ServicePhase.STOPPED;
        TunService.state.error = "";
        // setup() runs the activity through its create and resume lifecycle, so the channel
        // handler is in place before the first call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Puts the static phase back so later tests start from STOPPED.
        TunService.state.phase = ServicePhase.STOPPED;
    }

    void settle() throws Exception {
        // Each round waits for a no-op on each executor and then idles the main looper. Three
        // rounds drain work that is handed back and forth between them, such as a reply posted
        // from an executor to the main thread that queues more work.
        for (int i = 0; i < 3; i++) {
            for (ExecutorService executor : new ExecutorService[]{activity.bridgeExecutor, activity.catalogExecutor, TunService.executor}) {
                // A shut-down ExecutorService rejects submit with RejectedExecutionException, so
                // an executor that is already shut down is skipped instead of failing the drain.
                if (!executor.isShutdown()) {
                    executor.submit(() -> { }).get();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    Answer call(String method, Object arguments) throws Exception {
        Answer answer = new Answer();
        // The answer may be filled in at once or only later from another thread, which is why
        // settle runs before it is returned.
        activity.invokeMethod("com.eldelio.client/shell", method, arguments, answer);
        settle();
        return answer;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> connection(Answer answer) {
        // A null value, as from an error reply, makes this throw NullPointerException instead of
        // returning null.
        return (Map<String, Object>) ((Map<String, Object>) answer.value).get("connection");
    }

    @Test
    public void launchRegistersTheChannel() throws Exception {
        // An unknown method answers notImplemented, not an error.
        assertTrue(call("reboot", null).notImplemented);
        // Before initialize the runtime refuses, and its error reaches the Dart side.
        Answer status = call("status", null);
        assertEquals("environment", status.code);
        assertEquals("runtime is not initialized", status.message);
        assertEquals(Collections.singletonMap("stage", "runtime_init"), status.details);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void initializeHandsTheDeviceAndArgumentsToTheRuntime() throws Exception {
        // STARTING is set before initialize, so the expected starting state can only come from the
        // service phase and not from the freshly initialized runtime.
        TunService.state.phase = ServicePhase.STARTING;
        Answer answer = call("initialize", Collections.singletonMap("server", "example.test"));
        assertEquals("starting", connection(answer).get("state"));
        Map<String, Object> device = (Map<String, Object>) ((Map<String, Object>) answer.value).get("device");
        // The device map keeps insertion order. The Dart arguments (here server) follow the four
        // device keys.
        assertEquals(Arrays.asList("machine_id", "device_manufacturer", "data_directory", "runtime_cache_directory", "server"),
                new ArrayList<>(device.keySet()));
        assertEquals(app.getFilesDir().getAbsolutePath(), device.get("data_directory"));
        // The shadow records the config handed to the runtime, which shows that the call's
        // arguments reached it.
        assertEquals("example.test", ShadowBridge.config.getString("server"));
    }

    @Test
    public void statusAndConnectionStatusOverlayThePhase() throws Exception {
        // The runtime is initialized first; without this, status answers the runtime_init error
        // checked above.
        Bridge.initialize("{}");
        TunService.state.phase = ServicePhase.STOPPING;
        TunService.state.error = "服务器已断开";
        // With STOPPING and a stored error, both the state and last_error come from
        // TunService.state and not from the runtime snapshot.
        Answer status = call("status", null);
        assertEquals("stopping", connection(status).get("state"));
        assertEquals("服务器已断开", connection(status).get("last_error"));
        assertNotNull(((Map<?, ?>) status.value).get("preferences"));
        TunService.state.phase = ServicePhase.STARTING;
        TunService.state.error = "";
        Answer connectionStatus = call("connectionStatus", null);
        assertEquals("starting", connection(connectionStatus).get("state"));
        // connectionStatus answers only the connection part, while status also carries preferences
        // and other fields.
        assertEquals(Collections.singleton("connection"), ((Map<?, ?>) connectionStatus.value).keySet());
    }

    static BitmapDrawable noiseIcon(int size) {
        // Seeding Random with the size makes the icon the same on every run, and random pixels
        // leave little for encoding to shrink. At 720 by 720, the raw ARGB_8888 pixels take 720 *
        // 720 * 4 = 2,073,600 bytes.
        Random random = new Random(size);
        int[] pixels = new int[size * size];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = random.nextInt();
        }
        return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void installedAppsListsTheCatalogSortedWithinTheIconBudget() throws Exception {
        // The installs cover case-insensitive name order (alpha and Beta), a blank label, off.app
        // installed with false as its fourth argument, a system-flagged app and two apps sharing
        // one label.
        SessionRunner.install("b.app", true, ApplicationInfo.FLAG_SYSTEM, true, "Beta");
        SessionRunner.install("a.app", false, 0, true, "alpha");
        SessionRunner.install("sys.app", false, ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, true, "System UI");
        SessionRunner.install("blank.app", true, 0, true, "  ");
        SessionRunner.install("off.app", true, 0, false, "Off");
        SessionRunner.install("z.same", false, 0, true, "Same");
        SessionRunner.install("y.same", false, 0, true, "Same");
        // Two icons of over 1.5 MiB each: the first uses the budget up.
        shadowOf(app.getPackageManager()).setApplicationIcon("a.app", noiseIcon(720));
        shadowOf(app.getPackageManager()).setApplicationIcon("b.app", noiseIcon(720));

        List<Map<String, Object>> apps = (List<Map<String, Object>>) call("installedApps", null).value;
        List<String> packages = new ArrayList<>();
        for (Map<String, Object> entry : apps) {
            packages.add((String) entry.get("package_name"));
        }
        // Sorted case-insensitively by name: alpha before Beta, then blank.app sorted as its
        // package name, then the two Same entries ordered by package, with y.same before z.same,
        // then System UI. off.app does not appear.
        assertEquals(Arrays.asList("a.app", "b.app", "blank.app", "y.same", "z.same", "sys.app"), packages);
        assertEquals("alpha", apps.get(0).get("name"));
        // A blank label is replaced by the package name.
        assertEquals("blank.app", apps.get(2).get("name"));
        // a.app comes first and takes its icon out of the shared budget. b.app's icon of the same
        // size then no longer fits and is sent as null, yet blank.app, which has no icon set,
        // still gets one, so a skipped icon does not end the budget.
        assertTrue(((byte[]) apps.get(0).get("icon")).length > 1024 * 1024);
        assertNull(apps.get(1).get("icon"));
        assertNotNull(apps.get(2).get("icon"));
        // b.app was installed with FLAG_SYSTEM yet is reported as not system, while sys.app with
        // FLAG_UPDATED_SYSTEM_APP is reported as system; the flag argument alone does not decide
        // is_system.
        assertEquals(false, apps.get(1).get("is_system"));
        assertEquals(true, apps.get(5).get("is_system"));
        assertEquals(false, apps.get(0).get("is_system"));
    }

    @Test
    public void connectStartsTheServiceOnceVpnPermissionIsGranted() throws Exception {
        // A null prepare result means the VPN permission is already held, so connect starts the
        // service without a dialog.
        ShadowVpnService.setPrepareResult(null);
        Answer granted = call("connect", null);
        assertEquals(Collections.singletonMap("state", "starting"), granted.value);
        assertEquals("com.eldelio.START", shadowOf(app).getNextStartedService().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Connect also asks for POST_NOTIFICATIONS under request code 7002. A second
        // startVpnService does not ask again, because the last request stays the same object.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        assertEquals(7002, asked.requestCode);
        activity.startVpnService(new Answer());
        assertEquals(asked, shadowOf(activity).getLastRequestedPermission());

        Intent dialog = new Intent("android.net.vpn.PREPARE");
        // A non-null prepare intent means the user must confirm. The answer stays empty until the
        // activity result for request 7001 arrives.
        ShadowVpnService.setPrepareResult(dialog);
        Answer denied = call("connect", null);
        assertNull(denied.value);
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7001, shown.requestCode);
        shadowOf(activity).receiveResult(shown.intent, Activity.RESULT_CANCELED, null);
        // RESULT_CANCELED turns into an environment error at stage vpn_permission.
        assertEquals("environment", denied.code);
        assertEquals(Collections.singletonMap("stage", "vpn_permission"), denied.details);

        Answer allowed = call("connect", null);
        // RESULT_OK completes the pending connect with starting.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonMap("state", "starting"), allowed.value);

        Answer interrupted = call("connect", null);
        // Destroying the activity while a connect waits for its result fails that connect with
        // stage lifecycle instead of leaving it unanswered.
        controller.pause().stop().destroy();
        assertEquals("environment", interrupted.code);
        assertEquals(Collections.singletonMap("stage", "lifecycle"), interrupted.details);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void setPreferencesReachesTheServiceAndAnswers() throws Exception {
        Bridge.initialize("{}");
        Answer answer = call("setPreferences", "{\"lan_sharing_enabled\": true}");
        // setPreferences only sends an intent. Robolectric does not run started services by
        // itself, so the test creates a TunService with that same intent and starts it.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("com.eldelio.SET_PREFERENCES", intent.getAction());
        Robolectric.buildService(TunService.class, intent).create().startCommand(0, 1);
        settle();
        assertTrue(new JSONObject(Bridge.preferences()).getBoolean("lan_sharing_enabled"));
        // The answer holds the saved preferences as a map and arrives only after the service has
        // handled the request.
        assertEquals(true, ((Map<String, Object>) ((Map<String, Object>) answer.value).get("preferences")).get("lan_sharing_enabled"));
    }

    @Test
    public void disconnectStopsTheService() throws Exception {
        // disconnect answers stopping at once and sends the STOP action, even from the STOPPED
        // phase set in setUp.
        assertEquals(Collections.singletonMap("state", "stopping"), call("disconnect", null).value);
        assertEquals("com.eldelio.STOP", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void closingTheActivityCancelsControlAndRefusesLaterCalls() throws Exception {
        Bridge.initialize("{}");
        // Destroying the activity cancels the bridge's control work, which the shadow records.
        controller.pause().stop().destroy();
        assertTrue(ShadowBridge.controlCancelled);
        Answer later = call("status", null);
        // Calls after destroy still answer, with a service error at stage control instead of
        // notImplemented.
        assertEquals("service", later.code);
        assertEquals(Collections.singletonMap("stage", "control"), later.details);
        assertFalse(later.notImplemented);
    }
}
