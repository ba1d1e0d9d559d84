/*
 * Hosts an SDL application, places an Android video SurfaceView behind the translucent SDL
 * surface, and exposes public android-prefixed methods that forward to video, HTTP, WebSocket and
 * updater helpers. Before SDL starts it copies the asset bundle into internal storage whenever the
 * install changes, and passes the extracted art folder as the native argument. Open intents are
 * checked and stored as one tab-separated string that androidTakeOpenRequest hands out once.
 * decodeWebp turns encoded image bytes into a small header followed by RGBA pixels, downscaled to
 * a width limit.
 */
package com.ralrador.tv;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

public final class RalraDorActivity extends SDLActivity {
    private static final String TAG = "RalraDor";
    /**
     * Stays null when the SDL libraries failed to load, because onCreate returns early.
     */
    private AndroidUpdater updater;
    private AndroidVideo video;
    /**
     * pendingOpen is read and written only while holding this lock.
     */
    private final Object openLock = new Object();
    /**
     * Latest open request; a newer intent replaces one that has not been taken yet.
     */
    private String pendingOpen;

    public static final String ACTION_OPEN =
            "com.ralrador.tv.action.OPEN";
    /**
     * Keys read from open intents; values may arrive as numbers, booleans or strings, see intExtra
     * and boolExtra.
     */
    private static final String EXTRA_TYPE = "nuvio.type";
    private static final String EXTRA_SEASON = "nuvio.season";
    private static final String EXTRA_ID = "nuvio.contentId";
    private static final String EXTRA_EPISODE = "nuvio.episode";
    private static final String EXTRA_PROFILE = "nuvio.profile";
    private static final String EXTRA_PLAY = "nuvio.play";

    @Override
    protected SDLSurface createSDLSurface(Context context) {
        SDLSurface surface = super.createSDLSurface(context);
        // The SDL surface is translucent and drawn as a media overlay above the video surface.
        surface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        surface.setZOrderMediaOverlay(true);
        return surface;
    }

    @Override
    protected void onCreate(Bundle savedState) {
        Log.i(TAG, "Starting version " + androidAppVersion()
                + " via " + getComponentName().getClassName());
        // The extraction runs before super.onCreate, so the files exist before SDL setup begins;
        // any failure is logged and startup goes on.
        try {
            File marker = new File(getFilesDir(), "bundle-version");
            String version = String.valueOf(getPackageManager()
                    .getPackageInfo(getPackageName(), 0).lastUpdateTime);
            // The marker holds the package's lastUpdateTime, so an install or update changes it
            // and triggers a fresh copy.
            if (!marker.isFile() || !version.equals(readSmallFile(marker))) {
                copyTree(getAssets(), "bundle", new File(getFilesDir(), "bundle"));
                // The marker is written only after copyTree succeeds, so a failed copy is retried
                // on the next launch.
                try (FileOutputStream out = new FileOutputStream(marker)) {
                    out.write(version.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not extract app artwork", e);
        }
        super.onCreate(savedState);
        // Returning here leaves updater and video null.
        if (mBrokenLibraries) {
            Log.e(TAG, "SDL initialization failed; keeping its error dialog visible");
            return;
        }
        updater = new AndroidUpdater(this);
        SurfaceView videoSurface = new SurfaceView(this);
        // Index 0 puts the video surface below the SDL surface in the layout.
        mLayout.addView(videoSurface, 0, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        video = new AndroidVideo(this, videoSurface);
        Log.i(TAG, "SDL layout and Android video bridge initialized");
        // savedState is null only on a fresh start, so a recreated activity does not queue the
        // launch intent again.
        if (savedState == null) queueOpenRequest(getIntent());
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent.
        setIntent(intent);
        queueOpenRequest(intent);
    }

    private void queueOpenRequest(Intent intent) {
        if (intent == null || !ACTION_OPEN.equals(intent.getAction())) return;
        String id = intent.getStringExtra(EXTRA_ID);
        // The id must be "tt" followed by 1 to 12 digits; "tt0111161" passes, "tt" and "0111161"
        // do not.
        if (id == null || !id.matches("tt\\d{1,12}")) {
            Log.w(TAG, "Open request ignored: invalid content id " + id);
            return;
        }
        // Any type other than "series" is treated as "movie".
        String type = "series".equals(intent.getStringExtra(EXTRA_TYPE))
                ? "series" : "movie";
        int season = intExtra(intent, EXTRA_SEASON);
        int episode = intExtra(intent, EXTRA_EPISODE);
        // Season and episode become 0 for movies and for series without season >= 0 and episode >=
        // 1; e.g. S0E3 is kept, S2E0 becomes S0E0.
        if (!"series".equals(type) || season < 0 || episode < 1) {
            season = 0;
            episode = 0;
        }
        int profile = Math.max(0, intExtra(intent, EXTRA_PROFILE));
        boolean play = boolExtra(intent, EXTRA_PLAY);
        synchronized (openLock) {
            // Fields are id, type, season, episode, profile and a 1/0 play flag; e.g.
            // "tt123\tseries\t2\t5\t0\t1".
            pendingOpen = id + "\t" + type + "\t" + season + "\t"
                    + episode + "\t" + profile + "\t"
                    + (play ? "1" : "0");
        }
        Log.i(TAG, "Open request " + id + " " + type + " S"
                + season + "E" + episode + " profile " + profile
                + (play ? " play" : ""));
    }

    /**
     * Numbers are truncated through intValue (2.9 gives 2), strings are trimmed and parsed, and a
     * missing, unparsable or other-typed value gives 0.
     */
    private static int intExtra(Intent intent, String name) {
        Bundle extras = intent.getExtras();
        Object value = extras == null ? null : extras.get(name);
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Non-zero numbers, "1" and any case of "true" count as true; everything else, including a
     * missing extra, is false.
     */
    private static boolean boolExtra(Intent intent, String name) {
        Bundle extras = intent.getExtras();
        Object value = extras == null ? null : extras.get(name);
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        if (value instanceof String) {
            String text = ((String) value).trim();
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        return false;
    }

    /**
     * Take-and-clear: returns null when nothing is pending, and returns each request at most once.
     */
    public String androidTakeOpenRequest() {
        synchronized (openLock) {
            String value = pendingOpen;
            pendingOpen = null;
            return value;
        }
    }

    @Override
    protected void onDestroy() {
        if (video != null) video.release();
        super.onDestroy();
        // Ends the process when finishing so the next launch starts with fresh native state;
        // skipped when the libraries failed to load.
        if (isFinishing() && !mBrokenLibraries) {
            Log.i(TAG, "Activity finished; ending process to reset native state");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    protected void onPause() {
        if (video != null) {
            // A finishing activity releases the player here; otherwise the player only gets the
            // pause hook.
            if (isFinishing()) video.release();
            else video.onHostPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (video != null) video.onHostResume();
        if (updater != null) updater.onResume();
    }

    @Override
    protected String[] getLibraries() {
        return new String[] {"SDL2", "SDL2_image", "SDL2_ttf", "main"};
    }

    @Override
    protected String[] getArguments() {
        // The single argument is the absolute path of the extracted bundle/art folder.
        return new String[] {new File(getFilesDir(), "bundle/art").getAbsolutePath()};
    }

    private static String readSmallFile(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        return new String(data, StandardCharsets.UTF_8).trim();
    }

    /**
     * A non-empty listing is treated as a folder and copied recursively; an empty listing is
     * treated as a file and streamed in 64 KiB chunks, creating parent folders as needed.
     */
    private static void copyTree(AssetManager assets, String asset, File target) throws IOException {
        String[] children = assets.list(asset);
        if (children == null) throw new IOException("Cannot list " + asset);
        if (children.length > 0) {
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("Cannot create " + target);
            }
            for (String child : children) {
                copyTree(assets, asset + "/" + child, new File(target, child));
            }
            return;
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        try (InputStream in = assets.open(asset); FileOutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[65_536];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        }
    }

    public HttpResult androidRequest(String method, String url, String headers,
                                     byte[] body, long maxBytes, int timeoutSeconds) {
        return HttpBridge.request(method, url, headers, body, maxBytes, timeoutSeconds);
    }

    public int androidWsOpen(String url, int timeoutSeconds) {
        return WsBridge.open(url, timeoutSeconds);
    }

    public boolean androidWsSend(int socket, String text) {
        return WsBridge.send(socket, text);
    }

    public String androidWsRecv(int socket, int timeoutMs) {
        return WsBridge.recv(socket, timeoutMs);
    }

    public void androidWsClose(int socket) {
        WsBridge.close(socket);
    }

    public boolean androidPlay(String url, String headers) {
        // Rejects a null or empty URL without touching the player.
        if (url == null || url.isEmpty()) return false;
        video.play(url, headers);
        return true;
    }

    public void androidStop() { video.stop(); }

    public void androidSetAutoFrameRate(boolean enabled) {
        video.setAutoFrameRate(enabled);
    }

    public void androidPause(boolean paused) { video.setPaused(paused); }

    public void androidSeek(double seconds) { video.seek(seconds); }

    public void androidVolume(int percent) { video.setVolume(percent); }

    public void androidSpeed(double speed) { video.setSpeed(speed); }

    public void androidWindow(int x, int y, int width, int height) {
        video.setWindow(x, y, width, height);
    }

    public double androidPosition() { return video.position(); }

    public double androidDuration() { return video.duration(); }

    public double androidBufferedPosition() { return video.bufferedPosition(); }

    public boolean androidPlaying() { return video.playing(); }

    public boolean androidReady() { return video.ready(); }

    public boolean androidActive() { return video.active(); }

    public boolean androidFailed() { return video.failed(); }

    public boolean androidEnded() { return video.ended(); }

    public int androidVideoWidth() { return video.videoWidth(); }

    public int androidVideoHeight() { return video.videoHeight(); }

    public double androidVideoFrameRate() { return video.videoFrameRate(); }

    public long androidBufferingMs() { return video.bufferingMs(); }

    public int androidTracksVersion() { return video.tracksVersion(); }

    public String androidTracks() { return video.tracks(); }

    public void androidSelectAudio(int id) { video.selectAudio(id); }

    public void androidSelectSubtitle(int id) { video.selectSubtitle(id); }

    public String androidNativeSubtitle() { return video.nativeSubtitle(); }

    public void androidBeginExternalSubtitle() { video.beginExternalSubtitle(); }

    public String androidReferenceCueTimes() { return video.referenceCueTimes(); }

    public String androidAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "0.0.0";
        }
    }

    public boolean androidUpdateStart(String url, String sha256) {
        // False when the updater was never created; the status, progress and message calls
        // likewise report FAILED, 0 and "".
        return updater != null && updater.start(url, sha256);
    }

    public int androidUpdateStatus() {
        return updater == null ? AndroidUpdater.FAILED : updater.status();
    }

    public int androidUpdateProgress() {
        return updater == null ? 0 : updater.progress();
    }

    public String androidUpdateMessage() {
        return updater == null ? "" : updater.message();
    }

    /**
     * Returns null when the bytes cannot be decoded or the result exceeds 16,777,216 pixels. A
     * maxWidth of 0 or less disables downscaling.
     */
    public static byte[] decodeWebp(byte[] data, int maxWidth) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1) return null;

        int sample = 1;
        if (maxWidth > 0) {
            // Doubles the sample size while half the width still reaches maxWidth, up to 16; e.g.
            // width 4000 and maxWidth 1000 stop at 4, decoding about 1000 wide.
            while (bounds.outWidth / (sample * 2) >= maxWidth && sample < 16) {
                sample *= 2;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) return null;

        // Exact scale to maxWidth keeping the aspect ratio; e.g. 1280x720 with maxWidth 960
        // becomes 960x540, with height never below 1.
        if (maxWidth > 0 && bitmap.getWidth() > maxWidth) {
            int height = Math.max(1, Math.round(
                    bitmap.getHeight() * (float) maxWidth / bitmap.getWidth()));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
            bitmap.recycle();
            bitmap = scaled;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Multiplied in long so very large sizes cannot overflow the check.
        if ((long) width * height > 16_777_216L) {
            bitmap.recycle();
            return null;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();

        // Header: decoded width, decoded height, original width, original height.
        byte[] result = new byte[16 + pixels.length * 4];
        put32(result, 0, width);
        put32(result, 4, height);
        put32(result, 8, bounds.outWidth);
        put32(result, 12, bounds.outHeight);
        // getPixels returns ARGB ints row by row from the top; each is written as four bytes in R,
        // G, B, A order.
        int offset = 16;
        for (int pixel : pixels) {
            result[offset++] = (byte) (pixel >>> 16); // R
            result[offset++] = (byte) (pixel >>> 8);  // G
            result[offset++] = (byte) pixel;          // B
            result[offset++] = (byte) (pixel >>> 24); // A
        }
        return result;
    }

    /**
     * Writes little-endian; e.g. 1920 becomes bytes 0x80, 0x07, 0x00, 0x00.
     */
    private static void put32(byte[] buffer, int offset, int value) {
        for (int i = 0; i < 4; i++) buffer[offset + i] = (byte) (value >>> (i * 8));
    }
}
