/*
 * Paints a drawable, taken from the insetForeground layout attribute, over the strips of this
 * linear layout that lie under the system window insets. fitSystemWindows stores the insets and
 * turns drawing on, and draw then paints the four edge strips on top of the children. The drawable
 * is registered with the view only while attached, so it can ask for redraws.
 */
package com.renbelix.narodnamuzika;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome (status and navigation bars,
 * overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
	/**
	 * Copy of the last insets received; null until fitSystemWindows runs, which keeps draw from
	 * painting.
	 */
	private Rect insets;
	private Drawable insetForeground;

	/**
	 * Reused for every strip, so draw allocates nothing per frame.
	 */
	private Rect stripBounds = new Rect();

	private LinearInsetsCallback mOnInsetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Reads the same styleable as ScrimInsetsFrameLayout, so insetForeground is declared once
		// for all three layouts.
		TypedArray styledAttributes = context.obtainStyledAttributes(
				attrs, R.styleable.ScrimInsetsFrameLayout,
				defStyle,
				0);
		if (styledAttributes == null) {
			return;
		}
		insetForeground = styledAttributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		styledAttributes.recycle();

		// Drawing stays off until insets arrive; fitSystemWindows turns it on only when a drawable
		// was given.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && insetForeground != null) {
			int saveCount = canvas.save();
			// Shifting by the scroll offset keeps the strips on the visible edges while content
			// scrolls.
			canvas.translate(getScrollX(), getScrollY());
			// top
			stripBounds.set(0, 0, width, insets.top);
			insetForeground.setBounds(stripBounds);
			insetForeground.draw(canvas);
			// bottom
			stripBounds.set(0, height - insets.bottom, width, height);
			insetForeground.setBounds(stripBounds);
			insetForeground.draw(canvas);
			// left
			stripBounds.set(0, insets.top, insets.left, height - insets.bottom);
			// Side strips lie between the top and bottom strips: with width 600, height 1000, top
			// 50, bottom 100 and right 40, the right strip is x 560 to 600, y 50 to 900.
			insetForeground.setBounds(stripBounds);
			insetForeground.draw(canvas);
			// right
			stripBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			insetForeground.setBounds(stripBounds);
			insetForeground.draw(canvas);
			canvas.restoreToCount(saveCount);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// The insets are copied so later changes to the caller's Rect do not move the strips;
		// returning true marks them as handled, so they are not passed on to the children.
		this.insets = new Rect(insets);
		setWillNotDraw(insetForeground == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (insetForeground != null) {
			// As callback, the view is invalidated when the drawable changes; the callback is
			// cleared on detach.
			insetForeground.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (insetForeground != null) {
			insetForeground.setCallback(null);
		}
	}

	public void setOnInsetsCallback(LinearInsetsCallback onInsetsCallback) {
		mOnInsetsCallback = onInsetsCallback;
	}

	public static interface LinearInsetsCallback {
	}
}
