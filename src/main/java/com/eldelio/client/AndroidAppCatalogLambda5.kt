package com.eldelio.client

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import app.config.ConfigParser
import app.runtime.ServicePhase

// Id 0 resolves an app label; any other id renders the quick settings tile for a phase.
class AndroidAppCatalogLambda5(private val targetClassId: Int, private val capturedValue: Any?) : Function1<Any?, Any> {
    /**
     * The ids and captured values must match, or the casts throw ClassCastException.
     */
    override operator fun invoke(argument: Any?): Any {
        when (targetClassId) {
            0 -> return ((capturedValue as PackageManager).getApplicationLabel(argument as ApplicationInfo)).toString()
            else -> {
                (capturedValue as QuickSettingsTileService).updateTile(ConfigParser.presentationFor(ServicePhase.valueOf((argument as TunServicePhase).name)))
                // The tile branch only has side effects, and Unit satisfies the Any return type.
                return Unit
            }
        }
    }
}
