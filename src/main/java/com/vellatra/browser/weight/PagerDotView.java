/*
 * Draws a page indicator of evenly spaced circles sized from the view's height, and each setter
 * stores its value and redraws.
 */
package com.vellatra.browser.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A centred row of max dots; the one at index is drawn dark, the others light.
 */
public class PagerDotView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int max;
    private int index;

    public PagerDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setIndex(int index) {
        this.index = index;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Sizes come from the height. At height 20 the dots have radius 5 and centres 20 apart,
        // and with width 100 and max 3 the first centre is at (100 − 40) / 2 = 30, giving 30, 50
        // and 70.
        float radius = getHeight() / 4f;
        float gap = radius * 4;
        float x = (getWidth() - gap * (max - 1)) / 2f;
        for (int i = 0; i < max; i++) {
            // An index outside 0..max−1 leaves every dot light.
            paint.setColor(i == index ? Color.parseColor("#555555") : Color.parseColor("#CCCCCC"));
            canvas.drawCircle(x + gap * i, getHeight() / 2f, radius, paint);
        }
    }
}
