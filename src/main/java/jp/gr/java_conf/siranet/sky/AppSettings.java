/*
 * Holds the app's shared mutable state in one object: observer location and device orientation,
 * view pan, drag and zoom values, display toggles, the current and reference calendars, locale and
 * time zone, the star and solar-system catalogs, and lists and maps that other code fills in.
 * Nearly every member is a plain getter or setter with no checks and no derived updates. The
 * exceptions are the calendars and the locale, which are cloned both when stored and when
 * returned, so no caller shares them with another. The catalogs stay null until initCatalog and
 * initSolarSystemCatalog run.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds app-wide settings and state. The single instance is obtained through MyApplication, and
 * the constructor is package-private so that only MyApplication creates it.
 */
public final class AppSettings {
	private Locale locale;
	private boolean showMessier;
	private double latitude;
	/**
	 * Stored independently of latitude. setLatitude leaves this and cosLatitude unchanged, so they
	 * match latitude only when all three are set together.
	 */
	private double sinLatitude;
	private double cosLatitude;
	private double pitch;
	private double longitude;
	private double magnitudeLimit;
	private double roll;
	private double magneticDeclination;
	private TimeZone timeZone;
	private boolean rtlLanguage;
	private double heading;
	private boolean useUtc;
	private boolean showGalacticEquator;
	private boolean showCardinalPoints;
	private boolean bigFontSize;
	private boolean developerMode;
	private boolean disableSleepMode;
	private boolean showCrosshair;
	private boolean fixedDateTime;
	private boolean showAltitudeAzimuth;
	private boolean showRaDec;
	private boolean showBelowHorizon;
	private boolean showSatellites;
	private boolean showPoles;
	private boolean enableLanguage;
	private boolean showStarNames;
	private boolean useIauNames;
	private boolean showMagneticSensorAccuracy;
	private float solarSystemZoom;
	/**
	 * Null until setCalendar runs, so getCalendar throws NullPointerException before then. The
	 * same holds for referenceCalendar and getReferenceCalendar.
	 */
	private Calendar calendar;
	private Calendar referenceCalendar;
	private float scale;
	private double correctDirection;
	private boolean swipeMove;
	private float solarSystemOffsetX;
	private float solarSystemOffsetY;
	private boolean sensorAvailable;
	private boolean showEcliptic;
	private boolean showEquator;
	private int versionCode;
	private boolean showConstellationLines;
	private boolean showConstellationNames;
	private double panX, panY, rotationAngle;
	private double dragX, dragY;
	private double dragRotation;
	/**
	 * Both stay null until initCatalog or initSolarSystemCatalog builds them from a Context.
	 */
	private Catalog catalog, solarSystemCatalog;
	private String languageString;
	private String adUnitId;
	private SearchItem	selectedStar;

	/**
	 * Public and read and written directly, without an accessor. Its starting value is kept until
	 * other code assigns one.
	 */
	public int magneticSensorAccuracy = -2;

	public boolean showComets = true;
	public boolean showMeteorShowers = true;

	/**
	 * These public lists are handed out by reference. Any holder of the settings can add to or
	 * clear them, and every other reader sees the change at once.
	 */
	public List<StarRecord> comets = new ArrayList<>();
	public List<VectorTriple> satellitePasses = new ArrayList<>();
	/**
	 * Kept apart from the three ad maps; nothing here keeps this count in step with their sizes.
	 */
	public int adsNum = 0;
	/**
	 * The three ad maps are filled independently, and nothing in this class ties their key sets
	 * together.
	 */
	public Map<String, String> adsTitles = new HashMap<>();
	public Map<String, Boolean> adsEnables = new HashMap<>();
	public Map<String, String> adsUrls = new HashMap<>();

	/**
	 * Leaves every field without an initializer at its Java default: false for booleans, zero for
	 * numbers and null for the calendars, locale, time zone, catalogs and strings.
	 */
	AppSettings() {


	}

	public static AppSettings getInstance()
	{
		return MyApplication.getInstance().getSettings();
	}

	public boolean isShowMagneticSensorAccuracy() {
		return showMagneticSensorAccuracy;
	}


	public void setUseIauNames(boolean useIauNames) {
		this.useIauNames = useIauNames;
	}


	public boolean isShowMessier() {
		return showMessier;
	}


	public void setLanguageString(String languageString) {
		this.languageString = languageString;
	}

	public float getSolarSystemOffsetX() {
		return solarSystemOffsetX;
	}


	/**
	 * Sets only the angle; sinLatitude and cosLatitude must be updated separately to stay
	 * consistent.
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}


	public float getSolarSystemOffsetY() {
		return solarSystemOffsetY;
	}


	/**
	 * Stores a clone, so later changes to the caller's Locale object do not reach the settings. A
	 * null argument throws NullPointerException.
	 */
	public void setLocale(Locale locale) {
		this.locale = (Locale) locale.clone();
	}


	public double getPitch() {
		return pitch;
	}


	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}


	public boolean isShowPoles() {
		return showPoles;
	}


	public void setShowMagneticSensorAccuracy(boolean showMagneticSensorAccuracy) {
		this.showMagneticSensorAccuracy = showMagneticSensorAccuracy;
	}


	public boolean isRtlLanguage() {
		return rtlLanguage;
	}


	public void setShowMessier(boolean showMessier) {
		this.showMessier = showMessier;
	}


	public boolean isShowRaDec() {
		return showRaDec;
	}


	public void setSolarSystemOffsetX(float solarSystemOffsetX) {
		this.solarSystemOffsetX = solarSystemOffsetX;
	}


	public double getRoll() {
		return roll;
	}


	public void setSolarSystemOffsetY(float solarSystemOffsetY) {
		this.solarSystemOffsetY = solarSystemOffsetY;
	}


	public boolean isShowSatellites() {
		return showSatellites;
	}


	public void setPitch(double pitch) {
		this.pitch = pitch;
	}


	public float getScale() {
		return scale;
	}


	public void setShowPoles(boolean showPoles) {
		this.showPoles = showPoles;
	}


	public SearchItem getSelectedStar() {
		return selectedStar;
	}


	public void setRtlLanguage(boolean rtlLanguage) {
		this.rtlLanguage = rtlLanguage;
	}


	public boolean isSensorAvailable() {
		return sensorAvailable;
	}


	public void setShowRaDec(boolean showRaDec) {
		this.showRaDec = showRaDec;
	}


	public double getSinLatitude() {
		return sinLatitude;
	}


	public void setRoll(double roll) {
		this.roll = roll;
	}


	public void setShowSatellites(boolean showSatellites) {
		this.showSatellites = showSatellites;
	}


	public Catalog getCatalog() {
		return catalog;
	}


	public Calendar getReferenceCalendar() {
		// Returns a copy, so a caller may add to or set fields on the result without moving the
		// stored reference time.
		return (Calendar) referenceCalendar.clone();
	}


	public void setScale(float scale) {
		this.scale = scale;
	}


	public Catalog getSolarSystemCatalog() {
		return solarSystemCatalog;
	}


	public void setSelectedStar(SearchItem selectedStar) {
		this.selectedStar = selectedStar;
	}


	public float getSolarSystemZoom() {
		return solarSystemZoom;
	}


	public void setSensorAvailable(boolean sensorAvailable) {
		this.sensorAvailable = sensorAvailable;
	}


	public boolean isShowStarNames() {
		return showStarNames;
	}


	public void setSinLatitude(double sinLatitude) {
		this.sinLatitude = sinLatitude;
	}


	public double getPanX() {
		return panX;
	}


	public void setReferenceCalendar(Calendar referenceCalendar) {
		// Copies the argument, so the caller may reuse its Calendar afterwards without changing
		// the stored one.
		this.referenceCalendar = (Calendar) referenceCalendar.clone();
	}


	public double getPanY() {
		return panY;
	}


	public void setSolarSystemZoom(float solarSystemZoom) {
		this.solarSystemZoom = solarSystemZoom;
	}


	public double getDragX() {
		return dragX;
	}


	public void setShowStarNames(boolean showStarNames) {
		this.showStarNames = showStarNames;
	}


	public double getDragY() {
		return dragY;
	}


	public void setPanX(double panX) {
		this.panX = panX;
	}


	public double getRotationAngle() {
		return rotationAngle;
	}


	public void setPanY(double panY) {
		this.panY = panY;
	}


	public boolean isSwipeMove() {
		return swipeMove;
	}


	public void setDragX(double dragX) {
		this.dragX = dragX;
	}


	public double getDragRotation() {
		return dragRotation;
	}


	public void setDragY(double dragY) {
		this.dragY = dragY;
	}


	public String getAdUnitId() {
		return adUnitId;
	}


	/**
	 * Unlike the calendars and the locale, the time zone is returned and stored by reference,
	 * without a copy.
	 */
	public TimeZone getTimeZone() {
		return timeZone;
	}


	public void setRotationAngle(double rotationAngle) {
		this.rotationAngle = rotationAngle;
	}


	public boolean isShowAltitudeAzimuth() {
		return showAltitudeAzimuth;
	}


	public boolean isUseUtc() {
		return useUtc;
	}


	public void setSwipeMove(boolean swipeMove) {
		this.swipeMove = swipeMove;
	}


	public double getHeading() {
		return heading;
	}


	public double getMagnitudeLimit() {
		return magnitudeLimit;
	}


	public void setDragRotation(double dragRotation) {
		this.dragRotation = dragRotation;
	}


	public boolean isShowBelowHorizon() {
		return showBelowHorizon;
	}


	public int getVersionCode() {
		return versionCode;
	}


	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}


	public boolean isBigFontSize() {
		return bigFontSize;
	}


	public void initCatalog(Context context) {
		// Builds a fresh Catalog on each call, replacing any earlier one. Callers holding the old
		// instance keep it.
		this.catalog = new Catalog(context);
	}


	public void setUseUtc(boolean useUtc) {
		this.useUtc = useUtc;
	}


	public Calendar getCalendar() {
		// Each call returns a new clone, so a change to one result is not seen by the next call or
		// by other readers.
		return (Calendar) calendar.clone();
	}


	public void initSolarSystemCatalog(Context context) {
		// Uses the two-argument Catalog constructor. Like initCatalog, it replaces any existing
		// instance.
		this.solarSystemCatalog = new Catalog(context, 1);
	}


	public void setMagnitudeLimit(double magnitudeLimit) {
		this.magnitudeLimit = magnitudeLimit;
	}


	public boolean isShowCardinalPoints() {
		return showCardinalPoints;
	}


	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}


	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}


	public boolean isShowConstellationLines() {
		return showConstellationLines;
	}


	public void setShowAltitudeAzimuth(boolean showAltitudeAzimuth) {
		this.showAltitudeAzimuth = showAltitudeAzimuth;
	}


	public boolean isShowConstellationNames() {
		return showConstellationNames;
	}


	public void setHeading(double heading) {
		this.heading = heading;
	}


	public double getCorrectDirection() {
		return correctDirection;
	}


	public void setShowBelowHorizon(boolean showBelowHorizon) {
		this.showBelowHorizon = showBelowHorizon;
	}


	public double getCosLatitude() {
		return cosLatitude;
	}


	public void setBigFontSize(boolean bigFontSize) {
		this.bigFontSize = bigFontSize;
	}


	public boolean isShowCrosshair() {
		return showCrosshair;
	}


	public void setCalendar(Calendar calendar) {

		// Clones before storing, so later changes to the caller's Calendar leave the stored date
		// and time as they were.
		this.calendar = (Calendar) calendar.clone();
	}


	public boolean isFixedDateTime() {
		return fixedDateTime;
	}


	public void setShowCardinalPoints(boolean showCardinalPoints) {
		this.showCardinalPoints = showCardinalPoints;
	}


	public double getMagneticDeclination() {
		return magneticDeclination;
	}


	public void setShowConstellationLines(boolean showConstellationLines) {
		this.showConstellationLines = showConstellationLines;
	}


	public boolean isDeveloperMode() {
		return developerMode;
	}


	public void setShowConstellationNames(boolean showConstellationNames) {
		this.showConstellationNames = showConstellationNames;
	}


	public boolean isDisableSleepMode() {
		return disableSleepMode;
	}


	public void setCorrectDirection(double correctDirection) {
		this.correctDirection = correctDirection;
	}


	public boolean isShowEcliptic() {
		return showEcliptic;
	}


	public void setCosLatitude(double cosLatitude) {
		this.cosLatitude = cosLatitude;
	}


	public boolean isEnableLanguage() {
		return enableLanguage;
	}


	public void setShowCrosshair(boolean showCrosshair) {
		this.showCrosshair = showCrosshair;
	}


	public boolean isShowEquator() {
		return showEquator;
	}


	public void setFixedDateTime(boolean fixedDateTime) {
		this.fixedDateTime = fixedDateTime;
	}


	public boolean isShowGalacticEquator() {
		return showGalacticEquator;
	}


	public void setMagneticDeclination( double magneticDeclination) {
		this.magneticDeclination = magneticDeclination;
	}


	public boolean isUseIauNames() {
		return useIauNames;
	}


	public void setDeveloperMode(boolean developerMode) {
		this.developerMode = developerMode;
	}


	public void setDisableSleepMode(boolean disableSleepMode) {
		this.disableSleepMode = disableSleepMode;
	}


	public String getLanguageString() {
		return languageString;
	}


	public void setShowEcliptic(boolean showEcliptic) {
		this.showEcliptic = showEcliptic;
	}


	public double getLatitude() {
		return latitude;
	}


	public void setEnableLanguage(boolean enableLanguage) {
		this.enableLanguage = enableLanguage;
	}


	public Locale getLocale() {
		// Returns a clone of the stored Locale. It throws NullPointerException if setLocale has
		// not yet run.
		return (Locale) locale.clone();
	}


	public void setShowEquator(boolean showEquator) {
		this.showEquator = showEquator;
	}


	public double getLongitude() {
		return longitude;
	}


	public void setShowGalacticEquator(boolean showGalacticEquator) {
		this.showGalacticEquator = showGalacticEquator;
	}
	

}
