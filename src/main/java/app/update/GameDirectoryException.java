/*
 * An IOException for a failed game directory operation that keeps the directory and a reason code;
 * the message is chosen by reason and, in the general case, by access mode.
 */
package app.update;

import java.io.IOException;

public final class GameDirectoryException extends IOException {
    public final GameDirectory install;
    public final int reason;

    public GameDirectoryException(GameDirectory install, int mode, int reason, String detail, Exception e) {
        // Reasons 1 and 3 each get their own fixed text with the directory path, and reason 3 also
        // appends detail. Any other reason starts with a route label picked by mode (2, 1 or
        // anything else), then the path and detail. A null install gives an empty path, and e
        // becomes the cause.
        super(reason == 1
                ? CryptoProviderUtils.concatThree("\u6e38\u620f\u5bfc\u5165\u76ee\u5f55\u5c1a\u672a\u751f\u6210\uff1a",
                install == null ? "" : install.getPath(),
                "\n\u8bf7\u5148\u542f\u52a8\u6240\u9009\u6e38\u620f\u5b8c\u6210\u8d44\u6e90\u521d\u59cb\u5316\uff0c\u518d\u9000\u51fa\u6e38\u620f\u91cd\u8bd5\u3002")
                : reason == 3
                ? "\u6e38\u620f\u76ee\u5f55\u8def\u5f84\u6216\u6587\u6863\u4e0d\u5b89\u5168\uff0c\u672a\u7ee7\u7eed\u64cd\u4f5c\uff1a"
                + (install == null ? "" : install.getPath()) + "\n" + detail
                : (mode == 2 ? "Data \u76f4\u8bfb"
                : mode == 1 ? "Root" : "Shizuku")
                + " \u65e0\u6cd5\u8bfb\u5199\u8fd9\u4e2a\u6e38\u620f\u76ee\u5f55\uff1a" + (install == null ? "" : install.getPath())
                + "\n\u8fde\u63a5\u6210\u529f\u4e0d\u4ee3\u8868\u6e38\u620f\u76ee\u5f55\u53ef\u5199\u3002" + detail, e);
        this.install = install;
        this.reason = reason;
    }
}
