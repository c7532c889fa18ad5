/*
 * A square saturation/value picker for one hue. A composed shader paints white at the top left,
 * the pure hue at the top right and black along the bottom. A ring marks the current saturation
 * (x) and value (inverted y). A touch moves the ring, clamps both values to 0..1 and reports the
 * HSV color, while code can set the values or a new hue with reporting on or off. The hue has to
 * go through refreshSatValPicker, because the shader depends on it and is rebuilt there and on
 * size changes.
 */
package com.obnelia.categorizer.ColorPicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Box of the current hue with saturation growing to the right and value growing upwards, with a
 * marker at the current saturation and value. Colors are reported as opaque "#AARRGGBB" strings.
 */
public class SatValPicker extends View {

    /**
     * Receives the opaque color int together with its lowercase eight-digit hex form.
     */
    public interface OnColorSelectedListener {
        void onColorSelected(int color, String hexColor);
    }

    private final Paint mBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkerBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private float mHue;
    private float mSaturation;
    private float mValue;
    private OnColorSelectedListener mListener;

    public SatValPicker(Context context) {
        this(context, null);
    }

    public SatValPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setStrokeWidth(2 * mDensity);
        mMarkerPaint.setColor(Color.WHITE);
        mMarkerBorderPaint.setStyle(Paint.Style.STROKE);
        mMarkerBorderPaint.setStrokeWidth(mDensity);
        mMarkerBorderPaint.setColor(Color.DKGRAY);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Both values are clamped to 0..1. reportColor decides whether the listener hears the change;
     * touches always pass true.
     */
    public void setSaturationAndValue(float saturation, float value, boolean reportColor) {
        mSaturation = Math.max(0f, Math.min(1f, saturation));
        mValue = Math.max(0f, Math.min(1f, value));
        invalidate();
        if (reportColor)
            reportColor();
    }

    /**
     * Redraws the box for the new hue. The new color is reported unless it was set from code
     * (isColorSetFromCode true), so that only user moves report back.
     */
    public void refreshSatValPicker(float hue, boolean isColorSetFromCode) {
        mHue = hue;
        // Before the first layout the width and height are 0 and updateShader returns early;
        // onSizeChanged later builds the box with the hue stored here.
        updateShader(getWidth(), getHeight());
        invalidate();
        if (!isColorSetFromCode)
            reportColor();
    }

    public void cancelAsyncTask() {
        // The box is drawn synchronously by shaders, so no task is ever pending.
    }

    private void reportColor() {
        if (mListener != null) {
            // HSVToColor gives alpha FF, so hue 0 with saturation and value 1 is reported as
            // 0xffff0000 and "#ffff0000".
            int color = Color.HSVToColor(new float[]{mHue, mSaturation, mValue});
            mListener.onColorSelected(color, String.format("#%08x", color));
        }
    }

    private void updateShader(int w, int h) {
        // A zero-size gradient is skipped, and the previous shader stays on the paint.
        if (w <= 0 || h <= 0)
            return;
        Shader valueShader = new LinearGradient(0, 0, 0, h, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader saturationShader = new LinearGradient(0, 0, w, 0, Color.WHITE,
                Color.HSVToColor(new float[]{mHue, 1f, 1f}), Shader.TileMode.CLAMP);
        // MULTIPLY multiplies the vertical white-to-black ramp by the horizontal white-to-hue
        // ramp, so the bottom row is black at any saturation and the top row runs from white to
        // the pure hue.
        mBoxPaint.setShader(new ComposeShader(valueShader, saturationShader, PorterDuff.Mode.MULTIPLY));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (200 * mDensity);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateShader(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), mBoxPaint);
        float x = mSaturation * getWidth();
        // y is inverted because value grows upwards: value 1 sits at the top and 0 at the bottom.
        float y = (1f - mValue) * getHeight();
        canvas.drawCircle(x, y, 6 * mDensity, mMarkerPaint);
        // The dark ring is 1 dp larger than the white one and is drawn outside it.
        canvas.drawCircle(x, y, 7 * mDensity, mMarkerBorderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Touch x and y are divided by the box size; setSaturationAndValue clamps touches
                // outside the box to the nearest edge.
                setSaturationAndValue(event.getX() / getWidth(), 1f - event.getY() / getHeight(), true);
                if (event.getAction() == MotionEvent.ACTION_UP)
                    performClick();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
