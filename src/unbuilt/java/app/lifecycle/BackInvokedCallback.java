/*
 * Platform back callback that casts target by kind: 0 invokes a function, 1 asks a compat delegate
 * to handle back, 2 runs a runnable, and any other value calls the activity's onBackPressed. A
 * kind that does not match the target's type fails with ClassCastException.
 */
package app.lifecycle;

import android.window.OnBackInvokedCallback;

import appcompat.CompatDelegate;

import kotlin.jvm.functions.Function0;

import ui.ClientActivity;

public final class BackInvokedCallback implements OnBackInvokedCallback {

    public final int kind;
    public final Object target;

    public BackInvokedCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onBackInvoked() {
        switch (kind) {
            case 0:
                ((Function0) target).invoke();
                return;
            case 1:
                ((CompatDelegate) target).handleBackPressed();
                return;
            case 2:
                ((Runnable) target).run();
                return;
            default:
                ((ClientActivity) target).onBackPressed();
        }
    }
}
