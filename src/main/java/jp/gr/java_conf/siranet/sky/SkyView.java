package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.charmingstars.map.R;

import java.util.Date;

/**
 * The main screen's sky chart. Every frame the catalog places each body for the date and place in
 * AppSettings, turns it by the view's direction and projects it onto the canvas; then each kind of
 * drawing is made behind the display switch that the settings screen saves for it.
 * In sensor mode the direction is the device's heading, pitch and roll; in touch mode it is the
 * direction taken over from the sensors (panX, panY, rotationAngle) turned further by the user's
 * drags (dragX, dragY) and two-finger rotation (dragRotation). The zoom is the scale,
 * which MainActivity saves as "scale".
 */
public class SkyView extends View {

    public SkyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        settings = AppSettings.getInstance();
        paint = new Paint();
        path = new Path();
        point = new Catalog.CompassPoint();
        gridPoint = new SkyObject2(0.0, 0.0);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                settings.setScale(settings.getScale() * detector.getScaleFactor());
                invalidate();
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // GestureDetector delivers scrolls only after onDown returned true.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress() || e2.getPointerCount() > 1) {
                    return false;
                }
                // One pixel of drag turns the view by one pixel's angle at the centre, so the sky
                // follows the finger: right and down move it right and down.
                settings.setDragX(settings.getDragX() + distanceX / radius);
                settings.setDragY(settings.getDragY() + distanceY / radius);
                invalidate();
                return true;
            }
        });

        rotationDetector = new RotationGestureDetector(new RotationGestureDetector.RotationListener() {
            @Override
            public boolean onRotate(float deltaAngle, float focusX, float focusY) {
                // The angle grows clockwise on screen, and the sky turns with the fingers.
                settings.setDragRotation(settings.getDragRotation() + deltaAngle);
                invalidate();
                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        settings = AppSettings.getInstance();
        Catalog catalog = settings.getCatalog();

        // A fixed date when the date switch is on, else now.
        Date date = settings.isFixedDateTime() ? settings.getCalendar().getTime() : new Date();
        double magLimit = settings.getMagnitudeLimit();
        iauNames = settings.isUseIauNames();
        mirrored = settings.isRtlLanguage();

        centerX = getWidth() / 2.0;
        centerY = getHeight() / 2.0;
        radius = settings.getScale() * Math.min(centerX, centerY);

        if (settings.isSwipeMove()) {
            touchAngles();
        } else {
            heading = settings.getHeading();
            pitch = settings.getPitch();
            roll = settings.getRoll();
        }

        catalog.render(settings.getLongitude(), settings.getLatitude(), date, magLimit,
                settings.getSinLatitude(), settings.getCosLatitude());
        catalog.rotate(heading, pitch, roll, magLimit);
        catalog.project(centerX, centerY, radius, radius, magLimit);
        // The cardinal points are not handled by the catalog's passes.
        for (SkyObject2 p : catalog.compassPoints) {
            p.rotate(heading, pitch, roll);
            p.project(centerX, centerY, radius, radius);
        }

        canvas.drawColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setTextSize(25 * (settings.isBigFontSize() ? 1.5f : 1.0f) * density);

        // Grids and great circles first, so the bodies are drawn over them.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        if (settings.isShowRaDec()) {
            paint.setColor(Color.argb(128, 64, 128, 255));
            drawEquatorialGrid(canvas, date);
        }
        if (settings.isShowAltitudeAzimuth()) {
            paint.setColor(Color.argb(128, 64, 255, 64));
            drawHorizontalGrid(canvas);
        }
        if (settings.isShowEquator()) {
            paint.setColor(Color.argb(192, 255, 64, 64));
            drawCurve(canvas, catalog.equator, true);
        }
        if (settings.isShowEcliptic()) {
            paint.setColor(Color.argb(192, 255, 255, 64));
            drawCurve(canvas, catalog.circlePoints, true);
        }
        if (settings.isShowGalacticEquator()) {
            paint.setColor(Color.argb(192, 192, 64, 255));
            drawCurve(canvas, catalog.galacticEquator, false);
            // The band's edges: even slots on one side, odd slots on the other.
            paint.setColor(Color.argb(96, 192, 192, 255));
            for (int i = 0; i + 2 < catalog.milkyWayBand.length; i++) {
                drawSegment(canvas, catalog.milkyWayBand[i], catalog.milkyWayBand[i + 2]);
            }
            drawMarker(canvas, catalog.galacticCenter, Color.argb(192, 192, 64, 255), 4);
        }
        if (settings.isShowConstellationLines()) {
            paint.setColor(Color.argb(160, 96, 160, 255));
            for (IntPair line : catalog.constellationLines) {
                drawSegment(canvas, catalog.stars.get(line.first), catalog.stars.get(line.second));
            }
        }

        // Stars, sized by magnitude and coloured by colour index (kept in size).
        paint.setStyle(Paint.Style.FILL);
        for (SkyObject2 star : catalog.stars) {
            if ((star.showLabel || star.magnitude <= magLimit) && inView(star)) {
                paint.setColor(colorFor(star.size));
                float r = starRadius(star.magnitude, magLimit);
                canvas.drawCircle((float) star.screenX, (float) star.screenY, r, paint);
                if (settings.isShowStarNames() && star.showLabel) {
                    paint.setColor(Color.argb(192, 255, 255, 255));
                    drawLabel(canvas, nameOf(star), star, r);
                }
            }
        }
        if (settings.isShowConstellationNames()) {
            paint.setColor(Color.argb(192, 96, 160, 255));
            for (Constellation cons : catalog.constellations) {
                if (inView(cons)) {
                    String s = nameOf(cons);
                    canvas.drawText(s, (float) cons.screenX - paint.measureText(s) / 2, (float) cons.screenY, paint);
                }
            }
        }
        if (settings.isShowMessier()) {
            for (SkyObject2 m : catalog.messierObjects) {
                drawMarker(canvas, m, Color.argb(192, 255, 160, 64), 4);
            }
        }
        if (settings.isShowPoles()) {
            for (SkyObject2 pole : catalog.poles) {
                drawMarker(canvas, pole, Color.argb(192, 255, 255, 255), 3);
            }
        }
        if (settings.isShowCardinalPoints()) {
            paint.setColor(Color.argb(255, 255, 64, 64));
            for (SkyObject2 p : catalog.compassPoints) {
                if (inView(p)) {
                    String s = p.localName;
                    canvas.drawText(s, (float) p.screenX - paint.measureText(s) / 2, (float) p.screenY, paint);
                }
            }
        }
        if (settings.showMeteorShowers) {
            for (SkyObject2 shower : catalog.meteorShowers) {
                drawMarker(canvas, shower, Color.argb(255, 255, 128, 255), 6);
            }
        }
        if (settings.showComets) {
            for (StarRecord comet : catalog.comets) {
                drawMarker(canvas, comet, Color.argb(255, 0, 255, 0), 5);
            }
        }
        if (settings.isShowSatellites()) {
            for (SatelliteOrbit satellite : catalog.satellites) {
                if (!satellite.isDecayed) {
                    // Dimmed while the satellite is in the Earth's shadow.
                    drawMarker(canvas, satellite, satellite.isShadowed ? Color.argb(255, 96, 96, 96)
                            : Color.argb(255, 255, 255, 255), 5);
                }
            }
        }
        for (OrbitalElements planet : catalog.planets) {
            drawMarker(canvas, planet, colorFor(planet.size), 6);
        }
        // The Sun's and the Moon's apparent semi-diameter is about 0.0047 rad, drawn at least 8
        // units across.
        float bodyRadius = (float) Math.max(0.0047 * radius / density, 8);
        drawMarker(canvas, catalog.ecliptic, Color.argb(255, 255, 255, 128), bodyRadius);
        drawMarker(canvas, catalog.moon, Color.argb(255, 224, 224, 224), bodyRadius);
        if (catalog.highlight != null) {
            drawMarker(canvas, catalog.highlight, Color.argb(255, 255, 64, 64), 5);
        }

        if (settings.isShowBelowHorizon()) {
            drawGround(canvas);
        }

        showSelected(canvas, bodyOf(catalog, settings.getSelectedStar()));

        // The compass accuracy switch: while the sensors steer, the magnetometer's accuracy is
        // shown top left in the calibration dialog's words.
        if (settings.isShowMagneticSensorAccuracy() && !settings.isSwipeMove()) {
            int accuracy = settings.magneticSensorAccuracy;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawText(getResources().getString(accuracy >= 0 && accuracy < ACCURACY_TEXTS.length
                    ? ACCURACY_TEXTS[accuracy] : R.string.SENSOR_STATUS_NO_CONTACT),
                    10 * density, 10 * density + paint.getTextSize(), paint);
        }

        setShown(getRootView().findViewById(R.id.crosshair), settings.isShowCrosshair());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The zoom follows a pinch in both modes; drags and turns move the view only in touch
        // mode.
        scaleDetector.onTouchEvent(event);
        if (!settings.isSwipeMove()) {
            return true;
        }
        rotationDetector.onTouchEvent(event);
        // The gesture detector sees every pointer, so that a lifted finger moves the scroll's
        // origin to the fingers left; only one finger scrolls.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Turns the touch-mode direction into the heading, pitch and roll that the catalog's rotation
     * takes. The view is the world (north, west, up) turned about z by panX, y by panY and z by
     * rotationAngle (as MainActivity takes it over from the sensors), then by the gestures about
     * the screen's up (dragX), left (dragY) and forward (dragRotation) axes. The screen's right,
     * up and forward axes are carried back into (east, north, up) and read as the sensors would.
     */
    private void touchAngles() {
        double[] right = toWorld(0, -1, 0);
        double[] up = toWorld(0, 0, 1);
        double[] forward = toWorld(1, 0, 0);
        pitch = Math.asin(Math.max(-1.0, Math.min(1.0, -up[2])));
        if (Math.hypot(up[0], up[1]) > 1e-6) {
            heading = Math.atan2(up[0], up[1]);
            roll = Math.atan2(right[2], forward[2]) - Math.PI;
        } else {
            // Upright with the screen's up at the zenith or nadir: heading and roll turn about the
            // same axis, so all of the turn goes to the heading.
            heading = Math.atan2(-right[1], right[0]);
            roll = 0.0;
        }
    }

    private double[] toWorld(double x, double y, double z) {
        AstroMath.Vector3 v = new AstroMath.Vector3(x, y, z);
        v.rotateX(-settings.getDragRotation());
        v.rotateY(-settings.getDragY());
        v.rotateZ(-settings.getDragX());
        v.rotateZ(-settings.getRotationAngle());
        v.rotateY(-settings.getPanY());
        v.rotateZ(-settings.getPanX());
        return new double[] {-v.y, v.x, v.z};
    }

    /**
     * Marks the selected object with a ring when it is in view; otherwise shows the one arrow that
     * points the way to turn toward it.
     */
    private void showSelected(Canvas canvas, SkyObject2 body) {
        int arrow = 0;
        if (body != null) {
            if (inView(body)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3 * density);
                paint.setColor(Color.argb(255, 255, 64, 64));
                canvas.drawCircle((float) body.screenX, (float) body.screenY, 20 * density, paint);
                paint.setStyle(Paint.Style.FILL);
            } else {
                // The direction on the unprojected screen plane, y up; for a body behind the
                // viewer too it shows the shorter way round.
                point.setAzimuth(body.azimuth);
                point.setAltitude(body.altitude);
                point.rotate(heading, pitch, roll);
                if (Math.abs(point.screenX) >= Math.abs(point.screenY)) {
                    arrow = point.screenX >= 0 ? R.id.arrow_right : R.id.arrow_left;
                } else {
                    arrow = point.screenY >= 0 ? R.id.arrow_up : R.id.arrow_down;
                }
            }
        }
        View root = getRootView();
        int[] arrows = {R.id.arrow_left, R.id.arrow_right, R.id.arrow_up, R.id.arrow_down};
        for (int id : arrows) {
            setShown(root.findViewById(id), id == arrow);
        }
    }

    private void setShown(View v, boolean shown) {
        int visibility = shown ? View.VISIBLE : View.INVISIBLE;
        // Only a change is set, so drawing does not ask for another layout every frame.
        if (v.getVisibility() != visibility) {
            v.setVisibility(visibility);
        }
    }

    /**
     * The body that a search item names, by the categories of MainActivity.buildSearchItems.
     */
    private SkyObject2 bodyOf(Catalog catalog, SearchItem item) {
        if (item == null) {
            return null;
        }
        switch (item.category) {
            case 1:
                return catalog.stars.get(item.index);
            case 2:
                return catalog.messierObjects[item.index];
            case 3:
                return catalog.planets[item.index];
            case 4:
                return catalog.ecliptic;
            case 5:
                return catalog.moon;
            case 6:
                return catalog.constellations.get(item.index);
            case 7:
                return catalog.poles[item.index];
            case 8:
                return catalog.galacticCenter;
            case 9:
                return catalog.highlight;
            case 10:
                return catalog.comets.get(item.index);
            case 11:
                return catalog.asteroids.get(item.index);
            case 12:
                // Counted over the satellites that have not decayed.
                int i = 0;
                for (SatelliteOrbit satellite : catalog.satellites) {
                    if (!satellite.isDecayed) {
                        if (i == item.index) {
                            return satellite;
                        }
                        i++;
                    }
                }
                return null;
            default:
                return null;
        }
    }

    private boolean inView(SkyObject2 body) {
        return body.visible && !body.outOfView;
    }

    private String nameOf(SkyObject2 body) {
        return iauNames ? body.alternateName : body.localName;
    }

    private void drawMarker(Canvas canvas, SkyObject2 body, int color, float size) {
        if (!inView(body)) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle((float) body.screenX, (float) body.screenY, size * density, paint);
        drawLabel(canvas, nameOf(body), body, size * density);
    }

    /**
     * Text is vertically centred on the marker; with a right-to-left language it goes to the left
     * of the marker.
     */
    private void drawLabel(Canvas canvas, String s, SkyObject2 body, float offset) {
        if (s == null || s.isEmpty()) {
            return;
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float y = (float) body.screenY - (metrics.ascent + metrics.descent) / 2;
        if (mirrored) {
            canvas.drawText(s, (float) body.screenX - paint.measureText(s) - (offset + 3), y, paint);
        } else {
            canvas.drawText(s, (float) body.screenX + offset + 3, y, paint);
        }
    }

    private void drawSegment(Canvas canvas, SkyObject2 a, SkyObject2 b) {
        // Both ends in front of the viewer, and at least one on the screen.
        if (a.visible && b.visible && (!a.outOfView || !b.outOfView)) {
            canvas.drawLine((float) a.screenX, (float) a.screenY, (float) b.screenX, (float) b.screenY, paint);
        }
    }

    private void drawCurve(Canvas canvas, SkyObject2[] points, boolean closed) {
        for (int i = 0; i + 1 < points.length; i++) {
            drawSegment(canvas, points[i], points[i + 1]);
        }
        if (closed) {
            drawSegment(canvas, points[points.length - 1], points[0]);
        }
    }

    /**
     * Projects the scratch point from the given azimuth and altitude and returns its pixel
     * position, or null when it is behind the viewer.
     */
    private float[] horizontal(double azimuth, double altitude) {
        point.setAzimuth(azimuth);
        point.setAltitude(altitude);
        point.rotate(heading, pitch, roll);
        point.project(centerX, centerY, radius, radius);
        return point.visible ? new float[] {(float) point.screenX, (float) point.screenY} : null;
    }

    private void drawPolyline(Canvas canvas, float[][] pts) {
        for (int i = 0; i + 1 < pts.length; i++) {
            if (pts[i] != null && pts[i + 1] != null) {
                canvas.drawLine(pts[i][0], pts[i][1], pts[i + 1][0], pts[i + 1][1], paint);
            }
        }
    }

    /**
     * Altitude circles every 15 degrees (the horizon among them) and azimuth lines every 30.
     */
    private void drawHorizontalGrid(Canvas canvas) {
        for (int alt = -75; alt <= 75; alt += 15) {
            float[][] pts = new float[73][];
            for (int i = 0; i <= 72; i++) {
                pts[i] = horizontal(Math.toRadians(5 * i), Math.toRadians(alt));
            }
            drawPolyline(canvas, pts);
        }
        for (int az = 0; az < 360; az += 30) {
            float[][] pts = new float[37][];
            for (int i = 0; i <= 36; i++) {
                pts[i] = horizontal(Math.toRadians(az), Math.toRadians(5 * i - 90));
            }
            drawPolyline(canvas, pts);
        }
    }

    private float[] equatorial(double ra, double dec, Date date) {
        gridPoint.longitude = ra;
        gridPoint.latitude = dec;
        gridPoint.computeHorizontal(settings.getLongitude(), settings.getLatitude(), date,
                settings.getSinLatitude(), settings.getCosLatitude());
        return horizontal(gridPoint.azimuth, gridPoint.altitude);
    }

    /**
     * Declination circles every 15 degrees and hour circles every 2 hours.
     */
    private void drawEquatorialGrid(Canvas canvas, Date date) {
        for (int dec = -75; dec <= 75; dec += 15) {
            float[][] pts = new float[73][];
            for (int i = 0; i <= 72; i++) {
                pts[i] = equatorial(Math.toRadians(5 * i), Math.toRadians(dec), date);
            }
            drawPolyline(canvas, pts);
        }
        for (int ra = 0; ra < 360; ra += 30) {
            float[][] pts = new float[37][];
            for (int i = 0; i <= 36; i++) {
                pts[i] = equatorial(Math.toRadians(ra), Math.toRadians(5 * i - 90), date);
            }
            drawPolyline(canvas, pts);
        }
    }

    /**
     * Shades the ground. The half of the sky in front of the viewer fills the disc of the
     * projection radius; the horizon, a great circle, crosses it as half an ellipse whose ends lie
     * on the rim. The ground is the part of the disc between that half-ellipse and the half of the
     * rim away from the zenith.
     */
    private void drawGround(Canvas canvas) {
        point.setAzimuth(0.0);
        point.setAltitude(Math.PI / 2);
        point.rotate(heading, pitch, roll);
        double zx = point.screenX, zy = point.screenY;
        double zd = Math.sqrt(Math.max(0.0, 1.0 - zx * zx - zy * zy)) * (point.visible ? 1 : -1);
        double n = Math.hypot(zx, zy);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(160, 48, 40, 24));
        if (n < 1e-9) {
            // Facing the zenith no ground is in sight; facing the nadir it fills the disc.
            if (zd < 0) {
                canvas.drawCircle((float) centerX, (float) centerY, (float) radius, paint);
            }
            return;
        }
        // u points to the zenith on the screen, e along the horizon; the horizon's near half runs
        // from e through -zd u to -e.
        double ux = zx / n, uy = zy / n, ex = -uy, ey = ux;
        path.reset();
        path.moveTo(pixelX(ex), pixelY(ey));
        for (int i = 1; i <= 36; i++) {
            double t = Math.PI * i / 36;
            path.lineTo(pixelX(Math.cos(t) * ex - Math.sin(t) * zd * ux), pixelY(Math.cos(t) * ey - Math.sin(t) * zd * uy));
        }
        Path horizon = new Path(path);
        // Back along the rim through -u.
        for (int i = 1; i <= 36; i++) {
            double s = Math.PI * i / 36;
            path.lineTo(pixelX(-Math.cos(s) * ex - Math.sin(s) * ux), pixelY(-Math.cos(s) * ey - Math.sin(s) * uy));
        }
        path.close();
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(255, 128, 96, 48));
        canvas.drawPath(horizon, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private float pixelX(double x) {
        return (float) (centerX + x * radius);
    }

    private float pixelY(double y) {
        return (float) (centerY - y * radius);
    }

    /**
     * Brighter stars are larger: one magnitude brighter than the limit adds 1.2 dp of radius.
     */
    private float starRadius(double magnitude, double magLimit) {
        return (float) Math.max(1.0, (magLimit + 1.0 - magnitude) * 1.2 * density);
    }

    /**
     * Colour bands by colour index, bluest below -0.3 and reddest from 1.15 up.
     */
    private int colorFor(double ci) {
        if (ci < -0.3) {
            return Color.argb(255, 128, 128, 255);
        } else if (ci < -0.1) {
            return Color.argb(255, 192, 192, 255);
        } else if (ci < 0.25) {
            return Color.argb(255, 255, 255, 255);
        } else if (ci < 0.52) {
            return Color.argb(255, 255, 255, 192);
        } else if (ci < 0.75) {
            return Color.argb(255, 255, 255, 128);
        } else if (ci < 1.15) {
            return Color.argb(255, 255, 192, 128);
        }
        return Color.argb(255, 255, 128, 128);
    }

    private AppSettings settings;
    private Paint paint;
    private Path path;
    /** Scratch point for grids, the ground and the arrows, given in azimuth and altitude. */
    private Catalog.CompassPoint point;
    /** Scratch point for the right ascension and declination grid. */
    private SkyObject2 gridPoint;

    private double heading, pitch, roll;
    private double centerX, centerY, radius = 1.0;
    private boolean iauNames;
    private boolean mirrored;

    /** Indexed by SensorManager's accuracy, SENSOR_STATUS_UNRELIABLE (0) to ACCURACY_HIGH (3). */
    private static final int[] ACCURACY_TEXTS = {R.string.SENSOR_STATUS_UNRELIABLE,
            R.string.SENSOR_STATUS_ACCURACY_LOW, R.string.SENSOR_STATUS_ACCURACY_MEDIUM,
            R.string.SENSOR_STATUS_ACCURACY_HIGH};
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private RotationGestureDetector rotationDetector;

    float density = Utils.getDpiScale(this.getContext());
}
