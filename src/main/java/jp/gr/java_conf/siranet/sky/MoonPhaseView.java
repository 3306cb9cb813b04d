/*
 * Draws one moon-phase icon: a dark disc with a white lit part whose shape comes from the angle
 * set through setBeta. onDraw traces the lit outline as half the rim plus half of an ellipse with
 * half-width radius·cos(beta), then fills it.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MoonPhaseView extends View
{
    /**
     * Phase angle in radians. Values from 0 up to but not including π take the waxing branch, and
     * every other value takes the waning branch.
     */
    private double beta;
    private Paint paint;
    private RectF bounds;
    private Path path;

    public MoonPhaseView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        paint = new Paint();
        paint.setStrokeWidth(0);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.WHITE);
        bounds = new RectF();
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();

        float r = (width > height) ? height : width;

        // The disc radius is 30% of the shorter side, so a 100x80 view gives 24 px.
        float radius = r * 0.6f / 2;
        double mm = radius * Math.cos(beta);
        paint.setColor(Color.argb(255, 32, 32, 32));
        float centerX = width / 2;
        float centerY = height / 2;

        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setColor(Color.WHITE);

        // Android arcs start at 0° on the right and sweep clockwise. Here the right rim is traced
        // top to bottom, then the ellipse back up. At beta=0, mm equals radius, the ellipse
        // retraces the rim and nothing is lit; at beta=π/2, mm≈0 and half the disc is lit.
        if (0 <= beta && beta < Math.PI) {
            // 満ち
            path.reset();
            bounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
            path.addArc(bounds, -90, 180);

            if (mm >= 0) {
                bounds.set((float) (centerX - mm), centerY - radius, (float) (centerX + mm), centerY + radius);
                path.addArc(bounds, 90, -180);
            } else {
                bounds.set((float) (centerX + mm), centerY - radius, (float) (centerX - mm), centerY + radius);
                path.addArc(bounds, 90, 180);
            }
        } else {
            // 欠け
            path.reset();
            // Mirror of the waxing case on the left rim. At beta=π, mm is -radius and the
            // ellipse's right half closes a full lit disc.
            bounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
            path.addArc(bounds, 90, 180);

            if (mm >= 0) {
                bounds.set((float) (centerX - mm), centerY - radius, (float) (centerX + mm), centerY + radius);
                path.addArc(bounds, -90, -180);
            } else {
                bounds.set((float) (centerX + mm), centerY - radius, (float) (centerX - mm), centerY + radius);
                path.addArc(bounds, -90, 180);
            }
        }
        canvas.drawPath(path, paint);
    }

    public void setBeta(double beta) {
        this.beta = beta;
    }

    public MoonPhaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }
}
