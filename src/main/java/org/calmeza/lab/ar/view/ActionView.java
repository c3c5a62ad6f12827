package org.calmeza.lab.ar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent layer over the camera view. When showPoint is on it marks the tracked points: the
 * page's four corners and the tags' centres, as the renderer reports them in screen pixels (x, y
 * pairs).
 */
public class ActionView extends View {

	private boolean showPoint = true;
	private float[] center = null;
	private Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint tagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ActionView(Context context) {
		this(context, null);
	}

	public ActionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cornerPaint.setColor(Color.GREEN);
		tagPaint.setColor(Color.RED);
	}

	public void setShowPoint(boolean showPoint) {
		this.showPoint = showPoint;
		postInvalidate();
	}

	// Called from the GL thread
	public void setCenter(float[] center) {
		this.center = center;
		if (showPoint) {
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float[] points = center;
		if (!showPoint || points == null) {
			return;
		}
		for (int i = 0; i + 1 < points.length; i += 2) {
			// the first four points are the page's corners
			canvas.drawCircle(points[i], points[i + 1], 8, i < 8 ? cornerPaint : tagPaint);
		}
	}
}
