/*
 * Coordinate helpers for the sky code. They cover Julian date, an approximate sidereal angle,
 * conversion of ecliptic coordinates to equatorial ones, a topocentric conversion, and two
 * routines that turn a chain of axis rotations into a longitude and latitude in radians. Every
 * rotation goes through Vector3, which changes the vector in place, so the order of the rotate
 * calls decides each result.
 */
package jp.gr.java_conf.siranet.sky;

import java.util.Date;

public final class AstroMath {

	public static class Vector3 {
		double x, y, z;
		/**
		 * Scratch pair that rotate2D fills before each rotation copies it back, so rotating
		 * allocates nothing.
		 */
		double[] buf = new double[2];

		Vector3() {
		}

		Vector3(final double x, final double y, final double z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		/**
		 * rotateZ turns the (x, y) pair by a radians; rotateY uses (x, z) and rotateX uses (y, z)
		 * the same way.
		 */
		public void rotateZ(final double a) {
			rotate2D(buf, x, y, a);
			x = buf[0];
			y = buf[1];
		}

		public void rotateY(final double a) {
			rotate2D(buf, x, z, a);
			x = buf[0];
			z = buf[1];
		}

		public void rotateX(final double a) {
			rotate2D(buf, y, z, a);
			y = buf[0];
			z = buf[1];
		}

		public void set(final double x, final double y, final double z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		public void copyFrom(final Vector3 v) {
			this.x = v.x;
			this.y = v.y;
			this.z = v.z;
		}
	}

	public static class GeoPosition {
		double longitude, latitude;
	}

	public static class EclipticCoords {
		/** 赤経[rad] */
		double rightAscension;
		/**	赤緯[rad] */
		double declination;
	}

	/**
	 * 黄道座標を赤道座標に変換する。
	 * 
	 * @return 赤道座標
	 */
	public static EclipticCoords eclipticToEquatorial(double x, double y, double z, final Date calendar) {
		final double jd = julianDate(calendar);
		// t counts 365.25-day years from Julian date 2451545.0, and eps is the tilt angle applied
		// as the x-axis rotation.
		final double t = (jd - 2451545.0) / 365.25;
		final double eps = Math.toRadians(23.43929100 - 0.000130042 * t);

		Vector3 v = new Vector3(x,y,z);
		v.rotateX(eps);
		
		final double declination = Math.atan2(v.z, Math.sqrt(Math.pow(v.x, 2.0) + Math.pow(v.y, 2.0)));

		// At exactly π/2 the x and y parts carry no direction, so right ascension is 0. The loop
		// lifts negative atan2 results, for example -π/2 to 3π/2, giving [0, 2π).
		double rightAscension = declination == (0.5 * Math.PI) ? 0.0 : Math.atan2(v.y, v.x);
		while (rightAscension < 0.0) {
			rightAscension += Math.PI * 2.0;
		}

		final EclipticCoords result = new EclipticCoords();
		result.rightAscension = rightAscension;
		result.declination = declination;
		return result;
	}

	public static double julianDate(final Date calendar) {
		// Days since the Unix epoch plus 2440587.5: a getTime() of 0 gives 2440587.5, and one day
		// later gives 2440588.5.
		return calendar.getTime() / (24.0 * 60.0 * 60.0 * 1000.0) + 2440587.5;
	}

	// 基準時刻からの経過ミリ秒で恒星時[rad]を近似する。
	public static double siderealTime(final Date calendar) {
		final double ms = calendar.getTime();
		// Java % keeps the dividend's sign, so the result lies in (-2π, 2π).
		return (Math.toRadians((ms - 1.514764800285E12) * 4.178074625e-06) + 1.7557363710712912) % (Math.PI * 2.0);
	}

	/**
	 * 地心座標系の高度角，方位角を返す。
	 *
	 * @return 地平座標
	 */
	public static EclipticCoords topocentricCoords(final double siderealAz, final double observerLatitude, final Date calendar,
			final double d, final double e, GeoPosition geo) {
		final EclipticCoords result = new EclipticCoords();

		final double b = geo.longitude;
		final double latRad = geo.latitude;

		// ラジアン
		// d = sin(y) = cos(x)cos(b)cos(u) + sin(x)sin(b)
		result.declination = Math.asin(Math.sin(latRad) * d + Math.cos(latRad) * e * Math.cos(b));

		// x2 = cos(x)cos(b)sin(u) * sin(k) - sin(b)cos(k)
		// y2 = cos(x)cos(b)sin(u) * cos(k) + sin(b)sin(k)
		// 上式で北極を基準とする座標に回転する。
		double x2 = -Math.cos(latRad) * Math.sin(b);
		double y2 = Math.sin(latRad) * e - Math.cos(latRad) * d * Math.cos(b);
		double g = Math.cos(result.declination);
		// At a declination of ±π/2, g is 0 and the direction is undefined, so right ascension
		// falls back to 0 instead of dividing by zero.
		if (g != 0.0) {
			x2 = x2 / g;
			y2 = y2 / g;
			final double t = Math.atan2(x2, y2);
			result.rightAscension = (siderealTime(calendar) + siderealAz - t) % (Math.PI * 2.0);

		} else {
			result.rightAscension = 0.0;
		}
		return result;
	}

	public static void fillGeoFromVector(GeoPosition geo, final double s, final double d, final double e) {
		Vector3 v = new Vector3(0.0, 0.0, 1.0);
		v.rotateY(-(e + Math.PI));
		v.rotateX(-d);
		v.rotateZ(-s);

		double dec0 = Math.asin(v.z);
		// atan2 returns (-π, π], so adding π puts ras0 in (0, 2π].
		double ras0 = Math.atan2(-v.x, -v.y) + Math.PI;

		geo.longitude = ras0;
		if (geo.longitude > (Math.PI * 2.0))
			geo.longitude = geo.longitude - Math.PI * 2.0;
		geo.latitude = dec0;
	}

	public static void fillGeoFromRotated(GeoPosition geo, double s, double d, double u, double a) {
		Vector3 v = new Vector3();

		v.set(1.0, 0.0, 0.0);
		v.rotateX(-a);
		v.rotateZ(-u);
		v.rotateY(-d);
		v.rotateZ(-(s));

		double dec0 = Math.asin(v.z);
		double ras0 = Math.atan2(-v.y, v.x);

		geo.longitude = ras0;
		// A negative atan2 result is shifted up by 2π, for example -π/2 to 3π/2, so longitude ends
		// in [0, 2π).
		if (geo.longitude < 0.0)
			geo.longitude = geo.longitude + Math.PI * 2.0;
		geo.latitude = dec0;
	}

	public static void rotate2D(double[] buf, double x, double y, double a) {
		// Plane rotation by a: with a = π/2, (1, 0) becomes (0, 1), up to rounding.
		buf[0] = Math.cos(a) * x - Math.sin(a) * y;
		buf[1] = x * Math.sin(a) + y * Math.cos(a);
	}
}
