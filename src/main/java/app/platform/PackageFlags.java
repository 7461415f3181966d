package app.platform;

import android.content.pm.PackageManager;

public abstract class PackageFlags {
    /** API 33 and up: no extra flags for getInstalledApplications. */
    public static PackageManager.ApplicationInfoFlags applicationFlags() {
        return PackageManager.ApplicationInfoFlags.of(0L);
    }
}
