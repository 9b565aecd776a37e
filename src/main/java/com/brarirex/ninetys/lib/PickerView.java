package com.brarirex.ninetys.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker: the selected string in the middle, its neighbours above and below. Dragging
 * moves the selection one row per row height; releasing reports the selected string.
 */
public class PickerView extends View {

	public interface onSelectListener {
		void onSelect(String text);
	}

	private List<String> data = new ArrayList<String>();
	private int selected;
	private float lastY, offset;
	private final float rowHeight;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private onSelectListener listener;

	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float d = getResources().getDisplayMetrics().density;
		rowHeight = 40 * d;
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(0xff333333);
	}

	public void setData(List<String> list) {
		data = list;
		selected = 0;
		offset = 0;
		invalidate();
	}

	public void setSelected(int index) {
		selected = index;
		invalidate();
	}

	public String getSelected() {
		return data.get(selected);
	}

	public void setOnSelectListener(onSelectListener l) {
		listener = l;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize((int) (rowHeight * 5), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float half = getHeight() / 2f;
		for (int i = 0; i < data.size(); i++) {
			float y = half + (i - selected) * rowHeight + offset;
			float near = 1 - Math.min(1, Math.abs(y - half) / half);
			if (near <= 0) {
				continue;
			}
			paint.setTextSize(rowHeight * (0.3f + 0.2f * near));
			paint.setAlpha((int) (255 * (0.2f + 0.8f * near)));
			canvas.drawText(data.get(i), getWidth() / 2f, y - (paint.ascent() + paint.descent()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			lastY = e.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			offset += e.getY() - lastY;
			lastY = e.getY();
			while (offset > rowHeight / 2 && selected > 0) {
				selected--;
				offset -= rowHeight;
			}
			while (offset < -rowHeight / 2 && selected < data.size() - 1) {
				selected++;
				offset += rowHeight;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			offset = 0;
			invalidate();
			if (listener != null && !data.isEmpty()) {
				listener.onSelect(getSelected());
			}
			break;
		}
		return true;
	}
}
