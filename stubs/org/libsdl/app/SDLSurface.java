/*
 * Stand-in for SDL2's drawing surface: a plain SurfaceView that nothing draws on, since the native
 * UI does not run here.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView {
    public SDLSurface(Context context) {
        super(context);
    }
}
