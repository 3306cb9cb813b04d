/*
 * Computes where a body on a Keplerian orbit is at a given date. The constructor stores the
 * elements and precomputes the mean motion and powers of the eccentricity. computeHeliocentric
 * turns the date into a mean anomaly, solves Kepler's equation and rotates the in-plane point into
 * posX, posY and posZ. updatePosition calls it, subtracts the sun's stored position and keeps the
 * equatorial result, while distanceTo reads the positions as they stand, so computeHeliocentric
 * must run first. rotatePoint applies the same plane-to-space mapping to an anomaly given in
 * degrees.
 */
package jp.gr.java_conf.siranet.sky;

import java.util.Date;

public class OrbitalElements extends SkyObject2 {
    double posX;
    double posY;
    double posZ;
    private double ecliptic;
    private double eccentricity;
    private double inclination;
    private double a0;
    private double b0;
    private double varEpsilon;
    private double epoch;
    private double meanMotion;
    /**
     * Powers of the eccentricity, filled once by the constructor so the series in
     * computeHeliocentric does not call Math.pow on every update.
     */
    private double eccentricitySquared;
    private double eccentricityCubed;
    private double eccentricityFourth;
    private double eccentricityFifth;
    private double eccentricitySixth;
    private double eccentricitySeventh;

    /**
     * Leaves all elements and derived values at zero.
     */
    OrbitalElements() {
    }

    public void updatePosition(Date date, UnnamedStar sun) {
        computeHeliocentric(date);
        AstroMath.EclipticCoords coords = AstroMath.eclipticToEquatorial(this.posX - sun.posX,
                this.posY - sun.posY, this.posZ - sun.posZ, date);
        // Right ascension and declination are stored in the fields named longitude and latitude.
        this.longitude = coords.rightAscension;
        this.latitude = coords.declination;
    }

    public void computeHeliocentric(Date date) {
        double jday = AstroMath.julianDate(date);
        double n = this.meanMotion;
        double m0 = this.varEpsilon;
        double eccentricity = this.eccentricity;
        double a = this.ecliptic;
        double i = this.inclination;
        double a0 = this.a0;
        double b0 = this.b0;
        // Mean anomaly in radians: mean motion in degrees per day times the days since epoch, plus
        // varEpsilon in degrees.
        double s = Math.toRadians(n * (jday - this.epoch) + m0);
        // Series approximation of the eccentric anomaly as the starting value
        double f = (eccentricity
                - (1.0 / 8.0) * eccentricityCubed + (1.0 / 192.0) * eccentricityFifth - (1.0 / 9216.0) * eccentricitySeventh)
                * Math.sin(s)
                + s
                + ((0.5 * eccentricitySquared - (1.0 / 6.0) * eccentricityFourth
                + (1.0 / 48.0) * eccentricitySixth) * Math.sin(2.0 * s))
                + ((0.375 * eccentricityCubed - (27.0 / 128.0) * eccentricityFifth
                + 0.0474609375 * eccentricitySeventh) * Math.sin(3.0 * s))
                + ((eccentricityFourth * (1.0 / 3.0) - eccentricitySixth * (8.0 / 30.0)) * Math.sin(4.0 * s))
                + (eccentricityFifth * (625.0 / (6.0 * 320.0)) - eccentricitySeventh
                * 0.3390842013888889)
                * Math.sin(5.0 * s)
                + eccentricitySixth
                * (243.0 / 720.0) * Math.sin(6.0 * s)
                + eccentricitySeventh
                * 0.36473524305555555 * Math.sin(7.0 * s);
        // Refine with Newton iterations on Kepler's equation
        int i1 = 0;
        // Newton step for s = f - e·sin f. The first pass adds a zero delta, and the loop stops
        // once a step is at most 1e-7 or after 11 passes.
        double delta = 0.0;
        do {
            i1++;
            f = f + delta;
            delta = (s - f + (eccentricity * Math.sin(f))) / (1.0 - eccentricity * Math.cos(f));
        } while ((Math.abs(delta) > 0.0000001) && (i1 <= 10));

        // Point in the orbit plane, measured from the focus. With eccentricity 0 this is (a cos f,
        // a sin f), a circle of radius a.
        double x = a * Math.cos(f) - a * eccentricity;
        double y = a * Math.sqrt(1.0 - eccentricitySquared) * Math.sin(f);
        AstroMath.Vector3 v = new AstroMath.Vector3(x, y, 0.0);
        // Rotates by a0 - b0 about z, then by the inclination about x, then by b0 about z.
        v.rotateZ(Math.toRadians(a0 - b0));
        v.rotateX(Math.toRadians(i));
        v.rotateZ(Math.toRadians(b0));
        this.posX = v.x;
        this.posY = v.y;
        this.posZ = v.z;
    }

    public double distanceTo(UnnamedStar other) {
        double x = this.posX - other.posX;
        double y = this.posY - other.posY;
        double z = this.posZ - other.posZ;
        return Math.sqrt(x * x + y * y + z * z);
    }

    public void rotatePoint(double f, AstroMath.Vector3 p) {
        double eccentricity = this.eccentricity;
        double a = this.ecliptic;
        double i = this.inclination;
        double a0 = this.a0;
        double b0 = this.b0;

        // Unlike in computeHeliocentric, f here is in degrees, and the result is written into the
        // caller's vector.
        double x = a * Math.cos(Math.toRadians(f)) - a * eccentricity;
        double y = a * Math.sqrt(1.0 - eccentricitySquared) * Math.sin(Math.toRadians(f));

        p.set(x, y, 0.0);
        p.rotateZ(Math.toRadians(a0 - b0));
        p.rotateX(Math.toRadians(i));
        p.rotateZ(Math.toRadians(b0));
    }

    OrbitalElements(double a, double e, double i, double a0, double b0,
                    double varEpsilon, double epoch, double magnitude, double size,
                    String localName, String alternateName) {
        this.ecliptic = a;
        this.eccentricity = e;
        this.inclination = i;
        this.a0 = a0;
        this.b0 = b0;
        this.varEpsilon = varEpsilon;
        this.epoch = epoch;
        this.magnitude = magnitude;
        this.size = size;
        this.localName = localName;
        this.alternateName = alternateName;
        // For a = 4, sqrt(64) = 8, which gives 0.9856091 / 8 ≈ 0.1232 degrees per day.
        meanMotion = 0.9856091 / Math.sqrt(Math.pow(a, 3.0));
        eccentricitySquared = Math.pow(this.eccentricity, 2.0);
        eccentricityCubed = Math.pow(this.eccentricity, 3.0);
        eccentricityFourth = Math.pow(this.eccentricity, 4.0);
        eccentricityFifth = Math.pow(this.eccentricity, 5.0);
        eccentricitySixth = Math.pow(this.eccentricity, 6.0);
        eccentricitySeventh = Math.pow(this.eccentricity, 7.0);
    }
}
