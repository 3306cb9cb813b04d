/*
 * Predicts where an Earth satellite is and when an observer can see it. The long constructor turns
 * one element set into fixed terms. propagate(minutes since epoch) applies secular and periodic
 * updates, solves Kepler's equation and leaves position and velocity in posX..velZ.
 * updateVisibility calls propagate for a date, converts the result to the observer's azimuth and
 * refracted altitude, and sets isDecayed and isShadowed. predictPasses samples updateVisibility
 * every 30 seconds over ten days and groups the visible samples into passes. Results come back
 * through fields, so each call overwrites the previous one's.
 */
package jp.gr.java_conf.siranet.sky;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SatelliteOrbit extends SkyObject2 {

	// SGP-4初期化用変数
	double posX, posY, posZ; // 地心赤道座標直交成分（km）
	double velX, velY, velZ; // 地心赤道座標直交成分（km/s）

	// 元期から離れすぎていて位置を計算しなかった場合に true
	boolean isDecayed;
	// 地球の影に入っている場合に true
	boolean isShadowed;

	double degToRad;
	double tolerance;
	double twoThirds;
	double twoPi;
	double j3Coefficient;
	double xke;
	double earthRadiusKm; // Equatorial radius (km)
	double minutesPerDay;
	/**
	 * The constructor sets scaleFactor to 1.0, so every power of it in the derived terms is 1, and
	 * propagate works in earth radii until it multiplies by earthRadiusKm.
	 */
	double scaleFactor; // Divisor for distances

	// Derived constants
	double k2;
	double k4;
	double s0Term;
	double sTerm;
	
	Date epoch;
	/**
	 * Converted element set plus terms derived from it once. propagate only reads these, except
	 * rate1, rate2 and rate3, which it overwrites as scratch, so their constructor values last
	 * only until the first propagate call.
	 */
	double raanEpoch, argPerigeeEpoch, inclinationEpoch, meanAnomalyEpoch, bstarEpoch, eccentricity, argPerigeeRate,
			meanAnomalyRate, meanMotionEpoch, semiMajorRaw, dragA, semiMajor, perigeeFactor, revRate, cosI, cosISq,
			threeCos2Minus1, eSq, betaSq, sinI, perigeeRadius, isNearEarth, sAltitude, qoms2t, perigeeKm, etaTerm,
			kTerm, aTerm, eTermSq, eTimesCos, betaTerm, pTerm, qTerm, rateTerm, sTermScaled, sinIScaled,
			uTerm, vTerm, sinSqI, xTerm, yTerm, cosSqI, rate1, rate2, rate3;
	/**
	 * Coefficients built from the derived terms. corrO to corrU stay 0 when isNearEarth is 1.
	 */
	double corrA,corrB,corrC,corrD,corrE,corrF,corrG,corrH,corrI,corrJ,corrK,corrL,corrM,corrN,corrO,corrP,corrQ,corrR,corrS,corrT,corrU;
	
	/**
	 * Per-call results of propagate, rewritten on every call for the time last passed in.
	 */
	double lambdaCorrected, lambdaSecular, meanAnomalyEpochRate, argPerigeeCorrected,
			raanCorrected, tSquared, meanAnomalyCorrected, secularScale,
			inclinationCorrected, mCorrected, periodicDeltaLambda, periodicDeltaA, periodicDeltaE,
			periodicDeltaI, periodicTermY;
	

	/**
	 * Leaves epoch null, so updateVisibility would throw on epoch.getTime() unless the full
	 * constructor was used.
	 */
	SatelliteOrbit() {
	}

	// 大気差で高度角を補正する。
	@Override
	public void applyRefraction() {
		double e = altitude;

		e = Math.toDegrees(e);
		// Below -1° the formula nears its pole at -4.4°, so no correction is made.
		if (e < -1.0) return;
		// At 0° the correction is 0.0167 / tan(1.955°) ≈ 0.49°, and at 10° it is about 0.09°. It
		// is then added to altitude in radians.
		e = 0.0167 / Math.tan(Math.toRadians((e + 8.6 / (e + 4.4))));
		altitude += Math.toRadians(e);
	}

	public double quadrantAngle(double u, double v) {
		// The first argument is the sine-side value, matching Math.atan2(y, x).
		return Math.atan2(u, v);
	}

	
	// TEME 体系での座標を計算する。
    public void propagate(double s) {
    	
        // s is minutes from epoch. The angles advance linearly with s, and the remaining terms
        // grow with s² and, unless isNearEarth is 1, with higher powers.
        lambdaCorrected = meanAnomalyRate + corrA*s;
        lambdaSecular = argPerigeeRate + corrC*s;
        meanAnomalyEpochRate = bstarEpoch + corrE*s;
        argPerigeeCorrected = lambdaSecular;
        raanCorrected = lambdaCorrected;
        tSquared = s*s;
        meanAnomalyCorrected = meanAnomalyEpochRate + corrH*tSquared;
        secularScale = 1.0 - sTermScaled * s;
        inclinationCorrected = inclinationEpoch * xTerm * s;
        mCorrected = corrI * tSquared;

        periodicDeltaLambda = 0.0;
        periodicDeltaA = 0.0;
        periodicDeltaE = 0.0;
        periodicDeltaI = 0.0;
        // When isNearEarth is 1, the extra periodic and higher-power terms are skipped, so the
        // deltas stay 0 and raanCorrected equals lambdaCorrected.
        if (isNearEarth != 1) {
        	periodicDeltaLambda = corrF * s;
        	periodicDeltaA = corrG * (Math.pow(1.0 + aTerm * Math.cos(lambdaCorrected), 3.0) - corrL);
        	periodicTermY = periodicDeltaLambda + periodicDeltaA;
        	raanCorrected = lambdaCorrected + periodicTermY;
        	argPerigeeCorrected = lambdaSecular - periodicTermY;
        	periodicDeltaE = tSquared*s;
        	periodicDeltaI = periodicDeltaE*s;
        	secularScale = secularScale - corrP*tSquared - corrQ*periodicDeltaE - corrR*periodicDeltaI;
        	inclinationCorrected = inclinationCorrected + inclinationEpoch*yTerm*(Math.sin(raanCorrected) - corrM);
        	mCorrected = mCorrected + (corrS*periodicDeltaE) + (periodicDeltaI*(corrT + corrU*s));
        }

        // smRaw is perigeeRadius scaled by secularScale squared, and nVal is the mean motion it
        // implies through xke.
        double smRaw = (perigeeRadius*Math.pow(secularScale, 2.0));
        double eps = eccentricity - inclinationCorrected;
        double theta = raanCorrected + argPerigeeCorrected + meanAnomalyCorrected + revRate*mCorrected;
        double beta = Math.sqrt(1.0 - eps*eps);
        double nVal = xke / Math.pow(smRaw, 1.5);

        double axnRaw = eps*Math.cos(argPerigeeCorrected);
        double invSinBetaSq = 1.0 / (smRaw*beta*beta);
        double lRaw = eps*Math.sin(argPerigeeCorrected) + invSinBetaSq*corrK;
        double uGuess = theta + corrJ*invSinBetaSq*axnRaw - meanAnomalyCorrected;
        // wrapTwoPi uses %, so a negative angle stays negative; the sin and cos calls below accept
        // either sign.
        uGuess = wrapTwoPi(uGuess);
        
        double aytnRaw=0,sEl=0,cEl=0,sinEps=0,cosEps=0,sinEl=0,delta_u=0;
        rate2 = uGuess;
        
        // ケプラー方程式を反復で解く。
        for (int i = 1; i <= 10; i++) {
            sEl = Math.sin(rate2);
            cEl = Math.cos(rate2);
            aytnRaw = (axnRaw*sEl);
            sinEps = (lRaw*cEl);	    
            cosEps = (axnRaw*cEl);	    
            sinEl = (lRaw*sEl);
            delta_u = ((uGuess - sinEps + aytnRaw - rate2) / (1.0 - cosEps - sinEl)) + rate2;
            if (Math.abs((delta_u - rate2)) <= tolerance )
                break;
            else
                rate2 = delta_u;
        }

        double ecosu = (cosEps+sinEl);
        double esinu = aytnRaw - sinEps;
        // elsq is 1 minus the squared length of (axnRaw, lRaw), so it must stay positive or the
        // square roots below give NaN.
        double elsq = 1.0 - (axnRaw*axnRaw+lRaw*lRaw);
        double smrl = smRaw*elsq;
        double pSeg = smRaw*(1.0 - ecosu);
        rate1 = 1.0/pSeg;
        double smdot = xke*Math.sqrt(smRaw)*esinu*rate1;
        double smnorr = xke*Math.sqrt(smrl)*rate1;
        // rate1 and rate2 are reused as scratch here, replacing whatever the constructor or the
        // loop left in them.
        rate2 = rate1*smRaw;
        double temv = Math.sqrt(elsq);
        rate3 = (1.0 / (1.0 + temv));
        double pl = ((cEl - axnRaw + lRaw*esinu*rate3) * rate2);
        double my = ((sEl - lRaw - axnRaw*esinu*rate3) * rate2);
        double gamma = quadrantAngle(my, pl);
        double s2u = (2.0*my*pl);
        double c2u = (2.0*pl*pl) - 1.0;
        // After these steps rate1 holds k2/smrl and rate2 holds k2/smrl²; they scale the
        // short-period corrections to radius, angles and rates below.
        double theta2 = 1.0 / smrl;
        double temp = k2 * theta2;
        rate1 = temp;
        temp = theta2*temp;
        rate2 = temp;
        double x1mth2 = threeCos2Minus1;
        double rk = pSeg*(1.0-temp*1.5*temv*x1mth2);
        rk = rk + 0.5*rate1*sinSqI*c2u;
        double uk = gamma-(( 0.25*rate2*corrN*s2u));
        double u0 = meanAnomalyCorrected+(1.5*rate2*cosI*s2u);
        double vq = meanAnomalyEpoch+(1.5*rate2*cosI*sinIScaled*c2u);
        double rdot = smdot-((nVal*rate1*sinSqI*s2u));
        double s1 = Math.sin(uk);
        double c1 = Math.cos(uk);
        double s2 = Math.sin(vq);
        double c2 = Math.cos(vq);
        double sinm =  Math.sin(u0);
        double cosm =  Math.cos(u0);
        // (ux, uy, uz) is c1 times (cosm, sinm, 0) plus s1 times (-sinm·c2, cosm·c2, s2). These
        // are two orthogonal unit vectors, so the result is a unit direction.
        double xmx = -sinm*c2;
        double xmy = c2*cosm;
        double ux = xmx*s1 + cosm*c1;
        double uy = xmy*s1 + sinm*c1;
        double uz = s2*s1;
        double rfdot = smnorr + rate1*nVal*(sinSqI*c2u + 1.5*x1mth2);

        // Position is rk times that direction, in earth radii until the scaling below.
        posX = rk*ux;
        posY = rk*uy;
        posZ = rk*uz;
        velX = ux*rdot + (xmx*c1 - cosm*s1)*rfdot;
        velY = uy*rdot + (xmy*c1 - sinm*s1)*rfdot;
        velZ = rdot*uz + s2*c1*rfdot;


        // Scale velocity vectors to km/sec
        velX = velX*earthRadiusKm/scaleFactor*minutesPerDay/86400.0;
        velY = velY*earthRadiusKm/scaleFactor*minutesPerDay/86400.0;
        velZ = velZ*earthRadiusKm/scaleFactor*minutesPerDay/86400.0;

        // Scale position vectors to km
        posX = posX*earthRadiusKm/scaleFactor;
        posY = posY*earthRadiusKm/scaleFactor;
        posZ = posZ*earthRadiusKm/scaleFactor;
    }


	public void updateVisibility(final double lng, final double lat, final Date calendar, final double geolatSin,
			final double geolatCos) {

		// Set before the range check, so a skipped time is reported. Azimuth, altitude, position
		// and isShadowed then keep their previous values.
		isDecayed = false;

		double u = (calendar.getTime() - epoch.getTime()) / 1000.0;
		double satMins = u / 60.0;
		// Times more than 14400 minutes (10 days) before or after epoch are not propagated.
		boolean overX = (satMins > 3600.0 * 4.0);
		boolean underX = (satMins < -3600.0 * 4.0);
		if (overX || underX) {
			isDecayed = true;
			return;
		}

		propagate(satMins);

		// transform geocentric right ascension / declination accroding to
		// sidereal time
		// (geocentric equatorial - geocentric local)
		final double sidereal = AstroMath.siderealTime(calendar);

		// Rotating the propagated position about z by the sidereal angle gives Earth-fixed u, v, w
		// in km.
		u = (posX) * Math.cos(sidereal) + (posY) * Math.sin(sidereal);
		double v = -(posX) * Math.sin(sidereal) + (posY) * Math.cos(sidereal);
		double w = posZ;

		// adjust for eccentricity of the geoid
		// 卯酉線曲率半径（km）
		final double rad_dist = 6377.397155 / Math.sqrt(1.0 - Math.pow(geolatSin, 2.0) * 0.006674372);
		// rad_dist is the curvature radius at the site's latitude. aa is the site's distance from
		// the polar axis, and bb times geolatSin is its distance from the equator plane.
		final double aa = (rad_dist + 0.0) * geolatCos;
		final double bb = (rad_dist * 0.993325627769386 + 0.0);

		// site position vector in GE system
		// earth center coords.
		final double ppg1 = aa * Math.cos(lng);
		final double ppg2 = aa * Math.sin(lng);
		final double ppg3 = bb * geolatSin;

		// 観測地点の位置の補正量（km）
		final double offset1 = -0.136;
		final double offset2 = 0.521;
		final double offset3 = 0.681;
		// Vector from the site to the satellite; the fixed offsets are added to the site position
		// before subtracting.
		AstroMath.Vector3 site = new AstroMath.Vector3(u - (ppg1 + offset1), v - (ppg2 + offset2),
				w - (ppg3 + offset3));

		// Rotating by -lng about z and then by π/2 - lat about y makes z the local zenith axis.
		// Altitude comes from z over the distance, and azimuth from the x and y parts.
		site.rotateZ(-lng);
		site.rotateY(Math.PI / 2.0 - lat);

		azimuth = Math.atan2(site.y, -site.x);
		double dist = Math.sqrt(site.x * site.x + site.y * site.y + site.z * site.z);
		// 高度角【rad】
		altitude = Math.asin(site.z / dist);
		applyRefraction();

		// 太陽を計算する。
		final SunBody sun = new SunBody();
		sun.computeElements(calendar);
		// 地球の日陰の中にいるかチェックする。
		// 太陽の赤経赤緯を得る。
		double rx = sun.radiusVector * Math.cos(sun.meanLongitude);
		// The sun vector lies in the ecliptic plane (z = 0), built from radiusVector and
		// meanLongitude as set by computeElements, and is converted to right ascension and
		// declination.
		double ry = sun.radiusVector * Math.sin(sun.meanLongitude);
		double rz = 0;
		AstroMath.EclipticCoords esunv = AstroMath.eclipticToEquatorial(rx, ry, rz, calendar);
		sun.longitude = esunv.rightAscension;
		sun.latitude = esunv.declination;
		// 衛星の位置も赤経赤緯にする。
		rx = this.posX;
		ry = this.posY;
		rz = this.posZ;
		AstroMath.Vector3 e1 = new AstroMath.Vector3(rx, ry, rz);
		// These two rotations bring the sun direction onto +x. The satellite counts as shadowed
		// when it is on the far side (x < 0) and within earthRadiusKm of that axis, which is a
		// cylinder-shaped shadow.
		e1.rotateZ(-sun.longitude);
		e1.rotateY(-sun.latitude);
		double d = Math.sqrt(e1.y * e1.y + e1.z * e1.z);
		isShadowed = false;
		if ((e1.x < 0) && (d < earthRadiusKm))
			isShadowed = true;
	}


	// 衛星の通過のスロットを求める。
    public List<VectorTriple> predictPasses(double lng, double lat, double geolatSin, double geolatCos) {
		List<VectorTriple> slots = new ArrayList<>();

		// 当日0時から10日分様子を見る。
		Calendar cal = Calendar.getInstance();
		int y = cal.get(Calendar.YEAR);
		int m = cal.get(Calendar.MONTH);
		int d = cal.get(Calendar.DAY_OF_MONTH);
		cal.clear();
		cal.set(y, m, d);
		long t = cal.getTime().getTime();
		cal.add(Calendar.DAY_OF_MONTH, 10);
		long u = cal.getTime().getTime();

		final SunBody sun = new SunBody();

		// True while the previous sample was visible. Consecutive visible samples extend one slot,
		// and any sample that is not visible makes the next visible one open a new slot.
		boolean previsible = false;
		while (t < u) {
			// @todo Quit if the elevation is negative for a long period. Low elevation sats
			// do not pass so often.
			Date calendar = new Date();
			calendar.setTime(t);

			// 太陽高度を算出する。-6度以下になるまで飛ばす。
			sun.computeElements(calendar);
			sun.computeEquatorial(calendar);
			sun.computeHorizontal(lng, lat, calendar, geolatSin, geolatCos);
			sun.applyRefraction();
			// While the sun is above -6° (0.104719755 rad), the satellite is not computed and any
			// open pass ends.
			if (sun.altitude > -0.104719755) {
				previsible = false;
				t += 1000L * 30L;
				continue;
			}

			// 衛星位置を算出する。
			updateVisibility(lng, lat, calendar, geolatSin, geolatCos);
			// 衛星が高度10度以上であり、地球の影になっていない場合に衛星が見える。
			if ((altitude > 0.174532925) && (!isShadowed) && (!isDecayed)) {
				// first records the start of the pass, second the highest sample so far, and third
				// the latest sample; a new slot starts with all three equal.
				if (!previsible) {
					// 新しくエレメントセットを追加する。
					slots.add(new VectorTriple());
					VectorTriple vt = slots.get(slots.size() - 1);
					vt.first.time = calendar;
					vt.first.azimuth = azimuth;
					vt.first.elevation = altitude;
					vt.second.time = calendar;
					vt.second.azimuth = azimuth;
					vt.second.elevation = altitude;
					vt.third.time = calendar;
					vt.third.azimuth = azimuth;
					vt.third.elevation = altitude;
					previsible = true;
				} else {
					// 既存のエレメントセットを延長する。
					VectorTriple vt = slots.get(slots.size() - 1);
					// Strictly greater, so on equal altitude the earlier peak is kept.
					if (altitude > vt.second.elevation) {
						vt.second.time = calendar;
						vt.second.azimuth = azimuth;
						vt.second.elevation = altitude;
					}
					vt.third.time = calendar;
					vt.third.azimuth = azimuth;
					vt.third.elevation = altitude;
				}
			} else {
				previsible = false;
			}

			// 30秒ずつ動かす。
			t += 1000L * 30L;
		}

		return slots;
	}

	SatelliteOrbit(final String name, Date epoch, Double raanEpoch, Double argPerigeeEpoch, Double inclinationEpoch,
			Double meanAnomalyEpoch, Double bstarEpoch, Double eccentricity, Double argPerigeeRate,
			Double meanAnomalyRate, Double meanMotionEpoch) {
		// The Double parameters are unboxed on assignment, so a null argument throws
		// NullPointerException.
		this.name = name;
		this.degToRad = 0.0174532925;

		this.tolerance = 0.000001;
		this.twoThirds = 0.66666667;
		this.twoPi = 6.2831853;
		this.j3Coefficient = -0.253881e-5;
		this.xke = 0.743669161e-1;
		// SGP4
		this.earthRadiusKm = 6378.135; // Equatorial radius (km)
		this.minutesPerDay = 1440.0;
		this.scaleFactor = 1.0; // Divisor for distances

		// Derived constants
		this.k2 = 0.000541308 * Math.pow(1.0, 2);
		this.k4 = 6.209887499999999e-07 * Math.pow(scaleFactor, 4);
		this.s0Term = Math.pow((42.0 * scaleFactor / earthRadiusKm), 4.0);
		this.sTerm = scaleFactor * ((78.0 / earthRadiusKm) + 1.0);
		this.epoch = epoch;
		this.raanEpoch = raanEpoch;
		this.argPerigeeEpoch = argPerigeeEpoch;
		this.inclinationEpoch = inclinationEpoch;
		this.meanAnomalyEpoch = meanAnomalyEpoch;
		this.bstarEpoch = bstarEpoch;
		this.eccentricity = eccentricity;
		this.argPerigeeRate = argPerigeeRate;
		this.meanAnomalyRate = meanAnomalyRate;
		this.meanMotionEpoch = meanMotionEpoch;

		// These four inputs are taken in degrees and converted to radians here; the other inputs
		// get the conversions below instead.
		this.bstarEpoch *= degToRad;
		this.argPerigeeRate *= degToRad;
		this.meanAnomalyRate *= degToRad;
		this.meanAnomalyEpoch *= degToRad;

		double d0, noUnkozai, s4;

		// ...Recover mean motion and semi major axis
		noUnkozai = twoPi / minutesPerDay / minutesPerDay;
		// noUnkozai is 2π/1440², so this is input·2π/1440: 15.5 revolutions per day becomes about
		// 0.06763 rad per minute.
		this.meanMotionEpoch = meanMotionEpoch * noUnkozai * minutesPerDay;
		this.raanEpoch *= noUnkozai;
		this.argPerigeeEpoch = (this.argPerigeeEpoch * noUnkozai / minutesPerDay);
		// With n ≈ 0.06763, xke/n ≈ 1.0996, so semiMajorRaw ≈ 1.065 earth radii.
		this.semiMajorRaw = Math.pow((xke / this.meanMotionEpoch), twoThirds);

		d0 = 1.5 * k2 * (3.0 * Math.pow(Math.cos(this.meanAnomalyEpoch), 2.0) - 1.0)/ Math.pow((1.0 - eccentricity * eccentricity), 3.0 / 2.0);
		this.dragA = d0 / (semiMajorRaw * semiMajorRaw);
		this.semiMajor = semiMajorRaw * (1.0 - dragA * (twoThirds * 0.5 + ((1.0 + 134.0 / 81.0 * dragA) * dragA)));
		this.perigeeFactor = d0 / (semiMajor * semiMajor);

		this.revRate = this.meanMotionEpoch / (1.0 + perigeeFactor);

		this.inclinationEpoch /= scaleFactor;

		this.semiMajorRaw = Math.pow((xke / this.meanMotionEpoch), twoThirds);

		this.cosI = Math.cos(this.meanAnomalyEpoch);
		this.cosISq = cosI * cosI;
		this.threeCos2Minus1 = cosISq * 3.0 - 1;
		this.eSq = eccentricity * eccentricity;
		this.betaSq = 1.0 - eSq;
		this.sinI = Math.sqrt(betaSq);

		// From here dragA, semiMajor, perigeeFactor, revRate and perigeeRadius are derived from
		// semiMajorRaw, threeCos2Minus1 and betaSq.
		this.dragA = k2 * 1.5 * threeCos2Minus1 / (semiMajorRaw * semiMajorRaw * sinI * betaSq);

		this.semiMajor = semiMajorRaw * (1.0 - dragA * (twoThirds * (0.5) + ((1.0 + 134.0 / 81.0 * dragA) * dragA)));

		this.perigeeFactor = k2 * 1.5 * threeCos2Minus1 / (semiMajor * semiMajor * sinI * betaSq);

		this.revRate = this.meanMotionEpoch / (1 + perigeeFactor);

		this.perigeeRadius = semiMajor / (1.0 - perigeeFactor);

		this.isNearEarth = 0.0;
		// isNearEarth becomes 1 when perigeeRadius·(1 - eccentricity), in earth radii, is below 1
		// + 220/6378.135, and propagate then takes its shorter path.
		if ((perigeeRadius * (1.0 - eccentricity) / scaleFactor) < (220.0 / earthRadiusKm + scaleFactor))
			this.isNearEarth = 1.0;

		s4 = sTerm;
		this.qoms2t = s0Term;
		this.perigeeKm = (perigeeRadius * (1.0 - eccentricity) - scaleFactor)
				* earthRadiusKm;
		// If perigee is less than 156 km, s4 and Qoms2t are altered
		if (perigeeKm < 156.0)
		{
			s4 = perigeeKm - 78.0;
			if (perigeeKm <= 98.0)
				s4 = 20.0;
			qoms2t = Math.pow(((120.0 - s4) * scaleFactor / earthRadiusKm),
					4.0);
			s4 = s4 / earthRadiusKm + scaleFactor;
		}

		// Inits
		this.etaTerm = 1.0 / (perigeeRadius * perigeeRadius * betaSq * betaSq);
		this.sAltitude = s4;
		this.kTerm = 1.0 / (perigeeRadius - sAltitude);
		this.aTerm = perigeeRadius * eccentricity * kTerm;
		this.eTermSq = aTerm * aTerm;
		this.eTimesCos = eccentricity * aTerm;
		this.betaTerm = Math.abs(1.0 - eTermSq);
		this.pTerm = qoms2t * Math.pow(kTerm, 4.0);
		this.qTerm = pTerm / Math.pow(betaTerm, 3.5);
		this.rateTerm = qTerm * revRate * (perigeeRadius
				* (1.0 + 1.5 * eTermSq + eTimesCos * (4.0 + eTermSq))
				+ 0.75 * k2 * kTerm / betaTerm * threeCos2Minus1
				* (8.0 + 3.0 * eTermSq * (8.0 + eTermSq)));
		this.sTermScaled = inclinationEpoch * rateTerm;
		this.sinIScaled = Math.sin(this.meanAnomalyEpoch);
		this.uTerm = -j3Coefficient / k2 * Math.pow(scaleFactor, 3.0);
		this.vTerm = pTerm * kTerm * uTerm * revRate * scaleFactor * sinIScaled / eccentricity;
		this.sinSqI = 1.0 - cosISq;
		this.xTerm = revRate * 2.0 * qTerm * perigeeRadius * betaSq
				* (aTerm
						* (eTermSq * 0.5 + 2.0)
						+ eccentricity * (0.5 + 2.0 * eTermSq)
						- k2 * 2.0 * kTerm / (perigeeRadius * betaTerm)
								* (-3.0 * threeCos2Minus1
										* (1.0 - 2.0 * eTimesCos
												+ (1.5 - 0.5 * eTimesCos)
														* eTermSq) + sinSqI
										* 0.75 * (2.0 * eTermSq - eTimesCos
												* (1.0 + eTermSq))
										* Math.cos(2.0 * this.argPerigeeRate)));
		this.yTerm = qTerm * 2.0 * perigeeRadius * betaSq
				* ((1.0 + 2.75 * (eTimesCos + eTermSq))
						+ eTimesCos
								* eTermSq);
		this.cosSqI = cosISq * cosISq;
		this.rate1 = 3.0 * k2 * etaTerm * revRate;
		this.rate2 = k2 * rate1 * etaTerm;
		this.rate3 = 1.25 * k4 * etaTerm * etaTerm * revRate;
		this.corrA = revRate
				+ 0.5 * rate1 * sinI
						* threeCos2Minus1
				+ 0.0625 * rate2
						* sinI
						* (13.0 - 78.0 * cosISq + 137.0 * cosSqI);
		this.corrB = (1.0 - 5.0 * cosISq);
		this.corrC = -0.5 * rate1 * corrB
				+ 0.0625
						* rate2
						* (7.0 - 114.0 * cosISq + 395.0 * cosSqI)
				+ rate3 * (3.0 - 36.0 * cosISq + 49.0 * cosSqI);
		this.corrD = -rate1 * cosI;
		this.corrE = corrD
				+ (0.5 * rate2 * (4.0 - 19.0 * cosISq) + 2 * rate3 * (3.0 - 7.0
						* cosISq))
						* cosI;
		this.corrF = inclinationEpoch * vTerm * Math.cos(this.argPerigeeRate);
		this.corrG = -twoThirds * pTerm * inclinationEpoch * scaleFactor / eTimesCos;
		this.corrH = betaSq * 3.5 * corrD * sTermScaled;
		this.corrI = sTermScaled * 1.5;
		this.corrJ = 0.125 * uTerm * sinIScaled
				* (3.0 + 5.0 * cosI) / (1.0 + cosI);
		this.corrK = 0.25 * uTerm * sinIScaled;
		this.corrL = Math.pow((1.0 + aTerm * Math.cos(this.meanAnomalyRate)), 3.0);
		this.corrM = Math.sin(this.meanAnomalyRate);
		this.corrN = 7.0 * cosISq - 1.0;
		this.corrO = 0.0;
		this.corrP = 0.0;
		this.corrQ = 0.0;
		this.corrR = 0.0;
		this.corrS = 0.0;
		this.corrT = 0.0;
		this.corrU = 0.0;
		// Only when isNearEarth is not 1 are the higher-order coefficients filled; otherwise they
		// keep the 0 set just above.
		if (isNearEarth != 1.0){
	        this.corrO = sTermScaled*sTermScaled;
	        this.corrP = 4.0*perigeeRadius*kTerm*corrO;
	        double baseTerm = corrP*kTerm*sTermScaled / 3.0;
	        this.corrQ = (17.0*perigeeRadius + sAltitude)*baseTerm;
	        this.corrR = baseTerm*0.5*perigeeRadius*kTerm*(perigeeRadius*221.0 + sAltitude*31.0)*sTermScaled;
	        this.corrS = 2.0*corrO + corrP;
	        this.corrT = 0.25*(3.0*corrQ + sTermScaled*(12.0*corrP + 10.0*corrO));
	        this.corrU = 0.2*(3.0*corrR + 12.0*sTermScaled*corrQ + 6.0*corrP*corrP + 15.0*corrO*(2.0*corrP + corrO));
		}
	}

	public double wrapTwoPi(double angle) {
		// Java % keeps the sign: 7 rad gives about 0.717 and -7 rad about -0.717, so results lie
		// in (-2π, 2π).
		return angle % (Math.PI * 2.0);
	}

}
