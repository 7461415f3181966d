/*
 * Drives a Quick Settings tile from the tunnel service's phase. While the tile is listening,
 * stateListener stays registered in TunService.listeners. refreshTile draws the tile from the
 * current phase through ConfigParser.presentationFor. A tap reads the phase again and either opens
 * MainActivity or sends a stop intent; on a locked device the action runs only after unlock.
 */
package com.eldelio.client;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Result;
import kotlin.Unit;

import app.common.ExceptionLogger;
import app.config.ConfigParser;
import app.lifecycle.ActionReference;

import app.runtime.AppSelectionFilter;
import app.runtime.QuickTilePresentation;
import app.runtime.ServicePhase;
import app.runtime.TunServiceStatus;

import tasks.ActionRunnable;

public final class QuickSettingsTileService extends TileService {
    /**
     * The same instance is added in onStartListening and removed in onStopListening and onDestroy,
     * so each removal finds the object that was added.
     */
    public final AppSelectionFilter stateListener =
            new AppSelectionFilter(1, this);

    @Override
    public final void onStartListening() {
        super.onStartListening();
        TunService.listeners.add(stateListener);
        // Draws the tile from the current phase at once instead of waiting for a phase change.
        refreshTile();
    }

    @Override
    public final void onStopListening() {
        TunService.listeners.remove(stateListener);
        super.onStopListening();
    }

    @Override
    public final void onDestroy() {
        // Removed here as well, for the case where the service is destroyed while still listening.
        TunService.listeners.remove(stateListener);
        super.onDestroy();
    }

    @Override
    public final void onClick() {
        super.onClick();
        TunServiceStatus status = ExceptionLogger.currentStatus();
        ServicePhase phase = status.phase;
        ActionReference action;
        // STOPPED connects or opens the app, and RUNNING disconnects. STARTING and STOPPING ignore
        // the tap.
        if (phase == ServicePhase.STOPPED) {
            action = new ActionReference(0, this, QuickSettingsTileService.class, "connectOrOpenApp", "connectOrOpenApp()V", 0, 0, 3);
        } else {
            if (phase != ServicePhase.RUNNING) {
                if (phase != ServicePhase.STARTING && phase != ServicePhase.STOPPING) {
                    throw new NoWhenBranchMatchedException();
                }
                return;
            }
            action = new ActionReference(0, this, QuickSettingsTileService.class, "disconnect", "disconnect()V", 0, 0, 2);
        }
        // On a locked device the action waits until the user unlocks; otherwise it runs at once.
        if (isLocked()) {
            unlockAndRun(new ActionRunnable(action));
        } else {
            action.invoke();
        }
    }

    /**
     * Brings MainActivity to the front, reusing an existing instance on top of the task, and
     * collapses the shade. From Android 14 (UPSIDE_DOWN_CAKE) an immutable PendingIntent is passed
     * instead of the Intent.
     */
    public final void connectOrOpenApp() {
        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Object result;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                PendingIntent pending = PendingIntent.getActivity(this, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                startActivityAndCollapse(pending);
            } else {
                startActivityAndCollapse(intent);
            }
            result = Unit.INSTANCE;
        } catch (Throwable error) {
            result = ExceptionLogger.logFailure(error);
        }
        // If the launch fails, the tile is only redrawn from the current phase; no error is shown.
        if (result instanceof Result.Failure && ((Result.Failure) result).exception != null) {
            refreshTile();
        }
    }

    public final void disconnect() {
        // Sends the same stop action that the disconnect channel call in MainActivity sends.
        startService(new Intent(this, TunService.class).setAction("com.eldelio.STOP"));
    }

    public final void refreshTile() {
        updateTile(ConfigParser.presentationFor(ExceptionLogger.currentStatus().phase));
    }

    public final void updateTile(QuickTilePresentation presentation) {
        Tile tile = getQsTile();
        // getQsTile returns null while the tile is not bound, and then nothing is drawn.
        if (tile == null) {
            return;
        }
        // This description text is used three ways: inside the content description, as the
        // subtitle from Android 10 (Q), and as the state description from Android 11 (R).
        String label = getString(presentation.description);
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_qs_tile));
        // The label is always the app name; the phase shows only through the tile state and the
        // description texts.
        tile.setLabel(getString(R.string.app_name));
        int tileState;
        switch (presentation.phase) {
            case ACTIVE:
                tileState = Tile.STATE_ACTIVE;
                break;
            case INACTIVE:
                tileState = Tile.STATE_INACTIVE;
                break;
            case UNAVAILABLE:
                tileState = Tile.STATE_UNAVAILABLE;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        tile.setState(tileState);
        tile.setContentDescription(getString(R.string.vpn_tile_open_actions, label));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.setSubtitle(label);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            tile.setStateDescription(label);
        }
        // None of the changes above reach the system until updateTile is called.
        tile.updateTile();
    }
}
