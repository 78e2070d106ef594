/*
 * Draws a filled circle with white text centred in it, sized anew from the drawable's bounds on
 * every draw. A Builder holds an optional typeface, and buildRound creates the drawable from the
 * text and the circle colour; because the constructor is private, the builder is the way to get
 * one. Alpha applies to both the circle and the text.
 */
package com.mimenia.aoneorange.wizards;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A filled circle with short text (a contact's initials) in its middle.
 */
public class CanvasTextDrawable extends Drawable {

    private final String mText;
    private final Paint mShapePaint;
    private final Paint mTextPaint;

    private CanvasTextDrawable(String text, int color, Typeface font) {
        mText = text;
        mShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mShapePaint.setColor(color);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(font);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        float cx = r.exactCenterX();
        float cy = r.exactCenterY();
        // The circle fits the shorter side; for example, bounds of 100x60 at the origin give a
        // radius of 30 centred at (50, 30).
        float radius = Math.min(r.width(), r.height()) / 2f;
        canvas.drawCircle(cx, cy, radius, mShapePaint);
        // The text is as high as the radius, centred on the circle's middle.
        mTextPaint.setTextSize(radius);
        // ascent is negative and descent is positive, so subtracting their half-sum from cy puts
        // the glyphs' vertical middle on cy. For example, ascent -28 and descent 8 give a baseline
        // of cy + 10.
        float baseline = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mText, cx, baseline, mTextPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mShapePaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Tints the circle only, so the initials stay white.
        mShapePaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The area outside the circle stays transparent, and alpha can lower the opacity of the
        // rest.
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        /**
         * Stays null unless useFont is called; setTypeface(null) then leaves the paint with the
         * default typeface.
         */
        private Typeface mFont;

        public Builder useFont(Typeface font) {
            mFont = font;
            return this;
        }

        public CanvasTextDrawable buildRound(String text, int color) {
            return new CanvasTextDrawable(text, color, mFont);
        }
    }
}
