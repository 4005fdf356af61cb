/*
 * Flows visible children left to right and starts a new row when the next child would pass the
 * right padding edge. onMeasure and onLayout each run the same wrapping rule on their own, so a
 * change to one must be mirrored in the other or children are placed outside the measured height.
 */
package com.qualero.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 子控件从左到右排列，一行放不下时换行。
 */
public class WordWrapView extends ViewGroup {
	private final static int SPACING = 6; //子控件之间的间距（dp）
	private int spacing;

	public WordWrapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 6 dp at density 2 gives 12 px.
		spacing = (int) (SPACING * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int maxWidth = width - getPaddingLeft() - getPaddingRight();
		int x = 0, rowHeight = 0, height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			// x > 0 keeps a child wider than the row at the start of a row instead of leaving an
			// empty row. Example: maxWidth 300, spacing 12, widths 140, 140, 100: x reaches 152
			// and then 304, so the third child wraps because 304 + 100 > 300.
			if (x > 0 && x + w > maxWidth) { //换行
				height += rowHeight + spacing;
				x = 0;
				rowHeight = 0;
			}
			// x carries a trailing spacing after each child, so the wrap test covers the gap plus
			// the next child.
			x += w + spacing;
			rowHeight = Math.max(rowHeight, h);
		}
		height += rowHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			// Same test as in onMeasure, shifted by the left padding on both sides of the
			// comparison.
			if (x > getPaddingLeft() && x + w > maxRight) {
				y += rowHeight + spacing;
				x = getPaddingLeft();
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + spacing;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
