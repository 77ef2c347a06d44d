// Stand-in for the DonutProgress widget of the circleprogress library: the app needs float
// progress (1.2.x), and only 1.1.0, with int progress, is served. A ring filled by progress / max;
// the layout may give max as donut_max (stubs/res/values/attrs.xml).
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private float progress = 0;
    private float max = 100;

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.DonutProgress);
        setMax(values.getFloat(R.styleable.DonutProgress_donut_max, max));
        values.recycle();
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = Math.min(progress, max);
        invalidate();
    }

    public void setMax(float max) {
        if (max > 0) this.max = max;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = getWidth() / 10f;
        paint.setStrokeWidth(stroke);
        ring.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(ring, 0, 360, false, paint);
        paint.setColor(Color.rgb(0, 121, 107));
        canvas.drawArc(ring, -90, 360 * progress / max, false, paint);
    }
}
