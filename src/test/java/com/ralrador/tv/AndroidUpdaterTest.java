package com.ralrador.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidUpdaterTest {
    private static final String HASH = "0123456789abcdef0123456789ABCDEF0123456789abcdef0123456789abcdef";

    @Test
    public void startRefusesAnythingButTheReleaseApk() {
        RalraDorActivity activity = Robolectric.buildActivity(RalraDorActivity.class).setup().get();
        String good = "https://ralrador.vercel.app/RalraDor-AndroidTV-12.apk";
        for (String url : new String[] {"http://ralrador.vercel.app/RalraDor-AndroidTV-12.apk",
                "https://evil.example/RalraDor-AndroidTV-12.apk", "https://ralrador.vercel.app/other-12.apk",
                good + "?x=1", good + "#top", null}) {
            assertFalse(url, activity.androidUpdateStart(url, HASH));
        }
        assertFalse(activity.androidUpdateStart(good, HASH.substring(1)));
        assertFalse(activity.androidUpdateStart(good, HASH.replace('f', 'g')));
        assertEquals(AndroidUpdater.IDLE, activity.androidUpdateStatus());
    }
}
