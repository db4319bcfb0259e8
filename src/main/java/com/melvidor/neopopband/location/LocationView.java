/*
 * Draws a radar-style distance gauge: a filled, outlined rounded panel inside the padding, an
 * optional crosshair, concentric rings labelled with evenly split distances, and a marker bitmap
 * to the right of center at a radius proportional to the current distance. Each constructor first
 * builds the paints and then, when attributes are supplied, replaces the default colors, counts,
 * sizes and marker with values from the view's styleable attributes. onDraw reads this state on
 * every pass, and setDistance updates the distance and requests a redraw.
 */
package com.melvidor.neopopband.location;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.melvidor.noepopband.R;

public class LocationView extends View {

  private int strokeColor = 0xFF2D2D2D;
  private int backgroundColor = 0xFFE8E8E8;
  private int circleColor = 0xFF00E0FF;
  private int crossColor = 0xFF00E0FF;
  private int textColor = 0xFF3289E7;
  private int ringCount = 3;
  private boolean showCross = true;
  private boolean showLabels = true;
  private int textSize = 45;
  private int maxDistance = 9;
  private Bitmap markerBitmap = null;
  private int distance = 0;

  private Paint fillPaint = null;
  private Paint crossPaint = null;
  private Paint circlePaint = null;
  private Paint textPaint = null;
  private Paint markerPaint = null;

  private int textOffset = 0;
  private RectF bounds = null;

  /**
   * The converted value is truncated to an int, so 45 dp at density 2.0 gives 90 px.
   */
  public static int dpToPx(Context context, int dp) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }

  private void initPaints(Context context) {

    // Only the single-argument constructor keeps this dp-scaled size, because setTypeArray later
    // overwrites it with the attribute or a raw 45-pixel default.
    this.textSize = dpToPx(context, 45);

    if (fillPaint == null) {
      fillPaint = new Paint();
      fillPaint.setAntiAlias(true);
    }

    if (crossPaint == null) {
      crossPaint = new Paint();
      crossPaint.setAntiAlias(true);
      // Crosshair and rings take their stroke width from the same dimension resource.
      crossPaint.setStrokeWidth(this.getResources().getDimension(R.dimen.location_line_width));
    }

    if (circlePaint == null) {
      circlePaint = new Paint();
      circlePaint.setAntiAlias(true);
      circlePaint.setStrokeWidth(this.getResources().getDimension(R.dimen.location_line_width));
    }

    if (textPaint == null) {
      textPaint = new Paint();
      textPaint.setAntiAlias(true);
      textPaint.setTextAlign(Paint.Align.CENTER);
    }

    if (markerPaint == null) {
      markerPaint = new Paint();
      markerPaint.setAntiAlias(true);
    }

    // Allocated once here and reset in onDraw, so drawing does not create a new rectangle each
    // frame.
    this.bounds = new RectF(0, 0, 0, 0);
  }

  private void readAttributes(AttributeSet attrs) {
    TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.LocationView);
    this.setTypeArray(typedArray);
  }

  private void readAttributesWithStyle(AttributeSet attrs, int defStyleAttr) {
    TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.LocationView, defStyleAttr, 0);
    this.setTypeArray(typedArray);
  }

  /**
   * The marker attribute must reference a bitmap drawable, since any other drawable type fails the
   * cast. The array is recycled at the end and must not be read afterwards.
   */
  private void setTypeArray(TypedArray typedArray) {
    this.strokeColor = typedArray.getColor(R.styleable.LocationView_frameColor, 0xFF2D2D2D);
    this.backgroundColor = typedArray.getColor(R.styleable.LocationView_fillColor, 0xFFE8E8E8);
    this.circleColor = typedArray.getColor(R.styleable.LocationView_circleColor, 0xFF00E0FF);
    this.crossColor = typedArray.getColor(R.styleable.LocationView_crossColor, 0xFF00E0FF);
    this.ringCount = typedArray.getInt(R.styleable.LocationView_ringCount, 3);
    this.maxDistance = typedArray.getInt(R.styleable.LocationView_maxDistance, 9);
    this.distance = typedArray.getInt(R.styleable.LocationView_distance, 0);
    this.showCross = typedArray.getBoolean(R.styleable.LocationView_showCross, true);
    this.showLabels = typedArray.getBoolean(R.styleable.LocationView_showLabels, true);
    this.textColor = typedArray.getColor(R.styleable.LocationView_labelTextColor, 0xFF3289E7);
    this.textSize = typedArray.getDimensionPixelSize(R.styleable.LocationView_labelTextSize, 45);
    Drawable drawable = typedArray.getDrawable(R.styleable.LocationView_markerDrawable);
    if (drawable != null) {
      this.markerBitmap = ((BitmapDrawable) drawable).getBitmap();
    }
    typedArray.recycle();
  }

  public LocationView(Context context) {
    super(context);
    this.initPaints(context);
  }

  public LocationView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.initPaints(context);
    this.readAttributes(attrs);
  }

  public LocationView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.initPaints(context);
    this.readAttributesWithStyle(attrs, defStyleAttr);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    int width = this.getWidth();
    int height = this.getHeight();
    int paddingLeft = this.getPaddingLeft();
    int paddingRight = this.getPaddingRight();
    int paddingTop = this.getPaddingTop();
    int paddingBottom = this.getPaddingBottom();
    int contentWidth = width - ( paddingLeft + paddingRight );
    int contentHeight = height - ( paddingTop + paddingBottom );

    this.bounds.set(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom);
    fillPaint.setColor(this.backgroundColor);
    fillPaint.setStyle(Paint.Style.FILL);
    // The same paint draws the fill first and then the outline by switching its style, both with a
    // 10-pixel corner radius.
    canvas.drawRoundRect(this.bounds, 10f, 10f, fillPaint);

    fillPaint.setColor(this.strokeColor);
    fillPaint.setStyle(Paint.Style.STROKE);
    canvas.drawRoundRect(this.bounds, 10f, 10f, fillPaint);

    int centerX = paddingLeft + (contentWidth / 2);
    int centerY = paddingTop + (contentHeight / 2);
    // The radius also subtracts the top padding, e.g. content 400 by 300 with top padding 20 gives
    // 150 - 20 = 130.
    int maxRadius = (Math.min(contentWidth, contentHeight) / 2) - paddingTop;

    if (this.showCross) {
      crossPaint.setColor(this.crossColor);
      canvas.drawLine(centerX - maxRadius, centerY, centerX + maxRadius, centerY, crossPaint);
      canvas.drawLine(centerX, centerY - maxRadius, centerX, centerY + maxRadius, crossPaint);
    }

    circlePaint.setColor(this.circleColor);
    circlePaint.setStyle(Paint.Style.STROKE);

    if (this.showLabels) {
      textPaint.setTextSize(this.textSize);
      textPaint.setColor(this.textColor);
    }

    Rect xBounds = new Rect();
    textPaint.getTextBounds("M", 0, 1, xBounds);
    // The center of the "M" bounds lies above the baseline and is negative, so subtracting it
    // moves the baseline down by half the glyph height. For bounds from -30 to 0 the offset is
    // -15, which vertically centers each label on the lowest point of its ring.
    this.textOffset = (int) xBounds.exactCenterY();

    // Ring i has radius maxRadius * i / ringCount and the label maxDistance * i / ringCount, both
    // truncated. With 3 rings, maxDistance 9 and maxRadius 130 this gives radii 43, 86 and 130
    // labelled 3M, 6M and 9M. A ring count of zero draws no rings.
    for (int i = 1; i <= this.ringCount; i++) {
      int radius = (int) (maxRadius * ( ( (double) i ) / this.ringCount));
      canvas.drawCircle(centerX, centerY, radius, circlePaint);
      if (this.showLabels) {
        canvas.drawText((int) (this.maxDistance * ( ( (double) i ) / this.ringCount)) + "M", centerX, centerY + radius - this.textOffset, textPaint);
      }
    }

    // The bitmap is centered horizontally on centerX plus the scaled distance, with its bottom
    // edge on the horizontal axis. For distance 3 of 9 and maxRadius 130 it sits 43 px right of
    // center.
    if (this.markerBitmap != null && this.distance <= this.maxDistance) {
      int distanceRadius = (int) (maxRadius * (( (double) this.distance) / this.maxDistance));
      canvas.drawBitmap(this.markerBitmap, centerX + distanceRadius - ( this.markerBitmap.getWidth() / 2 ), centerY - this.markerBitmap.getHeight(), markerPaint);
    }
  }

  // A negative distance is mapped to 100, which normally lies beyond maxDistance and hides the marker.
  public void setDistance(int distance) {
    this.distance = distance < 0 ? 100 : distance;
    // Invalidating schedules onDraw so the marker is redrawn at the new position or hidden.
    this.invalidate();
  }
}
