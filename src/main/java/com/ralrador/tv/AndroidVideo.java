/*
 * Plays a media URL into a SurfaceView through a Media3 ExoPlayer and publishes playback state in
 * volatile fields that the getters at the end read. play() bumps a session counter, clears the
 * published state and posts startPlayback() to the main thread, which builds a new player with the
 * caller's HTTP headers. Every listener callback and every deferred retry checks both the session
 * and the player instance, so work from a replaced source is dropped. A 50 ms snapshot loop
 * refreshes position, duration and buffered amount, and position() interpolates between snapshots.
 * An early error in the 3000–3999 code range triggers one format probe and retry, and audio and
 * subtitle tracks are exposed as encoded text lines that are selected by list index.
 */
package com.ralrador.tv;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class AndroidVideo {

    /**
     * All player calls are funnelled through this main-looper handler. The player is built from
     * startPlayback(), which only runs from a post to this handler, so its listener callbacks
     * arrive on the same thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Caps how many audio and how many text tracks are listed and selectable. Tracks past the cap
     * appear neither in trackInfo nor in the ref lists.
     */
    private static final int MAX_SELECTABLE_TRACKS_PER_TYPE = 32;

    private final RalraDorActivity activity;
    private final SurfaceView surface;
    private ExoPlayer player;
    /**
     * Incremented by play(), stop() and release(). Work captured with an older value sees a
     * mismatch and returns, so for play(A) then play(B) the session-1 startPlayback exits once the
     * counter reads 2.
     */
    private volatile int playbackSession;
    /**
     * Set in onHostPause() and consumed in onHostResume(). It is cleared on release so a new
     * player is never auto-started by a stale flag.
     */
    private boolean resumeAfterHostPause;

    // True only after a source reaches READY for its session. Format probing uses
    // this monotonic fact instead of the transient playback state, which may become
    // IDLE/BUFFERING after an error.
    private boolean everReady;
    private volatile boolean hasEnded;

    private volatile boolean isPlaying;
    private volatile boolean isReady;
    private volatile boolean isActive;
    private volatile boolean hasFailed;
    private volatile double positionSeconds;
    private volatile double durationSeconds;
    private volatile double bufferedSeconds;
    private volatile int width;
    private volatile int height;
    private volatile double frameRate;
    /**
     * Elapsed-realtime instant at which the current buffering spell began, or 0 when the player is
     * not buffering.
     */
    private volatile long bufferingSince;

    // Position and the monotonic instant at which it was read are one snapshot,
    // so interpolation never mixes values captured at different times.
    private volatile MediaClock mediaClock = new MediaClock(0d, 0L, false);

    /**
     * Immutable so that a single volatile read in position() yields a position, its sampling time
     * in elapsed-realtime milliseconds and the running flag that all belong to the same moment.
     */
    private static final class MediaClock {
        final double position;
        final long sampledAt;
        final boolean running;

        MediaClock(double position, long sampledAt, boolean running) {
            this.position = position;
            this.sampledAt = sampledAt;
            this.running = running;
        }
    }

    private volatile boolean autoFrameRate;
    /**
     * Latches after one display-mode match per play() call, so later track changes do not switch
     * the mode again.
     */
    private boolean frameRateMatched;

    /**
     * The index of each entry lines up with the n-th 'A' line (audio) or 'S' line (text) in
     * trackInfo, which is how selectAudio and selectSubtitle map a caller's index to a track.
     */
    private final List<TrackRef> audioRefs = new ArrayList<>();
    private final List<TrackRef> textRefs = new ArrayList<>();
    /**
     * Bumped whenever trackInfo or the ref lists are rebuilt or cleared, so a poller can compare
     * versions instead of comparing strings.
     */
    private volatile int trackVersion;
    private volatile String trackInfo = "";
    private volatile String subtitleText = "";

    /**
     * Holds the media track group and the index inside it, which are exactly what a
     * TrackSelectionOverride needs.
     */
    private static final class TrackRef {
        final TrackGroup group;
        final int index;
        final boolean supported;
        TrackRef(TrackGroup group, int index, boolean supported) {
            this.group = group;
            this.index = index;
            this.supported = supported;
        }
    }

    /**
     * Self-rescheduling 50 ms poll that runs while a player exists. releasePlayer removes it
     * before each rebuild, so only one loop is ever queued per player. Media3 reports an unknown
     * duration as a non-positive value, which maps to 0 here.
     */
    private final Runnable snapshot = new Runnable() {
        @Override
        public void run() {
            if (player == null) {
                return;
            }
            captureClock();
            long duration = player.getDuration();
            durationSeconds = duration > 0 ? duration / 1000d : 0d;
            bufferedSeconds = Math.max(0L, player.getBufferedPosition()) / 1000d;
            MAIN.postDelayed(this, 50L);
        }
    };

    AndroidVideo(RalraDorActivity activity, SurfaceView surface) {
        this.activity = activity;
        this.surface = surface;
    }

    /**
     * Reads position and isPlaying together and publishes them as one MediaClock stamped with the
     * current elapsed time.
     */
    private void captureClock() {
        if (player == null) {
            return;
        }
        positionSeconds = Math.max(0L, player.getCurrentPosition()) / 1000d;
        mediaClock = new MediaClock(positionSeconds, SystemClock.elapsedRealtime(), player.isPlaying());
    }

    /**
     * The state is reset synchronously on the caller's thread, so pollers see cleared values right
     * away, before the posted startPlayback builds the player. The MIME type is inferred now, and
     * formatProbeAttempted starts as false so one probe retry is allowed.
     */
    void play(String url, String headers) {
        final int session = ++playbackSession;
        isActive = true;
        isPlaying = false;
        isReady = false;
        hasFailed = false;
        hasEnded = false;
        positionSeconds = 0d;
        durationSeconds = 0d;
        bufferedSeconds = 0d;
        mediaClock = new MediaClock(0d, SystemClock.elapsedRealtime(), false);
        bufferingSince = 0L;
        width = 0;
        height = 0;
        frameRate = 0d;
        frameRateMatched = false;
        trackInfo = "";
        subtitleText = "";
        trackVersion += 1;
        MAIN.post(() -> startPlayback(session, url, headers, inferMimeType(url), false));
    }

    /** Starts a fresh player for the given session, releasing any previous one. */
    private void startPlayback(final int session, final String url, final String headers, final String mimeType, final boolean formatProbeAttempted) {
        // Also reached from the probe retry with the same session, which rebuilds the player in
        // place. For that reason the listeners also compare against currentPlayer.
        if (session != playbackSession) {
            return;
        }
        // Releasing first also clears the track lists and subtitle text from the previous source.
        // everReady is then reset so the probe rule applies afresh to the new player.
        releasePlayer();
        everReady = false;

        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(parseHeaders(headers));
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(activity)
                .setEnableDecoderFallback(true);
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(httpDataSourceFactory);
        player = new ExoPlayer.Builder(activity, renderersFactory, mediaSourceFactory)
                .setReleaseTimeoutMs(3_000L)
                .build();
        // Captured so that callbacks from a player that was released and replaced within the same
        // session can recognize they are stale.
        final ExoPlayer currentPlayer = player;
        player.setVideoSurfaceView(surface);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (session != playbackSession || player != currentPlayer) {
                    return;
                }
                // Keep the readiness latch and the real Media3 state in the same
                // callback, then publish a fresh snapshot.
                if (state == Player.STATE_READY) {
                    everReady = true;
                }
                // isReady follows the latch and not the current state, so it stays true through
                // later buffering, idle or error states of this source.
                isReady = everReady;
                Log.i("RalraDorVideo", "Playback state " + state);
                hasEnded = state == Player.STATE_ENDED;
                captureClock();
                // The first BUFFERING transition stamps the start time and repeated BUFFERING
                // keeps it. Any other state resets it, so bufferingMs() measures only the current
                // stall.
                if (state == Player.STATE_BUFFERING) {
                    if (bufferingSince == 0L) bufferingSince = SystemClock.elapsedRealtime();
                } else {
                    bufferingSince = 0L;
                }
            }

            @Override
            public void onIsPlayingChanged(boolean playing) {
                if (session != playbackSession || player != currentPlayer) {
                    return;
                }
                isPlaying = playing;
                captureClock();
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                // Discard any caption shown before a seek or transition. Without this
                // the old text remains lit until the next cue.
                if (session != playbackSession || player != currentPlayer) {
                    return;
                }
                subtitleText = "";
                captureClock();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (session != playbackSession || player != currentPlayer) {
                    return;
                }
                // The probe runs at most once per play(): the retry passes true, and it is skipped
                // once the source has ever been READY. Any other error, or a second one, marks the
                // session failed immediately.
                if (!formatProbeAttempted && !everReady
                        && error.errorCode >= 3000
                        && error.errorCode < 4000) {
                    // Some sources serve HLS/DASH from extensionless paths. Probe the
                    // format once off the main thread and retry with the detected type.
                    new Thread(() -> {
                        // Network I/O runs on this background thread. Its result is handed back to
                        // the main thread, where the session check discards it if play() or stop()
                        // happened in the meantime.
                        String detectedMimeType = probeMimeType(url, headers);
                        MAIN.post(() -> {
                            if (session != playbackSession) {
                                return;
                            }
                            // A retry happens only if the probe found a type different from the
                            // one just tried. A null result, or the same type as before, ends in
                            // failure instead of an identical rebuild.
                            if (detectedMimeType != null && !detectedMimeType.equals(mimeType)) {
                                Log.i("RalraDorVideo", "Retrying source with detected format " + detectedMimeType);
                                startPlayback(session, url, headers, detectedMimeType, true);
                            } else {
                                hasFailed = true;
                                Log.e("RalraDorVideo", "Playback failed: " + error.getErrorCodeName(), error);
                            }
                        });
                    }, "source-format-probe").start();
                    return;
                }
                hasFailed = true;
                Log.e("RalraDorVideo", "Playback failed: " + error.getErrorCodeName(), error);
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                if (session != playbackSession || player != currentPlayer) {
                    return;
                }
                width = videoSize.width;
                height = videoSize.height;
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                if (session != playbackSession || player != currentPlayer) {
                    return;
                }
                updateTracks(tracks);
            }

            @Override
            public void onCues(CueGroup cueGroup) {
                if (session != playbackSession || player != currentPlayer) {
                    return;
                }
                // Joins the text of every cue in the group with newlines and skips cues without
                // text, such as bitmap cues. An empty group clears the shown caption.
                StringBuilder text = new StringBuilder();
                for (Cue cue : cueGroup.cues) {
                    if (cue.text == null) {
                        continue;
                    }
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(cue.text);
                }
                subtitleText = text.toString();
            }
        });

        MediaItem.Builder mediaItem = new MediaItem.Builder().setUri(url);
        // A null type leaves the MediaItem without a MIME type, so the default media source
        // factory chooses by content.
        if (mimeType != null) {
            mediaItem.setMimeType(mimeType);
        }
        player.setMediaItem(mediaItem.build());
        player.prepare();
        player.play();
        // Starts the snapshot loop for this player. releasePlayer removed any earlier loop.
        MAIN.post(snapshot);
    }

    /**
     * Bumps the session first so pending callbacks and probe results stop at once. The release and
     * the display-mode restore are posted to run on the main thread.
     */
    void stop() {
        ++playbackSession;
        isActive = false;
        MAIN.post(() -> {
            releasePlayer();
            AutoFrameRate.restore(activity);
        });
    }

    /**
     * Unlike stop(), this releases on the calling thread and leaves the display mode as it is.
     */
    void release() {
        ++playbackSession;
        isActive = false;
        releasePlayer();
    }

    /**
     * Uses only a known extension or a format hint in the query. Sending no MIME type
     * for extensionless URLs lets Media3's default extractors sniff the actual bytes.
     */
    private static String inferMimeType(String url) {
        // The order is: path extension, then known query parameters, then path markers. For
        // example ".../live?format=HLS" yields M3U8 at the query step, while ".../video.mp4"
        // yields null.
        String lower = url.toLowerCase(Locale.ROOT);
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (path != null) {
            path = path.toLowerCase(Locale.ROOT);
            if (path.endsWith(".m3u8") || path.endsWith(".m3u")) {
                return MimeTypes.APPLICATION_M3U8;
            }
            if (path.endsWith(".mpd")) {
                return MimeTypes.APPLICATION_MPD;
            }
        }
        for (String name : new String[]{"format", "type", "ext", "filename", "file"}) {
            String value;
            try {
                // Android's Uri throws on opaque URIs when query parameters are read. Such a
                // failure is treated as if the parameter were absent.
                value = uri.getQueryParameter(name);
            } catch (Exception ignored) {
                value = null;
            }
            if (value == null) {
                continue;
            }
            value = value.toLowerCase(Locale.ROOT);
            if (value.equals("hls") || value.contains(".m3u8") || value.equals("m3u8")) {
                return MimeTypes.APPLICATION_M3U8;
            }
            if (value.equals("dash") || value.contains(".mpd") || value.equals("mpd")) {
                return MimeTypes.APPLICATION_MPD;
            }
        }
        // Common non-extension HLS markers.
        if (lower.contains("/hls/") || lower.contains("playlist.m3u8")) {
            return MimeTypes.APPLICATION_M3U8;
        }
        return null;
    }

    /** Fetches only a small byte range to detect the source format. */
    private static String probeMimeType(String url, String headers) {
        HttpURLConnection connection = null;
        try {
            // Request headers, including the Range limit, are set before getContentType(), which
            // opens the connection. Headers set after that call would not be sent.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(6_000);
            connection.setReadTimeout(6_000);
            connection.setInstanceFollowRedirects(true);
            for (Map.Entry<String, String> header : parseHeaders(headers).entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.setRequestProperty("Range", "bytes=0-4095");
            // A Content-Type that names a known format decides the result without reading the
            // body.
            String contentType = connection.getContentType();
            if (contentType != null) {
                contentType = contentType.toLowerCase(Locale.ROOT);
                if (contentType.contains("mpegurl") || contentType.contains("m3u8")) {
                    return MimeTypes.APPLICATION_M3U8;
                }
                if (contentType.contains("dash+xml")) {
                    return MimeTypes.APPLICATION_MPD;
                }
                if (contentType.contains("video/mp4")) {
                    return MimeTypes.VIDEO_MP4;
                }
                if (contentType.contains("matroska")) {
                    return MimeTypes.VIDEO_MATROSKA;
                }
            }
            byte[] sample = new byte[4096];
            int read;
            try (InputStream input = connection.getInputStream()) {
                // A single read() call, so the sample may hold fewer than 4096 bytes even when the
                // body is longer. read is -1 for an empty body.
                read = input.read(sample);
            }
            if (read <= 0) {
                return null;
            }
            // Only up to the first 100 bytes are decoded for the text-signature checks, and trim()
            // drops leading whitespace before the playlist and manifest tags.
            String prefix = new String(sample, 0, Math.min(read, 100), StandardCharsets.UTF_8).trim();
            if (prefix.startsWith("#EXTM3U")) {
                return MimeTypes.APPLICATION_M3U8;
            }
            if (prefix.startsWith("<MPD") || (prefix.startsWith("<?xml") && prefix.contains("<MPD"))) {
                return MimeTypes.APPLICATION_MPD;
            }
            // Only genuine ISO BMFF (ftyp) and EBML signatures force a container type.
            if (read > 8 && sample[4] == 'f' && sample[5] == 't' && sample[6] == 'y' && sample[7] == 'p') {
                return MimeTypes.VIDEO_MP4;
            }
            if (read > 4 && (sample[0] & 0xFF) == 0x1A && (sample[1] & 0xFF) == 0x45) {
                return MimeTypes.VIDEO_MATROSKA;
            }
            return null;
        } catch (Exception error) {
            Log.w("RalraDorVideo", "Could not inspect source format: " + error.getClass().getSimpleName());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    void onHostPause() {
        // Remembers playWhenReady and not isPlaying, so a player that was buffering toward
        // playback also resumes.
        resumeAfterHostPause = player != null && player.getPlayWhenReady();
        if (player != null) player.pause();
    }

    void onHostResume() {
        // The flag is cleared even when no player exists, so one pause leads to at most one
        // resume.
        if (resumeAfterHostPause && player != null) player.play();
        resumeAfterHostPause = false;
    }

    private void releasePlayer() {
        // Removing the snapshot callback first stops the poll loop, and startPlayback posts a
        // fresh one.
        MAIN.removeCallbacks(snapshot);
        ExoPlayer old = player;
        player = null;
        if (old != null) old.release();
        audioRefs.clear();
        textRefs.clear();
        trackInfo = "";
        subtitleText = "";
        trackVersion += 1;
        resumeAfterHostPause = false;
        isPlaying = false;
        isReady = false;
        // Freezes the clock at the last known position with running=false, so position() stops
        // advancing once no player exists.
        mediaClock = new MediaClock(positionSeconds, SystemClock.elapsedRealtime(), false);
    }

    /**
     * Runs on the main thread from onTracksChanged and rebuilds both ref lists and the encoded
     * string from scratch each time.
     */
    private void updateTracks(Tracks tracks) {
        audioRefs.clear();
        textRefs.clear();
        StringBuilder encoded = new StringBuilder();
        double selectedFrameRate = 0d;
        double firstFrameRate = 0d;

        for (Tracks.Group group : tracks.getGroups()) {
            @C.TrackType int type = group.getType();
            if (type == C.TRACK_TYPE_VIDEO) {
                // Prefer the selected track's declared frame rate, otherwise the first
                // declared one; undeclared or implausible values are ignored.
                for (int index = 0; index < group.length; index += 1) {
                    float declaredFrameRate = group.getTrackFormat(index).frameRate;
                    // Only rates in the range above 0 and up to 120 count. Media3 reports an unset
                    // frame rate as a non-positive value, so such tracks are skipped.
                    if (declaredFrameRate > 0f && declaredFrameRate <= 120f) {
                        if (firstFrameRate == 0d) firstFrameRate = declaredFrameRate;
                        if (group.isTrackSelected(index)) selectedFrameRate = declaredFrameRate;
                    }
                }
                continue;
            }
            if (type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_TEXT) {
                continue;
            }
            for (int index = 0; index < group.length; index += 1) {
                // Checks the list for this track's type, so audio and text each get their own cap
                // of 32.
                if ((type == C.TRACK_TYPE_AUDIO ? audioRefs : textRefs).size() >= MAX_SELECTABLE_TRACKS_PER_TYPE) {
                    break;
                }
                Format format = group.getTrackFormat(index);
                boolean supported = group.isTrackSupported(index);
                TrackRef ref = new TrackRef(group.getMediaTrackGroup(), index, supported);
                (type == C.TRACK_TYPE_AUDIO ? audioRefs : textRefs).add(ref);

                String language = cleanTrackField(format.language);
                if (language.isEmpty()) language = "und";
                String label = cleanTrackField(format.label);
                if (label.isEmpty()) {
                    // A track with no label is named by its language, shown in Brazilian
                    // Portuguese. A track with neither a label nor a language gets a fixed generic
                    // label chosen by its type.
                    label = language.equals("und")
                            ? (type == C.TRACK_TYPE_AUDIO ? "Áudio" : "Legenda")
                            : Locale.forLanguageTag(language).getDisplayLanguage(Locale.forLanguageTag("pt-BR"));
                }
                // Channel counts 2, 6 and 8 get named layouts, and any other positive count is
                // spelled out. For example, an unselected 6-channel track with no label or
                // language encodes as "A|und|Áudio · 5.1|0".
                if (type == C.TRACK_TYPE_AUDIO && format.channelCount > 0) {
                    label += format.channelCount == 2 ? " · estéreo"
                            : format.channelCount == 6 ? " · 5.1"
                            : format.channelCount == 8 ? " · 7.1"
                            : " · " + format.channelCount + " canais";
                }
                if (!supported) label += " · não suportado";

                // One sanitized line per track: type|language|label|selected.
                encoded.append(type == C.TRACK_TYPE_AUDIO ? 'A' : 'S').append('|')
                        .append(language).append('|').append(label).append('|')
                        .append(group.isTrackSelected(index) ? '1' : '0').append('\n');
            }
        }
        // The selected video track's rate wins. If none is selected, the first valid rate is used,
        // and 0 means unknown.
        frameRate = selectedFrameRate > 0d ? selectedFrameRate : firstFrameRate;
        trackInfo = encoded.toString();
        trackVersion += 1;
        // Runs on every track change, but matchFrameRate acts only once per play(), and only when
        // a rate is known.
        matchFrameRate();
    }

    void setAutoFrameRate(boolean enabled) {
        // The value is read only by matchFrameRate, so enabling it mid-playback has an effect on
        // the next track change that has not yet matched.
        autoFrameRate = enabled;
    }

    /** Holds playback while the display mode switches and resumes it afterwards if it was playing. */
    private void matchFrameRate() {
        // The latch is set before the switch starts, so a track change that arrives while the mode
        // is switching does not request a second switch.
        if (!autoFrameRate || frameRateMatched || frameRate <= 0d || player == null) return;
        frameRateMatched = true;
        ExoPlayer owner = player;
        // The one-element array is a mutable flag shared by the two lambdas. The second lambda
        // resumes only if the first one paused playback.
        final boolean[] resumeAfterSwitch = {false};
        AutoFrameRate.match(
                activity,
                (float) frameRate,
                () -> {
                    // Both callbacks compare against owner, so a switch that finishes after the
                    // player was replaced or released leaves the new player alone.
                    if (player == owner && owner.getPlayWhenReady()) {
                        resumeAfterSwitch[0] = true;
                        owner.setPlayWhenReady(false);
                    }
                },
                () -> {
                    if (player == owner && resumeAfterSwitch[0]) owner.setPlayWhenReady(true);
                });
    }

    /**
     * Replaces the '|' field separator and line breaks with spaces, so a track's text cannot break
     * the one-line, four-field layout of trackInfo.
     */
    private static String cleanTrackField(String value) {
        if (value == null) return "";
        return value.replace('|', ' ').replace('\n', ' ').replace('\r', ' ').trim();
    }

    void selectAudio(int index) {
        selectTrack(audioRefs, index, C.TRACK_TYPE_AUDIO);
    }

    /** Index -1 disables subtitles; any other value selects an embedded text track. */
    void selectSubtitle(int index) {
        // The caption is cleared right away on the calling thread. The actual track change is
        // posted to the main thread.
        subtitleText = "";
        selectTrack(textRefs, index, C.TRACK_TYPE_TEXT);
    }

    void beginExternalSubtitle() {
        // Embedded subtitles are disabled while an external one is shown.
        selectSubtitle(-1);
    }

    private void selectTrack(List<TrackRef> refs, int index, @C.TrackType int trackType) {
        // The ref list is read inside the posted task on the main thread, the same thread that
        // rebuilds it. An index therefore refers to the list as it stands when the task runs.
        MAIN.post(() -> {
            if (player == null) {
                return;
            }
            if (index < 0) {
                // Disabling the type also clears any override, so a later positive selection
                // starts from a clean state. Indices at or above the list size are silently
                // ignored.
                player.setTrackSelectionParameters(
                        player.getTrackSelectionParameters().buildUpon()
                                .clearOverridesOfType(trackType)
                                .setTrackTypeDisabled(trackType, true)
                                .build());
                return;
            }
            if (index >= refs.size()) {
                return;
            }
            TrackRef reference = refs.get(index);
            // Re-enables the type first, in case an earlier -1 had disabled it, and then pins the
            // chosen track. setOverrideForType replaces any previous override of this type.
            player.setTrackSelectionParameters(
                    player.getTrackSelectionParameters().buildUpon()
                            .setTrackTypeDisabled(trackType, false)
                            .setOverrideForType(new TrackSelectionOverride(reference.group, reference.index))
                            .build());
        });
    }

    void setPaused(boolean pause) {
        MAIN.post(() -> {
            if (player != null) {
                if (pause) player.pause(); else player.play();
                // Publishes a new clock right after the pause or play call, so position() picks up
                // the changed running flag without waiting for the next snapshot.
                captureClock();
            }
        });
    }

    void seek(double seconds) {
        MAIN.post(() -> {
            // Negative times clamp to 0, and fractions of a millisecond are truncated. For example
            // 12.3456 seconds seeks to 12345 ms.
            if (player != null) player.seekTo(Math.max(0L, (long) (seconds * 1000d)));
        });
    }

    void setVolume(int percent) {
        MAIN.post(() -> {
            // The percent is clamped to 0–100 and scaled to Media3's 0–1 range. For example 150
            // gives 1.0 and -5 gives 0.0.
            if (player != null) player.setVolume(Math.max(0, Math.min(100, percent)) / 100f);
        });
    }

    void setSpeed(double speed) {
        // Speeds are clamped to 0.5–2.0 before posting. For example 3.0 plays at 2.0 and 0.25
        // plays at 0.5.
        final float clamped = (float) Math.max(0.5d, Math.min(2d, speed));
        MAIN.post(() -> {
            if (player != null) player.setPlaybackSpeed(clamped);
        });
    }

    /**
     * Moves and resizes the SurfaceView, mapping 1920x1080 reference coordinates
     * onto the parent's actual size.
     */
    void setWindow(int x, int y, int width, int height) {
        MAIN.post(() -> {
            ViewGroup parent = (ViewGroup) surface.getParent();
            int parentWidth = parent.getWidth();
            int parentHeight = parent.getHeight();
            // A parent that has not been laid out yet has a zero size, and in that case the
            // request is dropped rather than deferred.
            if (parentWidth <= 0 || parentHeight <= 0) return;
            // Scales from the 1920x1080 reference space and keeps each size at least 1 pixel. On a
            // 1280x720 parent, a 960x540 window at (480,270) becomes 640x360 at (320,180).
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    Math.max(1, Math.round(width * parentWidth / 1920f)),
                    Math.max(1, Math.round(height * parentHeight / 1080f)));
            params.leftMargin = Math.round(x * parentWidth / 1920f);
            params.topMargin = Math.round(y * parentHeight / 1080f);
            surface.setLayoutParams(params);
        });
    }

    private static Map<String, String> parseHeaders(String headers) {
        Map<String, String> parsed = new LinkedHashMap<>();
        if (headers == null) return parsed;
        // Splits on the first colon only, so "X-Token: a:b" gives the value "a:b". trim() also
        // strips a trailing CR from CRLF lines, lines with no colon or a leading colon are
        // skipped, and a repeated name keeps its last value.
        for (String line : headers.split("\\n")) {
            int separator = line.indexOf(':');
            if (separator > 0) {
                parsed.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
            }
        }
        return parsed;
    }

    double position() {
        MediaClock clock = mediaClock;
        double advancedSeconds = 0d;
        if (clock.running) {
            // Interpolation is capped at 100 ms, twice the snapshot period, so a stalled poll
            // cannot run the clock away. For example, a running clock sampled at 10.000 s and read
            // 30 ms later gives 10.030, while one read 300 ms later gives 10.100.
            long elapsedMillis = Math.max(0L, Math.min(100L, SystemClock.elapsedRealtime() - clock.sampledAt));
            advancedSeconds = elapsedMillis / 1000d;
        }
        return clock.position + advancedSeconds;
    }

    double duration() { return durationSeconds; }
    double bufferedPosition() { return bufferedSeconds; }
    boolean playing() { return isPlaying; }
    boolean ready() { return isReady; }
    boolean active() { return isActive; }
    boolean failed() { return hasFailed; }
    boolean ended() { return hasEnded; }
    int videoWidth() { return width; }
    int videoHeight() { return height; }
    double videoFrameRate() { return frameRate; }
    /**
     * Returns 0 when the player is not buffering. Otherwise it returns the milliseconds since the
     * current buffering spell began.
     */
    long bufferingMs() {
        long started = bufferingSince;
        return started == 0L ? 0L : SystemClock.elapsedRealtime() - started;
    }
    int tracksVersion() { return trackVersion; }
    String tracks() { return trackInfo; }
    String nativeSubtitle() { return subtitleText; }

    String referenceCueTimes() {
        return "";
    }
}
