/*
 * A Kotlin function reference that, when invoked with no arguments, runs one action on the
 * QuickSettingsTileService held as its receiver and returns Unit.
 */
package app.lifecycle;

import com.eldelio.client.QuickSettingsTileService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * A bound reference to one of the tile's actions: kind 3 connectOrOpenApp(), kind 2 disconnect().
 */
public final class ActionReference extends FunctionReferenceImpl implements Function0 {
    public final int kind;

    public ActionReference(int arity, Object receiver, Class owner, String name, String signature, int syntheticFlags, int flags, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        QuickSettingsTileService service = (QuickSettingsTileService) this.receiver;
        // Kind 3 connects or opens the app; every other kind, not only 2, disconnects.
        switch (kind) {
            case 3:
                service.connectOrOpenApp();
                break;
            default:
                service.disconnect();
        }
        return Unit.INSTANCE;
    }
}
