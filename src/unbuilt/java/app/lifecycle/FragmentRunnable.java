/*
 * Runnable on a host activity. Mode 0 invalidates the options menu. Any other mode performs back
 * handling and swallows two specific framework exceptions.
 */
package app.lifecycle;

import kotlin.jvm.internal.Intrinsics;

public final class FragmentRunnable implements Runnable {
    public final int mode;
    public final androidx.fragment.app.i_2 host;

    public FragmentRunnable(androidx.fragment.app.i_2 host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                host.invalidateMenu();
                return;
            default:
                androidx.fragment.app.i_2 activity = this.host;
                // Known framework failures during back handling are ignored.
                try {
                    ComponentActivity.access$onBackPressed$s1027565324(activity);
                    return;
                } catch (IllegalStateException e) {
                    // Matching is by exact message, so only the after-state-saved
                    // IllegalStateException is ignored and any other one propagates.
                    if (!Intrinsics.areEqual(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        throw e;
                    }
                    return;
                } catch (NullPointerException e2) {
                    // In the same way, only a NullPointerException with exactly this message is
                    // ignored.
                    if (!Intrinsics.areEqual(e2.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        throw e2;
                    }
                    return;
                }
        }
    }
}
