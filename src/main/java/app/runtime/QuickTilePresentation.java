/*
 * Describes what a quick settings tile shows: a TileAvailability state and an int description.
 * Equality compares the enum by identity and the int directly.
 */
package app.runtime;

public final class QuickTilePresentation {
    public final TileAvailability phase;
    public final int description;

    public QuickTilePresentation(TileAvailability phase, int description) {
        this.phase = phase;
        this.description = description;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof QuickTilePresentation) {
                QuickTilePresentation that = (QuickTilePresentation) other;
                // Enum constants are singletons, so != is an exact comparison here.
                if (this.phase != that.phase) {
                    return false;
                }

                if (this.description != that.description) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // Enum hashCode is identity-based and may differ between runs, so this hash should not be
        // persisted.
        int result = this.phase.hashCode();
        result = result * 31 + Integer.hashCode(this.description);
        return result;
    }

    public final String toString() {
        return "QuickTilePresentation(phase=" + this.phase + ", description=" + this.description + ")";
    }
}
