/*
 * Keeps fixed ecliptic coordinates. updatePosition converts them through AstroMath for the given
 * date and stores the resulting right ascension and declination in the inherited longitude and
 * latitude fields.
 */
package jp.gr.java_conf.siranet.sky;

import java.util.Date;

public class SkyObject extends SkyObject2 {
    double longitude2;
    double latitude2;
    double altitude2;

    SkyObject(double l, double b, double d) {
        longitude2 = l;
        latitude2 = b;
        altitude2 = d;
    }

    public void updatePosition(Date date) {
        AstroMath.EclipticCoords ec = AstroMath.eclipticToEquatorial(longitude2, latitude2, altitude2, date);
        longitude = ec.rightAscension;
        latitude = ec.declination;
    }
}
