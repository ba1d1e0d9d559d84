/*
 * Tests AutoFrameRate.snap, which maps measured frame rates onto standard rates, and choose, which
 * picks the display mode for a given frame rate. The choose helper builds one extra 3840 by 2160
 * mode at exactly the frame rate, followed by 1920 by 1080 modes at the listed rates. It returns
 * -1 when choose returns null.
 */
package com.ralrador.tv;

import static org.junit.Assert.assertEquals;

import android.view.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoFrameRateTest {
    private static final Display.Mode ACTIVE = new Display.Mode(1, 1920, 1080, 60f);

    private static float choose(float fps, float... refreshRates) {
        Display.Mode[] modes = new Display.Mode[refreshRates.length + 1];
        modes[0] = new Display.Mode(99, 3840, 2160, fps);
        for (int i = 0; i < refreshRates.length; i++) {
            modes[i + 1] = new Display.Mode(i + 2, 1920, 1080, refreshRates[i]);
        }
        Display.Mode chosen = AutoFrameRate.choose(ACTIVE, modes, fps);
        return chosen == null ? -1f : chosen.getRefreshRate();
    }

    @Test
    public void snapMovesMeasuredRatesOntoBroadcastRates() {
        // 23.976025, 29.97003 and 59.94006 are 24000/1001, 30000/1001 and 60000/1001. A value
        // snaps to the nearest one: 23.98 goes to 23.976 and 23.988 goes to 24.
        assertEquals(23.976025f, AutoFrameRate.snap(23.98f), 0f);
        assertEquals(24f, AutoFrameRate.snap(23.988f), 0f);
        assertEquals(25f, AutoFrameRate.snap(25.1f), 0f);
        assertEquals(29.97003f, AutoFrameRate.snap(29.95f), 0f);
        assertEquals(30f, AutoFrameRate.snap(29.985f), 0f);
        assertEquals(59.94006f, AutoFrameRate.snap(59.93f), 0f);
        assertEquals(60f, AutoFrameRate.snap(60.1f), 0f);
        assertEquals(48f, AutoFrameRate.snap(48f), 0f);
    }

    @Test
    public void chooseKeepsItsOrderOfPreference() {
        // Preference in these cases: the exact rate, then 2 times (48), then 3 times (72). Failing
        // those, 60 for 23.976 and 30 for 24. With only 60, the active rate, no mode is chosen.
        assertEquals(24f, choose(24f, 60f, 48f, 24f), 0f);
        assertEquals(48f, choose(24f, 60f, 48f), 0f);
        assertEquals(72f, choose(24f, 60f, 72f), 0f);
        assertEquals(60f, choose(23.976025f, 50f, 60f), 0f);
        assertEquals(30f, choose(24f, 50f, 30f), 0f);
        assertEquals(-1f, choose(24f, 60f), 0f);
    }
}
