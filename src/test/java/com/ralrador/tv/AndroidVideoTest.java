/*
 * Tests RalraDorActivity's native video controls on top of ExoPlayer. A local HTTP server serves
 * media from the /media test resources, plus a one-segment HLS playlist at /live. ExoPlayer works
 * on its own threads while Robolectric's main looper is paused, so step and until advance looper
 * time in small slices with short real sleeps between them. player reads the private ExoPlayer
 * through reflection to check volume and speed. The tests cover playback state, tracks and
 * subtitles, failures, the video window's layout, and display-mode switching.
 */
package com.ralrador.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.media3.exoplayer.ExoPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidVideoTest {
    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\na.aac\n#EXT-X-ENDLIST\n";
    private HttpServer server;
    private String base;
    private ActivityController<RalraDorActivity> controller;
    private RalraDorActivity activity;

    @Before
    public void serveMediaAndStart() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            InputStream file = getClass().getResourceAsStream("/media" + path);
            // /live is served from memory. Any other path maps to /media<path> in the test
            // resources, and a missing resource becomes a 404.
            byte[] body = path.equals("/live") ? PLAYLIST.getBytes(StandardCharsets.UTF_8)
                    : file == null ? null : file.readAllBytes();
            // A length of -1 sends no body, which a 404 needs.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        controller = Robolectric.buildActivity(RalraDorActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        // Stops playback and drains the main looper before the server goes away, so nothing is
        // still fetching from a closed port.
        activity.androidStop();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop(0);
    }

    private static void step(long millis) throws InterruptedException {
        // Each pass moves looper time by 10 ms and sleeps 2 ms of real time for the player
        // threads. For example, step(300) is 30 passes: 300 ms of looper time and about 60 ms of
        // wall time.
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 3000 slices of 10 ms, which is 30 seconds of looper time, then asserts,
        // so a condition that never holds fails the test.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) step(10);
        assertTrue(condition.getAsBoolean());
    }

    private ExoPlayer player() throws ReflectiveOperationException {
        // Uses the private field names video and player; renaming either field breaks this helper.
        Field video = RalraDorActivity.class.getDeclaredField("video");
        Field player = AndroidVideo.class.getDeclaredField("player");
        video.setAccessible(true);
        player.setAccessible(true);
        return (ExoPlayer) player.get(video.get(activity));
    }

    @Test
    public void playsPausesSeeksAndStops() throws Exception {
        // An empty URL is refused and leaves no player active.
        assertFalse(activity.androidPlay("", null));
        assertFalse(activity.androidActive());
        assertTrue(activity.androidPlay(base + "/clip.mov", null));
        assertTrue(activity.androidActive());
        until(activity::androidPlaying);
        assertTrue(activity.androidReady());
        assertEquals(24.0, activity.androidVideoFrameRate(), 0.01);
        double start = activity.androidPosition();
        step(300);
        // Position follows looper time: 300 ms of steps should add about 0.3 s, within 0.1.
        assertEquals(start + 0.3, activity.androidPosition(), 0.1);
        assertEquals(2.0, activity.androidDuration(), 0.01);
        assertEquals(2.0, activity.androidBufferedPosition(), 0.01);

        // All of these are set while paused. The test then checks that they survive an activity
        // pause and resume.
        activity.androidPause(true);
        activity.androidSeek(1.5);
        activity.androidVolume(50);
        activity.androidSpeed(3.0);
        step(100);
        controller.pause().resume();
        step(20);
        assertFalse(activity.androidPlaying());
        assertEquals(1.5, activity.androidPosition(), 0.01);
        // The test expects volume 50 to become 0.5 and speed 3.0 to be applied as 2.0.
        assertEquals(0.5f, player().getVolume(), 0f);
        assertEquals(2f, player().getPlaybackParameters().speed, 0f);
        activity.androidPause(false);
        until(activity::androidPlaying);
        // Pausing the activity stops playback; resuming lets it continue to the end of the
        // 2-second clip.
        controller.pause();
        step(20);
        assertFalse(activity.androidPlaying());
        controller.resume();
        until(activity::androidEnded);
        assertEquals(2.0, activity.androidPosition(), 0.01);

        // The expected values treat the arguments as parts of a 1920 by 1080 frame: 480 is a
        // quarter of 1920 and 270 a quarter of 1080, so the margins are a quarter of the parent
        // and the width is half.
        activity.androidWindow(480, 270, 960, 540);
        step(10);
        // The content view's first child is the activity's layout, and that layout's first child
        // is the video view.
        View video = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ViewGroup parent = (ViewGroup) video.getParent();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) video.getLayoutParams();
        assertEquals(Math.round(parent.getWidth() / 4f), params.leftMargin);
        assertEquals(Math.round(parent.getHeight() / 4f), params.topMargin);
        assertEquals(Math.round(parent.getWidth() / 2f), params.width);
        activity.androidStop();
        step(10);
        assertFalse(activity.androidActive());
        assertFalse(activity.androidReady());
    }

    @Test
    public void failsOnMissingSourcesAndProbesExtensionlessPlaylists() throws Exception {
        // The 404 has to end in the failed state rather than leave the player waiting.
        activity.androidPlay(base + "/missing.mp4", null);
        until(activity::androidFailed);
        // /live has no file extension, so the player has to recognise it as HLS from its content.
        // It must then become ready with a 2-second duration.
        activity.androidPlay(base + "/live", null);
        until(activity::androidReady);
        assertFalse(activity.androidFailed());
        assertEquals(2.0, activity.androidDuration(), 0.01);
    }

    @Test
    public void listsAndSwitchesAudioAndSubtitleTracks() throws Exception {
        activity.androidPlay(base + "/film.mov", null);
        until(() -> !activity.androidTracks().isEmpty());
        // Each line is kind, language, label and a final 1 for the selected track; A means audio
        // and S means subtitle. At first English audio is selected and no subtitle is.
        assertEquals("A|pt|português · 1 canais|0\nA|en|inglês · 1 canais|1\nS|pt|português|0\n", activity.androidTracks());
        int version = activity.androidTracksVersion();
        activity.androidSelectAudio(0);
        activity.androidSelectSubtitle(0);
        until(() -> activity.androidTracks().equals("A|pt|português · 1 canais|1\nA|en|inglês · 1 canais|0\nS|pt|português|1\n"));
        // Changing the selection changes the version, so a caller can tell that the track list
        // changed.
        assertNotEquals(version, activity.androidTracksVersion());
        // Starting an external subtitle deselects the embedded one.
        activity.androidBeginExternalSubtitle();
        until(() -> activity.androidTracks().endsWith("S|pt|português|0\n"));

        activity.androidPlay(base + "/clip.mov", null);
        until(() -> activity.androidTracks().contains("S|"));
        activity.androidPause(true);
        activity.androidSelectSubtitle(0);
        activity.androidSeek(0.5);
        // Seeking while paused still has to update the current embedded cue: "Ola" at 0.5 s and
        // "Tchau" at 1.5 s.
        until(() -> activity.androidNativeSubtitle().equals("Ola"));
        activity.androidSeek(1.5);
        until(() -> activity.androidNativeSubtitle().equals("Tchau"));
        assertEquals("", activity.androidReferenceCueTimes());
    }

    @Test
    public void switchesTheDisplayToTheFilmRateAndBack() throws Exception {
        Display display = activity.getWindow().getDecorView().getDisplay();
        Display.Mode original = display.getMode();
        // A 24 Hz mode at the same size as the current mode, offered next to a 50 Hz mode, so only
        // the 24 Hz mode matches the clip's 24 fps.
        Display.Mode film = new Display.Mode(original.getModeId() + 1,
                original.getPhysicalWidth(), original.getPhysicalHeight(), 24f);
        ShadowDisplayManager.setSupportedModes(display.getDisplayId(), original, film, new Display.Mode(
                original.getModeId() + 2, original.getPhysicalWidth(), original.getPhysicalHeight(), 50f));
        activity.androidSetAutoFrameRate(true);
        activity.androidPlay(base + "/clip.mov", null);
        until(() -> activity.getWindow().getAttributes().preferredDisplayModeId == film.getModeId());
        // The test expects playback to be held for a while after the mode switch and then to start
        // on its own.
        step(500);
        assertFalse(activity.androidPlaying());
        until(activity::androidPlaying);
        activity.androidStop();
        step(10);
        // Stopping restores the mode that was active before playback.
        assertEquals(original.getModeId(), activity.getWindow().getAttributes().preferredDisplayModeId);
    }
}
