/*
 * Adds pull-to-refresh and load-more to a ScrollView. At inflation, the layout's single child is
 * moved into an inner vertical column below a header that starts at zero height. Touch moves made
 * while scrolled to the top grow the header by half the finger distance. On release, a header at
 * least 50 dp tall stays open and calls onRefresh, and touch handling stays off until
 * onRefreshComplete. onScrollChanged calls onLoad once on reaching the bottom, then blocks more
 * calls until onLoadComplete and while a refresh is running.
 */
package org.calmeza.lab.ar.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * ScrollView with pull-down refresh and load-more at the bottom. At the top, pulling down opens a
 * header (下拉刷新 / 松开刷新); released past its height it shows 正在刷新... and calls
 * OnRefreshListener.onRefresh() until onRefreshComplete(). Scrolling to the bottom calls
 * OnLoadListener.onLoad() once until onLoadComplete().
 */
public class ElasticScrollView extends ScrollView {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public interface OnLoadListener {
		public void onLoad();
	}

	// the finger moves twice as far as the header opens
	private static final float PULL_RATIO = 2f;
	/**
	 * The header height, in dp, that a pull must reach to trigger a refresh; the constructor
	 * converts it to pixels.
	 */
	private static final int HEADER_DIP = 50;

	private OnRefreshListener refreshListener;
	private OnLoadListener loadListener;

	private LinearLayout inner;
	private TextView header;
	private int headerHeight;

	private boolean isRefreshing = false;
	private boolean isLoading = false;
	private boolean isPulling = false;
	private float startY;

	public ElasticScrollView(Context context) {
		this(context, null);
	}

	public ElasticScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEADER_DIP,
				getResources().getDisplayMetrics());
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setTextColor(Color.GRAY);
		header.setText("下拉刷新");
		inner = new LinearLayout(context);
		inner.setOrientation(LinearLayout.VERTICAL);
		// The header starts at height 0, so it is hidden until a pull grows it.
		inner.addView(header, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
	}

	/**
	 * Puts the layout's own child under the refresh header.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (getChildCount() > 0) {
			View content = getChildAt(0);
			// ScrollView accepts only one child, so the inflated content is removed before inner
			// takes its place.
			removeView(content);
			inner.addView(content, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		addView(inner, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setOnLoadListener(OnLoadListener loadListener) {
		this.loadListener = loadListener;
	}

	public void onRefreshComplete() {
		isRefreshing = false;
		header.setText("下拉刷新");
		setHeaderHeight(0);
	}

	public void onLoadComplete() {
		isLoading = false;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = header.getLayoutParams();
		lp.height = height;
		header.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshListener != null && !isRefreshing) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = ev.getY();
				isPulling = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// The pull begins only once the view is scrolled to the top, and startY is reset
				// there, so any distance scrolled before that point does not count.
				if (!isPulling) {
					if (getScrollY() == 0) {
						// the pull starts where the list reached the top
						isPulling = true;
						startY = ev.getY();
					}
				} else {
					// For example, with headerHeight 75 px (50 dp at 1.5 density), a 160 px drag
					// gives 80 and shows 松开刷新, while a 120 px drag gives 60 and still shows 下拉刷新.
					int height = (int) ((ev.getY() - startY) / PULL_RATIO);
					if (height > 0) {
						setHeaderHeight(height);
						header.setText(height >= headerHeight ? "松开刷新" : "下拉刷新");
						// While the header is growing, the event is consumed so the ScrollView
						// does not also scroll.
						return true;
					} else if (height < 0) {
						// Dragging back above the start point closes the header and ends the pull,
						// so normal scrolling resumes.
						setHeaderHeight(0);
						isPulling = false;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				int pulled = header.getLayoutParams().height;
				isPulling = false;
				// The header is held at exactly headerHeight while refreshing, whatever height the
				// pull reached.
				if (pulled >= headerHeight) {
					isRefreshing = true;
					header.setText("正在刷新...");
					setHeaderHeight(headerHeight);
					refreshListener.onRefresh();
					return true;
				} else if (pulled > 0) {
					setHeaderHeight(0);
					return true;
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The load runs only when scrolling down and the bottom edge reaches the content's end.
		// For example, with content 2000 px tall and a view 640 px tall, it fires once t reaches
		// 1360.
		if (loadListener != null && !isLoading && !isRefreshing && t > oldt
				&& getChildCount() > 0 && t + getHeight() >= getChildAt(0).getHeight()) {
			isLoading = true;
			loadListener.onLoad();
		}
	}
}
