package app.runtime;

import android.content.pm.ApplicationInfo;

import app.config.ConfigParser;

import com.eldelio.client.QuickSettingsTileService;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Mode 0 tests an ApplicationInfo against a package set. Any other mode pushes a ServicePhase to
 * the quick settings tile.
 */
public final class AppSelectionFilter implements Function1 {
    public final int mode;
    public final Object argument;

    public AppSelectionFilter(int mode, Object argument) {
        this.mode = mode;
        this.argument = argument;
    }

    @Override // Function1
    public final Object invoke(Object input) {
        switch (mode) {
            case 0:

                Set set = (Set) argument;
                ApplicationInfo applicationInfo = (ApplicationInfo) input;

                Intrinsics.checkNotNullParameter(applicationInfo, "it");

                // A package found in the set is never matched.
                int flags = applicationInfo.flags;
                boolean contains = set.contains(applicationInfo.packageName);

                // FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP, and not among the given packages
                return (flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0 && !contains;
            default:

                QuickSettingsTileService service = (QuickSettingsTileService) argument;
                ServicePhase phase = (ServicePhase) input;

                Intrinsics.checkNotNullParameter(phase, "phase");
                // The tile is updated as a side effect; Unit is returned to satisfy the
                // Function1 contract.
                service.updateTile(ConfigParser.presentationFor(phase));

                return Unit.INSTANCE;
        }
    }
}
