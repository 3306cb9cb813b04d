/*
 * Draws one of two stacked layers of a top-down solar-system map, chosen by the integer attribute
 * read in init. Every draw re-reads the shared AppSettings singleton for the catalog, reference
 * time, zoom, pan and text flags. The foreground layer (mode 0) first moves the catalog to the
 * reference time and turns pinch and drag gestures into zoom and pan values in those shared
 * settings. Each gesture invalidates both this view and the sibling background view, so the orbit
 * outlines and the bodies stay on one mapping. All orbits are drawn as polylines by sampling
 * rotatePoint at evenly spaced angles.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.charmingstars.map.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Draws the solar system; mode 0 shows positions, inset and date and takes gestures, mode 1 draws
 * only orbit outlines and the Sun marker.
 */
public class SolarSystemView extends View {


    /**
     * Constructor used for inflation from layout XML; init reads the mode from the attributes
     * before anything is drawn.
     */
    public SolarSystemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Maps model x to pixels: center plus x times half the width times zoom scale, plus the pan
     * offset stored as solarSystemOffsetX. With width 1080, scale 1 and no pan, x=0.5 gives 810.
     */
    private float screenX(double x) {
        float scale = model.getSolarSystemZoom();
        return screenWidth / 2.0f + (float) x * screenWidth / 2.0f * scale + model.getSolarSystemOffsetX();
    }

    /**
     * Inset mapping scaled so the Moon's distance from the Earth spans 5/8 of a quarter width
     * around the inset center at 3/4 width.
     */
    private float rightPanelX(double x) {
        float scale = 5.0f / 8.0f;
        return (float) screenWidth * 3 / 4 + (float) x / (float) solarSystem.moon.orbitRadius * screenWidth / 4 * scale;
    }

    /**
     * The y axis is flipped because screen y grows downward. It is scaled by the width rather than
     * the height, so x and y units match. With height 1920, width 1080, zoom 1 and no pan, y=0.5
     * maps to 960 − 270 = 690.
     */
    private float screenY(double y) {
        float scale = model.getSolarSystemZoom();
        return screenHeight / 2.0f - (float) y * screenWidth / 2.0f * scale + model.getSolarSystemOffsetY();
    }

    /**
     * Vertical centre of the inset is a quarter width from the top, the middle of the square inset
     * whose side is half the width. With width 1080, a y equal to the Moon's orbit radius gives
     * 270 − 270·0.625 = 101.25.
     */
    private float rightPanelY(double y) {
        float scale = 5.0f / 8.0f;
        return (float) screenWidth * 1 / 4 - (float) y / (float) solarSystem.moon.orbitRadius * screenWidth / 4 * scale;
    }

    /**
     * The text is placed templateSize+3 px past the marker's edge: to the right normally, or to
     * the left of it when mirrored and IAU names are off. Subtracting (ascent+descent)/2 moves the
     * baseline so that the middle of the glyphs sits on screenY; ascent is negative.
     */
    private void drawLabel(Canvas canvas, String s, float screenX, float screenY, int templateSize) {
        float textWidth = paint.measureText(s);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        if (mirrored && !localNames) {
            canvas.drawText(s, screenX - textWidth - (templateSize + 3), screenY - (metrics.ascent + metrics.descent) / 2, paint);
        } else {
            canvas.drawText(s, screenX + templateSize + 3, screenY - (metrics.ascent + metrics.descent) / 2, paint);
        }
    }

    /**
     * Picks a fixed opaque colour from the first argument by thresholds, from bluish below −0.3 to
     * reddish at 1.15 and above. For example 0.65 falls in the 0.52–0.75 band and gives
     * (255,255,128). The second argument does not affect the result.
     */
    private int colorFor(double CI, double A) {
        int r, g, b;
        if (CI < -0.3) {  // B
            r = 128; g = 128; b = 255;
        } else if (CI < -0.1) { // A
            r = 192; g = 192; b = 255;
        } else if (CI <  0.25) { // F
            r = 255; g = 255; b = 255;
        } else if (CI < 0.52) {
            r = 255; g = 255; b = 192;
        } else if (CI < 0.75) {
            r = 255; g = 255; b = 128;
        } else if (CI < 1.15) {
            r = 255; g = 192; b = 128;
        } else {
            r = 255; g = 128; b = 128;
        }
        return Color.argb(255, r, g, b);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Index 0 of the styled attributes is the mode, defaulting to 0; the array is recycled in
        // finally even if reading fails.
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                ViewIds.viewIds,
                0,
                0
        );

        try {
            mode = a.getInteger(0, 0);
        } finally {
            a.recycle();
        }

        model = AppSettings.getInstance();
        solarSystem = model.getSolarSystemCatalog();

        paint = new Paint();
        bounds = new RectF();
        path = new Path();
        startPoint = new AstroMath.Vector3();
        endPoint = new AstroMath.Vector3();

        // Zoom goes out through setSolarSystemZoom so every view sharing AppSettings sees the same
        // scale.
        model.setSolarSystemZoom(zoom);

        // Only the foreground layer creates detectors, so in mode 1 both stay null and
        // onTouchEvent falls through to the default View handling.
        if (mode == 0) {

            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
                public boolean onScale(ScaleGestureDetector detector) {
                    zoom *= detector.getScaleFactor();

                    model.setSolarSystemZoom(zoom);

                    // Multiplying the pan by the same factor as the zoom scales every mapped point
                    // about the screen centre, because screenX − width/2 becomes f·(x·width/2·zoom
                    // + offset). For example, offset 100 with factor 1.2 becomes 120.
                    offsetX += offsetX * (detector.getScaleFactor() - 1.0f);
                    offsetY += offsetY * (detector.getScaleFactor() - 1.0f);
                    model.setSolarSystemOffsetX(offsetX);
                    model.setSolarSystemOffsetY(offsetY);
                    invalidate();
                    ((View) getParent()).findViewById(R.id.solarSystemViewBackground).invalidate();
                    return true;
                }

                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    return true;
                }

                public void onScaleEnd(ScaleGestureDetector detector) {
                }

            });

            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    // Returning true from onDown keeps the detector receiving the rest of the
                    // gesture, without which onScroll would not fire.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    super.onLongPress(e);
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // distanceX/Y are the previous position minus the current one, so subtracting
                    // them makes the map follow the finger.
                    offsetX -= distanceX;
                    offsetY -= distanceY;
                    model.setSolarSystemOffsetX(offsetX);
                    model.setSolarSystemOffsetY(offsetY);

                    invalidate();
                    ((View) getParent()).findViewById(R.id.solarSystemViewBackground).invalidate();
                    return true;
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Fetching the singleton and catalog on every draw picks up a catalog that was rebuilt
        // after this view was created.
        model = AppSettings.getInstance();

        solarSystem = model.getSolarSystemCatalog();

        Calendar calendar = model.getReferenceCalendar();

        Date time = calendar.getTime();

        localNames = model.isUseIauNames();

        bigFont = model.isBigFontSize();

        mirrored = model.isRtlLanguage();

        // Only the foreground layer advances body positions to the reference time; the background
        // draws orbit shapes only.
        if (mode == 0) {
            solarSystem.updateDate(time);
        }

        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);

        // 25 px base text size, times 1.5 for big font, times the display density scale.
        paint.setTextSize(25 * (bigFont ? 1.5f : 1.0f) * density);

        // Screen rectangle used to cull orbit segments; the inset code later reuses this RectF for
        // other rectangles.
        bounds.set(0, 0, screenWidth, screenHeight);

        if (mode == 1) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            SkyObject2 planet = solarSystem.ecliptic;

            int color = colorFor(planet.size, planet.magnitude);
            paint.setColor(color);
            canvas.drawCircle(screenX(0.0), screenY(0.0), 10, paint);

            // When the IAU-names setting is on, alternateName is shown, otherwise localName; the
            // same choice is made for every label.
            String s = localNames ? planet.alternateName : planet.localName;

            drawLabel(canvas, s, screenX(0.0), screenY(0.0), 10);

        }

        if (mode == 1) {

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.argb(128, 255, 255, 255));

            // Orbit outline from 90 samples. DD*360/90 is integer arithmetic but exact here,
            // giving 4° steps (4, 8, … 356). A segment is drawn when either end lies on screen, so
            // a line with both ends off screen is skipped even if it crosses the screen.
            path.reset();
            solarSystem.earth.rotatePoint(0, startPoint);
            for (int DD = 1; DD < 90; DD++) {
                double turn = DD * 360 / 90;
                solarSystem.earth.rotatePoint(turn, endPoint);
                float x1 = screenX(startPoint.x);
                float y1 = screenY(startPoint.y);
                float x2 = screenX(endPoint.x);
                float y2 = screenY(endPoint.y);
                if (bounds.contains(x1, y1) || bounds.contains(x2, y2))
                    canvas.drawLine(x1, y1, x2, y2, paint);
                startPoint.copyFrom(endPoint);
            }
            // Closing segment from the 356° sample back to 0° completes the loop.
            solarSystem.earth.rotatePoint(0, endPoint);
            float x1 = screenX(startPoint.x);
            float y1 = screenY(startPoint.y);
            float x2 = screenX(endPoint.x);
            float y2 = screenY(endPoint.y);
            if (bounds.contains(x1, y1) || bounds.contains(x2, y2))
                canvas.drawLine(x1, y1, x2, y2, paint);
        }

        if (mode == 0) {

            SkyObject2 planet = solarSystem.earth;

            int color = colorFor(planet.size, planet.magnitude);

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(color);
            // Earth is drawn at its current position as a 10 px disk, with the same label
            // placement as the planets.
            canvas.drawCircle(screenX(solarSystem.earth.posX), screenY(solarSystem.earth.posY), 10, paint);

            String s = localNames ? solarSystem.earth.alternateName : solarSystem.earth.localName;

            drawLabel(canvas, s, screenX(solarSystem.earth.posX), screenY(solarSystem.earth.posY), 10);
        }

        // Each planet gets either its orbit outline or its marker and label, depending on the
        // layer.
        for (OrbitalElements planet : solarSystem.planets) {

            if (mode == 1) {

                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.argb(128, 255, 255, 255));

                path.reset();
                planet.rotatePoint(0, startPoint);
                for (int DD = 1; DD < 90; DD++) {
                    double turn = DD * 360 / 90;
                    planet.rotatePoint(turn, endPoint);
                    float x1 = screenX(startPoint.x);
                    float y1 = screenY(startPoint.y);
                    float x2 = screenX(endPoint.x);
                    float y2 = screenY(endPoint.y);
                    if (bounds.contains(x1, y1) || bounds.contains(x2, y2))
                        canvas.drawLine(x1, y1, x2, y2, paint);
                    startPoint.copyFrom(endPoint);
                }
                planet.rotatePoint(0, endPoint);
                float x1 = screenX(startPoint.x);
                float y1 = screenY(startPoint.y);
                float x2 = screenX(endPoint.x);
                float y2 = screenY(endPoint.y);
                if (bounds.contains(x1, y1) || bounds.contains(x2, y2))
                    canvas.drawLine(x1, y1, x2, y2, paint);
            }

            if (mode == 0) {

                int color = colorFor(planet.size, planet.magnitude);

                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(color);
                canvas.drawCircle(screenX(planet.posX), screenY(planet.posY), 10, paint);

                String s = localNames ? planet.alternateName : planet.localName;

                drawLabel(canvas, s, screenX(planet.posX), screenY(planet.posY), 10);

            }

        }

        // Comets are drawn only when the setting is on.
        if (model.showComets) {
            for (StarRecord deepSky : solarSystem.comets) {

                if (mode == 1) {

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.argb(128, 255, 255, 255));


                    path.reset();
                    deepSky.rotatePoint(0, startPoint);
                    // Comet outlines use 500 samples with floating division, 0.72° steps, and are
                    // closed the same way as the planet orbits.
                    for (int DD = 1; DD < 500; DD++) {
                        double turn = DD * 360 / 500.0;
                        deepSky.rotatePoint(turn, endPoint);
                        float x1 = screenX(startPoint.x);
                        float y1 = screenY(startPoint.y);
                        float x2 = screenX(endPoint.x);
                        float y2 = screenY(endPoint.y);
                        if (bounds.contains(x1, y1) || bounds.contains(x2, y2))
                            canvas.drawLine(x1, y1, x2, y2, paint);
                        startPoint.copyFrom(endPoint);
                    }
                    deepSky.rotatePoint(0, endPoint);
                    float x1 = screenX(startPoint.x);
                    float y1 = screenY(startPoint.y);
                    float x2 = screenX(endPoint.x);
                    float y2 = screenY(endPoint.y);
                    if (bounds.contains(x1, y1) || bounds.contains(x2, y2))
                        canvas.drawLine(x1, y1, x2, y2, paint);
                }

                if (mode == 0) {
                    // Comets are drawn as fixed green 5 px disks, whatever colorFor would give.
                    int color = Color.argb(255, 0, 255, 0);

                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setColor(color);
                    canvas.drawCircle(screenX(deepSky.posX), screenY(deepSky.posY), 5, paint);

                    String s = localNames ? deepSky.alternateName : deepSky.localName;

                    drawLabel(canvas, s, screenX(deepSky.posX), screenY(deepSky.posY), 5);
                }
            }
        }

        // Inset panel in the upper right, followed by the date and time
        if (mode == 0) {

            // Inset square with side half the width in the top-right corner: a translucent black
            // fill, then a translucent white outline.
            paint.setColor(Color.argb(128, 0, 0, 0));
            bounds.set(screenWidth / 2, 0, screenWidth, screenWidth / 2);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRect(bounds, paint);
            paint.setColor(Color.argb(128, 255, 255, 255));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(bounds, paint);

            // Angle of the Earth from the Sun at the origin, used to turn the day/night halves of both markers
            // so the lit side faces consistently.
            double alpha = Math.atan2(solarSystem.earth.posY, solarSystem.earth.posX);

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStyle(Paint.Style.STROKE);
            // The final style is STROKE with width 5, used for the orbit line inside the inset.
            paint.setStrokeWidth(5);

            canvas.save();
            bounds.set(screenWidth / 2, 0, screenWidth, screenWidth / 2);
            // Clip keeps the 1800-segment orbit, drawn relative to the Earth, inside the inset.
            canvas.clipRect(bounds);

            paint.setColor(Color.argb(128, 255, 255, 255));
            path.reset();
            solarSystem.earth.rotatePoint(0, startPoint);
            // Earth's orbit is sampled at 0.2° steps and shifted so the Earth sits at the inset
            // centre. It is scaled by the Moon's orbit radius, so only a short piece near the
            // Earth falls inside the clipped square.
            for (int DD = 1; DD < 1800; DD++) {
                double turn = DD * 360 / 1800.0;
                solarSystem.earth.rotatePoint(turn, endPoint);
                float x1 = rightPanelX(startPoint.x - solarSystem.earth.posX);
                float y1 = rightPanelY(startPoint.y - solarSystem.earth.posY);
                float x2 = rightPanelX(endPoint.x - solarSystem.earth.posX);
                float y2 = rightPanelY(endPoint.y - solarSystem.earth.posY);
                if (bounds.contains(x1, y1) || bounds.contains(x2, y2))
                    canvas.drawLine(x1, y1, x2, y2, paint);
                startPoint.copyFrom(endPoint);
            }
            solarSystem.earth.rotatePoint(0, endPoint);
            float x1 = rightPanelX(startPoint.x - solarSystem.earth.posX);
            float y1 = rightPanelY(startPoint.y - solarSystem.earth.posY);
            float x2 = rightPanelX(endPoint.x - solarSystem.earth.posX);
            float y2 = rightPanelY(endPoint.y - solarSystem.earth.posY);
            if (bounds.contains(x1, y1) || bounds.contains(x2, y2))
                canvas.drawLine(x1, y1, x2, y2, paint);

            // Restoring drops the clip so later drawing is not confined to the inset.
            canvas.restore();

            // Stroke width 0 is a hairline for the filled half-disks.
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.save();
            // Canvas rotation is clockwise on screen, so rotating by −alpha degrees turns the +x
            // axis to the on-screen direction pointing from the Sun through the Earth. The gray
            // arc from −90° to 90° therefore faces away from the Sun, and the coloured arc from
            // 90° to 270° faces toward it.
            canvas.rotate((float) -Math.toDegrees(alpha), rightPanelX(0), rightPanelY(0));
            paint.setColor(Color.argb(255, 128, 128, 128));
            bounds.set(rightPanelX(0) - 20, rightPanelY(0) - 20, rightPanelX(0) + 20, rightPanelY(0) + 20);
            canvas.drawArc(bounds, -90, 180, true, paint);
            int color = colorFor(solarSystem.earth.size, solarSystem.earth.magnitude);
            paint.setColor(color);
            bounds.set(rightPanelX(0) - 20, rightPanelY(0) - 20, rightPanelX(0) + 20, rightPanelY(0) + 20);
            canvas.drawArc(bounds, 90, 180, true, paint);
            canvas.restore();

            // The label is drawn after restore, so the text stays upright.
            drawLabel(canvas, localNames ? solarSystem.earth.alternateName : solarSystem.earth.localName, rightPanelX(0), rightPanelY(0), 20);

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.save();
            // Same half-disk scheme for the Moon at 15 px radius. It is placed at the Moon's orbit
            // offset from the Earth and rotated by the Earth's angle about the Moon's own centre.
            canvas.rotate((float) -Math.toDegrees(alpha), rightPanelX(solarSystem.moon.orbitX - solarSystem.earth.posX), rightPanelY(solarSystem.moon.orbitY - solarSystem.earth.posY));
            paint.setColor(Color.argb(255, 128, 128, 128));
            bounds.set(rightPanelX(solarSystem.moon.orbitX - solarSystem.earth.posX) - 15, rightPanelY(solarSystem.moon.orbitY - solarSystem.earth.posY) - 15,
                    rightPanelX(solarSystem.moon.orbitX - solarSystem.earth.posX) + 15, rightPanelY(solarSystem.moon.orbitY - solarSystem.earth.posY) + 15);
            canvas.drawArc(bounds, -90, 180, true, paint);
            color = colorFor(solarSystem.moon.size, solarSystem.moon.magnitude);
            paint.setColor(color);
            bounds.set(rightPanelX(solarSystem.moon.orbitX - solarSystem.earth.posX) - 15, rightPanelY(solarSystem.moon.orbitY - solarSystem.earth.posY) - 15,
                    rightPanelX(solarSystem.moon.orbitX - solarSystem.earth.posX) + 15, rightPanelY(solarSystem.moon.orbitY - solarSystem.earth.posY) + 15);
            canvas.drawArc(bounds, 90, 180, true, paint);
            canvas.restore();
            drawLabel(canvas, localNames ? solarSystem.moon.alternateName : solarSystem.moon.localName, rightPanelX(solarSystem.moon.orbitX - solarSystem.earth.posX), rightPanelY(solarSystem.moon.orbitY - solarSystem.earth.posY), 15);

            paint.setColor(Color.argb(192, 255, 255, 255));

            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.FILL);

            paint.setTextSize(30 * (bigFont ? 1.5f : 1.0f) * density);

            // Full date with short time, formatted in the settings' time zone rather than the
            // device default.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
            DateFormat df2 = DateFormat.getDateInstance(DateFormat.FULL);
            df.setTimeZone(model.getTimeZone());
            String s = df.format(calendar.getTime());

            // Mirrored text is right-aligned with a 10 px margin; the baseline is 40
            // density-scaled pixels from the top in both cases.
            if (mirrored) {
                float textWidth = paint.measureText(s);
                canvas.drawText(s, screenWidth - 10 - textWidth, 40 * density , paint);
            } else
                canvas.drawText(s, 10 , 40 * density , paint);

        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Scale handling comes first. If a pinch was in progress before or after this event, the
        // event is consumed so the same fingers do not also pan through the gesture detector.
        if (mode == 0) {
            boolean b = false;
            if (scaleDetector != null) {
                b = scaleDetector.isInProgress();
                scaleDetector.onTouchEvent(ev);

                if (b || scaleDetector.isInProgress()) return true;
            }

            if (gestureDetector != null) {
                return gestureDetector.onTouchEvent(ev);
            }

            return false;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    private Path path;
    /**
     * Scratch vectors reused for every orbit segment, so onDraw does not allocate per segment.
     */
    AstroMath.Vector3 startPoint, endPoint;

    private AppSettings model;

    private Paint paint;
    private RectF bounds;

    /**
     * init writes this value into the shared settings, so constructing either layer resets the
     * shared zoom to 0.8.
     */
    float zoom = 0.8f;

    /**
     * Local pan values that gestures update and push to the shared settings; the mapping methods
     * read the settings copies.
     */
    private float offsetX = 0;
    private float offsetY = 0;

    private int mode;

    /**
     * Field initializers run after the super constructor, so getContext works here. The mapping
     * uses the full display size, not the view's laid-out size.
     */
    final int screenHeight = this.getContext().getResources().getDisplayMetrics().heightPixels;
    final int screenWidth = this.getContext().getResources().getDisplayMetrics().widthPixels;

    private Catalog solarSystem;

    boolean localNames;
    private boolean bigFont;
    boolean mirrored;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    /**
     * Density scale applied to text sizes and to the date's vertical position.
     */
    float density = Utils.getDpiScale(this.getContext());

}
