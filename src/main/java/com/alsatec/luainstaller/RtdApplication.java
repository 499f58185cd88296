/*
 * Configures the Shizuku library in the application constructor, which runs before the app's
 * content providers are created.
 */
package com.alsatec.luainstaller;

import android.app.Application;

import rikka.shizuku.ShizukuProvider;

public final class RtdApplication extends Application {
    public RtdApplication() {
        // 关闭 Sui 的自动初始化。
        ShizukuProvider.disableAutomaticSuiInitialization();
    }
}
