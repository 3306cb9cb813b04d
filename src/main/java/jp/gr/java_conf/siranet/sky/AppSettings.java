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
	private boolean nightMode;
	private double observerLongitude;
	private double observerAltitude;
	private double magnitudeLimit;
	private double altitudeLimit;
	private double latitude;
	private double gmtOffset;
	private double zoomLevel;
	private double clockOffset;
	private TimeZone timeZone;
	private boolean daylightSaving;
	private double timeOffset;
	private boolean useLocalTime;
	private boolean showMilkyWay;
	private boolean showEquatorial;
	private boolean showEcliptic;
	private boolean showNames;
	private boolean showLabels;
	private boolean showHorizon;
	private boolean showGround;
	private boolean showDirections;
	private boolean showConstellationLines;
	private boolean showDeepSky;
	private boolean showSun;
	private boolean showMoon;
	private boolean showPlanets;
	private boolean highQuality;
	private boolean autoRotate;
	private boolean useTwelveHour;
	private float textSize;
	private Calendar calendar;
	private Calendar referenceCalendar;
	private float pixelDensity;
	private double pressure;
	private boolean followSun;
	private float minStarSize;
	private float maxStarSize;
	private boolean lockView;
	private boolean showCompass;
	private boolean showCrosshair;
	private int viewMode;
	private boolean showPlanetLabels;
	private boolean showStarLabels;
	private double panX, panY, rotationAngle;
	private double scaleX, scaleY;
	private double fieldOfView;
	private Catalog mainDatabase, altDatabase;
	private String locationName;
	private String cityName;
	private SearchItem	selectedStar;

	/**
	 * Starts at -2, which the code here never assigns otherwise.
	 */
	public int lastListIndex = -2;

	public boolean showHints = true;
	public boolean showAnimations = true;

	public List<StarRecord> favorites = new ArrayList<>();
	public List<VectorTriple> recentStars = new ArrayList<>();
	public int visitCount = 0;
	public Map<String, String> translations = new HashMap<>();
	public Map<String, Boolean> toggleStates = new HashMap<>();
	public Map<String, String> labelMap = new HashMap<>();

	AppSettings() {


	}

	public static AppSettings getInstance()
	{
		return MyApplication.getInstance().getSettings();
	}

	public boolean isUseTwelveHour() {
		return useTwelveHour;
	}


	public void setAutoRotate(boolean autoRotate) {
		this.autoRotate = autoRotate;
	}


	public boolean isNightMode() {
		return nightMode;
	}


	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public float getMinStarSize() {
		return minStarSize;
	}


	public void setObserverLongitude(double observerLongitude) {
		this.observerLongitude = observerLongitude;
	}


	public float getMaxStarSize() {
		return maxStarSize;
	}


	public void setLocale(Locale locale) {
		// Locale and both calendars are cloned on the way in and out, so callers cannot change the
		// stored objects. Null input throws NullPointerException.
		this.locale = (Locale) locale.clone();
	}


	public double getAltitudeLimit() {
		return altitudeLimit;
	}


	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}


	public boolean isShowMoon() {
		return showMoon;
	}


	public void setUseTwelveHour(boolean useTwelveHour) {
		this.useTwelveHour = useTwelveHour;
	}


	public boolean isDaylightSaving() {
		return daylightSaving;
	}


	public void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;
	}


	public boolean isShowConstellationLines() {
		return showConstellationLines;
	}


	public void setMinStarSize(float minStarSize) {
		this.minStarSize = minStarSize;
	}


	public double getZoomLevel() {
		return zoomLevel;
	}


	public void setMaxStarSize(float maxStarSize) {
		this.maxStarSize = maxStarSize;
	}


	public boolean isShowSun() {
		return showSun;
	}


	public void setAltitudeLimit(double altitudeLimit) {
		this.altitudeLimit = altitudeLimit;
	}


	public float getPixelDensity() {
		return pixelDensity;
	}


	public void setShowMoon(boolean showMoon) {
		this.showMoon = showMoon;
	}


	public SearchItem getSelectedStar() {
		return selectedStar;
	}


	public void setDaylightSaving(boolean daylightSaving) {
		this.daylightSaving = daylightSaving;
	}


	public boolean isLockView() {
		return lockView;
	}


	public void setShowConstellationLines(boolean showConstellationLines) {
		this.showConstellationLines = showConstellationLines;
	}


	public double getObserverAltitude() {
		return observerAltitude;
	}


	public void setZoomLevel(double zoomLevel) {
		this.zoomLevel = zoomLevel;
	}


	public void setShowSun(boolean showSun) {
		this.showSun = showSun;
	}


	public Catalog getMainDatabase() {
		return mainDatabase;
	}


	public Calendar getReferenceCalendar() {
		// Throws NullPointerException if the reference calendar was never set.
		return (Calendar) referenceCalendar.clone();
	}


	public void setPixelDensity(float pixelDensity) {
		this.pixelDensity = pixelDensity;
	}


	public Catalog getAltDatabase() {
		return altDatabase;
	}


	public void setSelectedStar(SearchItem selectedStar) {
		this.selectedStar = selectedStar;
	}


	public float getTextSize() {
		return textSize;
	}


	public void setLockView(boolean lockView) {
		this.lockView = lockView;
	}


	public boolean isHighQuality() {
		return highQuality;
	}


	public void setObserverAltitude(double observerAltitude) {
		this.observerAltitude = observerAltitude;
	}


	public double getPanX() {
		return panX;
	}


	public void setReferenceCalendar(Calendar referenceCalendar) {
		this.referenceCalendar = (Calendar) referenceCalendar.clone();
	}


	public double getPanY() {
		return panY;
	}


	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}


	public double getScaleX() {
		return scaleX;
	}


	public void setHighQuality(boolean highQuality) {
		this.highQuality = highQuality;
	}


	public double getScaleY() {
		return scaleY;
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


	public boolean isFollowSun() {
		return followSun;
	}


	public void setScaleX(double scaleX) {
		this.scaleX = scaleX;
	}


	public double getFieldOfView() {
		return fieldOfView;
	}


	public void setScaleY(double scaleY) {
		this.scaleY = scaleY;
	}


	public String getCityName() {
		return cityName;
	}


	public TimeZone getTimeZone() {
		return timeZone;
	}


	public void setRotationAngle(double rotationAngle) {
		this.rotationAngle = rotationAngle;
	}


	public boolean isShowDirections() {
		return showDirections;
	}


	public boolean isUseLocalTime() {
		return useLocalTime;
	}


	public void setFollowSun(boolean followSun) {
		this.followSun = followSun;
	}


	public double getTimeOffset() {
		return timeOffset;
	}


	public double getGmtOffset() {
		return gmtOffset;
	}


	public void setFieldOfView(double fieldOfView) {
		this.fieldOfView = fieldOfView;
	}


	public boolean isShowDeepSky() {
		return showDeepSky;
	}


	public int getViewMode() {
		return viewMode;
	}


	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}


	public boolean isShowEcliptic() {
		return showEcliptic;
	}


	/**
	 * Each call creates a new Catalog, replacing any earlier one.
	 */
	public void initMainDatabase(Context context) {
		this.mainDatabase = new Catalog(context);
	}


	public void setUseLocalTime(boolean useLocalTime) {
		this.useLocalTime = useLocalTime;
	}


	public Calendar getCalendar() {
		// Throws NullPointerException if setCalendar was never called.
		return (Calendar) calendar.clone();
	}


	public void initAltDatabase(Context context) {
		// The second argument 1 selects the alternate catalog.
		this.altDatabase = new Catalog(context, 1);
	}


	public void setGmtOffset(double gmtOffset) {
		this.gmtOffset = gmtOffset;
	}


	public boolean isShowEquatorial() {
		return showEquatorial;
	}


	public void setCityName(String cityName) {
		this.cityName = cityName;
	}


	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
	}


	public boolean isShowPlanetLabels() {
		return showPlanetLabels;
	}


	public void setShowDirections(boolean showDirections) {
		this.showDirections = showDirections;
	}


	public boolean isShowStarLabels() {
		return showStarLabels;
	}


	public void setTimeOffset(double timeOffset) {
		this.timeOffset = timeOffset;
	}


	public double getPressure() {
		return pressure;
	}


	public void setShowDeepSky(boolean showDeepSky) {
		this.showDeepSky = showDeepSky;
	}


	public double getMagnitudeLimit() {
		return magnitudeLimit;
	}


	public void setShowEcliptic(boolean showEcliptic) {
		this.showEcliptic = showEcliptic;
	}


	public boolean isShowHorizon() {
		return showHorizon;
	}


	public void setCalendar(Calendar calendar) {

		this.calendar = (Calendar) calendar.clone();
	}


	public boolean isShowGround() {
		return showGround;
	}


	public void setShowEquatorial(boolean showEquatorial) {
		this.showEquatorial = showEquatorial;
	}


	public double getClockOffset() {
		return clockOffset;
	}


	public void setShowPlanetLabels(boolean showPlanetLabels) {
		this.showPlanetLabels = showPlanetLabels;
	}


	public boolean isShowNames() {
		return showNames;
	}


	public void setShowStarLabels(boolean showStarLabels) {
		this.showStarLabels = showStarLabels;
	}


	public boolean isShowLabels() {
		return showLabels;
	}


	public void setPressure(double pressure) {
		this.pressure = pressure;
	}


	public boolean isShowCompass() {
		return showCompass;
	}


	public void setMagnitudeLimit(double magnitudeLimit) {
		this.magnitudeLimit = magnitudeLimit;
	}


	public boolean isShowPlanets() {
		return showPlanets;
	}


	public void setShowHorizon(boolean showHorizon) {
		this.showHorizon = showHorizon;
	}


	public boolean isShowCrosshair() {
		return showCrosshair;
	}


	public void setShowGround(boolean showGround) {
		this.showGround = showGround;
	}


	public boolean isShowMilkyWay() {
		return showMilkyWay;
	}


	public void setClockOffset( double clockOffset) {
		this.clockOffset = clockOffset;
	}


	public boolean isAutoRotate() {
		return autoRotate;
	}


	public void setShowNames(boolean showNames) {
		this.showNames = showNames;
	}


	public void setShowLabels(boolean showLabels) {
		this.showLabels = showLabels;
	}


	public String getLocationName() {
		return locationName;
	}


	public void setShowCompass(boolean showCompass) {
		this.showCompass = showCompass;
	}


	public double getObserverLongitude() {
		return observerLongitude;
	}


	public void setShowPlanets(boolean showPlanets) {
		this.showPlanets = showPlanets;
	}


	public Locale getLocale() {
		// Throws NullPointerException if setLocale was never called.
		return (Locale) locale.clone();
	}


	public void setShowCrosshair(boolean showCrosshair) {
		this.showCrosshair = showCrosshair;
	}


	public double getLatitude() {
		return latitude;
	}


	public void setShowMilkyWay(boolean showMilkyWay) {
		this.showMilkyWay = showMilkyWay;
	}
	

}
