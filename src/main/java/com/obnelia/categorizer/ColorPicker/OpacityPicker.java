/*
 * A horizontal alpha slider view: a gradient runs from transparent at the left to opaque black at
 * the right, with a gray border and a marker at the current alpha. The x position maps linearly to
 * 0..255. setProgress sets the alpha from code without reporting it. Touches set it and report it
 * to the listener on every down, move and up.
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
 * Horizontal opacity bar from 0 (transparent) to 255 (opaque), with a marker at the current alpha.
 */
public class OpacityPicker extends View {

    /**
     * Receives each alpha chosen by touch, an int from 0 to 255.
     */
    public interface OnOpacityPickedListener {
        void onPicked(int alpha);
    }

    private static final int MAX_ALPHA = 255;
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    /**
     * Starts fully opaque, so the marker sits at the right edge until a value is set.
     */
    private int mAlpha = MAX_ALPHA;
    private OnOpacityPickedListener mListener;

    public OpacityPicker(Context context) {
        this(context, null);
    }

    public OpacityPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mDensity);
        mBorderPaint.setColor(Color.GRAY);
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setStrokeWidth(2 * mDensity);
        mMarkerPaint.setColor(Color.WHITE);
    }

    public void setOnOpacityPickedListener(OnOpacityPickedListener listener) {
        mListener = listener;
    }

    /**
     * Clamps to 0..255 before redrawing, so 300 becomes 255.
     */
    public void setProgress(int alpha) {
        mAlpha = Math.max(0, Math.min(MAX_ALPHA, alpha));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (200 * mDensity), widthMeasureSpec),
                resolveSize((int) (24 * mDensity), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Built from the new width, so the right end of the gradient always meets the right edge.
        mBarPaint.setShader(new LinearGradient(0, 0, w, 0, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), mBarPaint);
        // The same gray paint draws the bar border here and the marker's outline below.
        canvas.drawRect(0, 0, getWidth(), getHeight(), mBorderPaint);
        // The cast to float comes first; with int division every alpha below 255 would land at x
        // 0. On a 510 px bar, alpha 128 gives 128 / 255 * 510 = 256 px.
        float x = (float) mAlpha / MAX_ALPHA * getWidth();
        float halfMarker = 3 * mDensity;
        canvas.drawRect(x - halfMarker, mDensity, x + halfMarker, getHeight() - mDensity, mMarkerPaint);
        canvas.drawRect(x - halfMarker, mDensity, x + halfMarker, getHeight() - mDensity, mBorderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // ACTION_DOWN falls through to the move handling after keeping the parent from
            // intercepting the drag.
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The value is rounded, then clamped: x 300 on a 510 px bar gives 300 / 510 * 255
                // = 150, and any point past the right edge stays 255.
                mAlpha = Math.max(0, Math.min(MAX_ALPHA, Math.round(event.getX() / getWidth() * MAX_ALPHA)));
                invalidate();
                if (mListener != null)
                    mListener.onPicked(mAlpha);
                if (event.getAction() == MotionEvent.ACTION_UP)
                    performClick();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
