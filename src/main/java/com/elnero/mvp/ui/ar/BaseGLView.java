/*
 * Configures the surface the AR view draws on: init picks an EGL configuration from the caller's
 * colour and buffer needs and selects OpenGL ES 2.
 */
package com.elnero.mvp.ui.ar;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * The surface the AR view is drawn on, with an OpenGL ES 2 context.
 */
public class BaseGLView extends GLSurfaceView {

    public BaseGLView(Context context) {
        super(context);
    }

    /**
     * Call before setRenderer. Translucent asks for an RGBA 8888 surface, else RGB 565; depth and
     * stencil are the least bits wanted for those buffers.
     */
    public void init(boolean translucent, int depth, int stencil) {
        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
            setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
        } else {
            setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
        }
        // Without this, GLSurfaceView creates an ES 1 context, which GLES20 calls cannot use.
        setEGLContextClientVersion(2);
    }
}
