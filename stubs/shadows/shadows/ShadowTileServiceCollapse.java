// Stand-in for System UI, which can't be had here: Robolectric's own TileService shadow does not
// take the PendingIntent form of startActivityAndCollapse, so this one sends the PendingIntent,
// as System UI does after collapsing the panel.
package shadows;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class ShadowTileServiceCollapse extends ShadowTileService {
    @Implementation
    protected void startActivityAndCollapse(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        pendingIntent.send();
    }
}
