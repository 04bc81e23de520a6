/*
 * Keeps both thumbs as fractions from 0 to 1 of the range, with normalizedMin never above
 * normalizedMax. Values are converted only at the edges: toNormalized clamps incoming values, and
 * toValue rounds outgoing ones for Integer and Long. Drawing and touch share one mapping from
 * fraction to x: left padding plus the fraction times the content width. A touch down chooses the
 * thumb, and each move and the final up then move that thumb.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two-thumb bar over absoluteMin..absoluteMax, drawn across the view's content width (inside its
 * padding). A drag moves the thumb nearer to the touch and reports the new pair to the listener;
 * the setters move the thumbs without reporting, since the listeners call them.
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * Values are passed as Object, so listeners cast them back to the bar's number type.
     */
    public interface OnRangeSeekBarChangeListener {
        void onRangeChanged(Object minValue, Object maxValue);
    }

    private final T absoluteMin;
    private final T absoluteMax;
    /**
     * These are fractions of the range, not values. Starting at 0 and 1 selects the full range.
     */
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    /**
     * The thumb is chosen on ACTION_DOWN and kept for the rest of the gesture, so the dragged
     * thumb cannot switch mid-drag.
     */
    private boolean draggingMax;
    private OnRangeSeekBarChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The colour is protected so that subclasses such as RangeHighlightBar can set their own.
     */
    protected int rangeColor = Color.rgb(0x36, 0x26, 0x64);
    private final float thumbRadius;

    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(context);
        this.absoluteMin = absoluteMin;
        this.absoluteMax = absoluteMax;
        // The radius is twelve density-independent pixels, for example 36 px at density 3.0.
        // Padding of one radius on each side keeps a thumb at either end wholly inside the view.
        thumbRadius = 12 * getResources().getDisplayMetrics().density;
        setPadding((int) thumbRadius, 0, (int) thumbRadius, 0);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public T getAbsoluteMaxValue() {
        return absoluteMax;
    }

    public T getSelectedMinValue() {
        return toValue(normalizedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(normalizedMax);
    }

    public void setSelectedMinValue(T value) {
        // The new value is clamped to 0..1 and never passes the other thumb. For example, with max
        // at 0.4, setting min to a value at 0.6 puts min at 0.4.
        normalizedMin = Math.min(toNormalized(value), normalizedMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        normalizedMax = Math.max(toNormalized(value), normalizedMin);
        invalidate();
    }

    private double toNormalized(T value) {
        // A zero or negative span would divide by zero, so every value then maps to 0.
        double span = absoluteMax.doubleValue() - absoluteMin.doubleValue();
        if (span <= 0) {
            return 0d;
        }
        // For example, in the range 0..200 a value of 50 gives 0.25, and 250 gives 1 after
        // clamping.
        return Math.min(1d, Math.max(0d, (value.doubleValue() - absoluteMin.doubleValue()) / span));
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        // For example, the range 10..110 at 0.25 gives 35.0. Integer and Long bars round the
        // result, and any other type gets a Double.
        double value = absoluteMin.doubleValue() + normalized * (absoluteMax.doubleValue() - absoluteMin.doubleValue());
        if (absoluteMin instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        }
        if (absoluteMin instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        }
        return (T) Double.valueOf(value);
    }

    private float trackWidth() {
        // The width is at least 1, so a view that is not laid out yet (width 0) does not divide by
        // zero in onTouchEvent.
        return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    private float toX(double normalized) {
        return (float) (getPaddingLeft() + normalized * trackWidth());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width follows the parent's spec. The height is fixed at three thumb radii, for
        // example 108 px for a 36 px radius.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), (int) (thumbRadius * 3));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        // A grey track 6 px tall spans the content width. The selected span is then drawn 8 px
        // tall in rangeColor, so it covers the track between the thumbs.
        canvas.drawRect(getPaddingLeft(), y - 3, getWidth() - getPaddingRight(), y + 3, paint);
        paint.setColor(rangeColor);
        canvas.drawRect(toX(normalizedMin), y - 4, toX(normalizedMax), y + 4, paint);
        canvas.drawCircle(toX(normalizedMin), y, thumbRadius, paint);
        canvas.drawCircle(toX(normalizedMax), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false, so the touch goes on to the view beneath it.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Ties go to the min thumb. When both thumbs sit at 1, the min thumb moves and can
                // be dragged left.
                draggingMax = Math.abs(x - toX(normalizedMax)) < Math.abs(x - toX(normalizedMin));
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the gesture while a thumb is
                    // dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Converts the touch x to a fraction. For example, left padding 36, content width
                // 600 and x 186 give 0.25. Touches in the padding clamp to 0 or 1.
                double normalized = Math.min(1d, Math.max(0d, (x - getPaddingLeft()) / trackWidth()));
                if (draggingMax) {
                    // A thumb stops at the other thumb rather than passing it.
                    normalizedMax = Math.max(normalized, normalizedMin);
                } else {
                    normalizedMin = Math.min(normalized, normalizedMax);
                }
                invalidate();
                if (listener != null) {
                    // The listener is told on every move and on the up event, so it sees each step
                    // of the drag.
                    listener.onRangeChanged(getSelectedMinValue(), getSelectedMaxValue());
                }
                return true;
            default:
                // Other actions, such as a cancel, are consumed without moving the thumbs.
                return true;
        }
    }
}
