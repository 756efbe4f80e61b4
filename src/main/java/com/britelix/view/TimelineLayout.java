/*
 * Stacks its children vertically and draws one line down the left from the dot height of the first
 * child to that of the last.
 */
package com.britelix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 时间栏：竖排的时间项，左边一条竖线把各项的圆点连起来。
 * 每项的圆点在左边 lineX 处（见 device_gpcam_item_timeline）。
 */
public class TimelineLayout extends LinearLayout {
    private Paint mLinePaint;
    private float mLineX;
    private float mDotY;

    public TimelineLayout(Context context) {
        this(context, null);
    }

    public TimelineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // ViewGroups skip onDraw unless this is cleared, and then no line would show.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        mLineX = 12 * density;
        mDotY = 12 * density;
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(0xFF2196F3);
        mLinePaint.setStrokeWidth(2 * density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getChildCount();
        // With fewer than two items there is nothing to connect.
        if (count < 2) {
            return;
        }
        // At density 2 with the first child at top 0 and the last at 300, the line runs from y 24
        // to 324.
        float top = getChildAt(0).getTop() + mDotY;
        float bottom = getChildAt(count - 1).getTop() + mDotY;
        canvas.drawLine(getPaddingLeft() + mLineX, top, getPaddingLeft() + mLineX, bottom, mLinePaint);
    }
}
