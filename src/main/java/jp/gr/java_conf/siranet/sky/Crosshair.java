/*
 * Draws a semi-transparent red aim mark, a short cross and a circle, centred in the padded content
 * area. onDraw first recomputes the scale and the centre. The drawing helpers then map unit
 * coordinates through those values, so one unit equals the shorter side of the content box.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 照準（十字と円）を描画するビュー
 */
public class Crosshair extends View
{
    /**
     * Pixels per unit. onDraw sets it to the shorter content side before the helpers read it, so
     * the helpers only give correct positions after that assignment.
     */
    protected int scale;
    protected int centerX;
    protected int centerY;
    protected Paint paint = new Paint();

    public Crosshair(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    protected void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {

    }

    private float toScreenX(float value) {
        return centerX + value * scale;
    }

    /**
     * Y is subtracted so that positive unit values go up the screen.
     */
    private float toScreenY(float value) {
        return centerY - value * scale;
    }

    protected void drawCenterCircle(Canvas canvas, float x) {
        canvas.drawCircle(centerX, centerY, x * scale, paint);
    }

    protected void drawSegment(Canvas canvas, float x1, float y1, float x2, float y2) {
        canvas.drawLine(toScreenX(x1), toScreenY(y1), toScreenX(x2), toScreenY(y2), paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int width = getWidth() - paddingLeft - paddingRight;
        int height = getHeight() - paddingTop - paddingBottom;
        scale = (width > height) ? height : width;
        centerX = paddingLeft + width / 2;
        centerY = paddingTop + height / 2;

        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(128, 172, 0, 0));

        // With 400x300 content, scale is 300. Each arm then reaches 15 px either side of centre,
        // and the circle radius is 75 px.
        drawSegment(canvas, -0.05f, 0, 0.05f, 0);
        drawSegment(canvas, 0, -0.05f, 0, 0.05f);
        drawCenterCircle(canvas, 0.25f);
    }
}
