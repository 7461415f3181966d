/*
 * Checks two static helpers of MainActivity without creating an activity. toErrorInfo reads a
 * throwable's message into a NativeFailure of code, stage and message. buildConnectionStatus lays
 * the phase and error from TunService.state over a runtime snapshot's connection map. Tests set
 * the static state directly, and the After hook puts it back to STOPPED with no error.
 */
package com.eldelio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.runtime.NativeFailure;
import app.runtime.ServicePhase;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityRulesTest {
    @After
    public void resetState() {
        setState(ServicePhase.STOPPED, "");
    }

    private static void setState(ServicePhase phase, String error) {
        TunService.state.phase = phase;
        TunService.state.error = error;
    }

    private static NativeFailure error(String message) {
        // The fallback code here is service, and the expectations show that its default stage is
        // control.
        return MainActivity.toErrorInfo(new IllegalStateException(message), "service");
    }

    @Test
    public void toErrorInfoReadsTheErrorForm() {
        // A well-formed message gives code, stage and message after the version prefix, and each
        // is taken as written.
        assertEquals(new NativeFailure("network", "sync", "timeout"),
                error("EldeLioError v1|code=network|stage=sync|message=timeout"));
        // Plain messages and broken forms keep the whole text under the fallback code.
        assertEquals(new NativeFailure("service", "control", "boom"), error("boom"));
        String noStage = "EldeLioError v1|code=network|message=x";
        assertEquals(new NativeFailure("service", "control", noStage), error(noStage));
        // An empty code breaks the whole form. A blank code, further down, only falls back for
        // that one field.
        String emptyCode = "EldeLioError v1|code=|stage=sync|message=x";
        assertEquals(new NativeFailure("service", "control", emptyCode), error(emptyCode));
        // Field order matters: message before stage breaks the form just as a missing stage does.
        String messageFirst = "EldeLioError v1|code=network|message=x|stage=sync";
        assertEquals(new NativeFailure("service", "control", messageFirst), error(messageFirst));
        // A blank code or stage falls back on its own.
        assertEquals(new NativeFailure("environment", "runtime_init", "m"),
                MainActivity.toErrorInfo(new RuntimeException("EldeLioError v1|code= |stage= |message=m"), "environment"));
        // With no message at all, the message is empty and the stage follows the fallback code:
        // control for service, runtime_init for environment and ipc_decode for unknown.
        assertEquals(new NativeFailure("unknown", "ipc_decode", ""),
                MainActivity.toErrorInfo(new RuntimeException(), "unknown"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> connection(String runtimeState) throws Exception {
        // The snapshot's connection has a runtime state and an old last_error, and version checks
        // that other top-level keys pass through unchanged.
        JSONObject snapshot = new JSONObject()
                .put("connection", new JSONObject().put("state", runtimeState).put("last_error", "old"))
                .put("version", 1);
        Map<String, Object> value = MainActivity.buildConnectionStatus(snapshot).value;
        assertEquals(1, value.get("version"));
        return (Map<String, Object>) value.get("connection");
    }

    @Test
    public void buildConnectionStatusOverlaysTheServicePhase() throws Exception {
        setState(ServicePhase.STOPPED, "");
        // STOPPED overrides a connected runtime but keeps the runtime's last_error.
        assertEquals("stopped", connection("connected").get("state"));
        assertEquals("old", connection("connected").get("last_error"));
        setState(ServicePhase.STARTING, "");
        // STARTING shows starting and drops last_error.
        assertEquals("starting", connection("stopped").get("state"));
        assertFalse(connection("stopped").containsKey("last_error"));
        setState(ServicePhase.RUNNING, "");
        // RUNNING keeps the runtime's connected state but shows stopping once the runtime reports
        // stopped.
        assertEquals("connected", connection("connected").get("state"));
        assertEquals("stopping", connection("stopped").get("state"));
        setState(ServicePhase.STOPPING, "");
        assertEquals("stopping", connection("connected").get("state"));
        assertFalse(connection("connected").containsKey("last_error"));
        // A service error replaces last_error, even where the phase cleared it.
        setState(ServicePhase.STOPPING, "VPN 权限已被系统撤销");
        assertEquals("VPN 权限已被系统撤销", connection("connected").get("last_error"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void buildConnectionStatusNeedsAConnectionObject() throws Exception {
        // A connection value that is not a JSON object throws IllegalArgumentException.
        MainActivity.buildConnectionStatus(new JSONObject().put("connection", "up"));
    }
}
