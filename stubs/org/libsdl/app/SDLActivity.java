/*
 * Stand-in for SDL2's Java layer, which no registry serves and whose native libraries (SDL2,
 * SDL2_image, SDL2_ttf and the native UI "main") cannot run here. It keeps only the members that
 * RalraDorActivity uses: it makes the SDL surface, shows it in mLayout and logs the libraries and
 * arguments that the native UI would start with. It loads no native library.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";
    protected boolean mBrokenLibraries;
    protected RelativeLayout mLayout;

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "Stand-in: native UI libraries " + String.join(", ", getLibraries())
                + " not loaded; arguments " + String.join(" ", getArguments()));
        mLayout = new RelativeLayout(this);
        mLayout.addView(createSDLSurface(this));
        setContentView(mLayout);
    }
}
