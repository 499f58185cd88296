package com.alsatec.luainstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.update.AccessDetector;
import app.update.AccessModeInfo;

/** The Root check on a device without su; the pom's "no-su" execution runs this class with no su on the PATH. */
@RunWith(RobolectricTestRunner.class)
public class NoSuTest {
    @Test public void rootCheckFailsWithTheMissingSuText() throws Exception {
        AccessActivity a = Robolectric.buildActivity(AccessActivity.class).setup().get();
        a.modeButtons[1].performClick();
        assertTrue(TestDevice.waitFor(() -> !AccessDetector.rootCheckRunning.get() && AccessDetector.rootCheckResult(a) == 2));
        assertEquals("上次检测未通过", a.rootStatusText.getText().toString());
        assertEquals("此设备未提供 Root 权限（找不到 su）。请使用 Shizuku 或 Data 直读。", a.rootDetailText.getText().toString());
        assertEquals(0, AccessModeInfo.currentMode(a));
        assertEquals("检测并使用 Root", a.modeButtons[1].getText().toString());
    }
}
