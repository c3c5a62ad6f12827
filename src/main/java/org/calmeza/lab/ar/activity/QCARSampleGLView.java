package org.calmeza.lab.ar.activity;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.qualcomm.QCAR.QCAR;

import org.calmeza.lab.ar.ARUtils;

/**
 * The OpenGL surface the AR renderer draws the camera image and the tracked page on.
 */
public class QCARSampleGLView extends GLSurfaceView {

	public QCARSampleGLView(Context context) {
		super(context);
	}

	/**
	 * Sets the GL ES version from the engine's flags and the surface's colour, depth and stencil
	 * sizes; a translucent surface gets an alpha channel.
	 */
	public void init(int flags, boolean translucent, int depth, int stencil) {
		Log.d(ARUtils.TAG, "GLView init: GL" + ((flags & QCAR.GL_20) != 0 ? "2.0" : "1.1")
				+ ", translucent " + translucent + ", depth " + depth + ", stencil " + stencil);
		if (translucent) {
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
		if ((flags & QCAR.GL_20) != 0) {
			setEGLContextClientVersion(2);
		}
		if (translucent) {
			setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
		} else {
			setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
		}
	}
}
