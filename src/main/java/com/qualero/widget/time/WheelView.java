/*
 * Custom-drawn picker that shows the adapter's items around currentItem and changes the item on
 * vertical drags. A drag builds up pixels in scrollingOffset; each time the offset passes half an
 * item height the index steps by one, the offset shifts by a full item and every changing listener
 * is told. Release resets the offset, snapping the text back onto the centred item.
 */
package com.qualero.widget.time;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.qualero.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择控件：显示5项，中间一项为当前项，上下拖动切换。
 */
public class WheelView extends View {
	private static final int VISIBLE_ITEMS = 5;

	private WheelAdapter adapter;
	private int currentItem = 0;
	private String label;
	private int textSize;
	private Paint paint;
	private Drawable centerDrawable;
	private float lastY;
	private int scrollingOffset = 0; //拖动中未满一项的偏移
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 18 dp by default; setTextSize replaces it with a pixel value.
		textSize = (int) (18 * context.getResources().getDisplayMetrics().density);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		setBackgroundResource(R.drawable.wheel_bg);
		centerDrawable = context.getResources().getDrawable(R.drawable.wheel_val);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		if (currentItem >= adapter.getItemsCount()) {
			// Clamps a now out-of-range index to the last item without telling listeners; an empty
			// adapter gives 0.
			currentItem = Math.max(0, adapter.getItemsCount() - 1);
		}
		requestLayout();
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		requestLayout();
		invalidate();
	}

	public void setTextSize(int size) {
		if (size > 0) {
			textSize = size;
			requestLayout();
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** 超出范围的取最近的一项 */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		// Listeners run only on a real change, synchronously and in the order they were added.
		index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener l : changingListeners) {
				l.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	private int getItemHeight() {
		// 36 px text gives 72 px rows and a natural height of 360 px for five rows.
		return textSize * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		paint.setTextSize(textSize);
		int len = adapter == null ? 2 : adapter.getMaximumLength();
		// Reserves two digit widths beyond the longest item, plus room for the label; 2 digits is
		// the fallback with no adapter.
		float w = paint.measureText("0") * (len + 2) + (label == null ? 0 : paint.measureText(label));
		setMeasuredDimension(resolveSize((int) w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(getItemHeight() * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth(), center = getHeight() / 2, ih = getItemHeight();
		centerDrawable.setBounds(0, center - ih / 2, w, center + ih / 2);
		centerDrawable.draw(canvas);
		if (adapter == null) {
			return;
		}
		paint.setTextSize(textSize);
		float labelWidth = label == null ? 0 : paint.measureText(label);
		// half is 3, so seven rows from -3 to 3 are drawn and rows sliding in from beyond the
		// visible five appear during a drag; null items past either end are skipped.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			String item = adapter.getItem(currentItem + i);
			if (item == null) {
				continue;
			}
			paint.setColor(i == 0 ? 0xFF000000 : 0xFF888888);
			// Adding textSize / 3 lowers the baseline so the glyphs sit roughly centred on their
			// row.
			float y = center + i * ih + scrollingOffset + textSize / 3;
			// Items are centred in the width left over beside the label.
			canvas.drawText(item, (w - labelWidth) / 2, y, paint);
		}
		if (label != null) {
			paint.setColor(0xFF4BBDC2);
			canvas.drawText(label, w - labelWidth / 2 - getPaddingRight(), center + textSize / 3, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || !isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			if (getParent() != null) {
				// Keeps the parent from taking the drag over as its own scroll.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			scrollingOffset += (int) (event.getY() - lastY);
			lastY = event.getY();
			int ih = getItemHeight();
			//向下拖动到上一项，向上拖动到下一项
			while (scrollingOffset > ih / 2 && currentItem > 0) {
				// With 72 px rows, an offset of 40 passes 36, so the previous item is selected and
				// the offset becomes -32.
				setCurrentItem(currentItem - 1);
				scrollingOffset -= ih;
			}
			while (scrollingOffset < -ih / 2 && currentItem < adapter.getItemsCount() - 1) {
				setCurrentItem(currentItem + 1);
				scrollingOffset += ih;
			}
			// At either end the loops stop early; the clamp keeps the offset within half a row so
			// the text cannot be dragged away.
			scrollingOffset = Math.max(-ih / 2, Math.min(scrollingOffset, ih / 2));
			invalidate();
			break;
		default:
			// Up, cancel and other actions snap back to the current item.
			scrollingOffset = 0;
			invalidate();
			break;
		}
		return true;
	}
}
