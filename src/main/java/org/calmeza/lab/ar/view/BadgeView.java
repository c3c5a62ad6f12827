/*
 * Shows a count badge at the top-right corner of a target view without adding any view to the
 * layout. The badge TextView is never attached; the BadgeDrawable it owns sits in the target's
 * overlay, measures and lays the TextView out on each draw and paints it translated to the corner.
 * The drawable's bounds follow the target's size through a layout listener. Every change to the
 * text, size, colour or visibility invalidates the target, because that is the only view that
 * redraws the overlay.
 */
package org.calmeza.lab.ar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A small count badge on the top-right corner of a target view (a button). The badge is drawn in
 * the target's overlay, so the target keeps its place, id and clicks. Hidden until show().
 */
public class BadgeView extends TextView {

	private static final int DEFAULT_BADGE_COLOR = Color.RED;

	private View target;
	private ShapeDrawable badgeBg;
	private BadgeDrawable badgeDrawable = new BadgeDrawable();

	public BadgeView(Context context, View target) {
		super(context);
		this.target = target;

		float radius = dip(8);
		// All eight corner radii are 8 dp, so a badge 16 dp tall is fully rounded at its ends.
		float[] radii = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
		badgeBg = new ShapeDrawable(new RoundRectShape(radii, null, null));
		badgeBg.getPaint().setColor(DEFAULT_BADGE_COLOR);
		setBackgroundDrawable(badgeBg);

		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setGravity(Gravity.CENTER);
		int padH = (int) dip(5);
		int padV = (int) dip(1);
		setPadding(padH, padV, padH, padV);
		setMinWidth((int) dip(16));
		setVisibility(View.GONE);
		// The TextView is never attached to a parent, but its own relayout code reads its layout
		// params, so WRAP_CONTENT params are set here.
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT)); // drawn in no layout, but TextView relayouts read them

		target.getOverlay().add(badgeDrawable);
		target.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				badgeDrawable.setBounds(0, 0, right - left, bottom - top);
			}
		});
		// This sets the first bounds from the target's current size, which is zero if the target
		// has not been laid out yet; the listener above corrects it after each layout.
		badgeDrawable.setBounds(0, 0, target.getWidth(), target.getHeight());
	}

	public void setBadgeBackgroundColor(int color) {
		badgeBg.getPaint().setColor(color);
		refresh();
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		refresh();
	}

	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		refresh();
	}

	public void show() {
		setVisibility(View.VISIBLE);
		refresh();
	}

	public void hide() {
		setVisibility(View.GONE);
		refresh();
	}

	private void refresh() {
		// TextView's constructor can call setText before target is assigned, so this check covers
		// calls made during construction.
		if (target != null) {
			target.invalidate();
		}
	}

	private float dip(int value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	/**
	 * Draws the badge at the top-right corner of the target's bounds.
	 */
	private class BadgeDrawable extends Drawable {
		@Override
		public void draw(Canvas canvas) {
			if (getVisibility() != View.VISIBLE) {
				return;
			}
			// The TextView has no parent to measure it, so it measures itself unconstrained here
			// and takes its natural text size.
			measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int w = getMeasuredWidth();
			int h = getMeasuredHeight();
			layout(0, 0, w, h);
			canvas.save();
			// For example, a target 120 px wide and a badge 30 px wide put the badge's left edge
			// at x=90, flush with the top-right corner.
			canvas.translate(getBounds().right - w, getBounds().top);
			BadgeView.this.draw(canvas);
			canvas.restore();
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
