package app.update;

import com.alsatec.luainstaller.BridgeConnection;

import java.util.concurrent.Callable;

public final class ShizukuToggleCall implements Callable {
    public final int kind;
    public final BridgeConnection owner;

    public ShizukuToggleCall(BridgeConnection owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public Object call() {
        // kind 0 drops the connection to owner.owner; every other kind removes it. Always returns null.
        switch (kind) {
            case 0:
                ServiceBridge.configure(owner.owner, false);
                return null;
            default:
                ServiceBridge.configure(owner.owner, true);
                return null;
        }
    }
}
