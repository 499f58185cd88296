package app.update;

import android.os.RemoteException;

import com.alsatec.luainstaller.IBridge;

import java.util.concurrent.Callable;

/**
 * One in-place probe, write or restore of a game's target file through the bridge. The reply is
 * the bridge's "OK\n..." or "ERROR\n..." text.
 */
public final class InPlaceFileOpTask implements Callable<String> {
    public final IBridge bridge;
    public final String mode;
    public final GameDirectory game;
    public final String sourcePath;
    public final String expectedSha256;
    public final String currentSha256;

    public InPlaceFileOpTask(IBridge bridge, String mode, GameDirectory game,
                             String sourcePath, String expectedSha256, String currentSha256) {
        this.bridge = bridge;
        this.mode = mode;
        this.game = game;
        this.sourcePath = sourcePath;
        this.expectedSha256 = expectedSha256;
        this.currentSha256 = currentSha256;
    }

    @Override
    public String call() throws RemoteException {
        return bridge.inplace(mode, game.packageName, game.userId, sourcePath, expectedSha256, currentSha256);
    }
}
