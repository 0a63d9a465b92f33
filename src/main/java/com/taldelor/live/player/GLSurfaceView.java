/*
 * Subclass of the Android GLSurfaceView that adds no behaviour, offering the constructor for code
 * and the one with attributes used when inflating layout XML.
 */
package com.taldelor.live.player;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The view that shows the live stream; the app puts it on screen and hands it to
 * {@link GLPlayer#setSurfaceView(GLSurfaceView)}.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView {

    public GLSurfaceView(Context context) {
        super(context);
    }

    public GLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
