/*
 * Tests RalraDorActivity's start-up and two of its helpers. A leanback launch must unpack the
 * bundle into the files directory, stamped with the package's lastUpdateTime, and lay out the
 * video SurfaceView under the SDL surface. Open requests sent as intents are read at most once
 * each, and the test expects some to be normalised and others rejected. decodeWebp returns a
 * 16-byte header followed by RGBA pixels scaled to a maximum width.
 */
package com.ralrador.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLSurface;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class RalraDorActivityTest {
    @Test
    public void startsFromTheLauncher() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLeanbackLaunchIntentForPackage("com.ralrador.tv");
        RalraDorActivity activity = Robolectric.buildActivity(RalraDorActivity.class, launch).setup().get();
        File files = activity.getFilesDir();
        assertTrue(new File(files, "bundle/art/placeholder.png").isFile());
        // bundle-version holds lastUpdateTime as a decimal string.
        assertEquals(String.valueOf(activity.getPackageManager().getPackageInfo("com.ralrador.tv", 0).lastUpdateTime),
                new String(Files.readAllBytes(new File(files, "bundle-version").toPath())));
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Child 0 is the video surface and child 1 is the SDL surface, in that order.
        assertTrue(layout.getChildAt(0) instanceof SurfaceView);
        assertTrue(layout.getChildAt(1) instanceof SDLSurface);
        assertEquals("1.0", activity.androidAppVersion());
    }

    private static Intent open(String id, String type, Object season, double episode) {
        // Builds an open request with a profile of -3. A String season goes with play "TRUE", an
        // Integer season with play 0, and the episode is a double.
        Intent intent = new Intent(RalraDorActivity.ACTION_OPEN).setPackage("com.ralrador.tv")
                .putExtra("nuvio.contentId", id).putExtra("nuvio.type", type).putExtra("nuvio.profile", -3);
        if (season instanceof String) intent.putExtra("nuvio.season", (String) season).putExtra("nuvio.play", "TRUE");
        else intent.putExtra("nuvio.season", (Integer) season).putExtra("nuvio.play", 0);
        return intent.putExtra("nuvio.episode", episode);
    }

    @Test
    public void takesOpenRequestsOnceAtLaunchAndFromNewIntents() {
        Intent intent = open("tt0903747", "series", " 2 ", 3.9);
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0)
                .activityInfo.name.endsWith(".RalraDorActivity"));
        ActivityController<RalraDorActivity> controller = Robolectric.buildActivity(RalraDorActivity.class, intent).setup();
        RalraDorActivity activity = controller.get();
        // Fields are id, type, season, episode, profile and play. " 2 " becomes 2, episode 3.9
        // becomes 3, profile -3 is reported as 0, and play "TRUE" becomes 1.
        assertEquals("tt0903747\tseries\t2\t3\t0\t1", activity.androidTakeOpenRequest());
        // The request is consumed: a second take returns null.
        assertNull(activity.androidTakeOpenRequest());
        controller.newIntent(open("tt42", "anime", 1, 2.0));
        // The test expects an anime request to come back as a movie with season, episode, profile
        // and play all 0.
        assertEquals("tt42\tmovie\t0\t0\t0\t0", activity.androidTakeOpenRequest());
        controller.newIntent(open("nm42", "series", 1, 1.0));
        // An id starting with nm instead of tt yields no request.
        assertNull(activity.androidTakeOpenRequest());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void decodesImagesToRgbaScaledToMaxWidth() {
        Bitmap source = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.argb(255, 10, 20, 30));
        ByteArrayOutputStream webp = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, webp);
        byte[] decoded = RalraDorActivity.decodeWebp(webp.toByteArray(), 2);
        ByteBuffer header = ByteBuffer.wrap(decoded).order(ByteOrder.LITTLE_ENDIAN);
        // The header is four little-endian ints: output width and height, then source width and
        // height. An 8 by 4 image capped at width 2 keeps its aspect ratio and becomes 2 by 1.
        assertArrayEquals(new int[] {2, 1, 8, 4},
                new int[] {header.getInt(), header.getInt(), header.getInt(), header.getInt()});
        // 16 header bytes plus 2 pixels times 4 bytes each gives 24.
        assertEquals(16 + 2 * 4, decoded.length);
        assertArrayEquals(new byte[] {10, 20, 30, (byte) 255}, Arrays.copyOfRange(decoded, 16, 20));
        // Bytes that do not form an image give null.
        assertNull(RalraDorActivity.decodeWebp(new byte[] {1, 2, 3, 4}, 0));
    }
}
