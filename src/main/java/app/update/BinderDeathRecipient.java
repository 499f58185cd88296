/*
 * Reacts to the remote binder dying by notifying the object that registered it. Kind 0 expects a
 * BridgeConnection and fails it with a message. Any other kind expects a BinderConnection, and an
 * owner of the wrong type makes the cast throw.
 */
package app.update;

import android.os.IBinder;

import com.alsatec.luainstaller.BridgeConnection;

public final class BinderDeathRecipient implements IBinder.DeathRecipient {
    public final int kind;
    public final Object owner;

    public BinderDeathRecipient(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void binderDied() {
        switch (kind) {
            case 0:
                ((BridgeConnection) owner).fail("Shizuku 后台已退出，请重新连接");
                return;
            default:
                ((BinderConnection) owner).died();
                return;
        }
    }
}
