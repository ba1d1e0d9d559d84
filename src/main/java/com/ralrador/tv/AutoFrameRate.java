/*
 * Picks a display mode whose refresh rate suits a video frame rate, asks the window to use it, and
 * can later put back the mode that was active before the first switch. match snaps the rate to a
 * standard value. choose keeps only modes with the current physical resolution and tries exact,
 * doubled, clean-multiple and 2.5x pulldown rates before falling back to a score. After requesting
 * a mode, match runs the caller's pause callback and polls on the main looper until the mode
 * settles or a timeout passes, then runs resume. The static originalModeId links match and
 * restore, so restore undoes every switch made since the last restore.
 */
package com.ralrador.tv;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/** Matches the display mode to the content frame rate and restores the original mode afterwards. */
final class AutoFrameRate {
    private static final String TAG = "RalraDorAfr";
    /**
     * The NTSC film rate, 24000/1001.
     */
    private static final float NTSC_FILM = 23.976025f;
    /**
     * Relative-error allowance that lets a clean multiple beat 2.5x pulldown even when it is very
     * slightly less accurate.
     */
    private static final float REFRESH_ERROR_SLACK = 0.0005f;
    private static final float[] CLEAN_MULTIPLES = {3f, 4f, 5f, 6f};
    private static final long POLL_MS = 100;
    private static final long SWITCH_TIMEOUT_MS = 4_000;
    /**
     * Consecutive ready polls needed, so at 100 ms per poll the mode must hold for about 300 ms.
     */
    private static final int STABLE_POLLS = 3;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * -1 means no switch is recorded; only the first switch sets it, so chained matches still
     * restore the very first mode.
     */
    private static int originalModeId = -1;

    private AutoFrameRate() {}

    /**
     * Maps rates near standard film and broadcast rates to their exact values; e.g. 23.97 becomes
     * 23.976025 and 23.99 becomes 24, while rates outside every band pass through unchanged.
     */
    static float snap(float fps) {
        if (fps >= 23.9f && fps < 23.988f) return NTSC_FILM;
        if (fps >= 23.988f && fps <= 24.1f) return 24f;
        if (fps >= 24.9f && fps <= 25.1f) return 25f;
        if (fps >= 29.9f && fps < 29.985f) return 29.97003f;
        if (fps >= 29.985f && fps <= 30.1f) return 30f;
        if (fps >= 49.9f && fps <= 50.1f) return 50f;
        if (fps >= 59.9f && fps < 59.97f) return 59.94006f;
        if (fps >= 59.97f && fps <= 60.1f) return 60f;
        return fps;
    }

    private static boolean matches(float refresh, float target) {
        // Tolerance is 0.3% of the target but at least 0.01 Hz; e.g. target 23.976 allows about
        // 0.072 Hz, so a 24 Hz mode (0.024 off) matches.
        return Math.abs(refresh - target) <= Math.max(0.01f, target * 0.003f);
    }

    /**
     * Finds the mode with the smallest absolute refresh difference, keeping the earlier mode on
     * ties, and returns it only if it passes matches; returns null for an empty list or a
     * non-positive target.
     */
    private static Display.Mode best(List<Display.Mode> modes, float target) {
        if (target <= 0f) return null;
        Display.Mode nearest = null;
        for (Display.Mode mode : modes) {
            if (nearest == null) {
                nearest = mode;
                continue;
            }
            if (Math.abs(mode.getRefreshRate() - target) < Math.abs(nearest.getRefreshRate() - target)) {
                nearest = mode;
            }
        }
        return nearest != null && matches(nearest.getRefreshRate(), target) ? nearest : null;
    }

    private static float error(float refresh, float target) {
        return Math.abs(refresh - target) / target;
    }

    /**
     * Lower scores are better. A display far slower than the content scores its relative
     * shortfall. Otherwise the score is the distance from the nearest of the listed multiples,
     * plus 0.5 for film or 30/60-range content on 25/50 Hz, plus a tiny term that favours lower
     * rates above 60 Hz; e.g. 24 fps on 60 Hz gives multiple 2.5 and score 0.
     */
    private static float weight(float refresh, float fps) {
        if (fps <= 0f || refresh <= 0f) return Float.MAX_VALUE;
        float multiple = refresh / fps;
        if (multiple < 0.5f) return (fps - refresh) / fps;
        float mismatch = Float.MAX_VALUE;
        for (float value : new float[] {1f, 2f, 2.5f, 3f, 4f, 5f, 6f}) {
            mismatch = Math.min(mismatch, Math.abs(multiple / value - 1f));
        }
        float score = mismatch;
        boolean cinema = (fps >= 23.5f && fps <= 24.5f) || (fps >= 29.5f && fps <= 30.5f) || (fps >= 59.5f && fps <= 60.5f);
        boolean palDisplay = Math.abs(refresh - 25f) <= 0.1f || Math.abs(refresh - 50f) <= 0.1f;
        if (cinema && palDisplay) score += 0.5f;
        if (refresh > 60f && multiple > 1f) score += multiple / 10_000f;
        return score;
    }

    /**
     * Returns null when no other mode shares the active resolution, and may return the active mode
     * itself, which match treats as no switch.
     */
    static Display.Mode choose(Display.Mode active, Display.Mode[] modes, float fps) {
        List<Display.Mode> same = new ArrayList<>();
        for (Display.Mode mode : modes) {
            if (mode.getPhysicalWidth() == active.getPhysicalWidth()
                    && mode.getPhysicalHeight() == active.getPhysicalHeight()) {
                same.add(mode);
            }
        }
        if (same.size() <= 1) return null;
        Display.Mode exact = best(same, fps);
        if (exact != null) return exact;
        Display.Mode doubled = best(same, fps * 2f);
        if (doubled != null) return doubled;

        // Pulldown error is relative; e.g. 23.976 fps on a 60 Hz mode targets 59.94 and errs by
        // about 0.001.
        Display.Mode pulldown = best(same, fps * 2.5f);
        float pulldownError = pulldown != null
                ? error(pulldown.getRefreshRate(), fps * 2.5f)
                : Float.MAX_VALUE;
        // The first clean multiple that is at least as accurate as 2.5x pulldown wins.
        for (float multiple : CLEAN_MULTIPLES) {
            // With 24 fps and only 60 and 120 Hz modes, 2.5x picks 60 Hz with error 0; 3x and 4x
            // find nothing, and 5x finds 120 Hz with error 0, so 120 Hz wins.
            Display.Mode candidate = best(same, fps * multiple);
            if (candidate != null
                    && error(candidate.getRefreshRate(), fps * multiple) <= pulldownError + REFRESH_ERROR_SLACK) {
                return candidate;
            }
        }
        if (pulldown != null) return pulldown;

        // Fallback when no multiple matches: the lowest weight wins, and the first mode is kept on
        // equal scores.
        Display.Mode best = null;
        for (Display.Mode candidate : same) {
            if (best == null || weight(candidate.getRefreshRate(), fps) < weight(best.getRefreshRate(), fps)) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Every path ends with resume running, either directly, from the catch block, or from the poll
     * once the mode settles or times out.
     */
    static void match(Activity activity, float fps, Runnable pause, Runnable resume) {
        try {
            Window window = activity.getWindow();
            Display display = window != null ? window.getDecorView().getDisplay() : null;
            if (display == null || fps <= 0f) {
                resume.run();
                return;
            }
            // Snapping first lets, e.g., a measured 23.97 aim at 23.976 and so prefer 23.976 or
            // 59.94 Hz modes.
            float target = snap(fps);
            Display.Mode active = display.getMode();
            Display.Mode chosen = choose(active, display.getSupportedModes(), target);
            if (chosen == null || chosen.getModeId() == active.getModeId()) {
                Log.i(TAG, "Display already fits " + target + " fps (" + active.getRefreshRate() + " Hz)");
                resume.run();
                return;
            }
            // Recorded before the request so restore can return to it even if the poll later times
            // out.
            if (originalModeId < 0) originalModeId = active.getModeId();
            Log.i(TAG, "Switching " + active.getRefreshRate() + " Hz -> " + chosen.getRefreshRate()
                    + " Hz for " + target + " fps");
            pause.run();
            WindowManager.LayoutParams parameters = window.getAttributes();
            parameters.preferredDisplayModeId = chosen.getModeId();
            window.setAttributes(parameters);
            long started = SystemClock.elapsedRealtime();
            // One-element array so the anonymous Runnable can update the counter across reposts.
            int[] stable = {0};
            MAIN.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Display displayNow = window.getDecorView().getDisplay();
                    Display.Mode mode = displayNow != null ? displayNow.getMode() : null;
                    // Any not-ready poll resets the counter, so only consecutive ready polls
                    // count.
                    boolean ready = mode != null && (mode.getModeId() == chosen.getModeId()
                            || matches(mode.getRefreshRate(), chosen.getRefreshRate()));
                    stable[0] = ready ? stable[0] + 1 : 0;
                    // Timeout is measured from the mode request; resume runs whether the mode
                    // settled or not.
                    if (stable[0] >= STABLE_POLLS || SystemClock.elapsedRealtime() - started > SWITCH_TIMEOUT_MS) {
                        Log.i(TAG, "Display mode " + (ready
                                ? "stable at " + mode.getRefreshRate() + " Hz" : "switch timed out"));
                        resume.run();
                        return;
                    }
                    MAIN.postDelayed(this, POLL_MS);
                }
            }, POLL_MS);
        } catch (RuntimeException e) {
            Log.w(TAG, "Frame rate matching failed", e);
            resume.run();
        }
    }

    /**
     * Does nothing when no switch is recorded. The record is cleared even if the window is null or
     * the restore throws, so the next match records the mode active at that time.
     */
    static void restore(Activity activity) {
        if (originalModeId < 0) return;
        try {
            Window window = activity.getWindow();
            if (window != null) {
                WindowManager.LayoutParams parameters = window.getAttributes();
                parameters.preferredDisplayModeId = originalModeId;
                window.setAttributes(parameters);
                Log.i(TAG, "Display mode restored");
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Display mode restore failed", e);
        }
        originalModeId = -1;
    }
}
