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
    public static int defaultValue;
    public final AppSelectionFilter stateListener =
            new AppSelectionFilter(1, this);

    @Override
    public final void onStartListening() {
        super.onStartListening();
        // The listener is registered only while the tile is visible, and the tile is refreshed
        // right away so it does not show a stale state.
        TunService.listeners.add(stateListener);
        refreshTile();
    }

    @Override
    public final void onStopListening() {
        TunService.listeners.remove(stateListener);
        super.onStopListening();
    }

    @Override
    public final void onDestroy() {
        // The listener is removed here too, so it is dropped even if onStopListening was not
        // called first.
        TunService.listeners.remove(stateListener);
        super.onDestroy();
    }

    @Override
    public final void onClick() {
        super.onClick();
        TunServiceStatus status = ExceptionLogger.currentStatus();
        ServicePhase phase = status.phase;
        int ordinal = phase.ordinal();
        ActionReference action;
        // Phase 0 connects or opens the app, and phase 2 disconnects. Phases 1 and 3 ignore the
        // tap.
        if (ordinal == 0) {
            action = new ActionReference(0, this, QuickSettingsTileService.class, "connectOrOpenApp", "connectOrOpenApp()V", 0, 0, 3);
        } else {
            if (ordinal != 2) {
                if (ordinal != 1 && ordinal != 3) {
                    throw new NoWhenBranchMatchedException();
                }
                return;
            }
            action = new ActionReference(0, this, QuickSettingsTileService.class, "disconnect", "disconnect()V", 0, 0, 2);
        }
        // On a locked device the action runs only after the user unlocks.
        if (isLocked()) {
            unlockAndRun(new ActionRunnable(action));
        } else {
            action.invoke();
        }
    }

    public final void connectOrOpenApp() {
        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(872415232);
        Object result;
        try {
            // From API 34 the PendingIntent form of startActivityAndCollapse is used, and older
            // versions pass the Intent directly.
            if (Build.VERSION.SDK_INT >= 34) {
                PendingIntent pending = PendingIntent.getActivity(this, 3, intent, 201326592);
                startActivityAndCollapse(pending);
            } else {
                startActivityAndCollapse(intent);
            }
            result = Unit.INSTANCE;
        } catch (Throwable error) {
            result = ExceptionLogger.logFailure(error);
        }
        // If launching fails, the tile is redrawn from the current status so it does not stay in a
        // pressed or stale state.
        if (result instanceof Result.Failure && ((Result.Failure) result).exception != null) {
            refreshTile();
        }
    }

    public final void disconnect() {
        startService(new Intent(this, TunService.class).setAction("com.eldelio.STOP"));
    }

    public final void refreshTile() {
        updateTile(ConfigParser.presentationFor(ExceptionLogger.currentStatus().phase));
    }

    public final void updateTile(QuickTilePresentation presentation) {
        Tile tile = getQsTile();
        // getQsTile() can return null when no tile is bound, and then nothing is updated.
        if (tile == null) {
            return;
        }
        // The phase label is used for the subtitle and the state description, and it is also
        // formatted into the content description.
        String label = getString(presentation.description);
        tile.setIcon(Icon.createWithResource(this, 2131165281));
        tile.setLabel(getString(R.string.app_name));
        // Tile states: 2 active, 1 inactive, 0 unavailable
        int tileState;
        switch (presentation.phase.ordinal()) {
            case 0:
                tileState = 2;
                break;
            case 1:
                tileState = 1;
                break;
            case 2:
                tileState = 0;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        tile.setState(tileState);
        tile.setContentDescription(getString(R.string.vpn_tile_open_actions, label));
        // setSubtitle exists from API 29 and setStateDescription from API 30, so older devices
        // show only the label and content description.
        if (Build.VERSION.SDK_INT >= 29) {
            tile.setSubtitle(label);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            tile.setStateDescription(label);
        }
        tile.updateTile();
    }
}
