/*
 * When the splash screen exits, removes its view at once, so no exit animation plays.
 */
package app.runtime;

import android.window.SplashScreen;
import android.window.SplashScreenView;

import kotlin.jvm.internal.Intrinsics;

public final class SplashExitListener implements SplashScreen.OnExitAnimationListener {
    @Override
    public final void onSplashScreenExit(SplashScreenView it) {
        Intrinsics.checkNotNullParameter(it, "it");
        it.remove();
    }
}
