/*
 * Stand-in for the crystalrangeseekbar library's two-thumb bar, which no registry here serves.
 * Written from the app's calls: the lowest value c, the highest d and the selected span a_3..b_3
 * are public fields; dragging a thumb moves the nearer end of the span across the view's content
 * width (inside its padding), reports valueChanged while it moves and finalValue when it is let
 * go. Values are reported as whole numbers.
 */
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

public class CrystalRangeSeekbar extends View {
    public float c;
    public float d = 100f;
    public float a_3;
    public float b_3 = 100f;
    private OnRangeSeekbarChangeListener changeListener;
    private OnRangeSeekbarFinalValueListener finalValueListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private boolean draggingMax;

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 10 * getResources().getDisplayMetrics().density;
        setPadding((int) thumbRadius, 0, (int) thumbRadius, 0);
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        changeListener = listener;
        notifyChange();
    }

    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
        finalValueListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), (int) (thumbRadius * 3));
    }

    private float trackWidth() {
        return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    private float toX(float value) {
        return getPaddingLeft() + (d > c ? (value - c) / (d - c) : 0) * trackWidth();
    }

    private float toValue(float x) {
        float fraction = Math.min(1f, Math.max(0f, (x - getPaddingLeft()) / trackWidth()));
        return Math.round(c + fraction * (d - c));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(getPaddingLeft(), y - 2, getWidth() - getPaddingRight(), y + 2, paint);
        paint.setColor(Color.rgb(0x36, 0x26, 0x64));
        canvas.drawRect(toX(a_3), y - 3, toX(b_3), y + 3, paint);
        canvas.drawCircle(toX(a_3), y, thumbRadius, paint);
        canvas.drawCircle(toX(b_3), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingMax = Math.abs(x - toX(b_3)) < Math.abs(x - toX(a_3));
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggingMax) {
                    b_3 = Math.max(a_3, toValue(x));
                } else {
                    a_3 = Math.min(b_3, toValue(x));
                }
                notifyChange();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (finalValueListener != null) {
                    finalValueListener.finalValue(Math.round(a_3), Math.round(b_3));
                }
                return true;
            default:
                return true;
        }
    }

    private void notifyChange() {
        if (changeListener != null) {
            changeListener.valueChanged(Math.round(a_3), Math.round(b_3));
        }
    }
}
