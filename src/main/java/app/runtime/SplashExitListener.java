package app.runtime;

import android.window.SplashScreen;
import android.window.SplashScreenView;

import com.eldelio.client.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class SplashExitListener implements SplashScreen.OnExitAnimationListener {
    @Override
    public final void onSplashScreenExit(SplashScreenView it) {
        int defaultValue = MainActivity.defaultValue;
        Intrinsics.checkNotNullParameter(it, "it");
        // Removes the splash view immediately, so no custom exit animation plays.
        it.remove();
    }
}
