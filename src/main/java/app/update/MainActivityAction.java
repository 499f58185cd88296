package app.update;

import com.alsatec.luainstaller.MainActivity;

import java.util.List;

/**
 * The main screen's steps, selected by kind. payload and restore (restore instead of import) must
 * match the kind. Kind 2 runs on a worker thread; every other kind runs on the UI thread.
 */
public final class MainActivityAction implements Runnable {
    public final MainActivity activity;
    public final Object payload;
    public final boolean restore;
    public final int kind;

    public MainActivityAction(MainActivity activity, Object payload, boolean restore, int kind) {
        this.activity = activity;
        this.payload = payload;
        this.restore = restore;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity a = activity;
        switch (kind) {
            case 0 -> {
                // The folder grant was saved (payload GameDirectory).
                if (!a.active) return;
                a.busy = false;
                GameDirectory target = (GameDirectory) payload;
                if (a.accessSetup) {
                    // Access setup re-reads the grant and shows its summary through DispatchTask.
                    a.busy = true;
                    a.refreshUi();
                    new Thread(new ActivityTask(a, target, 0), "saf-check").start();
                } else if (restore) {
                    a.checkGameDirectory(target, true);
                } else {
                    a.refreshUi();
                    new DialogBuilder(a).setTitle("目录已授权").setMessage(target.getSummary())
                            .setNegativeButton("取消", null)
                            .setPositiveButton("自动导入", new DialogClickListener(a, target, 0)).show();
                }
            }
            case 1 -> {
                // Import or restore on the open game page: the Shizuku route is checked first, then
                // the game's installs are looked up off the UI thread.
                if (a.busy || AccessModeInfo.hasActiveImport()) return;
                if (AccessModeInfo.currentMode(a) == 0 && !a.shizukuReady()) return;
                a.busy = true;
                a.refreshUi();
                new Thread(new MainActivityAction(a, a.currentPackage(), restore, 2), "find-game").start();
            }
            case 2 -> {
                try {
                    GameFileOps.init(a, AccessModeInfo.currentMode(a));
                    List<GameDirectory> installs = GameFileOps.findInstalledTargets((String) payload);
                    a.uiHandler.post(new MainActivityAction(a, installs, restore, 4));
                } catch (Exception e) {
                    a.uiHandler.post(new FailureTask(a, e, restore));
                }
            }
            case 3 -> {
                // The access mode cannot use the game folder (payload GameDirectoryException).
                if (!a.active) return;
                a.busy = false;
                GameDirectoryException error = (GameDirectoryException) payload;
                a.setStatus(error.getMessage());
                DialogBuilder dialog = new DialogBuilder(a);
                dialog.setTitle(GameDirectory.titleOf(error.install.packageName)).setMessage(error.getMessage());
                if (error.reason == 1) {
                    // The folder appears once the game has started: offer to start it.
                    dialog.setNegativeButton("取消", null).setPositiveButton("启动游戏", new DialogClickListener(a, error, 3));
                } else if (error.reason == 3) {
                    dialog.setPositiveButton("关闭", null);
                } else {
                    int mode = AccessModeInfo.currentMode(a);
                    dialog.setNegativeButton("取消", null)
                            .setPositiveButton(mode == 2 ? "重新授权" : "使用 Data 直读", new AccessFallbackClickListener(a, error, restore, 1));
                    if (mode == 0) dialog.setNeutralButton("检查 Shizuku", new AccessFallbackClickListener(a, error, restore, 0));
                }
                dialog.show();
            }
            case 4 -> {
                // The installs found (payload List of GameDirectory); several users mean a choice.
                if (!a.active) return;
                a.busy = false;
                List<GameDirectory> installs = (List<GameDirectory>) payload;
                if (installs.size() == 1) {
                    a.checkAccessAndImport(installs.get(0), restore);
                } else {
                    a.refreshUi();
                    a.showInstallChoice(installs, restore);
                }
            }
            case 5 -> {
                a.regionIndex = (Integer) payload;
                a.showServerScreen();
            }
            case 6 -> {
                a.brandIndex = (Integer) payload;
                a.stateDirty = true;
                a.updateSchemeViews();
            }
            case 7 -> {
                // Access setup: check the chosen game's folder grant for the current Android user.
                if (a.busy) return;
                GameDirectory target = new GameDirectory((String) payload, android.os.Process.myUid() / 100000);
                SafImporter.appContext = a.getApplicationContext();
                a.busy = true;
                a.refreshUi();
                new Thread(new ActivityTask(a, target, 0), "saf-check").start();
            }
            default -> a.showGameList();
        }
    }
}
