/*
 * Drives QuickSettingsTileService against a TunService built in Robolectric and checks the tile's
 * state, labels and click actions for each phase. moveTo changes the phase, posts the listener
 * notification and idles the main looper, so the tile has updated before the assertions run. A
 * click opens the app when stopped, does nothing while starting and sends STOP while running.
 */
package com.eldelio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.service.quicksettings.Tile;

import app.runtime.ServicePhase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class QuickSettingsTileServiceTest {
    @After
    public void tearDown() {
        TunService.state.phase = ServicePhase.STOPPED;
        // Listeners live in a static list, so they are cleared after the test.
        TunService.listeners.clear();
    }

    static void moveTo(ServicePhase phase, TunService service) {
        TunService.state.phase = phase;
        // postStateNotify delivers the phase on the main thread, so the looper must be idled
        // before the tile shows it.
        service.postStateNotify();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tileShowsThePhaseAndClicksConnectOpenOrDisconnect() {
        Application app = RuntimeEnvironment.getApplication();
        TunService service = Robolectric.buildService(TunService.class).create().get();
        ServiceController<QuickSettingsTileService> controller = Robolectric.buildService(QuickSettingsTileService.class).create();
        QuickSettingsTileService tileService = controller.get();
        tileService.onStartListening();
        Tile tile = tileService.getQsTile();
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        assertEquals("EldeLio", tile.getLabel());
        assertEquals("未连接", tile.getSubtitle());
        assertEquals("未连接", tile.getStateDescription());
        assertEquals("VPN 未连接，点按可连接或断开", tile.getContentDescription());

        // Stopped: a click opens the app, after unlock when locked.
        shadowOf(tileService).setLocked(true);
        // While stopped and locked, the click still ends in MainActivity being started.
        tileService.onClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        moveTo(ServicePhase.STARTING, service);
        assertEquals(Tile.STATE_UNAVAILABLE, tile.getState());
        assertEquals("正在连接…", tile.getSubtitle());
        // During STARTING the tile is unavailable, and a click neither opens the app nor starts
        // the service.
        tileService.onClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());

        moveTo(ServicePhase.RUNNING, service);
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        // While RUNNING, a click sends STOP to the service.
        tileService.onClick();
        assertEquals("com.eldelio.STOP", shadowOf(app).getNextStartedService().getAction());

        // Not listening: the tile no longer follows.
        tileService.onStopListening();
        moveTo(ServicePhase.STOPPED, service);
        // The tile is still ACTIVE: after onStopListening, a phase change no longer reaches it.
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
    }
}
