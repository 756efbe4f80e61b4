/*
 * Draws two axes and a polyline of points whose x comes from the name values and whose y comes
 * from the values. X is scaled from 0 up to the largest name, and y from the smallest to the
 * largest value. Each point gets a dot and a label with one decimal place. The setters store the
 * given arrays and request a redraw.
 */
package com.britelix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 折线图：纵轴为数值(如电压), 横轴为各点的名称值(如小时)。
 */
public class DrawLineChart extends View {
	private Float[] mValues = new Float[0];
	private Float[] mValueNames = new Float[0];
	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DrawLineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLinePaint.setColor(0xFF2196F3);
		mLinePaint.setStrokeWidth(4);
		mAxisPaint.setColor(Color.GRAY);
		mAxisPaint.setStrokeWidth(2);
		mTextPaint.setColor(Color.DKGRAY);
		mTextPaint.setTextSize(24);
	}

	public void setValue(Float[] values) {
		mValues = values;
		invalidate();
	}

	public void setValueName(Float[] names) {
		mValueNames = names;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Fixed pixel margins around the plot area.
		float left = 60, bottom = getHeight() - 40, right = getWidth() - 20, top = 20;
		canvas.drawLine(left, top, left, bottom, mAxisPaint);
		canvas.drawLine(left, bottom, right, bottom, mAxisPaint);
		// Only the first n pairs are plotted, where n is the shorter array length. The axes are
		// drawn even when there is no data.
		int n = Math.min(mValues.length, mValueNames.length);
		if (n == 0) {
			return;
		}
		float min = mValues[0], max = mValues[0], maxName = mValueNames[n - 1];
		for (int i = 0; i < n; i++) {
			min = Math.min(min, mValues[i]);
			max = Math.max(max, mValues[i]);
			maxName = Math.max(maxName, mValueNames[i]);
		}
		// A flat series would divide by zero, so a range of 1 is used and every point lies on the
		// bottom axis.
		float rangeY = max - min > 0 ? max - min : 1;
		// X is measured from 0, not from the smallest name. With names 0–23, name 12 lands at
		// 12/23 of the width. A largest name of 0 or less falls back to 1.
		float rangeX = maxName > 0 ? maxName : 1;
		float lastX = 0, lastY = 0;
		for (int i = 0; i < n; i++) {
			float x = left + (right - left) * mValueNames[i] / rangeX;
			float y = bottom - (bottom - top) * (mValues[i] - min) / rangeY;
			if (i > 0) {
				canvas.drawLine(lastX, lastY, x, y, mLinePaint);
			}
			canvas.drawCircle(x, y, 5, mLinePaint);
			canvas.drawText(String.format("%.1f", mValues[i]), x - 20, y - 10, mTextPaint);
			lastX = x;
			lastY = y;
		}
	}
}
