/*
 * Stand-in for the crystalrangeseekbar library's two-thumb bar, which no registry here serves.
 * Written from the app's calls: the lowest and highest values and the selected span are public
 * fields; dragging a thumb moves the nearer end of the span across the view's content width
 * (inside its padding), reports valueChanged while it moves and finalValue when it is let go.
 * Values are reported as whole numbers.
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
    public float minValue;
    public float maxValue = 100f;
    public float selectedMinValue;
    public float selectedMaxValue = 100f;
    private OnRangeSeekbarChangeListener changeListener;
    private OnRangeSeekbarFinalValueListener finalValueListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private boolean draggingMax;

    /**
     * The layout attributes are only handed to View here; the library's own widget also reads its
     * custom attributes, such as minimum and maximum values and colours, from them.
     */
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
        return getPaddingLeft() + (maxValue > minValue ? (value - minValue) / (maxValue - minValue) : 0) * trackWidth();
    }

    private float toValue(float x) {
        float fraction = Math.min(1f, Math.max(0f, (x - getPaddingLeft()) / trackWidth()));
        return Math.round(minValue + fraction * (maxValue - minValue));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(getPaddingLeft(), y - 2, getWidth() - getPaddingRight(), y + 2, paint);
        paint.setColor(Color.rgb(0x36, 0x26, 0x64));
        canvas.drawRect(toX(selectedMinValue), y - 3, toX(selectedMaxValue), y + 3, paint);
        canvas.drawCircle(toX(selectedMinValue), y, thumbRadius, paint);
        canvas.drawCircle(toX(selectedMaxValue), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingMax = Math.abs(x - toX(selectedMaxValue)) < Math.abs(x - toX(selectedMinValue));
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggingMax) {
                    selectedMaxValue = Math.max(selectedMinValue, toValue(x));
                } else {
                    selectedMinValue = Math.min(selectedMaxValue, toValue(x));
                }
                notifyChange();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (finalValueListener != null) {
                    finalValueListener.finalValue(Math.round(selectedMinValue), Math.round(selectedMaxValue));
                }
                return true;
            default:
                return true;
        }
    }

    private void notifyChange() {
        if (changeListener != null) {
            changeListener.valueChanged(Math.round(selectedMinValue), Math.round(selectedMaxValue));
        }
    }
}
