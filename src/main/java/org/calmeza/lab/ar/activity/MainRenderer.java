/*
 * Drives a GLSurfaceView frame by frame through native rendering methods and QCAR surface
 * callbacks, and reports the tracked target's screen position. When active, each frame is rendered
 * natively; if tracking is on, getTrackPosition turns trackPoint into a center, which goes to the
 * ActionView and MainActivity. If no center has come back for about 600 ms, the activity is told
 * once to hide its tag. setTrack must start tracking, since it also sets the timestamp that the
 * loss check reads.
 */
package org.calmeza.lab.ar.activity;

import android.opengl.GLSurfaceView;
import android.util.Log;

import com.qualcomm.QCAR.QCAR;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.calmeza.lab.ar.view.ActionView;

public class MainRenderer implements GLSurfaceView.Renderer {
	private static final String TAG = "ar.MainRenderer";
	private String trackableName;
	/**
	 * Public and checked at the start of every frame; while false, nothing is drawn or tracked.
	 */
	public boolean mIsActive = false;
	public ActionView actionView = null;
	public MainActivity mainActivity = null;
	private float[] trackPoint = null;
	private boolean isTrack = false;
	/**
	 * Set by setTrack and on each successful lookup; isTrack only becomes true through setTrack,
	 * so it is non-null whenever the loss check reads it.
	 */
	private java.util.Date lastUpdateTrackPointTime = null;
	/**
	 * Makes disappearARTag fire once per loss; it resets on the next frame that finds a center.
	 */
	private boolean isVisible = true;

	public void SetActionView(ActionView av) {
		actionView = av;
	}

	public void SetMainActivity(MainActivity ma) {
		mainActivity = ma;
	}

	/**
	 * Each listener is notified only if it has been set.
	 */
	public void UpdateTrackPosition(float[] center) {
		if (actionView != null) {
			actionView.setCenter(center);
		}
		if (mainActivity != null) {
			mainActivity.updateARTagPositon(center, trackableName);
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Call our native function to render content
		if (mIsActive) {
			renderFrame();

			if (isTrack) {
				float[] center = getTrackPosition(trackPoint);

				if (center != null) {
					UpdateTrackPosition(center);
					lastUpdateTrackPointTime = new java.util.Date();
					isVisible = true;
				} else {
					java.util.Date now = new java.util.Date();
					// Integer division gives tenths of a second: 550 ms gives 5 and keeps the tag,
					// while 650 ms gives 6 and hides it, so hiding starts at 600 ms.
					long gap = (now.getTime() - lastUpdateTrackPointTime
							.getTime()) / 100;

					if (isVisible && gap > 5) {
						// mainActivity is used without a null check here, so SetMainActivity must
						// be called before tracking is switched on.
						mainActivity.disappearARTag();
						isVisible = false;
					}
				}
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.d(TAG, "GLRenderer::onSurfaceChanged");
		updateRendering(width, height);

		// Call function to update rendering when render surface
		// parameters have changed:
		QCAR.onSurfaceChanged(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.d(TAG, "GLRenderer::onSurfaceCreated");

		// Call native function to initialize rendering:
		initRendering();

		// Call QCAR function to (re)initialize rendering after first use
		// or after OpenGL ES context was lost (e.g. after onPause/onResume):
		QCAR.onSurfaceCreated();
	}

	public float[] getTrackPoint() {
		return trackPoint;
	}

	public void setTrackPoint(float[] points) {
		// The array is the caller's points with eight floats in front: the corners (0.5,0.5),
		// (-0.5,0.5), (-0.5,-0.5) and (0.5,-0.5) of a unit square around the origin; for example,
		// 2 input floats give a length of 10.
		trackPoint = new float[points.length + 8];

		trackPoint[0] = 0.5f;
		trackPoint[1] = 0.5f;

		trackPoint[2] = -0.5f;
		trackPoint[3] = 0.5f;

		trackPoint[4] = -0.5f;
		trackPoint[5] = -0.5f;

		trackPoint[6] = 0.5f;
		trackPoint[7] = -0.5f;

		for (int i = 8; i < trackPoint.length; i++) {
			trackPoint[i] = points[i - 8];
		}
	}

	public boolean isTrack() {
		return isTrack;
	}

	public void setTrack(boolean isTrack) {
		this.isTrack = isTrack;
		// Restarting the clock here stops a stale timestamp from hiding the tag on the first frame
		// after tracking is turned on.
		lastUpdateTrackPointTime = new java.util.Date();
	}

	public native float[] getTrackPosition(float[] points);

	public native void initRendering();

	public native void renderFrame();

	public native void updateRendering(int width, int height);

	public String getTrackableName() {
		return trackableName;
	}

	public void setTrackableName(String trackableName) {
		this.trackableName = trackableName;
	}
}
