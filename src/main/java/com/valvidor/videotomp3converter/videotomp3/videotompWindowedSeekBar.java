/*
 * Draws a range selector on top of an image: a left thumb and a right thumb with a filled band
 * between them, moved by touch or by the two setters. Positions are kept in pixels. leftThumbX is
 * the left thumb's right edge and rightThumbX is the right thumb's left edge. After each change
 * the code clamps both thumbs, redraws, converts the positions to percentages of the track and
 * passes them to the listener along with the touch state. viewWidth starts at 0 and is not read
 * from the layout, so setViewWidth must be called first.
 */
package com.valvidor.videotomp3converter.videotomp3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class videotompWindowedSeekBar extends AppCompatImageView {
  private String tag = getClass().getSimpleName();
  public Bitmap leftThumbBitmap;
  private Bitmap rightThumbBitmap;
  /**
   * The right edge of the left thumb. Its smallest allowed value is the thumb's width, which maps
   * to 0%.
   */
  public int leftThumbX;
  /**
   * The left edge of the right thumb. Its largest allowed value is viewWidth minus the thumb's
   * width, which maps to 100%.
   */
  public int rightThumbX;
  /**
   * The distance between the finger and the thumb edge, captured on ACTION_DOWN so a dragged thumb
   * stays under the finger instead of jumping.
   */
  private int dragOffset;
  /**
   * 0 when no thumb is held, 1 for the left thumb, 2 for the right thumb.
   */
  private int dragMode;
  private Paint paint;
  /**
   * Passed to the listener: 3 before any touch, 0 on down, 1 on move, 2 on up or cancel.
   */
  int touchState = 3;
  float lastTouchX;
  float lastTouchY;
  float dragDeltaX;
  float dragDeltaY;
  private OnRangeChangeListener rangeListener;
  public int viewWidth;
  /**
   * Extra spacing kept between the thumbs. Only the constructor sets it, and it sets it to 0.
   */
  private int thumbGap;
  /**
   * Percentages from the last report. A window drag reads them to stop at 0 or 100, and they are
   * refreshed only when a listener is set.
   */
  private int leftPercent;
  private int rightPercent;
  int availableWidth;


  public interface OnRangeChangeListener {

    void onRangeChanged(int leftPercent, int rightPercent, int touchState);
  }

  public videotompWindowedSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.thumbGap = 0;
    this.viewWidth = 0;
    this.paint = new Paint();
    this.leftThumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seekb);
    this.rightThumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seekb);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  public void setSeekBarChangeListener(OnRangeChangeListener listener) {
    rangeListener = listener;
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Paint interbars = new Paint();
    final int color = Color.parseColor("#FF362664");
    interbars.setAntiAlias(true);
    interbars.setColor(color);
    // The band runs from the left edge of the left thumb to the right edge of the right thumb and
    // is as tall as the thumb bitmap.
    Rect rectbg = new Rect(leftThumbX - leftThumbBitmap.getWidth(), 0, rightThumbX + rightThumbBitmap.getWidth(), leftThumbBitmap.getHeight());
    canvas.drawRect(rectbg, interbars);
    canvas.drawBitmap(this.leftThumbBitmap,
        this.leftThumbX - this.leftThumbBitmap.getWidth(),
        0f,
        this.paint);

    canvas.drawBitmap(this.rightThumbBitmap,
        this.rightThumbX,
        0f,
        this.paint);


    invalidate();
  }




  @Override
  public boolean onTouchEvent(MotionEvent event) {

    int touchX = (int) event.getX();
    switch (event.getAction()) {

      case MotionEvent.ACTION_DOWN:


        // The left thumb spans from leftThumbX minus its width up to leftThumbX. A press outside
        // that span is tested against the right thumb, whose span uses the left bitmap's width
        // because both thumbs decode the same drawable. A press on neither thumb leaves dragMode
        // unchanged, which is 0 after an earlier up or cancel.
        if (touchX < leftThumbX - leftThumbBitmap.getWidth()
            || touchX > leftThumbX) {

          if (touchX >= rightThumbX && touchX <= rightThumbX + leftThumbBitmap.getWidth()) {

            this.dragMode = 2;

            // Example: with the right thumb at 600, a press at 620 gives an offset of -20, so
            // moving to 700 puts the thumb at 680.
            this.dragOffset = (this.rightThumbX - touchX);
          }

        } else {

          this.dragMode = 1;

          this.dragOffset = (touchX - this.leftThumbX);
        }

        this.lastTouchX = event.getX();

        this.lastTouchY = event.getY();

        touchState = 0;

        break;
      // CANCEL resets dragMode, like UP.
      case MotionEvent.ACTION_CANCEL:
        this.dragMode = 0;
        touchState = 2;
        break;
      case MotionEvent.ACTION_UP:
        this.dragMode =0 ;
        touchState = 2;
        break;
      case MotionEvent.ACTION_MOVE:
        if (dragMode == 1) {
          this.leftThumbX = (touchX - this.dragOffset);


          if (this.leftThumbX < leftThumbBitmap.getWidth()) {
            this.leftThumbX = leftThumbBitmap.getWidth();
          }


        } else if (dragMode == 2) {
          this.rightThumbX = (touchX + this.dragOffset);

        } else if (touchX > this.leftThumbX && touchX < this.rightThumbX) {
          // Dragging between the thumbs moves the whole window.
          int touchY = (int) event.getY();

          // When the press was on neither thumb, a motion that is mostly horizontal moves both
          // thumbs by the same delta. It moves right only while rightPercent is under 100 and left
          // only while leftPercent is above 0. A motion that leans vertical keeps the last touch
          // point, so the delta keeps growing until it is applied.
          this.dragDeltaX = (touchX - this.lastTouchX);
          this.dragDeltaY = (touchY - this.lastTouchY);

          if (Math.abs(this.dragDeltaX) > Math.abs(this.dragDeltaY)) {

            if (this.dragDeltaX > 0.0f) {

              if (this.rightPercent < 100) {

                this.leftThumbX = (int) (this.leftThumbX + this.dragDeltaX);
                this.rightThumbX = (int) (this.dragDeltaX + this.rightThumbX);
                this.lastTouchX = touchX;
                this.lastTouchY = touchY;

                // If the right thumb is clamped at the end of the track, the left thumb is pulled
                // back when it gets too close, so the window narrows instead of running past the
                // end.
                if (this.rightThumbX > getViewWidth() - this.rightThumbBitmap.getWidth()) {
                  this.rightThumbX = getViewWidth() - this.rightThumbBitmap.getWidth();
                }

                if (this.rightThumbX <= this.leftThumbBitmap.getWidth() + 1 + this.thumbGap) {
                  this.rightThumbX = this.leftThumbBitmap.getWidth() + 1 + this.thumbGap;
                }

                if (this.rightThumbX <= this.leftThumbX + this.thumbGap) {
                  this.leftThumbX = this.rightThumbX - 1 - this.thumbGap;
                }

              }

            } else if (this.leftPercent > 0) {

              this.leftThumbX = (int) (this.leftThumbX + this.dragDeltaX);
              this.rightThumbX = (int) (this.dragDeltaX + this.rightThumbX);
              this.lastTouchX = touchX;
              this.lastTouchY = touchY;

              // A leftward shift mirrors this: the left thumb stops at its minimum and the right
              // thumb is pushed ahead if they meet, so the window narrows at the start.
              if (this.leftThumbX < this.leftThumbBitmap.getWidth()) {
                this.leftThumbX = this.leftThumbBitmap.getWidth();
              }

              if (this.leftThumbX >= getViewWidth() - (this.rightThumbBitmap.getWidth() + this.thumbGap)) {
                this.leftThumbX = getViewWidth() - (this.rightThumbBitmap.getWidth() + this.thumbGap);
              }

              if (this.leftThumbX > this.rightThumbX - this.thumbGap) {
                this.rightThumbX = this.leftThumbX + 1 + this.thumbGap;
              }

            }
          }

        }

        touchState = 1;

    }
    // These thumb clamps also run on the ACTION_DOWN that grabbed a thumb. Up and cancel reset
    // dragMode first, so they skip these clamps.
    if (dragMode == 2) {

      if (this.rightThumbX > getViewWidth() - this.rightThumbBitmap.getWidth()) {
        this.rightThumbX = getViewWidth() - this.rightThumbBitmap.getWidth();
      }


      if (this.rightThumbX <= this.leftThumbBitmap.getWidth() + 1 + this.thumbGap) {
        this.rightThumbX = this.leftThumbBitmap.getWidth() + 1 + this.thumbGap;
      }


      // Example with a width of 1000, 50 px thumbs and a gap of 0: dragging the right thumb to 300
      // while the left thumb sits at 320 pulls the left thumb back to 299.
      if (this.rightThumbX <= this.leftThumbX + this.thumbGap) {
        this.leftThumbX = this.rightThumbX - 1 - this.thumbGap;
      }


    } else if (dragMode == 1) {

      if (this.leftThumbX < this.leftThumbBitmap.getWidth()) {
        this.leftThumbX = this.leftThumbBitmap.getWidth();
      }


      if (this.leftThumbX >= getViewWidth() - (this.rightThumbBitmap.getWidth()+thumbGap)) {
        this.leftThumbX = getViewWidth() - (this.rightThumbBitmap.getWidth()+thumbGap);
      }


      if (this.leftThumbX > this.rightThumbX - this.thumbGap) {
        this.rightThumbX = this.leftThumbX + 1 + this.thumbGap;
      }

    }

    invalidate();

    if (this.rangeListener != null) {

      updatePercentages();

      this.rangeListener.onRangeChanged(this.leftPercent, this.rightPercent, touchState);
    }

    return true;
  }


  // Converts the thumb positions into percentages of the usable track width.
  private void updatePercentages() {

    int usableWidth = (getViewWidth() - (this.leftThumbBitmap.getWidth() + this.rightThumbBitmap.getWidth()));

    // Example: a width of 1000 with 50 px thumbs leaves 900. A leftThumbX of 500 then gives
    // (450*100)/900 = 50, and a rightThumbX of 950 gives 100, using integer division.
    this.leftPercent = (((this.leftThumbX - this.leftThumbBitmap.getWidth()) * 100) / usableWidth);
    this.rightPercent = (((this.rightThumbX - this.leftThumbBitmap.getWidth()) * 100) / usableWidth);
  }

  public void setRightThumb(double progress) {

    // Values under 100 are raised by 1 before scaling. With 900 usable px and 50 px thumbs, 100
    // lands on the 950 cap, while 0 becomes 1 and gives 9 + 50 = 59.
    if (progress < 100.0) {
      progress += 1.0;
    }
    this.availableWidth = this.getViewWidth() - (this.leftThumbBitmap.getWidth() + this.rightThumbBitmap.getWidth());
    this.rightThumbX = (int) (progress * this.availableWidth / 100.0);
    this.rightThumbX += this.leftThumbBitmap.getWidth();
    if (this.rightThumbX > this.getViewWidth() - this.rightThumbBitmap.getWidth()) {
      this.rightThumbX = this.getViewWidth() - this.rightThumbBitmap.getWidth();
    }
    if (this.rightThumbX <= this.leftThumbBitmap.getWidth() + 1 + this.thumbGap) {
      this.rightThumbX = this.leftThumbBitmap.getWidth() + 1 + this.thumbGap;
    }
    if (this.rightThumbX <= this.leftThumbX + this.thumbGap) {
      this.leftThumbX = this.rightThumbX - 1 - this.thumbGap;
    }
    invalidate();
    if (this.rangeListener != null) {
      this.updatePercentages();
      this.rangeListener.onRangeChanged(this.leftPercent, this.rightPercent, this.touchState);
    }
  }

  public void setLeftThumb(double progress) {
    // 0 stays at the start of the bar; other values below 100 are bumped by 1, as in setRightThumb.
    if (progress > 0.0 && progress < 100.0) {
      progress += 1.0;
    }
    this.availableWidth = this.getViewWidth() - (this.leftThumbBitmap.getWidth() + this.rightThumbBitmap.getWidth());
    // As in setRightThumb, the left thumb's width is added: with 900 usable px and 50 px thumbs,
    // 50 gives 51*900/100 + 50 = 509.
    this.leftThumbX = (int) (progress * this.availableWidth / 100.0);
    this.leftThumbX += this.leftThumbBitmap.getWidth();
    if (this.leftThumbX < this.leftThumbBitmap.getWidth()) {
      this.leftThumbX = this.leftThumbBitmap.getWidth();
    }
    if (this.leftThumbX >= this.getViewWidth() - (this.rightThumbBitmap.getWidth() + this.thumbGap)) {
      this.leftThumbX = this.getViewWidth() - (this.rightThumbBitmap.getWidth() + this.thumbGap);
    }
    if (this.leftThumbX > this.rightThumbX - this.thumbGap) {
      this.rightThumbX = this.leftThumbX + 1 + this.thumbGap;
    }
    invalidate();
    if (this.rangeListener != null) {
      this.updatePercentages();
      this.rangeListener.onRangeChanged(this.leftPercent, this.rightPercent, this.touchState);
    }
  }

  public void setViewWidth(int width) {
    this.viewWidth = width;
  }

  public int getViewWidth() {
    return this.viewWidth;
  }
}
