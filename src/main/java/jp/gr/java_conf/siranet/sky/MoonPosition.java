package jp.gr.java_conf.siranet.sky;

import android.content.Context;

import com.charmingstars.map.R;

import java.util.Date;

/**
 * The Moon as a sky object. computeElements gives the geocentric ecliptic longitude and latitude
 * in radians (mean equinox of date) and the distance in km from the largest terms of the lunar
 * series (ELP-2000/82 as abridged by Meeus), good to an arcminute or two; computeEquatorial turns
 * them into right ascension and declination in longitude and latitude, and computeHorizontal then
 * gives azimuth and altitude as for every other body.
 */
public class MoonPosition extends SkyObject2 {
	double eclipticLongitude;
	double eclipticLatitude;
	/** Distance from the Earth's centre in km. */
	double distance;
	/**
	 * The altitude, as computeHorizontal gives it (geocentric, with refraction), that the centre
	 * has when the upper limb appears on the horizon: parallax minus semi-diameter minus the
	 * refraction at the horizon, plus the refraction that computeHorizontal adds at that height.
	 */
	double horizonAltitude;
	/** Heliocentric ecliptic x and y of the Moon and its distance from the Earth, in AU. */
	double orbitX;
	double orbitY;
	double orbitRadius;

	MoonPosition() {
	}

	MoonPosition(Context ctx) {
		localName = ctx.getResources().getString(R.string.Moon);
		alternateName = ctx.getResources().getString(R.string.IAU_Moon);
		size = 0.5;
		magnitude = -12.74;
	}

	/**
	 * Each row: multiples of D, M, M' and F, then the longitude term in 1e-6 degrees and the
	 * distance term in 1e-3 km.
	 */
	private static final double[][] LR = {
			{ 0, 0, 1, 0, 6288774, -20905355 },
			{ 2, 0, -1, 0, 1274027, -3699111 },
			{ 2, 0, 0, 0, 658314, -2955968 },
			{ 0, 0, 2, 0, 213618, -569925 },
			{ 0, 1, 0, 0, -185116, 48888 },
			{ 0, 0, 0, 2, -114332, -3149 },
			{ 2, 0, -2, 0, 58793, 246158 },
			{ 2, -1, -1, 0, 57066, -152138 },
			{ 2, 0, 1, 0, 53322, -170733 },
			{ 2, -1, 0, 0, 45758, -204586 },
			{ 0, 1, -1, 0, -40923, -129620 },
			{ 1, 0, 0, 0, -34720, 108743 },
			{ 0, 1, 1, 0, -30383, 104755 },
			{ 2, 0, 0, -2, 15327, 10321 },
			{ 0, 0, 1, 2, -12528, 0 },
			{ 0, 0, 1, -2, 10980, 79661 },
			{ 4, 0, -1, 0, 10675, -34782 },
			{ 0, 0, 3, 0, 10034, -23210 },
			{ 4, 0, -2, 0, 8548, -21636 },
			{ 2, 1, -1, 0, -7888, 24208 },
			{ 2, 1, 0, 0, -6766, 30824 },
			{ 1, 0, -1, 0, -5163, -8379 },
			{ 1, 1, 0, 0, 4987, -16675 },
			{ 2, -1, 1, 0, 4036, -12831 },
			{ 2, 0, 2, 0, 3994, -10445 },
			{ 4, 0, 0, 0, 3861, -11650 },
			{ 2, 0, -3, 0, 3665, 14403 },
			{ 0, 1, -2, 0, -2689, -7003 },
			{ 2, 0, -1, 2, -2602, 0 },
			{ 2, -1, -2, 0, 2390, 10056 },
			{ 1, 0, 1, 0, -2348, 6322 },
			{ 2, -2, 0, 0, 2236, -9884 },
			{ 0, 1, 2, 0, -2120, 5751 },
			{ 0, 2, 0, 0, -2069, 0 },
			{ 2, -2, -1, 0, 2048, -4950 },
			{ 2, 0, 1, -2, -1773, 4130 },
			{ 2, 0, 0, 2, -1595, 0 },
			{ 4, -1, -1, 0, 1215, -3958 },
			{ 0, 0, 2, 2, -1110, 0 },
			{ 3, 0, -1, 0, -892, 3258 },
			{ 2, 1, 1, 0, -810, 2616 },
			{ 4, -1, -2, 0, 759, -1897 },
			{ 0, 2, -1, 0, -713, -2117 },
			{ 2, 2, -1, 0, -700, 2354 },
			{ 2, 0, -1, -2, 0, 8752 } };

	/** Each row: multiples of D, M, M' and F, then the latitude term in 1e-6 degrees. */
	private static final double[][] B = {
			{ 0, 0, 0, 1, 5128122 },
			{ 0, 0, 1, 1, 280602 },
			{ 0, 0, 1, -1, 277693 },
			{ 2, 0, 0, -1, 173237 },
			{ 2, 0, -1, 1, 55413 },
			{ 2, 0, -1, -1, 46271 },
			{ 2, 0, 0, 1, 32573 },
			{ 0, 0, 2, 1, 17198 },
			{ 2, 0, 1, -1, 9266 },
			{ 0, 0, 2, -1, 8822 },
			{ 2, -1, 0, -1, 8216 },
			{ 2, 0, -2, -1, 4324 },
			{ 2, 0, 1, 1, 4200 },
			{ 2, 1, 0, -1, -3359 },
			{ 2, -1, -1, 1, 2463 },
			{ 2, -1, 0, 1, 2211 },
			{ 2, -1, -1, -1, 2065 },
			{ 0, 1, -1, -1, -1870 },
			{ 4, 0, -1, -1, 1828 },
			{ 0, 1, 0, 1, -1794 },
			{ 0, 0, 0, 3, -1749 },
			{ 0, 1, -1, 1, -1565 },
			{ 1, 0, 0, 1, -1491 },
			{ 0, 1, 1, 1, -1475 },
			{ 0, 1, 1, -1, -1410 },
			{ 0, 1, 0, -1, -1344 },
			{ 1, 0, 0, -1, -1335 } };

	public void computeElements(Date date) {
		// Julian centuries from J2000.0. Universal time is used as it is for the Sun; the
		// difference from dynamical time moves the Moon by well under an arcminute.
		double t = (AstroMath.julianDate(date) - 2451545.0) / 36525.0;

		// Mean longitude, mean elongation, the Sun's and the Moon's mean anomalies and the
		// argument of latitude, in degrees.
		double lp = 218.3164477 + 481267.88123421 * t - 0.0015786 * t * t;
		double d = Math.toRadians(297.8501921 + 445267.1114034 * t - 0.0018819 * t * t);
		double m = Math.toRadians(357.5291092 + 35999.0502909 * t - 0.0001536 * t * t);
		double mp = Math.toRadians(134.9633964 + 477198.8675055 * t + 0.0087414 * t * t);
		double f = Math.toRadians(93.2720950 + 483202.0175233 * t - 0.0036539 * t * t);
		double a1 = Math.toRadians(119.75 + 131.849 * t);
		double a2 = Math.toRadians(53.09 + 479264.290 * t);
		double a3 = Math.toRadians(313.45 + 481266.484 * t);
		// Terms with the Sun's anomaly shrink with the Earth's eccentricity.
		double e = 1.0 - 0.002516 * t - 0.0000074 * t * t;

		double sl = 3958 * Math.sin(a1) + 1962 * Math.sin(Math.toRadians(lp) - f) + 318 * Math.sin(a2);
		double sr = 0;
		for (double[] row : LR)
		{
			double arg = row[0] * d + row[1] * m + row[2] * mp + row[3] * f;
			double k = Math.abs(row[1]) == 1 ? e : Math.abs(row[1]) == 2 ? e * e : 1.0;
			sl += k * row[4] * Math.sin(arg);
			sr += k * row[5] * Math.cos(arg);
		}
		double sb = -2235 * Math.sin(Math.toRadians(lp)) + 382 * Math.sin(a3)
				+ 175 * Math.sin(a1 - f) + 175 * Math.sin(a1 + f)
				+ 127 * Math.sin(Math.toRadians(lp) - mp) - 115 * Math.sin(Math.toRadians(lp) + mp);
		for (double[] row : B)
		{
			double arg = row[0] * d + row[1] * m + row[2] * mp + row[3] * f;
			double k = Math.abs(row[1]) == 1 ? e : Math.abs(row[1]) == 2 ? e * e : 1.0;
			sb += k * row[4] * Math.sin(arg);
		}

		double lambda = (lp + sl / 1000000.0) % 360.0;
		if (lambda < 0.0)
		{
			lambda += 360.0;
		}
		eclipticLongitude = Math.toRadians(lambda);
		eclipticLatitude = Math.toRadians(sb / 1000000.0);
		distance = 385000.56 + sr / 1000.0;

		// Horizontal parallax, semi-diameter and the 34' of refraction at the horizon give the
		// geocentric altitude of the centre at rise; the refraction that computeHorizontal adds
		// at that altitude is added the same way.
		double parallax = Math.asin(6378.14 / distance);
		double semiDiameter = Math.asin(1737.4 / distance);
		double h = parallax - semiDiameter - Math.toRadians(34.0 / 60.0);
		double hd = Math.toDegrees(h);
		horizonAltitude = h + Math.toRadians(0.0167 / Math.tan(Math.toRadians(hd + 8.6 / (hd + 4.4))));
	}

	/**
	 * Uses eclipticLongitude and eclipticLatitude, so computeElements must run first.
	 */
	public void computeEquatorial(Date date) {
		double x = Math.cos(eclipticLatitude) * Math.cos(eclipticLongitude);
		double y = Math.cos(eclipticLatitude) * Math.sin(eclipticLongitude);
		double z = Math.sin(eclipticLatitude);
		AstroMath.EclipticCoords ec = AstroMath.eclipticToEquatorial(x, y, z, date);
		longitude = ec.rightAscension;
		latitude = ec.declination;
	}

	public void updateForDate(Date date) {
		computeElements(date);
		computeEquatorial(date);
	}

	/**
	 * Updates the Moon for the date and places it around the Earth, whose heliocentric position
	 * must already be computed for the same date: orbitX and orbitY are the Moon's heliocentric
	 * ecliptic coordinates and orbitRadius its distance from the Earth, all in AU.
	 */
	public void updateFromEarth(Date date, UnnamedStar earth) {
		updateForDate(date);
		orbitRadius = distance / 149597870.7;
		orbitX = earth.posX + orbitRadius * Math.cos(eclipticLatitude) * Math.cos(eclipticLongitude);
		orbitY = earth.posY + orbitRadius * Math.cos(eclipticLatitude) * Math.sin(eclipticLongitude);
	}

	/**
	 * Places this object on the Moon's limb at the point nearest the Sun, the middle of the lit
	 * limb. moon and sun must hold their right ascension and declination for the date. Projected
	 * with the Moon, it gives the size of the disc and the side its lit part faces.
	 */
	public void deriveFrom(Date date, MoonPosition moon, SunBody sun) {
		placeOnLimb(moon, brightLimbAngle(moon, sun));
	}

	/**
	 * Places this object on the Moon's limb a quarter turn counter-clockwise (through east) from
	 * the point deriveFrom gives: one of the two cusps, where the terminator meets the limb.
	 */
	public void deriveAuxiliaryFrom(Date date, MoonPosition moon, SunBody sun) {
		placeOnLimb(moon, brightLimbAngle(moon, sun) + Math.PI / 2.0);
	}

	/** Position angle of the Sun seen from the Moon, from north through east, in radians. */
	private static double brightLimbAngle(MoonPosition moon, SunBody sun) {
		double da = sun.longitude - moon.longitude;
		return Math.atan2(Math.cos(sun.latitude) * Math.sin(da),
				Math.sin(sun.latitude) * Math.cos(moon.latitude)
						- Math.cos(sun.latitude) * Math.sin(moon.latitude) * Math.cos(da));
	}

	/** Moves from the Moon's centre by its semi-diameter in the given position angle. */
	private void placeOnLimb(MoonPosition moon, double angle) {
		double s = Math.asin(1737.4 / moon.distance);
		double sinDec = Math.sin(moon.latitude) * Math.cos(s)
				+ Math.cos(moon.latitude) * Math.sin(s) * Math.cos(angle);
		latitude = Math.asin(sinDec);
		longitude = moon.longitude + Math.atan2(Math.sin(angle) * Math.sin(s) * Math.cos(moon.latitude),
				Math.cos(s) - Math.sin(moon.latitude) * sinDec);
		while (longitude < 0.0)
		{
			longitude += 2.0 * Math.PI;
		}
		longitude %= 2.0 * Math.PI;
		distance = moon.distance;
	}

	/**
	 * Copies only the visibility and the horizontal and screen positions, as SunBody.copyFrom
	 * does.
	 */
	public void copyFrom(MoonPosition body) {
		visible = body.visible;
		azimuth = body.azimuth;
		altitude = body.altitude;
		screenX = body.screenX;
		screenY = body.screenY;
	}
}
