package com.obnelia.categorizer.Utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * Draws one line of text in the app colour. Its size comes from text bounds measured once, at
 * construction.
 */
public class TextDrawable extends Drawable {
    private final String text;
    private final Paint paint;
    private final int mWidth;
    private final int mHeight;

    public TextDrawable(String text) {
        // text must not be null, since its length is read below.
        this.text = text;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor(Utils.appColor));
        // 12 dp converted with system display metrics, e.g. 36 px at density 3.0.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                Resources.getSystem().getDisplayMetrics()));
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        paint.setStyle(Paint.Style.FILL);

        // get text size (cannot use drawable size/intrinsic size since may not be available
        // on widget creation)
        Rect textBound = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBound);
        // 20% margin: bounds of 100×20 give 120×24.
        mWidth = (int) (textBound.width() * 1.2);
        mHeight = (int) (textBound.height() * 1.2);
    }

    /**
     * getIntrinsicWidth/Height are not overridden, so callers size the drawable with these
     * getters.
     */
    public int getTextDrawableWidth() {
        return mWidth;
    }
    
    public int getTextDrawableHeight() {
        return mHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        // Center the text inside the precomputed width and height.
        Rect bounds = new Rect();
        paint.getTextBounds(this.text, 0, text.length(), bounds);
        // The y value is the baseline, which lies -bounds.top below the top of the text. With
        // mHeight 24, text height 20 and bounds.top -16 it is 2 + 16 = 18.
        canvas.drawText(this.text, (mWidth - bounds.width()) / 2f, (mHeight - bounds.height()) / 2f - bounds.top, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Anti-aliased text leaves the background visible, so the drawable is reported as
        // translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
