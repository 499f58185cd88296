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
        // kind 0 disables for owner.owner; every other kind enables. Always returns null.
        switch (kind) {
            case 0:
                ShizukuHelper.setEnabled(owner.owner, false);
                return null;
            default:
                ShizukuHelper.setEnabled(owner.owner, true);
                return null;
        }
    }
}
