/*
 * No-argument function that forwards to the back-pressed dispatcher. Kind 1 reports a cancelled
 * back gesture, while 0 and any other value report a back press. Every call returns Unit.
 */
package app.lifecycle;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ControllerAction extends Lambda implements Function0 {
    public final int kind;
    public final OnBackPressedDispatcher controller;

    public ControllerAction(OnBackPressedDispatcher controller, int kind) {
        super(0);
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                controller.onBackPressed();
                return Unit.INSTANCE;
            case 1:
                controller.onBackCancelled();
                return Unit.INSTANCE;
            default:
                controller.onBackPressed();
                return Unit.INSTANCE;
        }
    }
}
