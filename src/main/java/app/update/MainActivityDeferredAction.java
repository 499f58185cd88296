/*
 * Runnable with two behaviors: when flag is true it shows the region screen; otherwise it first
 * stores value as the activity's library game index and then shows the game detail.
 */
package app.update;

import com.alsatec.luainstaller.MainActivity;

public final class MainActivityDeferredAction implements Runnable {
    public final MainActivity activity;
    public final boolean flag;
    public final int value;
    public MainActivityDeferredAction(MainActivity activity, boolean flag, int value) { this.activity = activity; this.value = value; this.flag = flag; }
    @Override
    public final void run() {
        var a = activity;
        if (flag) a.showRegionScreen();
        else { a.libraryGameIndex = value; a.showGameDetail(); }
    }
}
