/*
 * Drives the place and date settings screen. loadSettings copies stored preferences into the
 * shared settings object and then into the widgets. The listeners built in onCreate write widget
 * changes back into settings, and saveSettings persists them under the same keys in onPause.
 * refreshDisplay finds the day's sun and moon rise and set times by a midpoint search followed by
 * bisection over the local day, and computes a moon phase angle, for the chosen place and for
 * either the current time or a fixed date. The place can be typed in, read from a GPS lookup, or
 * taken from a map dialog whose camera target is copied into the fields. A runnable that reposts
 * itself keeps the date and time labels live while no fixed date is set.
 */
package jp.gr.java_conf.siranet.sky;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.charmingstars.map.R;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements onMapReady and onCameraIdle for the two map interfaces. Everything else works on the settings,
 * preferences and gson objects that this class uses but does not declare.
 */
public class PlaceActivity extends BaseActivity implements com.google.android.gms.maps.OnMapReadyCallback, com.google.android.gms.maps.GoogleMap.OnCameraIdleListener {
	/**
	 * Main-looper handler on which clockUpdater reposts itself. onPause and the date switch remove
	 * the runnable through this same instance, so it must always be posted here.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Set in onMapReady. The map dialog's OK button and onCameraIdle both read its camera, so
	 * they depend on onMapReady having run first.
	 */
	private com.google.android.gms.maps.GoogleMap googleMap;

	/**
	 * Results of the last computeSunRiseSet and computeMoonRiseSet. Each is reset to null before
	 * its search and stays null when no crossing is found that day; refreshDisplay then shows a
	 * dash.
	 */
	private Date sunrise;
	private Date sunset;
	private Date moonrise;
	private Date moonset;

	/**
	 * Inflated once by showMapDialog and reused for every later dialog. It must be detached from
	 * the previous dialog's parent before it can be shown again.
	 */
	private View mapView = null;

	/**
	 * Created on the first GPS lookup that gets a null location, and reused unchanged by later
	 * lookups.
	 */
	private LocationRequest locationRequest;
	private com.google.android.gms.location.FusedLocationProviderClient locationClient;
	/**
	 * Built once and reused, so the same instance that was handed to locationClient.requestLocationUpdates is later
	 * handed to locationClient.removeLocationUpdates.
	 */
	private com.google.android.gms.location.LocationCallback locationCallback;

	/**
	 * Set immediately by requestLocationPermission, then updated by onRequestPermissionsResult
	 * when request code 100 comes back.
	 */
	private boolean hasLocationPermission;

	/**
	 * Text colors copied in onCreate from textViewOpenSolarSystemView. They restore rows that were
	 * grayed with colorDisable when those rows become enabled again.
	 */
	private ColorStateList defaultTextColors;

	/**
	 * The map dialog currently shown, if any. onStop dismisses it and clears the reference.
	 */
	private AlertDialog mapDialog;

	/**
	 * Main-looper handler that the background online check in onCreate uses to hide the map
	 * button.
	 */
	private Handler uiHandler;

	// Keeps the current date and time on screen while no fixed date is set.
	final Runnable clockUpdater = new Runnable() {
		// Each run formats the same current instant with the time zone from settings, then reposts
		// itself after 100 ms.
		@Override
		public void run() {
			// This is tested on every tick, so once a fixed date is enabled the loop stops
			// reposting on its next run.
			if (!settings.isFixedDateTime()) {
				Calendar cal = Calendar.getInstance();
				cal.getTimeInMillis();
				TextView textViewDate = (TextView) findViewById(R.id.TextViewDate);
				if (textViewDate != null) {
					DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
					dateFormat.setTimeZone(settings.getTimeZone());
					textViewDate.setText(dateFormat.format(cal.getTime()));
					textViewDate.invalidate();
				}
				TextView textViewTime = (TextView) findViewById(R.id.TextViewTime);
				if (textViewTime != null) {
					DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
					timeFormat.setTimeZone(settings.getTimeZone());
					textViewTime.setText(timeFormat.format(cal.getTime()));
					textViewTime.invalidate();
				}
				// At a 100 ms period, a change of minute appears in the time label at most 100 ms
				// late.
				handler.postDelayed(this, 100L);
			}
		}
	};

	/**
	 * Copies every stored preference into settings, then pushes settings into the widgets. Doubles
	 * are stored as raw long bits, so the key names and the doubleToRawLongBits encoding must
	 * match saveSettings exactly; a missing key falls back to the default given. onCreate calls
	 * this before any listener is attached. onResume calls it again after the listeners exist, so
	 * there a setChecked that changes a switch's state also runs that switch's listener.
	 */
	private void loadSettings() {
		settings.setSwipeMove(preferences.getBoolean("swipeMove", false));
		// The radian value stored under the longtitude key goes to setLongitude and later fills
		// editTextLongitude. defaultLongitude is converted to radians only to serve as the
		// default.
		settings.setLongitude(Double.longBitsToDouble(preferences.getLong("longtitude", Double.doubleToRawLongBits(Math.toRadians(defaultLongitude)))));
		double latitude;
		// The value stored under latitude feeds setLatitude. Its sine and cosine are
		// cached in setSinLatitude and setCosLatitude. The Apply button recomputes all
		// three together, and refreshDisplay passes all four values to the rise and set searches.
		latitude = Double.longBitsToDouble(preferences.getLong("latitude", Double.doubleToRawLongBits(Math.toRadians(defaultLatitude))));
		settings.setLatitude(latitude);
		settings.setSinLatitude(Math.sin(latitude));
		settings.setCosLatitude(Math.cos(latitude));
		// Stored in radians, with a default of 0.
		settings.setCorrectDirection(Double.longBitsToDouble(preferences.getLong("correctdirection", Double
				.doubleToRawLongBits(Math.toRadians(0)))));

		settings.setFixedDateTime(preferences.getBoolean("dateTime", false));
		Calendar cal = Calendar.getInstance();
		// With no stored calendar, the default is the current time, read on the line above.
		cal.setTimeInMillis(preferences.getLong("calendar", cal.getTimeInMillis()));
		settings.setUseUtc(preferences.getBoolean("mUseUTC", false));
		settings.setCalendar(cal);
		// Defaults to 5.0. The seek bar further down turns this limit into a progress value.
		settings.setMagnitudeLimit(Double.longBitsToDouble((preferences.getLong("VM", Double.doubleToRawLongBits(5.0)))));
		settings.setBigFontSize(preferences.getBoolean("bigFontSize", false));
		settings.setShowCrosshair(preferences.getBoolean("crosshair", false));
		settings.setShowAltitudeAzimuth(preferences.getBoolean("altitude_azimuth", true));
		settings.setShowRaDec(preferences.getBoolean("ra_dec", false));
		settings.setShowBelowHorizon(preferences.getBoolean("belowhorizon", true));
		settings.setShowConstellationLines(preferences.getBoolean("constellation_line", true));
		settings.setShowConstellationNames(preferences.getBoolean("constellation_name", true));
		settings.setShowStarNames(preferences.getBoolean("star_name", true));
		settings.setUseIauNames(preferences.getBoolean("mIAU_name", false));
		settings.setDeveloperMode(preferences.getBoolean("developer", false));
		settings.setSensorAvailable(preferences.getBoolean("sensorAvailable", false));
		settings.setShowEcliptic(preferences.getBoolean("mEcliptic", false));
		settings.setShowEquator(preferences.getBoolean("mEquator", false));
		settings.setShowGalacticEquator(preferences.getBoolean("mGalacticEquator", false));
		settings.setShowCardinalPoints(preferences.getBoolean("mCardinalPoints", true));
		settings.setDisableSleepMode(preferences.getBoolean("mDisableSleepMode", false));
		settings.setShowMessier(preferences.getBoolean("mMessier", false));
		settings.setShowSatellites(preferences.getBoolean("mSatellite", true));
		settings.setShowPoles(preferences.getBoolean("mPole", false));
		settings.setEnableLanguage(preferences.getBoolean("mEnableLanguage", false));
		String strLocale = preferences.getString("mLocale", "");
		Locale locale = (Locale) gson.fromJson(strLocale, new com.google.gson.reflect.TypeToken<Locale>(){}.getType());
		// When gson.fromJson returns null, the device's default locale is used instead.
		if(locale == null){
			locale = Locale.getDefault();
		}
		settings.setLocale(locale);

		settings.setLanguageString(preferences.getString("mLanguageString", ""));
		settings.setShowMagneticSensorAccuracy(preferences.getBoolean("mMagneticSensorAccuracy", false));

		// If isSensorAvailable is false, the swipe switch is forced on and grayed; its label lists
		// which of the accelerometer and magnetic field sensors the device lacks; the sensor
		// accuracy switch is forced off and disabled. Otherwise the swipe row is hidden and the
		// accuracy switch follows isShowMagneticSensorAccuracy.
		if(!settings.isSensorAvailable()){
			// センサーが有効ではない
			Switch swipeMove = findViewById(R.id.switchSwipeMove);
			swipeMove.setEnabled(false);
			swipeMove.setChecked(true);
			swipeMove.setTextColor(Utils.getColorCompat(this, R.color.gray));

			// センサーの存在をチェックして無ければ文字列に追加
			SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			Sensor mag = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			StringBuffer text = new StringBuffer();
			text.append(getString(R.string.swipeMove));
			text.append("\n");
			if(accel == null){
				text.append(getString(R.string.no_accelerometer));
			}
			if(mag == null){
				// The space appears only when both sensors are missing, so the two notes sit on
				// one line after the newline.
				if(accel == null){
					text.append(" ");
				}

				text.append(getString(R.string.no_magnetic_field));
			}
			swipeMove.setText(text.toString());

			Switch magneticSensorAccuracy = findViewById(R.id.switchMagneticSensorAccuracy);
			magneticSensorAccuracy.setEnabled(false);
			magneticSensorAccuracy.setChecked(false);
			magneticSensorAccuracy.setTextColor(Utils.getColorCompat(this, R.color.gray));
		} else {
			findViewById(R.id.LayoutSwitchSwipeMove).setVisibility(View.GONE);
			Switch magneticSensorAccuracy = findViewById(R.id.switchMagneticSensorAccuracy);
			magneticSensorAccuracy.setEnabled(true);
			magneticSensorAccuracy.setChecked(settings.isShowMagneticSensorAccuracy());
		}

		// Radians are converted to degrees and rounded to six decimals. For example, 0.5 rad is
		// 28.64788975654116 degrees; times 1e6 that is 28647889.756…, which rounds to 28647890,
		// and dividing by 1e6 shows 28.64789.
		Double dLongitude = Math.toDegrees(settings.getLongitude()) * 1e06;
		EditText e = findViewById(R.id.editTextLongitude);
		e.setText(String.valueOf(Math.round(dLongitude) / (double) 1e06));

		dLongitude = Math.toDegrees(settings.getLatitude()) * 1e06;
		e = findViewById(R.id.editTextLatitude);
		e.setText(String.valueOf(Math.round(dLongitude) / (double) 1e06));

		dLongitude = Math.toDegrees(settings.getCorrectDirection()) * 1e06;
		e = findViewById(R.id.editTextCorrectDirection);
		e.setText(String.valueOf(Math.round(dLongitude) / (double) 1e06));

		Switch swDate = findViewById(R.id.switchSetDateTime);
		swDate.setChecked(settings.isFixedDateTime());
		LinearLayout layoutDate = (LinearLayout) findViewById(R.id.LayoutOpenSetDate);
		LinearLayout layoutTime = (LinearLayout) findViewById(R.id.LayoutOpenSetTime);
		Calendar calendar;
		// With a fixed date, the labels show the stored calendar in normal colors. Otherwise they
		// are grayed and show the current time, which clockUpdater then keeps updating.
		if (settings.isFixedDateTime()) {
			layoutDate.setEnabled(true);
			layoutTime.setEnabled(true);
			((TextView)findViewById(R.id.TextViewSetDate)).setTextColor(defaultTextColors);
			((TextView)findViewById(R.id.TextViewDate)).setTextColor(defaultTextColors);
			((TextView)findViewById(R.id.TextViewSetTime)).setTextColor(defaultTextColors);
			((TextView)findViewById(R.id.TextViewTime)).setTextColor(defaultTextColors);

			calendar = settings.getCalendar();
			calendar.getTimeInMillis();

		} else {
			layoutDate.setEnabled(false);
			layoutTime.setEnabled(false);
			((TextView)findViewById(R.id.TextViewSetDate)).setTextColor(Utils.getColorCompat(this, R.color.colorDisable));
			((TextView)findViewById(R.id.TextViewDate)).setTextColor(Utils.getColorCompat(this, R.color.colorDisable));
			((TextView)findViewById(R.id.TextViewSetTime)).setTextColor(Utils.getColorCompat(this, R.color.colorDisable));
			((TextView)findViewById(R.id.TextViewTime)).setTextColor(Utils.getColorCompat(this, R.color.colorDisable));
			calendar = Calendar.getInstance();
			calendar.getTimeInMillis();
		}

		TextView textViewDate = (TextView) findViewById(R.id.TextViewDate);
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
		dateFormat.setTimeZone(settings.getTimeZone());
		textViewDate.setText(dateFormat.format(calendar.getTime()));

		TextView textViewTime = (TextView) findViewById(R.id.TextViewTime);
		DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		timeFormat.setTimeZone(settings.getTimeZone());
		textViewTime.setText(timeFormat.format(calendar.getTime()));

		Switch switchLanguage = (Switch) findViewById(R.id.switchSetLanguage);
		switchLanguage.setChecked(settings.isEnableLanguage());
		LinearLayout layoutLanguage = (LinearLayout) findViewById(R.id.LayoutOpenSetLanguage);
		// The language row is enabled only while isEnableLanguage is true and then shows the stored
		// name; otherwise it is grayed and its text is cleared.
		if (settings.isEnableLanguage()) {
			layoutLanguage.setEnabled(true);
			((TextView)findViewById(R.id.TextViewSetLanguage)).setTextColor(defaultTextColors);
			((TextView)findViewById(R.id.TextViewLanguage)).setTextColor(defaultTextColors);
			((TextView)findViewById(R.id.TextViewLanguage)).setText(settings.getLanguageString());
		} else {
			layoutLanguage.setEnabled(false);
			layoutLanguage.setEnabled(false);
			((TextView)findViewById(R.id.TextViewSetLanguage)).setTextColor(Utils.getColorCompat(this, R.color.colorDisable));
			((TextView)findViewById(R.id.TextViewLanguage)).setTextColor(Utils.getColorCompat(this, R.color.colorDisable));
			((TextView)findViewById(R.id.TextViewLanguage)).setText("");
		}

		Catalog database = settings.getCatalog();
		// Runs only when the catalog's satellite list has exactly one entry. The satellite switch
		// label gets a range of 9 days on either side of that entry's epoch. The pass table is
		// rebuilt from settings.satellitePasses and is visible only while isShowSatellites is true.
		if (database.satellites.size() == 1) {
			SatelliteOrbit sat = database.satellites.get(0);
			calendar.setTime(sat.epoch);
			// For example, an epoch on day 100 of the year gives a range from day 91 to day 109.
			calendar.add(Calendar.DATE, -9);
			Date d1 = calendar.getTime();
			calendar.setTime(sat.epoch);
			calendar.add(Calendar.DATE, 9);
			Date d2 = calendar.getTime();
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
			StringBuffer sb = new StringBuffer();
			sb.append(getString(R.string.Satellite));
			sb.append("\n");
			sb.append(df.format(d1));
			sb.append(" - ");
			sb.append(df.format(d2));
			sb.append("\n");
			sb.append(getString(R.string.red_dot_explain));
			TableLayout tableLayout = findViewById(R.id.LayoutIssPredict);
			showIssPasses(tableLayout);
			if (settings.isShowSatellites()) {
				tableLayout.setVisibility(View.VISIBLE);
				tableLayout.invalidate();
			} else {
				tableLayout.setVisibility(View.GONE);
			}
			Switch switchSatellite = (Switch) findViewById(R.id.switchSatellite);
			switchSatellite.setText(sb.toString());
		}
		double magnitudeLimit = settings.getMagnitudeLimit();
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarVM);
		// This is the inverse of the seek bar listener's 1.0 + progress/10. A limit of 5.0 gives
		// progress 40, which maps back to 5.0. The int cast truncates, so 2.35 gives 13.5, stored
		// as 13, which reads back as 2.3.
		seekBar.setProgress((int) (magnitudeLimit * 10.0 - 10.0));
		TextView textView = (TextView) findViewById(R.id.textViewVMValue);
		textView.setText(String.format("%.1f", magnitudeLimit));

		// Each switch mirrors the one settings flag whose getter is called here. The listener that
		// onCreate attaches to the same switch must write that same flag, or a saved value would
		// reload into a different switch.
		Switch switchBigFontSize = (Switch) findViewById(R.id.switchBigFontSize);
		switchBigFontSize.setChecked(settings.isBigFontSize());

		Switch switchCrosshair = (Switch) findViewById(R.id.switchCrosshair);
		switchCrosshair.setChecked(settings.isShowCrosshair());

		Switch switchAltitudeAzimuth = (Switch) findViewById(R.id.switchAltitudeAzimuth);
		switchAltitudeAzimuth.setChecked(settings.isShowAltitudeAzimuth());

		Switch switchRaDec = (Switch) findViewById(R.id.switchRaDec);
		switchRaDec.setChecked(settings.isShowRaDec());

		Switch switchBelowHorizon = (Switch) findViewById(R.id.switchBelowHorizon);
		switchBelowHorizon.setChecked(settings.isShowBelowHorizon());

		Switch switchConstellationLine = (Switch) findViewById(R.id.switchConstellationLine);
		switchConstellationLine.setChecked(settings.isShowConstellationLines());

		Switch switchConstellationName = (Switch) findViewById(R.id.switchConstellationName);
		switchConstellationName.setChecked(settings.isShowConstellationNames());

		Switch switchStarName = (Switch) findViewById(R.id.switchStarName);
		switchStarName.setChecked(settings.isShowStarNames());

		Switch switchIAUName = (Switch) findViewById(R.id.switchIAUName);
		switchIAUName.setChecked(settings.isUseIauNames());

		Switch switchEcliptic = (Switch) findViewById(R.id.switchEcliptic);
		switchEcliptic.setChecked(settings.isShowEcliptic());

		Switch switchEquator = (Switch) findViewById(R.id.switchEquator);
		switchEquator.setChecked(settings.isShowEquator());

		Switch switchGalacticEquater = (Switch) findViewById(R.id.switchGalacticEquator);
		switchGalacticEquater.setChecked(settings.isShowGalacticEquator());

		Switch switchCardinalPoints = (Switch) findViewById(R.id.switchCardinalPoints);
		switchCardinalPoints.setChecked(settings.isShowCardinalPoints());

		Switch switchDisableSleepMode = (Switch) findViewById(R.id.switchDisableSleepMode);
		switchDisableSleepMode.setChecked(settings.isDisableSleepMode());

		Switch switchMessier = (Switch) findViewById(R.id.switchMessier);
		switchMessier.setChecked(settings.isShowMessier());

		Switch switchSatellite = (Switch) findViewById(R.id.switchSatellite);
		switchSatellite.setChecked(settings.isShowSatellites());

		Switch switchPole = (Switch) findViewById(R.id.switchPole);
		switchPole.setChecked(settings.isShowPoles());

		Switch switchUseUTC = (Switch) findViewById(R.id.switchUseUTC);
		switchUseUTC.setChecked(settings.isUseUtc());
	}

	/**
	 * Maps a radian azimuth to one of eight names, with 0 as north, positive values toward east
	 * and negative toward west; each sector is 45 degrees wide and centred on its direction. The
	 * int cast truncates toward zero before the comparisons. So -22.9 degrees becomes -22 and
	 * counts as north rather than northwest, and 1.2 rad is 68 degrees, just past 67.5, so east.
	 * South takes truncated values of -158 and below, or 158 and above.
	 */
	public String getCompassDirection(double azimuthRad){
		int azimuthDeg = (int)Math.toDegrees(azimuthRad);
		if(azimuthDeg <= -180 + 22.5){
			// 南
			return getString(R.string.south);
		} else if(azimuthDeg <= -180 + 67.5){
			// 南西
			return getString(R.string.southwest);
		} else if(azimuthDeg <= -180 + 112.5){
			// 西
			return getString(R.string.west);
		} else if(azimuthDeg <= -180 + 157.5){
			// 北西
			return getString(R.string.northwest);
		} else if(azimuthDeg <= 180 - 157.5){
			// 北
			return getString(R.string.north);
		} else if(azimuthDeg <= 180 - 112.5){
			// 北東
			return getString(R.string.northeast);
		} else if(azimuthDeg <= 180 - 67.5){
			// 東
			return getString(R.string.east);
		} else if(azimuthDeg <= 180 - 22.5){
			// 南東
			return getString(R.string.southeast);
		} else {
			// 南
			return getString(R.string.south);
		}
	}

	/**
	 * Brackets the search between local midnight of the chosen day and the next midnight, both in
	 * the time zone from settings, so a day with a daylight-saving change spans 23 or 25 hours.
	 * The date comes from the stored calendar in fixed-date mode and from the current time
	 * otherwise. moonrise and moonset are cleared first, so an unsuccessful search leaves them
	 * null.
	 */
	public void computeMoonRiseSet(double observerLatitude, double latitude,
								   double altitude, double cosAltitude) {
		Calendar c = Calendar.getInstance(settings.getTimeZone());
		if (settings.isFixedDateTime()) {
			c.setTime(settings.getCalendar().getTime());
		}
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		// clear resets the milliseconds as well; set alone would keep the current time's
		// milliseconds, and the bracket would not start exactly at 00:00:00.000.
		c.clear();
		c.set(year, month, day, 0, 0, 0);
		Date d1 = new Date();
		d1.setTime(c.getTimeInMillis());
		c.add(Calendar.DATE, 1);
		Date d2 = new Date();
		d2.setTime(c.getTimeInMillis());
		MoonPosition mp1 = new MoonPosition(); // Moon at start of period.
		mp1.computeElements(d1);
		mp1.computeEquatorial(d1);
		mp1.computeHorizontal(latitude, observerLatitude, d1, altitude, cosAltitude);
		// After subtracting horizonAltitude, the sign alone says whether the moon is above or
		// below, and zero marks the crossing.
		mp1.altitude = mp1.altitude - mp1.horizonAltitude;
		MoonPosition mp2 = new MoonPosition(); // Moon at end of period.
		mp2.computeElements(d2);
		mp2.computeEquatorial(d2);
		mp2.computeHorizontal(latitude, observerLatitude, d2, altitude, cosAltitude);
		mp2.altitude = mp2.altitude - mp2.horizonAltitude;

		moonrise = null;
		moonset = null;
		searchMoonEvents(d1, d2, mp1, mp2, observerLatitude, latitude, altitude, cosAltitude);
	}

	// Use bisection method to find when the moon transits the
	// horizon.
	public Date bisectMoonCrossing(Date d1, Date d2, MoonPosition mp1, MoonPosition mp2,
								   double observerLatitude, double latitude,
								   double altitude,	double cosAltitude) {
		// mp1 and mp2 lie on opposite sides of the horizon; narrow the
		// interval until the crossing is found.
		MoonPosition mp; // Temporary position.
		// Expects mp1 and mp2 on opposite sides of zero, and compares only against mp1's sign. The
		// loop stops once the bracket is 60000 ms or shorter and returns that bracket's midpoint.
		// A 12-hour bracket of 43,200,000 ms needs 10 halvings to reach 42,187.5 ms. copyFrom
		// overwrites the caller's mp1 or mp2 in place, but always with a position of the same
		// sign, so a caller that reuses them still sees their original signs.
		double n;
		long t1 = d1.getTime();
		long t2 = d2.getTime();
		// Take the mean of the two times of positions.
		Date d = new Date();
		d.setTime((t1 + t2) / 2);
		mp = new MoonPosition();
		while (t2 - t1 > 60000) { // Loop until times within 1 minute.
			mp.computeElements(d);
			mp.computeEquatorial(d);
			mp.computeHorizontal(latitude, observerLatitude, d, altitude, cosAltitude);
			n = mp.altitude - mp.horizonAltitude; // Zero at moonrise/moonset.
			mp.altitude = n;
			if (n == 0) {
				// Seems impossibly unlikely to happen, but anyway.
				return d;
			}
			// Having the same sign as the start means the crossing lies later, so the lower bound
			// moves up to the midpoint.
			if (n * mp1.altitude > 0) { // Keep section where sign changes.
				t1 = d.getTime();
				mp1.copyFrom(mp);
			} else {
				t2 = d.getTime();
				mp2.copyFrom(mp);
			}
			d = new Date();
			d.setTime((t1 + t2) / 2);
		}
		return d;
	}

	/**
	 * Samples the midpoint. If its sign differs from the start's, one event is bisected in each
	 * half. If not, both quarter points are sampled and the search recurses into the half whose
	 * quarter point has the smaller absolute value, giving up with nothing assigned once a bracket
	 * is shorter than 60000 ms. Each level halves the bracket, so starting from a full day at most
	 * 11 levels run before the stop, each computing three positions.
	 */
	public void searchMoonEvents(Date d1, Date d2, MoonPosition mp1, MoonPosition mp2,
								 double observerLatitude, double latitude,
								 double altitude, double cosAltitude) {
		long t1 = d1.getTime();
		long t2 = d2.getTime();
		if (t2 - t1 < 60000) {
			// Times within one minute - stop here.
			return;
		}
		MoonPosition mp; // Moon position at the midpoint.
		Date dmid = new Date();
		dmid.setTime((t1 + t2) / 2);
		mp = new MoonPosition();
		mp.computeElements(dmid);
		mp.computeEquatorial(dmid);
		mp.computeHorizontal(latitude, observerLatitude, dmid, altitude, cosAltitude);
		mp.altitude = mp.altitude - mp.horizonAltitude; // Zero at moonrise/moonset.
		// mp is passed to both bisect calls. The first may overwrite it, but only with a position
		// of the same sign, so the second call still reads the sign it expects.
		if (mp.altitude * mp1.altitude < 0) { // Sign changes.
			if (mp1.altitude < 0) { // Moon below the horizon at start of day.
				moonrise = bisectMoonCrossing(d1, dmid, mp1, mp, observerLatitude, latitude,
						altitude, cosAltitude);
				moonset = bisectMoonCrossing(dmid, d2, mp, mp2, observerLatitude, latitude,
						altitude, cosAltitude);
			} else { // Moon above the horizon at start of day.
				moonrise = bisectMoonCrossing(dmid, d2, mp, mp2, observerLatitude, latitude,
						altitude, cosAltitude);
				moonset = bisectMoonCrossing(d1, dmid, mp1, mp, observerLatitude, latitude,
						altitude, cosAltitude);
			}
			return;
		}
		// No crossing: evaluate the quarter points of both halves and
		// recurse into the half whose quarter point lies closer to the
		// horizon.
		MoonPosition mpa; // Moon at the 1/4 point.
		Date da = new Date();
		da.setTime((t1 + dmid.getTime()) / 2);
		mpa = new MoonPosition();
		mpa.computeElements(da);
		mpa.computeEquatorial(da);
		mpa.computeHorizontal(latitude, observerLatitude, da, altitude, cosAltitude);
		mpa.altitude = mpa.altitude - mpa.horizonAltitude;

		MoonPosition mpb; // Moon at the 3/4 point.
		Date db = new Date();
		db.setTime((dmid.getTime() + t2) / 2);
		mpb = new MoonPosition();
		mpb.computeElements(db);
		mpb.computeEquatorial(db);
		mpb.computeHorizontal(latitude, observerLatitude, db, altitude, cosAltitude);
		mpb.altitude = mpb.altitude - mpb.horizonAltitude;
		// For example, quarter values of -0.3 and 0.05 send the search into the second half, where
		// the body is nearer the zero line.
		if (Math.abs(mpa.altitude) < Math.abs(mpb.altitude)) {
			searchMoonEvents(d1, dmid, mp1, mp, observerLatitude, latitude, altitude, cosAltitude);
		} else {
			searchMoonEvents(dmid, d2, mp, mp2, observerLatitude, latitude, altitude, cosAltitude);
		}
	}

	/**
	 * Uses the same midnight-to-midnight bracket as computeMoonRiseSet. The zero line here is the
	 * altitude plus 0.004617289 divided by sp.radiusVector: with a distance of 1.0 the added term is
	 * 0.004617289, and with 0.98 it is about 0.0047115. The same shift is applied to every sample,
	 * so the signs stay comparable throughout the search.
	 */
	public void computeSunRiseSet(double observerLatitude, double latitude,
								  double altitude, double cosAltitude) {
		Calendar c = Calendar.getInstance(settings.getTimeZone());
		if (settings.isFixedDateTime()) {
			c.setTime(settings.getCalendar().getTime());
		}
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		// Compute start times for search for sunrise and sunset.
		c.clear();
		c.set(year, month, day, 0, 0, 0);
		Date d1 = new Date();
		d1.setTime(c.getTimeInMillis());
		c.add(Calendar.DATE, 1);
		Date d2 = new Date();
		d2.setTime(c.getTimeInMillis());
		SunBody sp1 = new SunBody();
		sp1.computeElements(d1);
		sp1.computeEquatorial(d1);
		sp1.computeHorizontal(latitude, observerLatitude, d1, altitude, cosAltitude);
		// Altitude offset scaled by the sun's distance.
		sp1.altitude = sp1.altitude + 0.004617289 / sp1.radiusVector;
		SunBody sp2 = new SunBody();
		sp2.computeElements(d2);
		sp2.computeEquatorial(d2);
		sp2.computeHorizontal(latitude, observerLatitude, d2, altitude, cosAltitude);
		sp2.altitude = sp2.altitude + 0.004617289 / sp2.radiusVector;
		sunrise = null;
		sunset = null;
		searchSunEvents(d1, d2, sp1, sp2, observerLatitude, latitude, altitude, cosAltitude);
	}

	// Use bisection method to find when the sun transits the
	// horizon.
	public Date bisectSunCrossing(Date d1, Date d2, SunBody sp1, SunBody sp2,
			double observerLatitude, double latitude, double altitude,
			double cosAltitude) {
		// Same as the moon version, using the sun's corrected altitude.
		SunBody sp; // Temporary position.
		// Returns immediately if n is exactly 0. Otherwise the sign test is against sp1, so sp1
		// must already hold the shifted altitude the caller computed, not the raw one.
		double n;
		long t1 = d1.getTime();
		long t2 = d2.getTime();
		Date d = new Date();
		d.setTime((t1 + t2) / 2);
		sp = new SunBody();
		while (t2 - t1 > 60000) {
			sp.computeElements(d);
			sp.computeEquatorial(d);
			sp.computeHorizontal(latitude, observerLatitude, d, altitude, cosAltitude);
			n = sp.altitude + 0.004617289 / sp.radiusVector;
			sp.altitude = n;

			if (n == 0) {
				return d;
			}
			if (n * sp1.altitude > 0) {
				t1 = d.getTime();
				sp1.copyFrom(sp);
			} else {
				t2 = d.getTime();
				sp2.copyFrom(sp);
			}
			d = new Date();
			d.setTime((t1 + t2) / 2);
		}
		return d;
	}

	/**
	 * Follows the same midpoint-then-quarter-point recursion as searchMoonEvents but assigns
	 * sunrise and sunset. All three samples at each level get the distance shift before any sign
	 * or magnitude test.
	 */
	public void searchSunEvents(Date d1, Date d2, SunBody sp1, SunBody sp2,
								double observerLatitude, double latitude,
								double altitude, double cosAltitude) {
		long t1 = d1.getTime();
		long t2 = d2.getTime();
		if (t2 - t1 < 60000) {
			return; // One minute - stop here.
		}
		SunBody sp; // Sun position at the midpoint.
		Date dmid = new Date();
		dmid.setTime((t1 + t2) / 2);
		sp = new SunBody();
		sp.computeElements(dmid);
		sp.computeEquatorial(dmid);
		sp.computeHorizontal(latitude, observerLatitude, dmid, altitude, cosAltitude);
		sp.altitude = sp.altitude + 0.004617289 / sp.radiusVector;
		// A start below zero puts the rise in the first half and the set in the second; a start
		// above zero swaps them.
		if (sp.altitude * sp1.altitude < 0) { // Sign changes.
			if (sp1.altitude < 0) {
				sunrise = bisectSunCrossing(d1, dmid, sp1, sp, observerLatitude, latitude,
						altitude, cosAltitude);
				sunset = bisectSunCrossing(dmid, d2, sp, sp2, observerLatitude, latitude,
						altitude, cosAltitude);
			} else {
				sunrise = bisectSunCrossing(dmid, d2, sp, sp2, observerLatitude, latitude,
						altitude, cosAltitude);
				sunset = bisectSunCrossing(d1, dmid, sp1, sp, observerLatitude, latitude,
						altitude, cosAltitude);
			}
			return;
		}
		// No crossing: evaluate the quarter points of both halves and
		// recurse into the half whose quarter point lies closer to the
		// horizon.
		SunBody spa;
		Date da = new Date();
		da.setTime((t1 + dmid.getTime()) / 2);
		spa = new SunBody();
		spa.computeElements(da);
		spa.computeEquatorial(da);
		spa.computeHorizontal(latitude, observerLatitude, da, altitude, cosAltitude);
		spa.altitude = spa.altitude + 0.004617289 / spa.radiusVector;

		SunBody spb;
		Date db = new Date();
		db.setTime((dmid.getTime() + t2) / 2);
		spb = new SunBody();
		spb.computeElements(db);
		spb.computeEquatorial(db);
		spb.computeHorizontal(latitude, observerLatitude, db, altitude, cosAltitude);
		spb.altitude = spb.altitude + 0.004617289 / spb.radiusVector;
		if (Math.abs(spa.altitude) < Math.abs(spb.altitude)) {
			searchSunEvents(d1, dmid, sp1, sp, observerLatitude, latitude, altitude, cosAltitude);
		} else {
			searchSunEvents(dmid, d2, sp, sp2, observerLatitude, latitude, altitude, cosAltitude);
		}
	}

	/**
	 * Stores the map object and passes this activity to its setOnCameraIdleListener. It then
	 * builds a LatLng from the latitude and longitude fields, with an empty field, a lone sign or a
	 * lone point counting as 0, and hands it to googleMap.moveCamera. A non-numeric entry makes
	 * parseDouble throw here.
	 */
	@Override
	public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
		this.googleMap = googleMap;
		this.googleMap.setOnCameraIdleListener(this);

		String latitude = ((EditText)findViewById(R.id.editTextLatitude)).getText().toString();
		double latitude_value = Double.parseDouble(orDefault(latitude, "0"));

		String longitude = ((EditText)findViewById(R.id.editTextLongitude)).getText().toString();
		double longitude_value = Double.parseDouble(orDefault(longitude, "0"));

		googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new LatLng(latitude_value, longitude_value)));
	}

	/**
	 * Rebuilds the table from settings.satellitePasses. An empty list gives a single message row.
	 * Otherwise each pass gets a date row, a header row, and start, max and end rows. Each data
	 * row shows the time in the time zone from settings, the compass name with truncated degrees
	 * (1.2 rad shows as the east name followed by (68)), and the truncated altitude in degrees.
	 * removeAllViews runs first, so repeated calls do not stack rows.
	 */
	public void showIssPasses(TableLayout tableLayout) {
		tableLayout.removeAllViews();
		if (settings.satellitePasses.size() == 0) {
			TableRow tableRow3 = (TableRow) getLayoutInflater().inflate(R.layout.iss_table_row3, null);
			TextView tableRow19 = (TextView) tableRow3.findViewById(R.id.iss_message);
			tableRow19.setText(R.string.no_sighting_ISS);
			tableLayout.addView(tableRow3, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			return;
		}
		for (VectorTriple ves : settings.satellitePasses) {
			TableRow tableRow1 = (TableRow) getLayoutInflater().inflate(R.layout.iss_table_row1, null);
			TextView textView = (TextView) tableRow1.findViewById(R.id.iss_table_date);
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
			dateFormat.setTimeZone(settings.getTimeZone());
			textView.setText(dateFormat.format(ves.first.time));
			tableLayout.addView(tableRow1, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

			TableRow tableRow2 = (TableRow) getLayoutInflater().inflate(R.layout.iss_table_row2, null);
			TextView textView2 = (TextView) tableRow2.findViewById(R.id.iss_row_time);
			textView2.setText(getString(R.string.time));
			textView2 = (TextView) tableRow2.findViewById(R.id.iss_row_azimuth);
			textView2.setText(getString(R.string.azimuth));
			textView2 = (TextView) tableRow2.findViewById(R.id.iss_row_altitude);
			textView2.setText(getString(R.string.altitude));
			tableLayout.addView(tableRow2, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

			TableRow tableRow_ = (TableRow) getLayoutInflater().inflate(R.layout.iss_table_row2, null);
			TextView textView_ = (TextView) tableRow_.findViewById(R.id.iss_row_category);
			textView_.setText(getString(R.string.start));
			textView_ = (TextView) tableRow_.findViewById(R.id.iss_row_time);
			DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
			timeFormat.setTimeZone(settings.getTimeZone());
			textView_.setText(timeFormat.format(ves.first.time));
			textView_ = (TextView) tableRow_.findViewById(R.id.iss_row_azimuth);
			textView_.setText(String.format(Locale.US, "%s(%d)"
					, getCompassDirection(ves.first.azimuth)
					, (int) Math.toDegrees(ves.first.azimuth)));
			textView_ = (TextView) tableRow_.findViewById(R.id.iss_row_altitude);
			textView_.setText(String.format(Locale.US, "%d",
					(int) Math.toDegrees(ves.first.elevation)));
			tableLayout.addView(tableRow_, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

			tableRow2 = (TableRow) getLayoutInflater().inflate(R.layout.iss_table_row2, null);
			textView2 = (TextView) tableRow2.findViewById(R.id.iss_row_category);
			textView2.setText(getString(R.string.max));
			textView2 = (TextView) tableRow2.findViewById(R.id.iss_row_time);
			textView2.setText(timeFormat.format(ves.second.time));
			textView2 = (TextView) tableRow2.findViewById(R.id.iss_row_azimuth);
			textView2.setText(String.format(Locale.US, "%s(%d)"
					, getCompassDirection(ves.second.azimuth)
					, (int) Math.toDegrees(ves.second.azimuth)));
			textView2 = (TextView) tableRow2.findViewById(R.id.iss_row_altitude);
			textView2.setText(String.format(Locale.US, "%d",
					(int) Math.toDegrees(ves.second.elevation)));

			// The test uses the untruncated degrees. So 29.99 shows as 29 without red, while 30.0
			// shows as 30 in red.
			if(Math.toDegrees(ves.second.elevation) >= 30){
				textView2.setBackgroundColor(Utils.getColorCompat(this, R.color.red));
			}

			tableLayout.addView(tableRow2, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

			tableRow2 = (TableRow) getLayoutInflater().inflate(R.layout.iss_table_row2, null);
			textView2 = (TextView) tableRow2.findViewById(R.id.iss_row_category);
			textView2.setText(getString(R.string.end));
			textView2 = (TextView) tableRow2.findViewById(R.id.iss_row_time);
			textView2.setText(timeFormat.format(ves.third.time));
			textView2 = (TextView) tableRow2.findViewById(R.id.iss_row_azimuth);
			textView2.setText(String.format(Locale.US, "%s(%d)"
					, getCompassDirection(ves.third.azimuth)
					, (int) Math.toDegrees(ves.third.azimuth)));
			textView2 = (TextView) tableRow2.findViewById(R.id.iss_row_altitude);
			textView2.setText(String.format(Locale.US, "%d",
					(int) Math.toDegrees(ves.third.elevation)));
			tableLayout.addView(tableRow2, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Checks the permission first. The permission dialog answers asynchronously, so a press
	 * without permission only asks, and a later press uses the flag set by
	 * onRequestPermissionsResult. With permission, it shows the progress overlay and starts a task
	 * whose success listener receives a Location that may be null. Each completion path shown here
	 * hides the overlay, and failures also show a dialog. A SecurityException from these calls
	 * ends the method without any message.
	 */
	public void requestGpsLocation(){
		try {
			requestLocationPermission();
			if(hasLocationPermission){
				locationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this);
				findViewById(R.id.progressBarLayout).setVisibility(View.VISIBLE);
				locationClient.getLastLocation().addOnSuccessListener(this, new com.google.android.gms.tasks.OnSuccessListener<Location>() {
					@Override
					public void onSuccess(Location location) {
						Log.log("onSuccess");
						if(location != null){
							((EditText)findViewById(R.id.editTextLongitude)).setText(String.valueOf(location.getLongitude()));
							((EditText)findViewById(R.id.editTextLatitude)).setText(String.valueOf(location.getLatitude()));
							findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
						} else {
							Log.log("fail to get GPS location");
							// When the location is null, the fallback callback and request are
							// built lazily and kept. The same callback instance is then available
							// to pass to locationClient.removeLocationUpdates after it has delivered a result.
							if(locationCallback == null) {
								locationCallback = new com.google.android.gms.location.LocationCallback() {
									@Override
									public void onLocationResult(LocationResult locationResult) {
										Log.log("onLocationResult");
										if(locationResult == null){
											locationClient.removeLocationUpdates(locationCallback);
											findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
											AlertDialog.Builder builder = new AlertDialog.Builder(PlaceActivity.this);
											builder.setNegativeButton(R.string.close, null);
											builder.setMessage(getString(R.string.fail_gps));
											builder.show();
											return;
										}

										Location location = locationResult.getLastLocation();
										((EditText)findViewById(R.id.editTextLongitude)).setText(String.valueOf(location.getLongitude()));
										((EditText)findViewById(R.id.editTextLatitude)).setText(String.valueOf(location.getLatitude()));
										findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
										locationClient.removeLocationUpdates(locationCallback);
									}
								};
							}
							if(locationRequest == null){
								locationRequest = LocationRequest.create();
								// The values 10000 ms, 5000 ms and PRIORITY_HIGH_ACCURACY are set
								// only when the request is created; later presses reuse it
								// unchanged.
								locationRequest.setInterval(10000L);
								locationRequest.setFastestInterval(5000L);
								locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
							}
							// The builder holding the request produces the task below. On success,
							// the request and callback go to locationClient.requestLocationUpdates; on failure, the
							// fail_gps_enable dialog is shown.
							com.google.android.gms.location.LocationSettingsRequest.Builder builder = new com.google.android.gms.location.LocationSettingsRequest.Builder();
							builder.addLocationRequest(locationRequest);
							com.google.android.gms.tasks.Task<com.google.android.gms.location.LocationSettingsResponse> task = com.google.android.gms.location.LocationServices.getSettingsClient(PlaceActivity.this).checkLocationSettings(builder.build());
							task.addOnSuccessListener(PlaceActivity.this, new com.google.android.gms.tasks.OnSuccessListener<com.google.android.gms.location.LocationSettingsResponse>() {
								@Override
								public void onSuccess(com.google.android.gms.location.LocationSettingsResponse locationSettingsResponse) {
									locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
								}
							});
							task.addOnFailureListener(PlaceActivity.this, new com.google.android.gms.tasks.OnFailureListener() {
								@Override
								public void onFailure(Exception e) {
									Log.log("onFailure" + e.toString());
									AlertDialog.Builder builder = new AlertDialog.Builder(PlaceActivity.this);
									builder.setNegativeButton(R.string.close, null);
									builder.setMessage(getString(R.string.fail_gps_enable));
									builder.show();
									findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
								}
							});
						}
					}
				}).addOnFailureListener(this, new com.google.android.gms.tasks.OnFailureListener(){
					@Override
					public void onFailure(Exception e) {
						Log.log("onFailure");
						Log.log("fail to get GPS location");
						findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
						AlertDialog.Builder builder = new AlertDialog.Builder(PlaceActivity.this);
						builder.setNegativeButton(R.string.close, null);
						builder.setMessage(getString(R.string.fail_gps));
						builder.show();
					}
				});
			}
		} catch (SecurityException e){

		}
	}

	/**
	 * Returns def for null or empty input, or input with no digit (a lone sign or point), so the
	 * parse calls never receive them. Input containing only spaces is returned unchanged.
	 */
	public String orDefault(String s, String def){
		if(s == null || s.length() == 0 || s.matches("[-+.]+")){
			s = def;
		}
		return s;
	}

	/**
	 * Sets hasLocationPermission from the current grant state. When permission is missing, it asks
	 * for ACCESS_FINE_LOCATION with request code 100, the value that onRequestPermissionsResult
	 * matches. The flag is set before any answer arrives, so it stays false until that callback
	 * runs.
	 */
	public void requestLocationPermission(){
		List<String> needRequest = new ArrayList<>();
		if(androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED){
			hasLocationPermission = true;
		} else {
			hasLocationPermission = false;
			needRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		if(needRequest.size() > 0){
			String[] items = new String[needRequest.size()];
			needRequest.toArray(items);
			androidx.core.app.ActivityCompat.requestPermissions(this, items, 100);
		}
	}

	/**
	 * Reads the map's current camera position. While the dialog view exists, it writes the two
	 * coordinates into textViewLatitude and textViewLongitude rounded to six decimals: 35.68123456
	 * becomes 35681234.56, rounds to 35681235, and shows as 35.681235.
	 */
	@Override
	public void onCameraIdle() {
		CameraPosition cameraPosition = googleMap.getCameraPosition();
		Log.logWithTag("check1", "latitude: " + cameraPosition.target.latitude + " longitude: " + cameraPosition.target.longitude);

		if(mapView != null){
			Double dLongitude = cameraPosition.target.latitude * 1e06;
			TextView tv = mapView.findViewById(R.id.textViewLatitude);
			tv.setText(String.valueOf(Math.round(dLongitude) / (double)1e06));

			dLongitude = cameraPosition.target.longitude * 1e06;
			tv = mapView.findViewById(R.id.textViewLongitude);
			tv.setText(String.valueOf(Math.round(dLongitude) / (double)1e06));
		}
	}

	/**
	 * Builds a mailto intent addressed to the feedback_email string, with the app name in the
	 * subject. The body is the feedback and note strings followed by three info lines: app name
	 * and version code; manufacturer, model and display height, width and density, such as 1920 /
	 * 1080 / 420; and OS release, SDK level, language and country.
	 */
	public void sendFeedback() {
		String versionName = Utils.getAppName(this);
		Utils.getVersionName(this);
		int versionCode2 = Utils.getVersionCode(this);
		int height = getResources().getDisplayMetrics().heightPixels;
		int width = getResources().getDisplayMetrics().widthPixels;
		int density = getResources().getDisplayMetrics().densityDpi;
		Locale res = Utils.getLocale(this);
		String country = res.getLanguage();
		res.getDisplayLanguage();
		String country2 = res.getCountry();
		String message = getString(R.string.feedback_msg);
		String messageNote = getString(R.string.note);
		String name = versionName + " / " + versionCode2 + "\n";
		name = name + Build.MANUFACTURER + " / " + Build.MODEL + " / ";
		name = name + Integer.toString(height) + " / " + Integer.toString(width) + " / "
				+ Integer.toString(density) + "\n";
		name = name + Build.VERSION.RELEASE + " / " + Build.VERSION.SDK_INT + " / ";
		name = name + country + " / " + country2 + "\n";
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		// Using ACTION_SENDTO with mailto: data limits the choice to apps that handle email
		// addresses.
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.feedback_email) });
		intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback:" + versionName);
		intent.putExtra(Intent.EXTRA_TEXT, message + messageNote + name);
		startActivity(intent);
	}

	/**
	 * Writes back every value loadSettings reads, under the same keys, with doubles stored as raw
	 * long bits. A key renamed here must be renamed there too, or that value silently reverts to
	 * its default. The locale string comes from gson.toJson. commit writes synchronously, so the values
	 * are stored before onPause goes on.
	 */
	public void saveSettings() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("longtitude", Double.doubleToRawLongBits(settings.getLongitude()));
		editor.putLong("latitude", Double.doubleToRawLongBits(settings.getLatitude()));
		editor.putLong("correctdirection", Double.doubleToRawLongBits(settings.getCorrectDirection()));
		editor.putBoolean("dateTime", settings.isFixedDateTime());
		editor.putLong("calendar", settings.getCalendar().getTimeInMillis());
		editor.putBoolean("mUseUTC", settings.isUseUtc());
		editor.putLong("VM", Double.doubleToRawLongBits(settings.getMagnitudeLimit()));
		editor.putBoolean("bigFontSize", settings.isBigFontSize());
		editor.putBoolean("crosshair", settings.isShowCrosshair());
		editor.putBoolean("altitude_azimuth", settings.isShowAltitudeAzimuth());
		editor.putBoolean("ra_dec", settings.isShowRaDec());
		editor.putBoolean("belowhorizon", settings.isShowBelowHorizon());
		editor.putBoolean("constellation_line", settings.isShowConstellationLines());
		editor.putBoolean("constellation_name", settings.isShowConstellationNames());
		editor.putBoolean("star_name", settings.isShowStarNames());
		editor.putBoolean("mIAU_name", settings.isUseIauNames());
		editor.putBoolean("mEcliptic", settings.isShowEcliptic());
		editor.putBoolean("mEquator", settings.isShowEquator());
		editor.putBoolean("mGalacticEquator", settings.isShowGalacticEquator());
		editor.putBoolean("mCardinalPoints", settings.isShowCardinalPoints());
		editor.putBoolean("mDisableSleepMode", settings.isDisableSleepMode());
		editor.putBoolean("mMessier", settings.isShowMessier());
		editor.putBoolean("mSatellite", settings.isShowSatellites());
		editor.putBoolean("mPole", settings.isShowPoles());
		editor.putBoolean("mEnableLanguage", settings.isEnableLanguage());

		String strLocale = gson.toJson(settings.getLocale());
		editor.putString("mLocale", strLocale);

		editor.putString("mLanguageString", settings.getLanguageString());
		editor.putBoolean("mMagneticSensorAccuracy", settings.isShowMagneticSensorAccuracy());
		editor.commit();
	}

	/**
	 * Stores the language label and locale, updates setRtlLanguage from isRtlLanguage, and runs
	 * the catalog's applyLocale on the calling thread; the language switch, by contrast, runs it
	 * on a background thread.
	 */
	public void applyLanguage(String strLang, Locale locale){
		settings.setLanguageString(strLang);
		settings.setLocale(locale);
		settings.setRtlLanguage(isRtlLanguage(this));
		Catalog database = settings.getCatalog();
		database.applyLocale(this, settings.getLocale());
		((TextView)findViewById(R.id.TextViewLanguage)).setText(strLang);
	}

	/**
	 * Builds the screen in a fixed order: ads, text colors, loadSettings, then the listeners. So
	 * the first setChecked calls in loadSettings run before any listener exists. It ends with an
	 * online check off the main thread and a first refreshDisplay.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.log("PlaceActivity onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_place);

		uiHandler = new Handler(Looper.getMainLooper());

		com.google.android.gms.ads.AdSize size = Utils.getAdSize(this);
		String id = Utils.resolveAdUnitId(this, settings.getAdUnitId(), settings.isDeveloperMode());
		createAdLayout(this, id, size);

		((TouchAdLayout)findViewById(R.id.ad_area)).setScreenId("Setting");
		LinearLayout layout = findViewById(R.id.my_ads);
		layout.removeAllViews();
		// Adds one row for each index below adsNum whose ads_enable flag is true. Index 2, for
		// example, reads ads_enable_2 from adsEnables, ads_title_2 from adsTitles and
		// ads_url_2 from adsUrls.
		for(int i = 0; i < settings.adsNum; i++){
			LinearLayout l = (LinearLayout) getLayoutInflater().inflate(R.layout.setting_ads_row, null);
			String enable = String.format(Locale.US, "ads_enable_%d", i);
			boolean isEnable = settings.adsEnables.get(enable);
			if(isEnable){
				final String title = String.format(Locale.US, "ads_title_%d", i);
				String text = settings.adsTitles.get(title);
				((TextView) l.findViewById(R.id.title)).setText(text);
				final String url = String.format(Locale.US, "ads_url_%d", i);
				final String link = settings.adsUrls.get(url);
				l.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(link));
						startActivity(intent);
					}
				});
				layout.addView(l, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}

		// When no row is enabled, the ad area is hidden rather than left empty.
		if(layout.getChildCount() == 0){
			layout.setVisibility(View.GONE);
		} else {
			layout.setVisibility(View.VISIBLE);
		}

		// Captured before loadSettings, which needs these colors to re-enable rows.
		defaultTextColors = ((TextView)findViewById(R.id.textViewOpenSolarSystemView)).getTextColors();
		Switch switchBigFontSize = (Switch) findViewById(R.id.switchBigFontSize);
		switchBigFontSize.setTextColor(defaultTextColors);

		Switch switchSwipeMove = (Switch) findViewById(R.id.switchSwipeMove);
		switchSwipeMove.setTextColor(defaultTextColors);

		Switch switchDisableSleepMode = (Switch) findViewById(R.id.switchDisableSleepMode);
		switchDisableSleepMode.setTextColor(defaultTextColors);

		Switch switchSetDateTime = (Switch) findViewById(R.id.switchSetDateTime);
		switchSetDateTime.setTextColor(defaultTextColors);

		Switch switchCardinalPoints = (Switch) findViewById(R.id.switchCardinalPoints);
		switchCardinalPoints.setTextColor(defaultTextColors);

		Switch switchCrosshair = (Switch) findViewById(R.id.switchCrosshair);
		switchCrosshair.setTextColor(defaultTextColors);

		Switch switchAltitudeAzimuth = (Switch) findViewById(R.id.switchAltitudeAzimuth);
		switchAltitudeAzimuth.setTextColor(defaultTextColors);

		Switch switchRaDec = (Switch) findViewById(R.id.switchRaDec);
		switchRaDec.setTextColor(defaultTextColors);

		Switch switchBelowHorizon = (Switch) findViewById(R.id.switchBelowHorizon);
		switchBelowHorizon.setTextColor(defaultTextColors);

		Switch switchConstellationLine = (Switch) findViewById(R.id.switchConstellationLine);
		switchConstellationLine.setTextColor(defaultTextColors);

		Switch switchConstellationName = (Switch) findViewById(R.id.switchConstellationName);
		switchConstellationName.setTextColor(defaultTextColors);

		Switch switchStarName = (Switch) findViewById(R.id.switchStarName);
		switchStarName.setTextColor(defaultTextColors);

		final Switch switchIAUName = (Switch) findViewById(R.id.switchIAUName);
		switchIAUName.setTextColor(defaultTextColors);

		Switch switchEcliptic = (Switch) findViewById(R.id.switchEcliptic);
		switchEcliptic.setTextColor(defaultTextColors);

		Switch switchEquator = (Switch) findViewById(R.id.switchEquator);
		switchEquator.setTextColor(defaultTextColors);

		Switch switchGalacticEquater = (Switch) findViewById(R.id.switchGalacticEquator);
		switchGalacticEquater.setTextColor(defaultTextColors);

		Switch switchMessier = (Switch) findViewById(R.id.switchMessier);
		switchMessier.setTextColor(defaultTextColors);

		Switch switchSatellite = (Switch) findViewById(R.id.switchSatellite);
		switchSatellite.setTextColor(defaultTextColors);

		Switch switchPole = (Switch) findViewById(R.id.switchPole);
		switchPole.setTextColor(defaultTextColors);

		Switch switchLanguage = (Switch) findViewById(R.id.switchSetLanguage);
		switchLanguage.setTextColor(defaultTextColors);

		Switch switchMagneticSensorAccuracy = (Switch) findViewById(R.id.switchMagneticSensorAccuracy);
		switchMagneticSensorAccuracy.setTextColor(defaultTextColors);

		Switch switchUseUTC = (Switch) findViewById(R.id.switchUseUTC);
		switchUseUTC.setTextColor(defaultTextColors);

		loadSettings();
		findViewById(R.id.progressBarLayout).setVisibility(View.GONE);

		// onResume applies the same flag again and onPause clears it, so the window stays on only
		// while this screen is in front.
		if (settings.isDisableSleepMode()) {
			Window win = getWindow();
			win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		Button button = (Button) findViewById(R.id.buttonApply);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Empty fields and a lone sign or point parse as 0 through orDefault, while a
				// non-numeric entry makes parseDouble throw from this listener. All three values
				// are stored in radians, and the sine and cosine of the latitude field's value are
				// stored alongside, as in loadSettings.
				EditText e = (EditText) findViewById(R.id.editTextLongitude);
				settings.setLongitude(Math.toRadians(Double.parseDouble(orDefault(e.getText().toString(), "0"))));
				e = (EditText) findViewById(R.id.editTextLatitude);
				double latitude = Math.toRadians(Double.parseDouble(orDefault(e.getText().toString(), "0")));
				settings.setLatitude(latitude);
				settings.setSinLatitude(Math.sin(latitude));
				settings.setCosLatitude(Math.cos(latitude));
				e = (EditText) findViewById(R.id.editTextCorrectDirection);
				settings.setCorrectDirection(Math.toRadians(Double.parseDouble(orDefault(e.getText().toString(), "0"))));
				// GeomagneticField takes latitude and longitude in degrees, altitude in metres and
				// a time in milliseconds. Here the latitude field's value goes first and the
				// longitude field's second, with altitude 0 and the time of the settings calendar.
				// The declination it returns is in degrees and is stored in radians.
				GeomagneticField gmField = new GeomagneticField(
						(float)Math.toDegrees(settings.getLatitude()),
						(float)Math.toDegrees(settings.getLongitude()),
						0,
						settings.getCalendar().getTimeInMillis());
				settings.setMagneticDeclination(Math.toRadians(gmField.getDeclination()));
				Toast.makeText(PlaceActivity.this, getResources().getString(R.string.applied_msg), Toast.LENGTH_LONG).show();

				Catalog database = settings.getCatalog();
				// With exactly one catalog satellite, passes are predicted for the new place and
				// the table is rebuilt before refreshDisplay recomputes the rise and set times.
				if (database.satellites.size() == 1) {

					SatelliteOrbit sat = database.satellites.get(0);
					settings.satellitePasses = sat.predictPasses(
							settings.getLongitude(),
							settings.getLatitude(),
							settings.getSinLatitude(),
							settings.getCosLatitude());
					TableLayout tableLayout = findViewById(R.id.LayoutIssPredict);
					showIssPasses(tableLayout);
					if (settings.isShowSatellites()) {
						tableLayout.setVisibility(View.VISIBLE);
						tableLayout.invalidate();
					} else {
						tableLayout.setVisibility(View.GONE);
					}
				}
				refreshDisplay();
			}
		});

		final Button gps = (Button) findViewById(R.id.buttonGps);

		gps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling the button for 800 ms keeps a quick double tap from starting two
				// lookups.
				gps.setEnabled(false);
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						gps.setEnabled(true);
					}
				}, 800);
				requestGpsLocation();
			}
		});

		final Button map = (Button) findViewById(R.id.buttonMap);
		map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				map.setEnabled(false);
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						map.setEnabled(true);
					}
				}, 800);
				showMapDialog();
			}
		});

		LinearLayout layoutOpenSolar = (LinearLayout) findViewById(R.id.LayoutOpenSolarSystemView);
		layoutOpenSolar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PlaceActivity.this, SolarSystemActivity.class);
				// dateTime and calendar are written with apply before launching, so the stored
				// preferences reflect the current fixed-date state rather than the last save in
				// onPause.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("dateTime", settings.isFixedDateTime());
				editor.putLong("calendar", settings.getCalendar().getTimeInMillis());
				editor.apply();
				startActivityForResult(intent, RESULT_FIRST_USER);
			}
		});

		LinearLayout layoutOpenMoonCalendar = (LinearLayout) findViewById(R.id.LayoutOpenMoonCalendar);
		layoutOpenMoonCalendar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PlaceActivity.this, MoonCalendarActivity.class);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("dateTime", settings.isFixedDateTime());
				editor.putLong("calendar", settings.getCalendar().getTimeInMillis());
				editor.apply();
				startActivityForResult(intent, RESULT_FIRST_USER);
			}
		});

		// If the package has a launch intent, an explicit intent to the configured class carries
		// the place in radians as extras; the latitude extra gets getLatitude, the value
		// taken from the latitude field. Otherwise the store page for the package opens. Any
		// exception from starting the activity is printed and ignored. Below LOLLIPOP the row is
		// hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			LinearLayout layoutOpenApp = findViewById(R.id.LayoutOpenSunPositionApp);
			layoutOpenApp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String packageName = getResources().getString(R.string.show_sun_position_package_name);
					String className = getResources().getString(R.string.show_sun_position_class_name);
					Intent intent;
					PackageManager mPackageManager = getPackageManager();

					Intent appIntent = mPackageManager.getLaunchIntentForPackage(packageName);
					if (appIntent != null) {
						intent = new Intent();
						intent.setClassName(packageName, className);
						intent.putExtra("latitude", settings.getLatitude());
						intent.putExtra("longitude", settings.getLongitude());
					} else {
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + packageName));
					}
					try {
						startActivity(intent);
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			findViewById(R.id.LayoutOpenSunPositionApp).setVisibility(View.GONE);
		}

		LinearLayout evaluateThisApp = findViewById(R.id.LayoutEvaluateApp);
		evaluateThisApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rateApp();
			}
		});

		LinearLayout sendFeedback = findViewById(R.id.LayoutSendFeedback);
		sendFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedback();
			}
		});

		LinearLayout layoutOpenPrivacyPolicy = (LinearLayout) findViewById(R.id.LayoutPrivacyPolicy);
		layoutOpenPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://policy-host.example/privacy/policy.txt"));
				startActivity(intent);
			}
		});

		SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarVM);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The listener reads the progress back from the bar and computes value = 1.0 +
				// progress/10.0, so progress 0 gives 1.0 and progress 40 gives 5.0.
				progress = seekBar.getProgress();
				double value = 1.0 + progress / 10.0;
				settings.setMagnitudeLimit(value);

				TextView textView = (TextView) findViewById(R.id.textViewVMValue);
				textView.setText(String.format("%.1f", settings.getMagnitudeLimit()));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		switchBigFontSize = (Switch) findViewById(R.id.switchBigFontSize);
		// Each switch listener from here down copies isChecked into the same settings flag that
		// loadSettings reads for that switch.
		switchBigFontSize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					settings.setBigFontSize(true);
				} else {
					settings.setBigFontSize(false);
				}
			}
		});

		switchCrosshair = (Switch) findViewById(R.id.switchCrosshair);
		switchCrosshair.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					settings.setShowCrosshair(true);
				} else {
					settings.setShowCrosshair(false);
				}
			}
		});

		switchAltitudeAzimuth = (Switch) findViewById(R.id.switchAltitudeAzimuth);
		switchAltitudeAzimuth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					settings.setShowAltitudeAzimuth(true);
				} else {
					settings.setShowAltitudeAzimuth(false);
				}
			}
		});

		switchRaDec = (Switch) findViewById(R.id.switchRaDec);
		switchRaDec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					settings.setShowRaDec(true);
				} else {
					settings.setShowRaDec(false);
				}
			}
		});

		switchBelowHorizon = (Switch) findViewById(R.id.switchBelowHorizon);
		switchBelowHorizon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					settings.setShowBelowHorizon(true);
				} else {
					settings.setShowBelowHorizon(false);
				}
			}
		});

		switchConstellationLine = (Switch) findViewById(R.id.switchConstellationLine);
		switchConstellationLine.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					settings.setShowConstellationLines(true);
				} else {
					settings.setShowConstellationLines(false);
				}
			}
		});

		switchConstellationName = (Switch) findViewById(R.id.switchConstellationName);
		switchConstellationName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					settings.setShowConstellationNames(true);
				} else {
					settings.setShowConstellationNames(false);
				}
			}
		});

		switchStarName = (Switch) findViewById(R.id.switchStarName);
		switchStarName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					settings.setShowStarNames(true);
				} else {
					settings.setShowStarNames(false);
				}
			}
		});

		switchIAUName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					settings.setUseIauNames(true);
				} else {
					settings.setUseIauNames(false);
				}
			}
		});

		switchEcliptic = (Switch) findViewById(R.id.switchEcliptic);
		switchEcliptic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					settings.setShowEcliptic(true);
				} else {
					settings.setShowEcliptic(false);
				}
			}
		});

		switchEquator = (Switch) findViewById(R.id.switchEquator);
		switchEquator.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					settings.setShowEquator(true);
				} else {
					settings.setShowEquator(false);
				}
			}
		});

		Switch switchGalacticEquator = (Switch) findViewById(R.id.switchGalacticEquator);
		switchGalacticEquator.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					settings.setShowGalacticEquator(true);
				} else {
					settings.setShowGalacticEquator(false);
				}
			}
		});

		switchCardinalPoints = (Switch) findViewById(R.id.switchCardinalPoints);
		switchCardinalPoints.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					settings.setShowCardinalPoints(true);
				} else {
					settings.setShowCardinalPoints(false);
				}
			}
		});

		switchDisableSleepMode = (Switch) findViewById(R.id.switchDisableSleepMode);
		switchDisableSleepMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Along with the flag, the window's keep-screen-on state follows the switch
				// immediately.
				if (isChecked) {
					settings.setDisableSleepMode(true);
					Window win = getWindow();
					win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					settings.setDisableSleepMode(false);
					Window win = getWindow();
					win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});

		switchMessier = (Switch) findViewById(R.id.switchMessier);
		switchMessier.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					settings.setShowMessier(true);
				} else {
					settings.setShowMessier(false);
				}
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			switchSatellite = (Switch) findViewById(R.id.switchSatellite);
			switchSatellite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					TableLayout tableLayout = findViewById(R.id.LayoutIssPredict);
					if (isChecked) {
						settings.setShowSatellites(true);
					} else {
						settings.setShowSatellites(false);
					}
					if (settings.isShowSatellites()) {
						tableLayout.setVisibility(View.VISIBLE);
					} else {
						tableLayout.setVisibility(View.GONE);
					}
				}
			});
		} else {
			findViewById(R.id.LayoutSwitchSatellite).setVisibility(View.GONE);
		}

		switchPole = (Switch) findViewById(R.id.switchPole);
		switchPole.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					settings.setShowPoles(true);
				} else {
					settings.setShowPoles(false);
				}
			}
		});

		switchUseUTC = (Switch) findViewById(R.id.switchUseUTC);
		switchUseUTC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Every formatter takes its time zone from settings, so the rise and set labels,
				// the pass table and, with a fixed date, the date and time labels are all rebuilt
				// here. In live mode, clockUpdater picks up the new zone on its next tick.
				if (isChecked) {
					settings.setUseUtc(true);
					settings.setTimeZone(TimeZone.getTimeZone("GMT+0"));
				} else {
					settings.setUseUtc(false);
					settings.setTimeZone(TimeZone.getDefault());
				}
				refreshDisplay();
				TableLayout tableLayout = findViewById(R.id.LayoutIssPredict);
				showIssPasses(tableLayout);
				if (settings.isShowSatellites()) {
					tableLayout.setVisibility(View.VISIBLE);
				} else {
					tableLayout.setVisibility(View.GONE);
				}
				if (settings.isFixedDateTime()) {
					Date date = settings.getCalendar().getTime();
					DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
					dateFormat.setTimeZone(settings.getTimeZone());
					TextView textViewDate = (TextView) findViewById(R.id.TextViewDate);
					textViewDate.setText(dateFormat.format(date));
					textViewDate.invalidate();

					DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
					timeFormat.setTimeZone(settings.getTimeZone());
					TextView textViewTime = (TextView) findViewById(R.id.TextViewTime);
					textViewTime.setText(timeFormat.format(date));
					textViewTime.invalidate();
				}
			}
		});

		switchMagneticSensorAccuracy = (Switch) findViewById(R.id.switchMagneticSensorAccuracy);
		switchMagneticSensorAccuracy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					settings.setShowMagneticSensorAccuracy(true);
				} else {
					settings.setShowMagneticSensorAccuracy(false);
				}
			}
		});

		final Switch switchSetLanguage = (Switch) findViewById(R.id.switchSetLanguage);
		switchSetLanguage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LinearLayout layoutLanguage = (LinearLayout) findViewById(R.id.LayoutOpenSetLanguage);
				final Handler handler = new Handler(Looper.getMainLooper());
				if (isChecked) {
					if(settings.isUseIauNames()) {
						// 不能同时为true
						settings.setUseIauNames(false);
						// setChecked also runs the IAU switch's own listener, which stores false
						// again.
						switchIAUName.setChecked(settings.isUseIauNames());
					}

					settings.setEnableLanguage(true);
					layoutLanguage.setEnabled(true);
					((TextView)findViewById(R.id.TextViewSetLanguage)).setTextColor(defaultTextColors);
					((TextView)findViewById(R.id.TextViewLanguage)).setTextColor(defaultTextColors);
					((TextView)findViewById(R.id.TextViewLanguage)).setText(settings.getLanguageString());
					// applyLocale runs on a plain background thread while the progress overlay
					// shows. Only hiding the overlay is posted back through the main-looper
					// handler, because views may only be touched on that thread.
					settings.setRtlLanguage(isRtlLanguage(PlaceActivity.this));
					findViewById(R.id.progressBarLayout).setVisibility(View.VISIBLE);
					new Thread(new Runnable() {
						@Override
						public void run() {
							Catalog database = settings.getCatalog();
							database.applyLocale(PlaceActivity.this, settings.getLocale());
							handler.post(new Runnable() {
								@Override
								public void run() {
									findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
								}
							});
						}
					}).start();
				} else {
					settings.setEnableLanguage(false);
					layoutLanguage.setEnabled(false);
					((TextView)findViewById(R.id.TextViewSetLanguage)).setTextColor(Utils.getColorCompat(PlaceActivity.this, R.color.colorDisable));
					((TextView)findViewById(R.id.TextViewLanguage)).setTextColor(Utils.getColorCompat(PlaceActivity.this, R.color.colorDisable));
					((TextView)findViewById(R.id.TextViewLanguage)).setText("");
					settings.setRtlLanguage(isRtlLanguage(PlaceActivity.this));
					findViewById(R.id.progressBarLayout).setVisibility(View.VISIBLE);
					new Thread(new Runnable() {
						@Override
						public void run() {
							Catalog database = settings.getCatalog();
							// Turning the switch off applies the device's default locale. The
							// stored locale and name stay in settings for the next time the switch
							// is turned on.
							database.applyLocale(PlaceActivity.this, Locale.getDefault());
							handler.post(new Runnable() {
								@Override
								public void run() {
									findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
								}
							});
						}
					}).start();
				}
			}
		});

		LinearLayout layoutLanguage = (LinearLayout) findViewById(R.id.LayoutOpenSetLanguage);
		layoutLanguage.setOnClickListener(new LanguageSelectListener(this, switchIAUName));

		switchSetDateTime = (Switch) findViewById(R.id.switchSetDateTime);
		switchSetDateTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Both branches reset the stored calendar to now, so turning a fixed date on
				// starts from the current time and turning it off discards the chosen date.
				// handler in this listener is the activity field that clockUpdater reposts on, not
				// the local handler declared later in onCreate.
				LinearLayout l1 = (LinearLayout) findViewById(R.id.LayoutOpenSetDate);
				LinearLayout l2 = (LinearLayout) findViewById(R.id.LayoutOpenSetTime);
				DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
				df.setTimeZone(settings.getTimeZone());
				DateFormat tmf = DateFormat.getTimeInstance(DateFormat.SHORT);
				tmf.setTimeZone(settings.getTimeZone());
				if (isChecked) {
					settings.setFixedDateTime(true);
					l1.setEnabled(true);
					l2.setEnabled(true);
					((TextView)findViewById(R.id.TextViewSetDate)).setTextColor(defaultTextColors);
					((TextView)findViewById(R.id.TextViewDate)).setTextColor(defaultTextColors);
					((TextView)findViewById(R.id.TextViewSetTime)).setTextColor(defaultTextColors);
					((TextView)findViewById(R.id.TextViewTime)).setTextColor(defaultTextColors);
					Calendar cal = Calendar.getInstance();
					settings.setCalendar(cal);
					((TextView)findViewById(R.id.TextViewDate)).setText(df.format(cal.getTime()));
					((TextView)findViewById(R.id.TextViewTime)).setText(tmf.format(cal.getTime()));
					handler.removeCallbacks(clockUpdater);
				} else {
					settings.setFixedDateTime(false);
					l1.setEnabled(false);
					l2.setEnabled(false);
					((TextView)findViewById(R.id.TextViewSetDate)).setTextColor(Utils.getColorCompat(PlaceActivity.this, R.color.colorDisable));
					((TextView)findViewById(R.id.TextViewDate)).setTextColor(Utils.getColorCompat(PlaceActivity.this, R.color.colorDisable));
					((TextView)findViewById(R.id.TextViewSetTime)).setTextColor(Utils.getColorCompat(PlaceActivity.this, R.color.colorDisable));
					((TextView)findViewById(R.id.TextViewTime)).setTextColor(Utils.getColorCompat(PlaceActivity.this, R.color.colorDisable));
					Calendar cal = Calendar.getInstance();
					settings.setCalendar(cal);
					((TextView)findViewById(R.id.TextViewDate)).setText(df.format(cal.getTime()));
					((TextView)findViewById(R.id.TextViewTime)).setText(tmf.format(cal.getTime()));
					handler.post(clockUpdater);
				}
				refreshDisplay();

			}

		});

		LinearLayout layoutOpenSetDate = (LinearLayout) findViewById(R.id.LayoutOpenSetDate);
		layoutOpenSetDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar cal = settings.getCalendar();
				final int yy = cal.get(Calendar.YEAR);
				final int mm = cal.get(Calendar.MONTH);
				final int dd = cal.get(Calendar.DAY_OF_MONTH);
				int hh = cal.get(Calendar.HOUR_OF_DAY);
				int mn = cal.get(Calendar.MINUTE);
				// Only UI_MODE_NIGHT_NO gets the light theme. Night mode and an undefined mode
				// both fall through to the dark default.
				int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
				DatePickerDialog datePickerDialog;
				switch (currentNightMode) {
					case Configuration.UI_MODE_NIGHT_YES:
					default:
						//使用深色主题做点事情
						datePickerDialog = new DatePickerDialog(PlaceActivity.this, DatePickerDialog.THEME_HOLO_DARK, new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year, int month, int day) {
								// The isShown check means the date is applied only while the
								// picker view is on screen.
								if (view.isShown()) {
									Calendar cal = settings.getCalendar();
									// Year, month and day change while hour and minute are kept
									// and seconds go to 0. month is zero-based, as the picker
									// supplies it.
									cal.set(year, month, day, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0);
									DateFormat df2 = DateFormat.getDateInstance(DateFormat.FULL);
									df2.setTimeZone(settings.getTimeZone());
									TextView tv = (TextView)findViewById(R.id.TextViewDate);
									tv.setText(df2.format(cal.getTime()));
									settings.setCalendar(cal);

									refreshDisplay();
								}
							}
						}, yy, mm, dd);
						break;
					case Configuration.UI_MODE_NIGHT_NO:
						//使用浅色主题做点事情
							datePickerDialog = new DatePickerDialog(PlaceActivity.this, DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(DatePicker view, int year, int month, int day) {
									if (view.isShown()) {
										Calendar cal = settings.getCalendar();
										cal.set(year, month, day, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0);
										DateFormat df2 = DateFormat.getDateInstance(DateFormat.FULL);
										df2.setTimeZone(settings.getTimeZone());
										TextView tv = (TextView)findViewById(R.id.TextViewDate);
										tv.setText(df2.format(cal.getTime()));
										settings.setCalendar(cal);

										refreshDisplay();
									}
								}
							}, yy, mm, dd);
							break;
				}

				DatePicker datePickerDemo = datePickerDialog.getDatePicker();
				Calendar dateNow = Calendar.getInstance();
				// The picker is limited to the years 1900 through 2099. Calendar months are
				// zero-based, so 11 is December and 0 is January.
				dateNow.set(2099, 11, 31);
				datePickerDemo.setMaxDate(dateNow.getTimeInMillis());
				dateNow.set(1900, 0, 1);
				datePickerDemo.setMinDate(dateNow.getTimeInMillis());
				datePickerDialog.updateDate(yy, mm, dd);
				datePickerDialog.show();
			}
		});

		LinearLayout layoutOpenSetTime = (LinearLayout) findViewById(R.id.LayoutOpenSetTime);
		layoutOpenSetTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar cal = settings.getCalendar();
				final int yy = cal.get(Calendar.YEAR);
				final int mm = cal.get(Calendar.MONTH);
				final int dd = cal.get(Calendar.DAY_OF_MONTH);
				int hh = cal.get(Calendar.HOUR_OF_DAY);
				int mn = cal.get(Calendar.MINUTE);
				int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
				TimePickerDialog timePickerDialog;
				switch (currentNightMode) {
					case Configuration.UI_MODE_NIGHT_YES:
					default:
						//使用深色主题做点事情
						timePickerDialog = new TimePickerDialog(PlaceActivity.this, TimePickerDialog.THEME_HOLO_DARK, new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hour, int min) {
								Calendar cal = settings.getCalendar();
								// Keeps the calendar's date, sets the hour and minute, and zeroes
								// the seconds. The final true passed to the dialog makes it a
								// 24-hour picker.
								cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), hour, min, 0);
								DateFormat df2 = DateFormat.getTimeInstance(DateFormat.SHORT);
								df2.setTimeZone(settings.getTimeZone());
								TextView tv = (TextView)findViewById(R.id.TextViewTime);
								tv.setText(df2.format(cal.getTime()));
								settings.setCalendar(cal);
							}
						}, hh, mn, true);
						break;
					case Configuration.UI_MODE_NIGHT_NO:
						//使用浅色主题做点事情
							timePickerDialog = new TimePickerDialog(PlaceActivity.this, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker view, int hour, int min) {
									Calendar cal = settings.getCalendar();
									cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), hour, min, 0);
									DateFormat df2 = DateFormat.getTimeInstance(DateFormat.SHORT);
									df2.setTimeZone(settings.getTimeZone());
									TextView tv = (TextView)findViewById(R.id.TextViewTime);
									tv.setText(df2.format(cal.getTime()));
									settings.setCalendar(cal);
								}
							}, hh, mn, true);
							break;
				}

				timePickerDialog.show();
			}
		});

		// Utils.isOnline runs on its own HandlerThread, off the main thread. When offline, hiding
		// the map button is posted back through uiHandler.
		final HandlerThread ht = new HandlerThread("ping");
		ht.start();
		Handler handler = new Handler(ht.getLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(!Utils.isOnline()){
					// オフライン
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							map.setVisibility(View.GONE);
						}
					});
				}
				ht.quit();
			}
		});

		// First computation of the rise, set and phase values for the settings just loaded.
		refreshDisplay();
	}

	/**
	 * Saves settings, stops the live clock and clears keep-screen-on. onResume reverses the last
	 * two after reloading settings.
	 */
	@Override
	protected void onPause() {
		Log.log("PlaceActivity onPause");
		super.onPause();
        saveSettings();
		handler.removeCallbacks(clockUpdater);
		if (settings.isDisableSleepMode()) {
			Window win = getWindow();
			win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Handles request code 100 from requestLocationPermission by updating hasLocationPermission
	 * from the fine location entry; other permissions and codes are ignored. The next GPS press
	 * sees the new value.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 100: {
				for (int i = 0; i < permissions.length; i++) {
					String perm = permissions[i];
					int status = grantResults[i];
					switch (perm) {
						case Manifest.permission.ACCESS_FINE_LOCATION: {
							if (status == PackageManager.PERMISSION_GRANTED) {
								hasLocationPermission = true;
							} else {
								hasLocationPermission = false;
							}
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * loadSettings runs again here, so preferences changed by other screens reach the widgets. The
	 * clock starts only in live mode.
	 */
	@Override
	protected void onResume() {
		Log.log("PlaceActivity onResume");
		super.onResume();
		loadSettings();
		if (!settings.isFixedDateTime()) {
			handler.post(clockUpdater);
		}
		if (settings.isDisableSleepMode()) {
			Window win = getWindow();
			win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onStart() {
		Log.log("PlaceActivity onStart");
		super.onStart();
	}

	/**
	 * Dismisses a map dialog that is still open. The next showMapDialog builds a new dialog around
	 * the reused mapView.
	 */
	@Override
	protected void onStop(){
		Log.log("PlaceActivity onStop");
		super.onStop();
		if(mapDialog != null){
			mapDialog.dismiss();
			mapDialog = null;
		}
	}

	/**
	 * Stops the fallback location updates if the screen closes before they deliver a location.
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(locationCallback != null){
			locationClient.removeLocationUpdates(locationCallback);
		}
	}

	/**
	 * mapView is reused across dialogs, so the button exits (OK, Cancel, and the back or search
	 * key) remove it from its parent, and this method removes it when a tap outside or onStop
	 * closed the dialog; a view that still has a parent cannot be added to the next dialog. OK
	 * copies the camera target into the edit fields rounded to six decimals, the first
	 * coordinate to latitude and the second to longitude. The fragment lookup runs after show(),
	 * once mapView belongs to the dialog.
	 */
	public void showMapDialog(){
		if(mapView == null){
			mapView = LayoutInflater.from(PlaceActivity.this).inflate(R.layout.gmap_dialog, null);
		} else if(mapView.getParent() != null){
			((ViewGroup) mapView.getParent()).removeView(mapView);
		}

		mapDialog = new AlertDialog.Builder(PlaceActivity.this)
				.setView(mapView)
				.setPositiveButton(R.string.OK
						, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ViewGroup viewGroup = (ViewGroup) mapView.getParent();
								if(viewGroup != null){
									viewGroup.removeView(mapView);
								}

								CameraPosition cameraPosition = googleMap.getCameraPosition();
								Double dLongitude = cameraPosition.target.latitude * 1e06;
								EditText e = (EditText)findViewById(R.id.editTextLatitude);
								e.setText(String.valueOf(Math.round(dLongitude) / (double)1e06));

								dLongitude = cameraPosition.target.longitude * 1e06;
								e = (EditText)findViewById(R.id.editTextLongitude);
								e.setText(String.valueOf(Math.round(dLongitude) / (double)1e06));
							}

						})
				.setNegativeButton(R.string.CANCEL
						, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ViewGroup viewGroup = (ViewGroup) mapView.getParent();
								if(viewGroup != null){
									viewGroup.removeView(mapView);
								}
							}
						})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if(keyCode == KeyEvent.KEYCODE_BACK
								|| keyCode == KeyEvent.KEYCODE_SEARCH){
							ViewGroup viewGroup = (ViewGroup) mapView.getParent();
							if(viewGroup != null){
								viewGroup.removeView(mapView);
							}
						}
						// Returning false leaves the key to the dialog's default handling, so back
						// still closes the dialog.
						return false;
					}
				}).show();

		SupportMapFragment mf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mf.getMapAsync(PlaceActivity.this);
	}

	/**
	 * Recomputes sunrise, sunset, moonrise and moonset for the settings date, or for now in live
	 * mode. It then derives the moon phase angle and fills the labels, showing a dash for any
	 * event that was not found.
	 */
	public void refreshDisplay() {

		double observerLatitude = settings.getLatitude();
		double latitude = settings.getLongitude();
		double altitude = settings.getSinLatitude();
		double cosAltitude = settings.getCosLatitude();
		computeSunRiseSet(observerLatitude, latitude, altitude, cosAltitude);
		Log.logWithTag("check1", "latitude " + Math.toDegrees(observerLatitude) + " longitude " + Math.toDegrees(latitude));
		if (sunrise != null && sunset != null) {
			Log.logWithTag("check1", "sunrise " + sunrise.toString() + " sunset " + sunset.toString());
		}

		computeMoonRiseSet(observerLatitude, latitude, altitude, cosAltitude);
		if (moonrise != null && moonset != null) {
			Log.logWithTag("check1", "moonrise " + moonrise.toString() + " moonset " + moonset.toString());
		}

		((TextView)findViewById(R.id.timeZoneTextView)).setText("TimeZone " + settings.getTimeZone().getID());
		DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
		df.setTimeZone(settings.getTimeZone());
		Date date = new Date();
		if (settings.isFixedDateTime()) {
			date = settings.getCalendar().getTime();
		}
		// A new Catalog is built on each call, only to get the earth and moon positions for the
		// phase.
		Catalog database = new Catalog(this);
		database.earth.computeHeliocentric(date);
		// Negating the earth position gives the direction from the earth back to the frame's
		// origin. sunasc is the angle of its projection onto the x-y plane, from atan2(y, x), in
		// the range -π to π.
		final double x = -database.earth.posX;
		final double y = -database.earth.posY;
		final double z = -database.earth.posZ;
		double sunLongitude = Math.atan2(z, Math.sqrt(Math.pow(x,2)+Math.pow(y,2)));
		double sunasc;
		// sunLongitude is the elevation of that vector above the x-y plane. Only when it is
		// exactly π/2 is the in-plane angle set to 0.
		if (sunLongitude == Math.PI / 2.) {
			sunasc = 0.;
		} else {
			sunasc = Math.atan2(y, x);
		}
		database.moon.updateFromEarth(date, database.earth);
		// beta is brought into the range 0 to 2π. For example, a moon longitude of 0.5 with sunasc
		// 3.0 gives -2.5, and adding 2π makes about 3.78.
		double beta = database.moon.eclipticLongitude - sunasc;
		if (beta > 2 * Math.PI) {
			beta -= 2 * Math.PI;
		}
		while (beta < 0.) {
			beta += 2 * Math.PI;
		}
		((MoonPhaseView)findViewById(R.id.moonPhaseView)).setBeta(beta);
		((MoonPhaseView)findViewById(R.id.moonPhaseView)).invalidate();

		// c only carries each instant in turn; the formatters supply the time zone from settings.
		Calendar c = Calendar.getInstance(settings.getTimeZone());
		c.setTime(date);
		((TextView)findViewById(R.id.dateTextView)).setText(df.format(c.getTime()));
		DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT);
		tf.setTimeZone(settings.getTimeZone());
		final Date cutoff = sunrise;
		if (cutoff != null) {
			c.setTime(cutoff);
			((TextView)findViewById(R.id.sunriseTextView)).setText(tf.format(c.getTime()));
		} else {
			((TextView)findViewById(R.id.sunriseTextView)).setText("－");
		}
		if (sunset != null) {
			c.setTime(sunset);
			((TextView)findViewById(R.id.sunsetTextView)).setText(tf.format(c.getTime()));
		} else {
			((TextView)findViewById(R.id.sunsetTextView)).setText("－");
		}
		if (moonrise != null) {
			c.setTime(moonrise);
			((TextView)findViewById(R.id.moonriseTextView)).setText(tf.format(c.getTime()));
		} else {
			((TextView)findViewById(R.id.moonriseTextView)).setText("－");

		}
		if (moonset != null) {
			c.setTime(moonset);
			((TextView)findViewById(R.id.moonsetTextView)).setText(tf.format(c.getTime()));
		} else {
			((TextView)findViewById(R.id.moonsetTextView)).setText("－");
		}
	}





}
