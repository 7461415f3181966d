/*
 * Fixed set of three phases for a quick tile.
 */
package com.eldelio.client;

public enum QuickTilePhase {
    ACTIVE, INACTIVE, UNAVAILABLE
}
