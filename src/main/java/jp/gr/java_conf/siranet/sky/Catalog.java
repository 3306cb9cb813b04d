/*
 * Builds and updates the sky model for a star map. The constructor loads stars, constellation
 * lines, constellation names and Messier objects from tab-separated UTF-8 assets. It also creates
 * Earth, the planets, comets and meteor showers that depend on the date, and reference curves such
 * as a circle, an equator and a galactic band. render computes positions for one observer, date,
 * pressure and temperature, rotate applies a view rotation, and project maps objects onto the
 * canvas, with all three using the same star filter and settings flags. applyLocale looks up
 * display names again for another locale.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;

import com.charmingstars.map.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class Catalog {
    /**
     * Shared settings singleton. Its showComets and showMeteorShowers flags are read on every call, so
     * changing them affects the next updateDate, render, rotate, project or applyLocale without
     * rebuilding the catalog.
     */
    protected AppSettings settings = AppSettings.getInstance();
    /**
     * Copy-on-write list: each loop below iterates over a snapshot, so an add from another thread
     * during a pass cannot throw ConcurrentModificationException. The cost is a copy of the
     * backing array on every add.
     */
    List<SkyObject2> stars = new CopyOnWriteArrayList<>();
    /**
     * Holds one IntPair per row of the constellation-line asset, built from the first two
     * tab-separated columns. Nothing in this class reads the values back.
     */
    ArrayList<IntPair> constellationLines = new ArrayList<>();
    ArrayList<Constellation> constellations = new ArrayList<>();
    /**
     * Filled only when the current date falls inside the comet window, and in the test constructor
     * also with settings.comets. The loops below touch it only while showComets is set.
     */
    List<StarRecord> comets = new ArrayList<>();
    /**
     * Holds only the showers whose date window contains the time the catalog was built. The list
     * is never refreshed, so a catalog built before a window opens never gains that shower.
     */
    List<SkyObject2> meteorShowers = new ArrayList<>();
    /**
     * Starts empty, and nothing in this class adds to it. Entries flagged isDecayed are hidden
     * instead of being rotated or projected.
     */
    List<SatelliteOrbit> satellites = new ArrayList<>();
    /** Minor planets, search category 11. Nothing fills it yet, so it stays empty. */
    List<SkyObject> asteroids = new ArrayList<>();
    MoonPosition moon;
    MoonPosition sun;
    MoonPosition auxiliaryBody;
    UnnamedStar earth;
    /**
     * The order is fixed because applyLocale renames entries 0 to 6 by index. Inserting or
     * reordering planets would give them the wrong labels.
     */
    OrbitalElements[] planets;
    SunBody ecliptic;
    CompassPoint zenithMarker;
    CompassPoint horizonMarker;
    /**
     * Holds 64 points evenly spaced on a unit circle, built once. Every render refreshes them with
     * updatePosition.
     */
    SkyObject[] circlePoints;
    SkyObject2[] equator;
    SkyObject2[] galacticEquator;
    SkyObject2[] milkyWayBand;
    SkyObject2 galacticCenter;
    CompassPoint[] compassPoints;
    /**
     * Index 0 is the north pole object and index 1 the south one, the order that applyLocale
     * relies on.
     */
    SkyObject2[] poles;
    /**
     * A fixed array of 206 slots, filled in file order by the Messier loader below.
     */
    SkyObject2[] messierObjects;
    /**
     * Optional extra object. Null means there is none, and every pass checks for null before using
     * it.
     */
    SkyObject2 highlight;

    /**
     * Marker given in horizontal coordinates: azimuth and altitude are stored directly rather than
     * derived from catalog coordinates, and the label goes in localName.
     */
    public static class CompassPoint extends SkyObject2 {

        CompassPoint(double az, double alt, String name) {
            azimuth = az;
            altitude = alt;
            localName = name;
        }

        /**
         * Stores the value as given. The compass entries below pass radians, for example
         * Math.toRadians(90) for east.
         */
        public void setAzimuth(double z) {
            this.azimuth = z;
        }

        public void setAltitude(double alt) {
            this.altitude = alt;
        }

        /**
         * No-argument form used for the zenith and horizon markers. It starts at azimuth 0 and
         * altitude 0 with no name.
         */
        CompassPoint() {
            azimuth = 0d;
            altitude = 0d;
        }
    }

    /**
     * Loads each data set in turn. Each asset read sits in its own try, so a missing file or a bad
     * row leaves only that collection partial or empty while construction goes on. Names come from
     * a string resource named after the row key and another prefixed with IAU_, and an empty
     * string is used when getIdentifier returns 0. The constructor ends by starting the background
     * load service.
     */
    Catalog(Context c) {
        int id;

        //Read star data
        try {
            // Each row holds a key, four numbers and an integer. A row with fewer than six
            // tab-separated fields, or a number that does not parse, throws and ends the loop; the
            // rows before it are kept.
            AssetManager assetManager = c.getResources().getAssets();
            InputStream in = assetManager.open("LineStar.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            String[] data;

            try {
                while ((line = br.readLine()) != null) {
                    data = line.split("\t");

                    // getIdentifier returns 0 when no resource has that name. The ternaries below
                    // then use an empty label instead of calling getString, which would throw
                    // Resources.NotFoundException.
                    id = c.getResources().getIdentifier(data[0], "string", c.getPackageName());
                    int iauId = c.getResources().getIdentifier("IAU_" + data[0], "string", c.getPackageName());

                    stars.add(new SkyObject2(data[0], Double.valueOf(data[1]), Double.valueOf(data[2]),
                            Double.valueOf(data[3]), Double.valueOf(data[4]),
                            id == 0 ? "" : c.getResources().getString(id),
                            iauId == 0 ? "" : c.getResources().getString(iauId),
                            Integer.parseInt(data[5])));
                }
            } finally {
                // Closing in finally releases the asset stream even when a row fails to parse. The
                // outer catch then only prints the stack trace.
                br.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Read constellation data
        try {
            InputStream in;
            AssetManager assetManager = c.getResources().getAssets();
            // A country code of JP selects a separate lines asset. Any other locale, including one
            // with an empty country, reads the default file.
            if ("JP".equals(Utils.getLocale(c).getCountry())) {
                in = assetManager.open("ConstellationLine_jp.txt");        //Constellation lines
            } else {
                in = assetManager.open("ConstellationLine.txt");        //Constellation lines
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            String[] data;

            try {
                while ((line = br.readLine()) != null) {
                    data = line.split("\t");
                    // Only the first two columns are parsed; extra columns are ignored, and a row
                    // with fewer than two columns throws.
                    constellationLines.add(new IntPair(Integer.parseInt(data[0]), Integer.parseInt(data[1])));
                }
            } finally {
                br.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            AssetManager assetManager = c.getResources().getAssets();
            // Each row holds a key and two numbers. The two names are looked up the same way as
            // for stars.
            InputStream in = assetManager.open("ConstellationName.txt");     //Constellation names and positions
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            String[] data;

            try {
                while ((line = br.readLine()) != null) {
                    data = line.split("\t");
                    id = c.getResources().getIdentifier(data[0], "string", c.getPackageName());
                    int iauId = c.getResources().getIdentifier("IAU_" + data[0], "string", c.getPackageName());
                    constellations.add(new Constellation(data[0], Double.valueOf(data[1]), Double.valueOf(data[2]),
                            id == 0 ? "" : c.getResources().getString(id),
                            iauId == 0 ? "" : c.getResources().getString(iauId)));
                }
            } finally {
                br.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Three separate MoonPosition instances. render updates moon first and then derives sun
        // and auxiliaryBody from moon and ecliptic.
        moon = new MoonPosition(c);
        sun = new MoonPosition(c);
        auxiliaryBody = new MoonPosition(c);
        // Earth is propagated before any object that takes it as a reference, both in updateDate
        // and in render.
        earth = new UnnamedStar(1.0000, 0.0167, 0.0020, 102.999, 174.828,
                274.311, 2458400.5, 0.0, 0,
                c.getResources().getString(R.string.Earth),
                c.getResources().getString(R.string.IAU_Earth));

        //Planet data
        planets = new OrbitalElements[] {
                new OrbitalElements(0.3871, 0.2056, 7.004, 77.484, 48.307, 149.794, 2458400.5, -2.4, 0,
                        c.getResources().getString(R.string.Mercury),
                        c.getResources().getString(R.string.IAU_Mercury)),
                new OrbitalElements(0.7233, 0.0068, 3.395, 131.565, 76.628, 233.820, 2458400.5, -4.7, 0.3,
                        c.getResources().getString(R.string.Venus),
                        c.getResources().getString(R.string.IAU_Venus)),
                new OrbitalElements(1.5237, 0.0934, 1.848, 336.143, 49.503, 11.797, 2458400.5, -3.0, 1.5,
                        c.getResources().getString(R.string.Mars),
                        c.getResources().getString(R.string.IAU_Mars)),
                new OrbitalElements(5.2026, 0.0485, 1.303, 14.372, 100.499, 229.611, 2458400.5, -2.9, 1.0,
                        c.getResources().getString(R.string.Jupiter),
                        c.getResources().getString(R.string.IAU_Jupiter)),
                new OrbitalElements(9.5549, 0.0554, 2.489, 93.163, 113.617, 186.297, 2458400.5, -0.4, 1.0,
                        c.getResources().getString(R.string.Saturn),
                        c.getResources().getString(R.string.IAU_Saturn)),
                new OrbitalElements(19.2184, 0.0463, 0.773, 173.022, 74.021, 221.454, 2458400.5, 6.0, -0.5,
                        c.getResources().getString(R.string.Uranus),
                        c.getResources().getString(R.string.IAU_Uranus)),
                new OrbitalElements(30.1104, 0.0090, 1.770, 48.126, 131.781, 297.230, 2458400.5, 8.0, -0.2,
                        c.getResources().getString(R.string.Neptune),
                        c.getResources().getString(R.string.IAU_Neptune)),
                new OrbitalElements(39.8614449, 0.2528315, 17.09673, 225.63697, 110.29661, 42.94982,
                        2459000.5, 15.1, .82,
                        c.getResources().getString(R.string.Pluto),
                        c.getResources().getString(R.string.IAU_Pluto))
        };

        // Calendar months are zero-based, so 6 and 11 are one below the usual month numbers.
        // set(year, month, day) leaves the hour, minute and second fields alone, so start keeps
        // the current time of day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(2020, 6, 20);
        Date start = calendar.getTime();
        calendar.set(2020, 11, 31, 23, 59, 59);
        Date end = calendar.getTime();

        // The comet is added only if construction happens inside the window. The check is never
        // repeated, so the list stays as built for the life of the catalog.
        if(Utils.isTimeInRange(new Date(), start, end)) {
            comets.add(new StarRecord("Neowise", 357.77946, 0.99918, 128.93751, 98.28638000000001, 61.0097, 359.98912, 2458959.5, 1.0, 0.0,
                    c.getResources().getString(R.string.Neowise),
                    c.getResources().getString(R.string.IAU_Neowise)));
        }

        //Sun
        ecliptic = new SunBody(c);

        //Horizon, Equator, Galactic Equator, Poles
        zenithMarker = new CompassPoint();
        // Neither marker is given a position here or in render. Both stay at azimuth 0 and
        // altitude 0 until set from outside, though rotate and project still process them.
        horizonMarker = new CompassPoint();
        // Points are spaced at steps of 2π/64. For example, i = 16 gives the angle π/2, so the
        // arguments are cos ≈ 0, sin = 1 and 0.
        circlePoints = new SkyObject[64];
        for (int i = 0; i < circlePoints.length; i++) {
            circlePoints[i] = new SkyObject(Math.cos(Math.PI * 2 / circlePoints.length * i), Math.sin(Math.PI * 2 / circlePoints.length * i), 0.0);
        }

        // The first argument steps by 2π/64 and the second is always 0. For example, i = 32 gives
        // π and 0.
        equator = new SkyObject2[64];
        for (int i = 0; i < equator.length; i++) {
            equator[i] = new SkyObject2(Math.PI * 2 / equator.length * i, 0.0);
        }

        //Galactic pole and center orientation
        final double E = 27.12833611;   final double a0 = 192.8595083; final double d0 = -0.5747698365;
        // E and a0 are in degrees and go through Math.toRadians. d0 is added directly to angles
        // that are already in radians.
        double x, y, z, ra, decl;
        // Holds 51 points stepping 6 degrees from 30 at i = 0 to 330 at i = 50. The curve spans
        // 300 degrees and does not close on itself.
        galacticEquator = new SkyObject2[51];
        for (int i = 0; i <= 50; i++) {
            //Y-Z plane
            x = 0.0;
            // The point lies on a unit circle in the y-z plane. d0 shifts every angle by the same
            // amount before the two rotations.
            y = Math.cos((30 + 6 * i) / 180.0 * Math.PI + d0);
            z = Math.sin((30 + 6 * i) / 180.0 * Math.PI + d0);

            //Rotate around Y axis
            AstroMath.Vector3 v1 = new AstroMath.Vector3(x, y, z);
            // The Y rotation must come before the Z rotation. Rotations do not commute, so
            // swapping them gives different coordinates.
            v1.rotateY(Math.toRadians(E));
            //Rotate around Z axis
            v1.rotateZ(Math.toRadians(a0));

            // atan2 against the length in the x-y plane gives a declination in [-π/2, π/2] without
            // dividing, so it still works when x and y are both 0.
            decl = Math.atan2(v1.z, Math.sqrt(Math.pow(v1.x, 2.0) + Math.pow(v1.y, 2.0)));

            // At exactly π/2 the x and y parts are zero and the angle around the axis has no
            // meaning, so 0 is used there.
            if (decl == Math.PI / 2) {
                ra = 0.0;
            } else {
                // atan2 returns a value in (-π, π]. The loop that follows adds 2π to move negative
                // results into [0, 2π); for example, -π/2 becomes 3π/2.
                ra = Math.atan2(v1.y, v1.x);
            }
            while (ra < 0.0) ra += Math.PI * 2;
            galacticEquator[i] = new SkyObject2(ra, decl);
        }

        // Holds 26 slots. Index 2i is the point offset toward +x and 2i+1 its mirror at -x, for i
        // from 0 to 12. The position along the band is (5i - 30) degrees plus d0, from -30 at i =
        // 0 to +30 at i = 12. The offset grows as sin(i degrees) for i = 0 to 4, stays fixed for 5
        // and 6, and shrinks as sin((12 - i) degrees) for 7 to 12, so at i = 0 and i = 12 each
        // pair of points coincides.
        milkyWayBand = new SkyObject2[26];
        for (int i = 0; i < 5; i++) {
            //Positive
            x = Math.sin(Math.PI * i / 180.0);
            //Toward galactic center
            y = Math.cos(Math.PI * (5 * i - 30) / 180.0 + d0);
            // With a non-zero x the vector is longer than 1. Both atan2 calls use ratios of
            // components, so the unnormalised length does not change the angles.
            z = Math.sin(Math.PI * (5 * i - 30) / 180.0 + d0);

            //Rotate around Y axis
            AstroMath.Vector3 v = new AstroMath.Vector3(x, y, z);
            // Uses the same Y-then-Z order as the galactic equator points, so both sets of points
            // end up in one frame.
            v.rotateY(Math.toRadians(E));
            //Rotate around Z axis
            v.rotateZ(Math.toRadians(a0));

            decl = Math.atan2(v.z, Math.sqrt(Math.pow(v.x, 2.0) + Math.pow(v.y, 2.0)));

            if (decl == Math.PI / 2) {
                ra = 0.0;
            } else {
                ra = Math.atan2(v.y, v.x);
            }
            while (ra < 0.0) ra += Math.PI * 2;
            // The +x side goes in even slots: i = 0 to 4 fill slots 0, 2, 4, 6 and 8.
            milkyWayBand[2 * i] = new SkyObject2(ra, decl);

            //Negative
            x = -Math.sin(Math.PI * i / 180.0);
            //Toward galactic center
            y = Math.cos(Math.PI * (5 * i - 30) / 180.0 + d0);
            // The -x point shares the same y and z, so before rotation the pair sits symmetrically
            // about the x = 0 centre line.
            z = Math.sin(Math.PI * (5 * i - 30) / 180.0 + d0);

            //Rotate around Y axis
            AstroMath.Vector3 vn = new AstroMath.Vector3(x, y, z);
            vn.rotateY(Math.toRadians(E));
            //Rotate around Z axis
            vn.rotateZ(Math.toRadians(a0));

            decl = Math.atan2(vn.z, Math.sqrt(Math.pow(vn.x, 2.0) + Math.pow(vn.y, 2.0)));

            if (decl == Math.PI / 2) {
                ra = 0.0;
            } else {
                ra = Math.atan2(vn.y, vn.x);
            }
            while (ra < 0.0) ra += Math.PI * 2;
            // The -x side goes in odd slots: i = 0 to 4 fill slots 1, 3, 5, 7 and 9.
            milkyWayBand[2 * i + 1] = new SkyObject2(ra, decl);
        }

        //5 and 6
        for (int i = 5; i < 7; i++) {
            //Positive
            x = Math.sin(0.08726646259971647);
            //Toward galactic center
            y = Math.cos(Math.PI * (5 * i - 30) / 180.0 + d0);
            // The fixed offset above equals Math.PI * 5 / 180, which is the value the next loop's
            // formula gives at i = 7. The offset therefore stays flat from i = 5 through i = 7
            // instead of continuing to grow.
            z = Math.sin(Math.PI * (5 * i - 30) / 180.0 + d0);

            //Rotate around Y axis
            AstroMath.Vector3 v = new AstroMath.Vector3(x, y, z);
            v.rotateY(Math.toRadians(E));
            //Rotate around Z axis
            v.rotateZ(Math.toRadians(a0));

            decl = Math.atan2(v.z, Math.sqrt(Math.pow(v.x, 2.0) + Math.pow(v.y, 2.0)));

            if (decl == Math.PI / 2) {
                ra = 0.0;
            } else {
                ra = Math.atan2(v.y, v.x);
            }
            while (ra < 0.0) ra += Math.PI * 2;
            // i = 5 and 6 fill slots 10 and 12 on the +x side.
            milkyWayBand[2 * i] = new SkyObject2(ra, decl);

            //Negative
            x = -Math.sin(0.08726646259971647);
            //Toward galactic center
            y = Math.cos(Math.PI * (5 * i - 30) / 180.0 + d0);
            z = Math.sin(Math.PI * (5 * i - 30) / 180.0 + d0);

            //Rotate around Y axis
            AstroMath.Vector3 vn = new AstroMath.Vector3(x, y, z);
            vn.rotateY(Math.toRadians(E));
            //Rotate around Z axis
            vn.rotateZ(Math.toRadians(a0));

            decl = Math.atan2(vn.z, Math.sqrt(Math.pow(vn.x, 2.0) + Math.pow(vn.y, 2.0)));

            if (decl == Math.PI / 2) {
                ra = 0.0;
            } else {
                ra = Math.atan2(vn.y, vn.x);
            }
            while (ra < 0.0) ra += Math.PI * 2;
            // i = 5 and 6 fill slots 11 and 13 on the -x side.
            milkyWayBand[2 * i + 1] = new SkyObject2(ra, decl);
        }

        //7 to 12
        for (int i = 7; i <= 12; i++) {
            //Positive
            x = Math.sin(Math.PI * (12 - i ) / 180.0);
            //Toward galactic center
            y = Math.cos(Math.PI * (5 * i - 30) / 180.0 + d0);
            // For i = 7 to 12 the offset is sin((12 - i) degrees), which runs from 5 degrees at i
            // = 7 down to 0 at i = 12.
            z = Math.sin(Math.PI * (5 * i - 30) / 180.0 + d0);

            //Rotate around Y axis
            AstroMath.Vector3 v = new AstroMath.Vector3(x, y, z);
            v.rotateY(Math.toRadians(E));
            //Rotate around Z axis
            v.rotateZ(Math.toRadians(a0));

            decl = Math.atan2(v.z, Math.sqrt(Math.pow(v.x, 2.0) + Math.pow(v.y, 2.0)));

            if (decl == Math.PI / 2) {
                ra = 0.0;
            } else {
                ra = Math.atan2(v.y, v.x);
            }
            while (ra < 0.0) ra += Math.PI * 2;
            // i = 12 writes slot 24, the last even slot.
            milkyWayBand[2 * i] = new SkyObject2(ra, decl);

            //Negative
            x = -Math.sin(Math.PI * (12 - i ) / 180.0);
            //Toward galactic center
            y = Math.cos(Math.PI * (5 * i - 30) / 180.0 + d0);
            z = Math.sin(Math.PI * (5 * i - 30) / 180.0 + d0);

            //Rotate around Y axis
            AstroMath.Vector3 vn = new AstroMath.Vector3(x, y, z);
            vn.rotateY(Math.toRadians(E));
            //Rotate around Z axis
            vn.rotateZ(Math.toRadians(a0));

            decl = Math.atan2(vn.z, Math.sqrt(Math.pow(vn.x, 2.0) + Math.pow(vn.y, 2.0)));

            if (decl == Math.PI / 2) {
                ra = 0.0;
            } else {
                ra = Math.atan2(vn.y, vn.x);
            }
            while (ra < 0.0) ra += Math.PI * 2;
            // i = 12 writes slot 25, the last of the 26 slots, so every slot of milkyWayBand has
            // been filled.
            milkyWayBand[2 * i + 1] = new SkyObject2(ra, decl);
        }

        // A fixed equatorial position in radians. Like the poles, it takes -999 in the same
        // argument slot, 0 for the integer arguments and an empty IAU name.
        galacticCenter = new SkyObject2("GALACTIC_CENTER", 4.649646139, -0.5050315267, -999, 0,
                c.getResources().getString(R.string.GALACTIC_CENTER), "", 0);
        // Azimuths run from north at 0 through east at 90, south at 180 and west at 270 degrees,
        // all at altitude 0. These points are not passed to render, rotate or project in this
        // class; applyLocale only renames them.
        compassPoints = new CompassPoint[] {
                new CompassPoint(0.0, 0.0, c.getResources().getString(R.string.north)),
                new CompassPoint(Math.toRadians(90), 0.0, c.getResources().getString(R.string.east)),
                new CompassPoint(Math.toRadians(180), 0.0, c.getResources().getString(R.string.south)),
                new CompassPoint(Math.toRadians(270), 0.0, c.getResources().getString(R.string.west))
        };
        // Both poles use right ascension 0, at declination +π/2 for index 0 and -π/2 for index 1.
        poles = new SkyObject2[2];
        poles[0] = new SkyObject2("POLE_N", 0.0, Math.PI / 2, -999, 0,
                c.getResources().getString(R.string.POLE_N), "", 0);
        poles[1] = new SkyObject2("POLE_S", 0.0, -Math.PI / 2, -999, 0,
                c.getResources().getString(R.string.POLE_S), "", 0);

        //Read Messier object data
        messierObjects = new SkyObject2[206];
        // Each row fills the next slot. A file with more than 206 rows throws
        // ArrayIndexOutOfBoundsException, which the catch below swallows while keeping the first
        // 206. The asset is expected to fill every slot, because render, rotate, project and
        // applyLocale dereference each one.
        try {
            AssetManager assetManager = c.getResources().getAssets();
            InputStream in = assetManager.open("Messier.txt");    //Messier data
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            String[] data;
            int objectNum = 0;

            try {
                while ((line = br.readLine()) != null) {
                    data = line.split("\t");

                    id = c.getResources().getIdentifier(data[0], "string", c.getPackageName());
                    int iauId = c.getResources().getIdentifier("IAU_" + data[0], "string", c.getPackageName());

                    // The fourth column is reduced by 999 before it is stored. The integer
                    // argument after it and the last argument are always 0 for these objects.
                    messierObjects[objectNum] = new SkyObject2(data[0], Double.valueOf(data[1]), Double.valueOf(data[2]),
                            Double.valueOf(data[3]) - 999, 0,
                            id == 0 ? "" : c.getResources().getString(id),
                            iauId == 0 ? "" : c.getResources().getString(iauId), 0);
                    objectNum++;
                }
            } finally {
                br.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Meteor shower animation
        calendar = Calendar.getInstance();
        // Shower windows use only the current year, so both ends of each window are built in that
        // same year.
        int year = calendar.get(Calendar.YEAR);
        calendar.set(year, 11, 28);
        start = calendar.getTime();
        calendar.set(year, 0, 12, 23, 59, 59);
        end = calendar.getTime();
        // A shower is added only if the construction time lies inside its window. start and end
        // come from repeated set calls on one calendar, and each call overwrites only the fields
        // it passes.
        if (Utils.isTimeInRange(new Date(), start, end))
            meteorShowers.add(new SkyObject2("Quadrantids", 4.01425728, 0.855211333,
                    0.0, 0,
                    c.getResources().getString(R.string.Quadrantids),
                    c.getResources().getString(R.string.IAU_Quadrantids), 0));

        calendar.set(year, 3, 14);
        start = calendar.getTime();
        calendar.set(year, 3, 30, 23, 59, 59);
        end = calendar.getTime();
        if (Utils.isTimeInRange(new Date(), start, end))
            meteorShowers.add(new SkyObject2("Lyrids", 4.729842273, 0.593411946,
                    0.0, 0,
                    c.getResources().getString(R.string.Lyrids),
                    c.getResources().getString(R.string.IAU_Lyrids), 0));

        calendar.set(year, 3, 19);
        start = calendar.getTime();
        calendar.set(year, 4, 28, 23, 59, 59);
        end = calendar.getTime();
        if (Utils.isTimeInRange(new Date(), start, end))
            meteorShowers.add(new SkyObject2("ETA_Aquariids", 5.899212872, -0.017453293,
                    0.0, 0,
                    c.getResources().getString(R.string.ETA_Aquariids),
                    c.getResources().getString(R.string.IAU_ETA_Aquariids), 0));

        calendar.set(year, 6, 12);
        start = calendar.getTime();
        calendar.set(year, 7, 23, 23, 59, 59);
        end = calendar.getTime();
        if (Utils.isTimeInRange(new Date(), start, end))
            meteorShowers.add(new SkyObject2("DELTA_Aquariids", 5.934119457, -0.27925268,
                    0.0, 0,
                    c.getResources().getString(R.string.DELTA_Aquariids),
                    c.getResources().getString(R.string.IAU_DELTA_Aquariids), 0));

        calendar.set(year, 6, 17);
        start = calendar.getTime();
        calendar.set(year, 7, 24, 23, 59, 59);
        end = calendar.getTime();
        if (Utils.isTimeInRange(new Date(), start, end))
            meteorShowers.add(new SkyObject2("Perseids", 0.837758041, 1.012290966,
                    0.0, 0,
                    c.getResources().getString(R.string.Perseids),
                    c.getResources().getString(R.string.IAU_Perseids), 0));

        calendar.set(year, 9, 2);
        start = calendar.getTime();
        calendar.set(year, 10, 7, 23, 59, 59);
        end = calendar.getTime();
        if (Utils.isTimeInRange(new Date(), start, end))
            meteorShowers.add(new SkyObject2("Orionids", 1.658062789, 0.27925268,
                    0.0, 0,
                    c.getResources().getString(R.string.Orionids),
                    c.getResources().getString(R.string.IAU_Orionids), 0));

        // Windows can overlap, as this one does with its neighbours, so several showers can be in
        // the list at the same time.
        calendar.set(year, 8, 10);
        start = calendar.getTime();
        calendar.set(year, 10, 20, 23, 59, 59);
        end = calendar.getTime();
        if (Utils.isTimeInRange(new Date(), start, end))
            meteorShowers.add(new SkyObject2("S_Taurids", 0.558505361, 0.157079633,
                    0.0, 0,
                    c.getResources().getString(R.string.S_Taurids),
                    c.getResources().getString(R.string.IAU_S_Taurids), 0));

        calendar.set(year, 9, 20);
        start = calendar.getTime();
        calendar.set(year, 11, 10, 23, 59, 59);
        end = calendar.getTime();
        if (Utils.isTimeInRange(new Date(), start, end))
            meteorShowers.add(new SkyObject2("N_Taurids", 1.012290966, 0.383972435,
                    0.0, 0,
                    c.getResources().getString(R.string.N_Taurids),
                    c.getResources().getString(R.string.IAU_N_Taurids), 0));

        calendar.set(year, 10, 6);
        start = calendar.getTime();
        calendar.set(year, 10, 30, 23, 59, 59);
        end = calendar.getTime();
        if (Utils.isTimeInRange(new Date(), start, end))
            meteorShowers.add(new SkyObject2("Leonids", 2.652900463, 0.383972435,
                    0.0, 0,
                    c.getResources().getString(R.string.Leonids),
                    c.getResources().getString(R.string.IAU_Leonids), 0));

        calendar.set(year, 11, 4);
        start = calendar.getTime();
        calendar.set(year, 11, 20, 23, 59, 59);
        end = calendar.getTime();
        if (Utils.isTimeInRange(new Date(), start, end))
            meteorShowers.add(new SkyObject2("Geminids", 1.954768762, 0.575958653,
                    0.0, 0,
                    c.getResources().getString(R.string.Geminids),
                    c.getResources().getString(R.string.IAU_Geminids), 0));

        // start background service
        if (android.os.Build.VERSION.SDK_INT <= 25) {
            // Up to API 25 the IntentService path is used. From API 26 the platform limits
            // starting background services, so the job-based JobIntentService is enqueued instead.
            MyIntentService.startLoad(c);
        } else {
            MyJobIntentService.enqueueLoad(c, new Intent());
        }
    }

    /**
     * Takes no observer location, so it updates only state that depends on the date. Earth goes
     * first because moon.updateFromEarth takes it as its reference. Planets, and comets when
     * showComets is set, then get heliocentric positions for the date.
     */
    public void updateDate(Date date) {
        earth.computeHeliocentric(date);

        //Propagate planets
        for (OrbitalElements planet : planets) {
            planet.computeHeliocentric(date);
        }

        //Propagate comets
        if (settings.showComets) {
            for (StarRecord comet : comets) {
                comet.computeHeliocentric(date);
            }
        }

        //Calculate position of the moon
        moon.updateFromEarth(date, earth);
    }

    //Set objects' coordinates
    public void render(double latitude, double longitude, Date date, double magLimit, double pressure, double temperature) {
        // Earth must be current before the planet loop, because each planet's updatePosition takes
        // earth as its reference.
        earth.computeHeliocentric(date);

        //Calculate positions of the planets
        for (OrbitalElements planet : planets) {
            // Each planet takes two steps: updatePosition from the date and Earth, then
            // computeHorizontal for the observer's place, pressure and temperature.
            planet.updatePosition(date, earth);
            planet.computeHorizontal(latitude, longitude, date, pressure, temperature);
        }

        //Calculate positions of the comets
        if (settings.showComets) {
            for (StarRecord comet : comets) {
                comet.updatePosition(date, earth);
                comet.computeHorizontal(latitude, longitude, date, pressure, temperature);
            }
        }

        //Calculate positions of the meteor showers
        if (settings.showMeteorShowers) {
            // Showers keep the fixed coordinates given at construction, so only the observer step
            // runs for them.
            for (SkyObject2 shower : meteorShowers) {
                shower.computeHorizontal(latitude, longitude, date, pressure, temperature);
            }
        }

        //Calculate position of the ecliptic body
        ecliptic.updateFromPlanet(date, earth);
        // ecliptic must be updated before sun and auxiliaryBody, whose derive calls read it
        // together with moon.
        ecliptic.computeHorizontal(latitude, longitude, date, pressure, temperature);
        //Calculate position of the moon
        moon.updateForDate(date);
        // Here moon is refreshed only from the date; its updateFromEarth path runs in updateDate
        // instead.
        moon.computeHorizontal(latitude, longitude, date, pressure, temperature);
        //Position of the sun
        sun.deriveFrom(date, moon, ecliptic);
        // sun is derived from the freshly updated moon and ecliptic. Moving it above those lines
        // would make it use the values from the previous render.
        sun.computeHorizontal(latitude, longitude, date, pressure, temperature);

        //Position of auxiliary body
        auxiliaryBody.deriveAuxiliaryFrom(date, moon, ecliptic);
        auxiliaryBody.computeHorizontal(latitude, longitude, date, pressure, temperature);

        //Calculate star positions

        for (SkyObject2 star : stars) {
            // Stars whose magnitude is above magLimit are skipped unless showLabel is set. For
            // example, with magLimit 4.0 a star of 4.5 keeps its previous position. rotate and
            // project apply the same test with their own limits, so they should get the same value
            // to act on the same stars.
            if (star.showLabel || star.magnitude <= magLimit) {
                star.computeHorizontal(latitude, longitude,
                        date, pressure, temperature);
            }
        }

        //Calculate other object positions
        for (SkyObject2 messierObject : messierObjects) {
            // Messier objects have no magnitude filter, so all of them are recomputed on every
            // render.
            messierObject.computeHorizontal(latitude, longitude, date, pressure, temperature);
        }

        for (SatelliteOrbit satellite : satellites) {
            // Satellites take the observer data in a single updateVisibility call, which marks
            // decayed ones; those are hidden only in rotate and project.
            satellite.updateVisibility(latitude, longitude, date, pressure, temperature);
        }

        for (Constellation cons : constellations) {
            cons.computeHorizontal(latitude, longitude, date, pressure, temperature);
        }

        for (SkyObject circlePoint : circlePoints) {
            // updatePosition runs before computeHorizontal so that each circle point reflects this
            // date.
            circlePoint.updatePosition(date);
            circlePoint.computeHorizontal(latitude, longitude, date, pressure, temperature);
        }

        for (SkyObject2 aEquator : equator) {
            aEquator.computeHorizontal(latitude, longitude, date, pressure, temperature);
        }

        for (SkyObject2 pole : poles) {
            pole.computeHorizontal(latitude, longitude, date, pressure, temperature);
        }
        for (SkyObject2 point : galacticEquator) {
            point.computeHorizontal(latitude, longitude, date, pressure, temperature);
        }
        for (SkyObject2 skyObject2 : milkyWayBand) {
            skyObject2.computeHorizontal(latitude, longitude, date, pressure, temperature);
        }
        galacticCenter.computeHorizontal(latitude, longitude, date, pressure, temperature);

        // highlight may be null when nothing is highlighted.
        if (highlight != null)
            highlight.computeHorizontal(latitude, longitude, date, pressure, temperature);
    }

    /**
     * Applies the view rotation to every object render handles, plus the two markers, behind the
     * same showComets and showMeteorShowers checks. minMag should match the magLimit passed to render
     * so that the same stars are rotated.
     */
    public void rotate(double rotX, double rotY, double rotZ, double minMag) {
        for (OrbitalElements planet : planets) {
            planet.rotate(rotX, rotY, rotZ);
        }
        if (settings.showComets) {
            for (StarRecord comet : comets) {
                comet.rotate(rotX, rotY, rotZ);
            }
        }
        if (settings.showMeteorShowers) {
            for (SkyObject2 shower : meteorShowers) {
                shower.rotate(rotX, rotY, rotZ);
            }
        }
        ecliptic.rotate(rotX, rotY, rotZ);
        moon.rotate(rotX, rotY, rotZ);
        sun.rotate(rotX, rotY, rotZ);
        auxiliaryBody.rotate(rotX, rotY, rotZ);
        for (SkyObject2 star : stars) {
            if (star.showLabel || star.magnitude <= minMag) {
                star.rotate(rotX, rotY, rotZ);
            }
        }
        for (SkyObject2 messierObject : messierObjects) {
            messierObject.rotate(rotX, rotY, rotZ);
        }
        for (SatelliteOrbit satellite : satellites) {
            // Decayed satellites are hidden instead of rotated. visible is set to false here and
            // again in project, and nothing in this class sets it back.
            if (satellite.isDecayed)
                satellite.visible = false;
            else
                satellite.rotate(rotX, rotY, rotZ);
        }
        for (Constellation cons : constellations) {
            cons.rotate(rotX, rotY, rotZ);
        }
        // The markers are rotated even though render never places them, so they use whatever
        // azimuth and altitude were last set.
        zenithMarker.rotate(rotX, rotY, rotZ);
        horizonMarker.rotate(rotX, rotY, rotZ);
        for (SkyObject circlePoint : circlePoints) {
            circlePoint.rotate(rotX, rotY, rotZ);
        }
        for (SkyObject2 aEquator : equator) {
            aEquator.rotate(rotX, rotY, rotZ);
        }
        for (SkyObject2 pole : poles) {
            pole.rotate(rotX, rotY, rotZ);
        }
        for (SkyObject2 point : galacticEquator) {
            point.rotate(rotX, rotY, rotZ);
        }
        for (SkyObject2 skyObject2 : milkyWayBand) {
            skyObject2.rotate(rotX, rotY, rotZ);
        }
        galacticCenter.rotate(rotX, rotY, rotZ);
        if (highlight != null) highlight.rotate(rotX, rotY, rotZ);
    }

    //Projects objects to the display
    public void project(double canvasX, double canvasY, double halfWidth, double halfHeight, double maxl) {
        // halfWidth and halfHeight go to every object. maxl only filters stars and plays the same
        // role as render's magLimit.
        for (OrbitalElements planet : planets) {
            planet.project(canvasX, canvasY, halfWidth, halfHeight);
        }
        if (settings.showComets) {
            for (StarRecord comet : comets) {
                comet.project(canvasX, canvasY, halfWidth, halfHeight);
            }
        }
        if (settings.showMeteorShowers) {
            for (SkyObject2 shower : meteorShowers) {
                shower.project(canvasX, canvasY, halfWidth, halfHeight);
            }
        }
        ecliptic.project(canvasX, canvasY, halfWidth, halfHeight);
        moon.project(canvasX, canvasY, halfWidth, halfHeight);
        sun.project(canvasX, canvasY, halfWidth, halfHeight);
        auxiliaryBody.project(canvasX, canvasY, halfWidth, halfHeight);
        //Stars
        for (SkyObject2 star : stars) {
            // Same filter as in render and rotate, so a star skipped there is also not projected
            // here.
            if (star.showLabel || star.magnitude <= maxl) {
                star.project(canvasX, canvasY, halfWidth, halfHeight);
            }
        }
        for (SkyObject2 messierObject : messierObjects) {
            messierObject.project(canvasX, canvasY, halfWidth, halfHeight);
        }
        for (SatelliteOrbit satellite : satellites) {
            // Decayed satellites are hidden again here, so a satellite that decays between rotate
            // and project still ends up invisible.
            if (satellite.isDecayed)
                satellite.visible = false;
            else
                satellite.project(canvasX, canvasY, halfWidth, halfHeight);
        }
        for (Constellation cons : constellations) {
            cons.project(canvasX, canvasY, halfWidth, halfHeight);
        }
        zenithMarker.project(canvasX, canvasY, halfWidth, halfHeight);
        horizonMarker.project(canvasX, canvasY, halfWidth, halfHeight);
        for (SkyObject con : circlePoints) {
            con.project(canvasX, canvasY, halfWidth, halfHeight);
        }
        for (SkyObject2 aEquator : equator) {
            aEquator.project(canvasX, canvasY, halfWidth, halfHeight);
        }
        for (SkyObject2 pole : poles) {
            pole.project(canvasX, canvasY, halfWidth, halfHeight);
        }
        for (SkyObject2 point : galacticEquator) {
            point.project(canvasX, canvasY, halfWidth, halfHeight);
        }
        for (SkyObject2 skyObject2 : milkyWayBand) {
            skyObject2.project(canvasX, canvasY, halfWidth, halfHeight);
        }
        galacticCenter.project(canvasX, canvasY, halfWidth, halfHeight);
        if (highlight != null) highlight.project(canvasX, canvasY, halfWidth, halfHeight);
    }

    /**
     * Builds a context whose resources use the given locale, then looks up each object's localName
     * again through it. Stars, constellations, Messier objects and asteroids with no matching
     * resource get an empty string, while comets keep their old name.
     */
    public void applyLocale(Context context, Locale locale) {
        Configuration configuration = new Configuration();
        // setLocale exists from API 24 (N). Older versions assign the public locale field instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }
        // createConfigurationContext leaves the app's own context and configuration unchanged;
        // only lookups through localizedContext use the new locale.
        Context localizedContext = context.createConfigurationContext(configuration);

        //Stars
        for (SkyObject2 star : stars) {
            // The lookup uses the object's name, which is the key read from the asset, so the
            // label follows the same resource naming as at construction.
            int id = localizedContext.getResources().getIdentifier(star.name, "string",
                    localizedContext.getPackageName());
            star.localName = id == 0 ? "" : localizedContext.getResources().getString(id);
        }
        //Constellation names
        for (Constellation cons : constellations) {
            int id = localizedContext.getResources().getIdentifier(cons.name, "string",
                    localizedContext.getPackageName());
            cons.localName = id == 0 ? "" : localizedContext.getResources().getString(id);
        }
        //Solar system objects names
        moon.localName = localizedContext.getResources().getString(R.string.Moon);
        earth.localName = localizedContext.getResources().getString(R.string.Earth);
        // These indexes follow the order of the planets array built in the constructor.
        planets[0].localName = localizedContext.getResources().getString(R.string.Mercury);
        planets[1].localName = localizedContext.getResources().getString(R.string.Venus);
        planets[2].localName = localizedContext.getResources().getString(R.string.Mars);
        planets[3].localName = localizedContext.getResources().getString(R.string.Jupiter);
        planets[4].localName = localizedContext.getResources().getString(R.string.Saturn);
        planets[5].localName = localizedContext.getResources().getString(R.string.Uranus);
        planets[6].localName = localizedContext.getResources().getString(R.string.Neptune);
        planets[7].localName = localizedContext.getResources().getString(R.string.Pluto);
        //Comet names
        if (settings.showComets) {
            for (int i = 0; i < comets.size(); i++) {
                // The package name comes from the original context. Both contexts belong to the
                // same app, so the lookup resolves the same resource table.
                int id = localizedContext.getResources().getIdentifier(comets.get(i).name, "string",
                        context.getPackageName());
                // Unlike the other lists, a comet whose name has no resource keeps its previous
                // localName.
                if (id != 0) comets.get(i).localName = localizedContext.getResources().getString(id);
            }
        }
        if (settings.showMeteorShowers) {
            for (int i = 0; i < meteorShowers.size(); i++) {
                int id = localizedContext.getResources().getIdentifier(meteorShowers.get(i).name, "string",
                        context.getPackageName());
                meteorShowers.get(i).localName = localizedContext.getResources().getString(id);
            }
        }
        //Compass names
        compassPoints[0].localName = localizedContext.getResources().getString(R.string.north);
        compassPoints[1].localName = localizedContext.getResources().getString(R.string.east);
        compassPoints[2].localName = localizedContext.getResources().getString(R.string.south);
        compassPoints[3].localName = localizedContext.getResources().getString(R.string.west);
        // Index 0 is renamed with the north label and index 1 with the south label, matching the
        // order the constructor built.
        poles[0].localName = localizedContext.getResources().getString(R.string.POLE_N);
        poles[1].localName = localizedContext.getResources().getString(R.string.POLE_S);
        //Messier objects
        for (SkyObject2 messierObject : messierObjects) {
            int id = localizedContext.getResources().getIdentifier(messierObject.name, "string",
                    localizedContext.getPackageName());
            // A Messier object with no matching resource gets an empty label, as at construction.
            messierObject.localName = id == 0 ? "" : localizedContext.getResources().getString(id);
        }
        //Minor planets
        for (SkyObject asteroid : asteroids) {
            int id = localizedContext.getResources().getIdentifier(asteroid.name, "string",
                    localizedContext.getPackageName());
            // Asteroid labels follow the same rule: a missing resource gives an empty string.
            asteroid.localName = id == 0 ? "" : localizedContext.getResources().getString(id);
        }
        //Galactic center
        galacticCenter.localName = localizedContext.getResources().getString(R.string.GALACTIC_CENTER);
    }

    /**
     * Lightweight constructor that reads no assets and starts no service. It sets only moon,
     * earth, planets, comets and ecliptic, and adds settings.comets to comets after the
     * date-gated entry. updateDate can run on such an instance, but render, rotate, project and
     * applyLocale also read fields such as messierObjects, circlePoints and poles, which stay null
     * here.
     */
    Catalog(Context c, int test) {
        moon = new MoonPosition(c);
        earth = new UnnamedStar(1.0000, 0.0167, 0.0020, 102.999, 174.828,
                274.311, 2458400.5, 0.0, 0,
                c.getResources().getString(R.string.Earth),
                c.getResources().getString(R.string.IAU_Earth));

        //Planet data
        planets = new OrbitalElements[] {
                new OrbitalElements(0.3871, 0.2056, 7.004, 77.484, 48.307, 149.794, 2458400.5, -2.4, 0,
                        c.getResources().getString(R.string.Mercury),
                        c.getResources().getString(R.string.IAU_Mercury)),
                new OrbitalElements(0.7233, 0.0068, 3.395, 131.565, 76.628, 233.820, 2458400.5, -4.7, 0.3,
                        c.getResources().getString(R.string.Venus),
                        c.getResources().getString(R.string.IAU_Venus)),
                new OrbitalElements(1.5237, 0.0934, 1.848, 336.143, 49.503, 11.797, 2458400.5, -3.0, 1.5,
                        c.getResources().getString(R.string.Mars),
                        c.getResources().getString(R.string.IAU_Mars)),
                new OrbitalElements(5.2026, 0.0485, 1.303, 14.372, 100.499, 229.611, 2458400.5, -2.9, 1.0,
                        c.getResources().getString(R.string.Jupiter),
                        c.getResources().getString(R.string.IAU_Jupiter)),
                new OrbitalElements(9.5549, 0.0554, 2.489, 93.163, 113.617, 186.297, 2458400.5, -0.4, 1.0,
                        c.getResources().getString(R.string.Saturn),
                        c.getResources().getString(R.string.IAU_Saturn)),
                new OrbitalElements(19.2184, 0.0463, 0.773, 173.022, 74.021, 221.454, 2458400.5, 6.0, -0.5,
                        c.getResources().getString(R.string.Uranus),
                        c.getResources().getString(R.string.IAU_Uranus)),
                new OrbitalElements(30.1104, 0.0090, 1.770, 48.126, 131.781, 297.230, 2458400.5, 8.0, -0.2,
                        c.getResources().getString(R.string.Neptune),
                        c.getResources().getString(R.string.IAU_Neptune)),
                new OrbitalElements(39.8614449, 0.2528315, 17.09673, 225.63697, 110.29661, 42.94982,
                        2459000.5, 15.1, .82,
                        c.getResources().getString(R.string.Pluto),
                        c.getResources().getString(R.string.IAU_Pluto))
        };

        Calendar calendar = Calendar.getInstance();
        calendar.set(2020, 6, 20);
        Date start = calendar.getTime();
        calendar.set(2020, 11, 31, 23, 59, 59);
        Date end = calendar.getTime();

        if(Utils.isTimeInRange(new Date(), start, end)) {
            comets.add(new StarRecord("Neowise", 357.77946, 0.99918, 128.93751, 98.28638000000001, 61.0097, 359.98912, 2458959.5, 1.0, 0.0,
                    c.getResources().getString(R.string.Neowise),
                    c.getResources().getString(R.string.IAU_Neowise)));
        }

        // Favorites are appended after the date-gated comet in their own order, with no check for
        // duplicates.
        for(StarRecord sr: settings.comets) {
            comets.add(sr);
        }

        // ecliptic is built here even though updateDate never reads it.
        ecliptic = new SunBody(c);
    }
}
