/*
 * Computes the Sun's sky position in two ways. computeElements sums trigonometric series in time
 * to get meanLongitude and radiusVector, and computeEquatorial then turns those into right
 * ascension and declination. updateFromPlanet instead takes a body's position vector, negates it,
 * and derives the same ecliptic angles and the equatorial coordinates from it. Both routes write
 * the inherited longitude and latitude fields, which the base class methods then use for
 * horizontal and screen positions.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;

import com.charmingstars.map.R;

import java.util.Date;

public class SunBody extends SkyObject2 {
	double meanLongitude;
	double latitudeRad;
	double radiusVector;
	SunBody() {
	}

	/**
	 * Uses meanLongitude and radiusVector, so computeElements must run first. The Sun's
	 * ecliptic latitude is taken as zero.
	 */
	public void computeEquatorial(Date date) {
		// The ecliptic vector is built from meanLongitude alone, with z fixed at zero.
		double x = radiusVector * Math.cos(meanLongitude);
		double y = radiusVector * Math.sin(meanLongitude);
		double z = 0;
		AstroMath.EclipticCoords ec = AstroMath.eclipticToEquatorial(x, y, z, date);
		longitude = ec.rightAscension;
		latitude = ec.declination;
	}

	public void updateFromPlanet(Date date, UnnamedStar p) {
		AstroMath.julianDate(date);
		// Negating p's coordinates gives the vector pointing from p to the origin.
		double x = -p.posX;
		double y = -p.posY;
		double z = -p.posZ;
		latitudeRad = Math.atan2(z, Math.sqrt(Math.pow(x, 2.0) + Math.pow(y, 2.0)));
		// When x and y are both zero, the longitude is undefined and is fixed at 0.
		if (latitudeRad == Math.PI / 2.0)
		{
			meanLongitude = 0;
		}
		else
		{
			meanLongitude = Math.atan2(y, x);
		}
		// Brings the atan2 result from (-π, π] into [0, 2π).
		while (meanLongitude < 0.0)
		{
			meanLongitude += 2.0 * Math.PI;
		}
		AstroMath.EclipticCoords ec = AstroMath.eclipticToEquatorial(x, y, z, date);
		longitude = ec.rightAscension;
		latitude = ec.declination;
	}

	public void computeElements(Date date) {
		// jc counts days from the reference Julian date, divided by 365.25.
		double jc = (AstroMath.julianDate(date) - 2442412.5) / 365.25;

		// Row 0 holds, in degrees, a base value, its rate, a sine amplitude, that amplitude's
		// rate, a phase and the phase's rate. Each later row is an amplitude, a phase and a rate,
		// and adds amplitude × sin(phase + rate × jc).
		double as[][] = { { 279.0358D, 360.00769D, 1.9159D, -0.00005D, 356.531D, 359.991D },
				{ 0.02D, 353.06D, 719.981D },
				{ -0.0048D, 248.64D, -19.341D },
				{ 0.002D, 285D, 329.64D },
				{ 0.0018D, 334.2D, -4452.67D },
				{ 0.0018D, 293.7D, -0.2D },
				{ 0.0015D, 242.4D, 450.37D },
				{ 0.0013D, 211.1D, 225.18D },
				{ 0.0008D, 208D, 659.29D },
				{ 0.0007D, 53.5D, 90.38D },
				{ 0.0007D, 12.1D, -30.35D },
				{ 0.0006D, 239.1D, 337.18D },
				{ 0.0005D, 10.1D, -1.5D },
				{ 0.0005D, 99.1D, -22.81D },
				{ 0.0004D, 264.8D, 315.56D },
				{ 0.0004D, 233.8D, 299.3D },
				{ -0.0004D, 198.1D, 720.02D },
				{ 0.0003D, 349.6D, 1079.97D },
				{ 0.0003D, 241.2D, -44.43D } };

		double lbr = as[0][0] + as[0][1] * jc + (as[0][2] + as[0][3] * jc) * Math.sin(Math.toRadians(as[0][4] + as[0][5] * jc));
		for (int i = 1; i <= as.length - 1; i++)
		{
			lbr += as[i][0] * Math.sin(Math.toRadians(as[i][1] + as[i][2] * jc));
		}

		// Reduces the sum to [0, 360). For example, 725.3 becomes 5.3 and -10 becomes 350.
		while (lbr >= 360.0)
		{
			lbr -= 360.0;
		}
		while (lbr < 0.0)
		{
			lbr += 360.0;
		}

		meanLongitude = Math.toRadians(lbr);

		latitudeRad = 0;
		// Row 0 holds an amplitude, its rate, a phase, the phase's rate and a constant. Each later
		// row is an amplitude, a phase and a rate, used with cosines.
		double abr[][] = {{-0.007261D, 0.0000002D, 356.53D, 359.99100D, 0.00003D},
				{-0.00009100D, 353.100D, 719.980D },
				{ 0.00001300D, 205.800D, 4452.670D },
				{ 0.00000700D, 62.0D, 450.40D},
				{ 0.00000700D, 105.0D, 329.60D } };
		double rbr = (abr[0][0] + abr[0][1] * jc) * Math.cos(Math.toRadians(abr[0][2] + abr[0][3] * jc)) + abr[0][4];
		for (int i = 1; i <= abr.length - 1; i++)
		{
			rbr += abr[i][0] * Math.cos(Math.toRadians(abr[i][1] + abr[i][2] * jc));
		}

		// rbr is a base-10 logarithm, so an rbr of 0 gives a radiusVector of 1.
		radiusVector = Math.pow(10D, rbr);

	}

	/**
	 * Negating the components does not change the length, so the result is simply the magnitude of
	 * p's position.
	 */
	public double distanceTo(UnnamedStar p) {
		double x = -p.posX;
		double y = -p.posY;
		double z = -p.posZ;


		return Math.sqrt(x * x + y * y + z * z);
	}
	/**
	 * Copies only the visibility, horizontal and screen fields. The coordinates, names, size and
	 * magnitude of this object stay as they were.
	 */
	public void copyFrom(SunBody body) {
		visible = body.visible;
		azimuth = body.azimuth;
		altitude = body.altitude;
		screenX = body.screenX;
		screenY = body.screenY;
	}


	/**
	 * Size and magnitude are set once here and are never recomputed by any method in this class.
	 */
	SunBody(Context ctx) {

		localName = ctx.getResources().getString(R.string.Sun);
		alternateName = ctx.getResources().getString(R.string.IAU_Sun);
		size = 0.5;
		magnitude = -26.74;

	}
}
