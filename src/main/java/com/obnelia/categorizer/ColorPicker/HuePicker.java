/*
 * A horizontal hue slider view: it paints a rainbow gradient across its width and a rectangular
 * marker at the current hue. The hue maps linearly from 0 at the left edge to 359 at the right.
 * setProgress sets the hue from code without notifying anyone. Touches set it from the finger's x
 * position and report it to the listener on every down, move and up.
 */
package com.obnelia.categorizer.ColorPicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal hue bar from 0 to 359 drawn as a rainbow, with a marker at the current hue.
 */
public class HuePicker extends View {

    /**
     * Receives each hue chosen by touch, from 0 to 359; setProgress never calls it.
     */
    public interface OnHuePickedListener {
        void onPicked(float hue);
    }

    private static final float MAX_HUE = 359f;
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkerBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private float mHue;
    private OnHuePickedListener mListener;

    public HuePicker(Context context) {
        this(context, null);
    }

    public HuePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setStrokeWidth(2 * mDensity);
        mMarkerPaint.setColor(Color.WHITE);
        mMarkerBorderPaint.setStyle(Paint.Style.STROKE);
        mMarkerBorderPaint.setStrokeWidth(mDensity);
        mMarkerBorderPaint.setColor(Color.DKGRAY);
    }

    public void setOnHuePickedListener(OnHuePickedListener listener) {
        mListener = listener;
    }

    /**
     * Clamps to 0..359 before redrawing, so 400 becomes 359 and -5 becomes 0.
     */
    public void setProgress(int hue) {
        mHue = Math.max(0, Math.min(MAX_HUE, hue));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 200 by 24 density-independent pixels, which resolveSize reduces to an exact or
        // smaller parent limit.
        setMeasuredDimension(resolveSize((int) (200 * mDensity), widthMeasureSpec),
                resolveSize((int) (24 * mDensity), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Seven stops at hues 0, 60, ..., 360 are spread evenly across the width, and hue 360 is
        // red again, so both ends of the bar are red. The gradient's end point is the width, so it
        // is rebuilt on every size change.
        int[] colors = new int[7];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        }
        mBarPaint.setShader(new LinearGradient(0, 0, w, 0, colors, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), mBarPaint);
        // On a 718 px wide bar, hue 180 puts the marker at 180 / 359 * 718 = 360 px.
        float x = mHue / MAX_HUE * getWidth();
        float halfMarker = 3 * mDensity;
        // The marker is 6 dp wide and inset 1 dp top and bottom; the white stroke is drawn first
        // and the thinner dark stroke over it.
        canvas.drawRect(x - halfMarker, mDensity, x + halfMarker, getHeight() - mDensity, mMarkerPaint);
        canvas.drawRect(x - halfMarker, mDensity, x + halfMarker, getHeight() - mDensity, mMarkerBorderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // ACTION_DOWN falls through to the move handling after stopping the parent from
            // intercepting, so a scrolling parent cannot take over the drag.
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The x position maps back to a hue and is clamped, so a finger dragged past
                // either edge stays at 0 or 359.
                mHue = Math.max(0, Math.min(MAX_HUE, event.getX() / getWidth() * MAX_HUE));
                invalidate();
                if (mListener != null)
                    mListener.onPicked(mHue);
                // Calling performClick on release keeps click handling, including accessibility,
                // in step with the touch handling.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    performClick();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
