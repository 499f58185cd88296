package app.update;

import com.alsatec.luainstaller.BridgeConnection;

import rikka.shizuku.Shizuku;

/**
 * Fails the current bridge session once the Shizuku server binder dies, so the next action
 * connects again.
 */
public final class ServiceStateListener implements Shizuku.OnBinderDeadListener {
    @Override
    public void onBinderDead() {
        BridgeConnection current = BridgeConnector.session;
        if (current != null) {
            current.fail("Shizuku 已停止，请重新启动并连接");
        }
    }
}
