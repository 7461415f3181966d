package app.runtime;

/**
 * Tile state held by QuickTilePresentation.
 */
public enum TileAvailability {
    ACTIVE,
    INACTIVE,
    UNAVAILABLE
}
