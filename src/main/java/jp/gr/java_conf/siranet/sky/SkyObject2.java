package jp.gr.java_conf.siranet.sky;

import java.util.Date;

/**
 * Sky object with equatorial position in radians, horizontal position set by computeHorizontal,
 * and screen position set by the projection methods.
 */
public class SkyObject2 {
	double longitude;
	double latitude;
	double screenX;
	double screenY;
	double azimuth;
	double altitude;
	double magnitude;
	double size;
	String localName;
	String alternateName;
	String name;
	boolean visible;
	boolean showLabel;
	boolean outOfView;

	SkyObject2() {
		visible = false;
		outOfView = false;
	}

	SkyObject2(double x, double y) {
		longitude = x;
		latitude = y;
	}

	SkyObject2(String s, double x, double y, double z, double w, String s1,
			String s2, int k) {
		visible = false;
		outOfView = false;
		name = s;
		longitude = x;
		latitude = y;
		magnitude = z;
		size = w;
		localName = s1;
		alternateName = s2;
		showLabel = k == 1;
	}

	/**
	 * Adds refraction to altitude, which is in radians. The correction is computed in degrees from
	 * the altitude in degrees. For example, at 10 degrees the tan argument is 10 + 8.6/14.4, about
	 * 10.6 degrees, which gives about 0.089 degrees of lift.
	 */
	public void applyRefraction() {
		// Below -1° the formula nears its pole at -4.4°, so no correction is made.
		if (Math.toDegrees(altitude) < -1.0) return;
		double d = 0.0167 / Math.tan(Math.toRadians(Math.toDegrees(altitude)
				+ 8.6 / (Math.toDegrees(altitude) + 4.4)));

		altitude += Math.toRadians(d);
	}

	public void computeHorizontal(double longitude, double observerLatitude, Date date,
			double siny, double cosy) {

		// The angle is in radians and reduced by %. A negative sum stays negative, which sin and
		// cos accept.
		double st = (AstroMath.siderealTime(date) + longitude - this.longitude)
				% (2.0 * Math.PI);
		altitude = Math.asin((Math.sin(latitude) * siny) + (Math.cos(latitude) * cosy * Math.cos(st)));

		// The general formula divides by siny. At latitude zero, siny is 0, so a separate
		// expression is used there.
		double cosA = observerLatitude != 0.0 ?
				((Math.cos(latitude) * Math.cos(st) - cosy * Math.sin(altitude)) / (siny * Math.cos((altitude))))
				: -Math.sin(latitude) / Math.cos(altitude);

		// Adding PI shifts the atan2 result from (-PI, PI] to (0, 2PI].
		azimuth = Math.atan2(Math.cos(latitude) * Math.sin(st) / Math.cos((altitude)), cosA) + Math.PI;


		// Refraction must run after azimuth is found, because the azimuth formula uses the
		// unrefracted altitude.
		applyRefraction();
	}

	/**
	 * Projects azimuth and altitude onto the view plane. The object counts as visible only when
	 * its depth component is non-negative, meaning it is in front of the viewer.
	 */
	public void rotate(double vvShowLat, double vvShowLon, double screenLimit) {
		visible = false;
		outOfView = false;
		// -9999 marks an object as off screen when it is not visible.
		screenX = -9999;
		screenY = -9999;


		double A = -Math.sin(azimuth - Math.PI);
		double B = -Math.cos(azimuth - Math.PI);


		double xx = A * Math.cos(altitude);
		double yy = B * Math.cos(altitude);
		double H = Math.sin(altitude);
		double q = screenLimit + Math.PI;
		double sinVVShowLat = Math.sin(vvShowLat);
		double cosVVShowLat = Math.cos(vvShowLat);
		double sinVVShowLon = Math.sin(vvShowLon);
		double cosVVShowLon = Math.cos(vvShowLon);
		double sinQ = Math.sin(q);
		double cosQ = Math.cos(q);

		screenX = -(		xx * cosVVShowLat * cosQ - yy * sinVVShowLat * cosQ -
							(xx * sinVVShowLat * sinVVShowLon *  sinQ)
				- (yy * cosVVShowLat * sinVVShowLon * sinQ) - (H * cosVVShowLon * sinQ));

		screenY = (xx * sinVVShowLat * cosVVShowLon) +
				(yy * cosVVShowLat * cosVVShowLon) - (H * sinVVShowLon);
		if ((xx * cosVVShowLat * sinQ -
				yy * sinVVShowLat * sinQ +
				xx * sinVVShowLat * sinVVShowLon * cosQ +
				yy * cosVVShowLat * sinVVShowLon * cosQ +
				H * cosVVShowLon * cosQ) >= 0.0)
		{
			visible = true;
		}
	}

	/**
	 * Projects by rotating the horizontal unit vector through four angles in a fixed order.
	 * Reordering the rotations changes the result.
	 */
	public void projectFromVector(double ra, double dec, double r, double b) {
		visible = false;
		outOfView = false;
		screenX = -9999;
		screenY = -9999;
		double x = Math.cos(-azimuth) * Math.cos(altitude);
		double y = Math.sin(-azimuth) * Math.cos(altitude);
		double z = Math.sin(altitude);

		AstroMath.Vector3 s = new AstroMath.Vector3(x, y, z);

		s.rotateX(ra);
		s.rotateY(dec);
		s.rotateX(r);
		s.rotateZ(b);

		screenX = -s.y;
		screenY = s.z;
		// A non-negative x is taken as facing the viewer.
		if (s.x >= 0.0)
			visible = true;
	}

	/**
	 * Maps the unit screen position left by rotate to canvas pixels, in place. (canvasX, canvasY)
	 * is the pixel of the view centre, which is the centre of the canvas, so the canvas spans 0 to
	 * 2 canvasX and 0 to 2 canvasY. halfWidth and halfHeight are the pixels that one unit of screen
	 * position spans along x and y; screen y grows upward and canvas y downward. outOfView is set
	 * when the object faces away or its pixel falls outside the canvas.
	 */
	public void project(double canvasX, double canvasY, double halfWidth, double halfHeight) {
		screenX = canvasX + screenX * halfWidth;
		screenY = canvasY - screenY * halfHeight;
		outOfView = !visible || screenX < 0.0 || screenX > 2.0 * canvasX || screenY < 0.0
				|| screenY > 2.0 * canvasY;
	}

}
