/*
 * Robolectric tests that start the app's activities through TestHost with a fixed zone, date and
 * place written into the shared preferences. They then read back labels, phase angles, catalog
 * positions and stored data, and compare them with almanac figures within stated tolerances.
 * fixDate and placeAt are called before an activity starts, so the screen opens on those stored
 * values. The @After hook restores the JVM default zone, because fixDate changes it for the whole
 * process. The helpers read a private angle by reflection, walk the calendar grid, replay flings
 * and clicks on the main looper, and poll background loading with waitFor.
 */
package jp.gr.java_conf.siranet.sky;

import static jp.gr.java_conf.siranet.sky.TestHost.app;
import static jp.gr.java_conf.siranet.sky.TestHost.data;
import static jp.gr.java_conf.siranet.sky.TestHost.settings;
import static jp.gr.java_conf.siranet.sky.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.charmingstars.map.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The sky model's jobs run from their screens, each checked against values published outside the
 * code: rise and set times and the moon phase, the moon calendar, the solar system, the ISS and the
 * comets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SkyModelTest {
	/**
	 * Captured when the test instance is built, which JUnit 4 does once per test method, so
	 * restoreZone undoes whatever zone that test's fixDate set.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** Sets the device's time zone and a fixed date, given in that zone. */
	private static long fixDate(String zoneId, int year, int month, int day, int hour) {
		// The JVM default and the app settings both get the zone, so the Calendar below and the
		// app's own date handling agree on local time.
		TimeZone.setDefault(TimeZone.getTimeZone(zoneId));
		settings().setTimeZone(TimeZone.getDefault());
		Calendar c = Calendar.getInstance();
		// clear drops the current seconds and milliseconds, so the instant falls exactly on the
		// hour; month is 1-based here and Calendar's is 0-based. E.g. (2024, 6, 21, 12) in
		// Asia/Tokyo gives 03:00 UTC.
		c.clear();
		c.set(year, month - 1, day, hour, 0);
		// apply writes to disk later, but the in-memory preferences hold the new values at once,
		// so an activity started right after reads them.
		data().edit().putBoolean("dateTime", true).putLong("calendar", c.getTimeInMillis()).apply();
		return c.getTimeInMillis();
	}

	private static void placeAt(double longitude, double latitude) {
		// SharedPreferences has no double type, so each angle is stored in radians as the raw long
		// bits of the double.
		data().edit().putLong("longtitude", Double.doubleToRawLongBits(Math.toRadians(longitude)))
				.putLong("latitude", Double.doubleToRawLongBits(Math.toRadians(latitude))).apply();
	}

	/** Minutes after local midnight of the time a label shows. */
	private static int minutes(Activity activity, int id) throws Exception {
		// The label is parsed with the default locale's short time format, so it must have been
		// formatted the same way; the parsed date is the epoch day, and only hour and minute are
		// used. E.g. a label of 19:01 gives 1141.
		Calendar c = Calendar.getInstance();
		c.setTime(DateFormat.getTimeInstance(DateFormat.SHORT).parse(
				((TextView) activity.findViewById(id)).getText().toString()));
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the private field beta, which the tests compare with the Moon's angle from the Sun in
	 * radians; a renamed field makes getDeclaredField throw and the test fail.
	 */
	private static double beta(MoonPhaseView view) throws Exception {
		Field f = MoonPhaseView.class.getDeclaredField("beta");
		f.setAccessible(true);
		return f.getDouble(view);
	}

	@Test
	public void settingsScreenGivesTokyosRiseAndSetTimesAndTheMoonPhase() throws Exception {
		fixDate("Asia/Tokyo", 2024, 6, 21, 12);
		placeAt(139.6917, 35.6895);
		TestHost.start(MainActivity.class);
		PlaceActivity activity = TestHost.start(PlaceActivity.class).get();

		// Almanac for Tokyo, 2024-06-21 (JST): sunrise 04:25, sunset 19:01, moonset 03:05,
		// moonrise 18:37 (upper limb on the horizon, standard refraction).
		assertEquals(4 * 60 + 25, minutes(activity, R.id.sunriseTextView), 2);
		// Each time check allows 2 minutes either way; e.g. a sunset shown at 19:03 still passes.
		assertEquals(19 * 60 + 1, minutes(activity, R.id.sunsetTextView), 2);
		assertEquals(3 * 60 + 5, minutes(activity, R.id.moonsetTextView), 2);
		assertEquals(18 * 60 + 37, minutes(activity, R.id.moonriseTextView), 2);
		// The Moon was full at 2024-06-22 01:08 UT, 22 hours after this noon: about 169 degrees
		// from the Sun, waxing.
		double phase = beta((MoonPhaseView) activity.findViewById(R.id.moonPhaseView));
		// beta is in radians; 168.8 degrees is about 2.946 rad, and anything within 2 degrees of
		// it passes.
		assertEquals(168.8, Math.toDegrees(phase), 2.0);
	}

	@Test
	public void aPlaceInPolarDayShowsDashes() {
		fixDate("Europe/Oslo", 2024, 6, 21, 12);
		// 69.65 N lies well inside the Arctic Circle, so on this date the Sun never sets.
		placeAt(18.96, 69.65);
		TestHost.start(MainActivity.class);
		PlaceActivity activity = TestHost.start(PlaceActivity.class).get();

		// Tromsø has midnight sun, and the nearly full Moon (declination -26) stays down all day.
		assertEquals("－", text(activity, R.id.sunriseTextView));
		assertEquals("－", text(activity, R.id.sunsetTextView));
		assertEquals("－", text(activity, R.id.moonriseTextView));
		assertEquals("－", text(activity, R.id.moonsetTextView));
	}

	/** The day cells of the calendar grid: day of month to its phase view. */
	private static Map<Integer, MoonPhaseView> cells(Activity activity) {
		// A LinkedHashMap keeps grid order, so on a tie fullMoonDay keeps the earlier day, because
		// it replaces the best only on a strictly smaller gap.
		Map<Integer, MoonPhaseView> cells = new LinkedHashMap<>();
		ViewGroup grid = activity.findViewById(R.id.MoonCalendar);
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Only ViewGroup children are rows, and within a row only ViewGroup children are day
			// cells: the day-number label at index 0 and the phase view at index 1.
			if (!(grid.getChildAt(i) instanceof ViewGroup)) {
				continue;
			}
			ViewGroup row = (ViewGroup) grid.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				if (row.getChildAt(j) instanceof ViewGroup) {
					ViewGroup day = (ViewGroup) row.getChildAt(j);
					// Integer.valueOf throws if a day label holds anything but a plain number.
					cells.put(Integer.valueOf(((TextView) day.getChildAt(0)).getText().toString()),
							(MoonPhaseView) day.getChildAt(1));
				}
			}
		}
		return cells;
	}

	private static int fullMoonDay(Activity activity) throws Exception {
		int best = 0;
		// 10 is larger than π, the largest gap an angle between 0 and 2π can have; best stays 0
		// only if no cell comes closer.
		double bestGap = 10;
		for (Map.Entry<Integer, MoonPhaseView> cell : cells(activity).entrySet()) {
			// A full moon has beta = π; e.g. a cell at 3.10 rad scores a gap of 0.04.
			double gap = Math.abs(beta(cell.getValue()) - Math.PI);
			if (gap < bestGap) {
				bestGap = gap;
				best = cell.getKey();
			}
		}
		return best;
	}

	private static void fling(Activity activity, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Three events 10 ms apart at y = 300 make one fast horizontal swipe; they go to the
		// activity's onTouchEvent, not to a child view. 400 to 50 sweeps left.
		activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		activity.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// The click may post work to the main looper; idling 500 ms of simulated time lets posted
		// and delayed steps run before the assertions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void moonCalendarGivesEachDayItsPhaseMarksTodayAndTurnsTheMonth() throws Exception {
		fixDate("Asia/Tokyo", 2024, 6, 10, 12);
		MoonCalendarActivity activity = TestHost.start(MoonCalendarActivity.class).get();
		assertEquals("June 2024", text(activity, R.id.MonthButton));
		// June has 30 days, and the grid holds cells only for this month's days.
		assertEquals(30, cells(activity).size());
		// Full moons: 2024-06-22 01:08, 2024-07-21 10:17 and 2024-05-23 13:53 UT.
		assertEquals(22, fullMoonDay(activity));

		click(activity, R.id.nextMonthButton);
		assertEquals("July 2024", text(activity, R.id.MonthButton));
		assertEquals(21, fullMoonDay(activity));
		click(activity, R.id.prevMonthButton);
		click(activity, R.id.prevMonthButton);
		assertEquals("May 2024", text(activity, R.id.MonthButton));
		assertEquals(23, fullMoonDay(activity));
		// In a left-to-right locale a leftward fling advances one month and a rightward one goes
		// back; the next test checks the reverse.
		fling(activity, 400, 50);
		assertEquals("June 2024", text(activity, R.id.MonthButton));
		fling(activity, 50, 400);
		assertEquals("May 2024", text(activity, R.id.MonthButton));

		// The month picker brings the current month, where today's cell alone is marked.
		click(activity, R.id.MonthButton);
		// The picker is moved to day 1 of the real current month and confirmed; only today's label
		// in that grid may carry a ColorDrawable background.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar today = Calendar.getInstance();
		picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		int marked = 0;
		for (Map.Entry<Integer, MoonPhaseView> cell : cells(activity).entrySet()) {
			TextView label = (TextView) ((ViewGroup) cell.getValue().getParent()).getChildAt(0);
			if (label.getBackground() instanceof ColorDrawable) {
				marked++;
				assertEquals(today.get(Calendar.DAY_OF_MONTH), (int) cell.getKey());
			}
		}
		// Exactly one marked cell: each marked cell already had to be today's day of month.
		assertEquals(1, marked);
	}

	@Test
	@Config(qualifiers = "ar")
	public void inARightToLeftLanguageAFlingTurnsTheOtherWay() {
		fixDate("Asia/Tokyo", 2024, 6, 10, 12);
		MoonCalendarActivity activity = TestHost.start(MoonCalendarActivity.class).get();
		// Under the ar qualifier the same leftward fling goes back to May, which has 31 cells; the
		// month is also read from the activity's calendar field.
		assertEquals(30, cells(activity).size());
		fling(activity, 400, 50);
		assertEquals(31, cells(activity).size());
		assertEquals(Calendar.MAY, activity.calendar.get(Calendar.MONTH));
	}

	@Test
	public void solarSystemPlacesThePlanetsShowsTheDateAndPlaysPausesAndStops() throws Exception {
		// UTC midnight gives an exact start instant for the date label and for the play-step
		// arithmetic below.
		long start = fixDate("UTC", 2024, 6, 21, 0);
		SolarSystemActivity activity = TestHost.start(SolarSystemActivity.class).get();
		View view = activity.findViewById(R.id.solarSystemViewForeground);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		// The view is drawn before positions are read; in LEGACY mode shadowOf(canvas) records
		// each drawText call for the date check.
		view.draw(canvas);

		// Heliocentric ecliptic longitudes on 2024-06-21 0h UT from an ephemeris: Mercury 122.7,
		// Venus 100.9, Mars 4.0, Jupiter 61.3, Saturn 343.5, the Earth 270.1 (degrees).
		Catalog solar = settings().getSolarSystemCatalog();
		double[] longitudes = { 122.7, 100.9, 4.0, 61.3, 343.5 };
		for (int i = 0; i < longitudes.length; i++) {
			// atan2 returns -180..180 degrees; adding 540, taking % 360 and subtracting 180 folds
			// the difference into -180..180. E.g. Saturn at -16.5 against 343.5 gives (180 % 360)
			// - 180 = 0.
			double lon = Math.toDegrees(Math.atan2(solar.planets[i].posY, solar.planets[i].posX));
			// The first five planets are expected in the order Mercury, Venus, Mars, Jupiter,
			// Saturn.
			assertEquals(solar.planets[i].localName, 0, (lon - longitudes[i] + 540) % 360 - 180, 1.0);
		}
		// The Earth's atan2 comes out near -89.9 degrees, so 360 is added before comparing with
		// 270.1.
		assertEquals(270.1, Math.toDegrees(Math.atan2(solar.earth.posY, solar.earth.posX)) + 360, 1.0);
		// The inset puts the Moon 384,400 km (0.00257 AU) from the Earth on that day.
		assertEquals(0.00257, solar.moon.orbitRadius, 0.00002);
		assertEquals(solar.moon.orbitRadius, Math.hypot(solar.moon.orbitX - solar.earth.posX,
				solar.moon.orbitY - solar.earth.posY), 0.0001);
		DateFormat label = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
		boolean dated = false;
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
			// |= keeps the flag set once any drawn text equals the start instant in full-date,
			// short-time form.
			dated |= label.format(new Date(start)).equals(shadowOf(canvas).getDrawnTextEvent(i).text);
		}
		assertTrue("date label drawn", dated);

		click(activity, R.id.imageViewPlay);
		// Play must move the reference time forward by whole 15-hour steps within the 500 ms idle;
		// e.g. two steps give 108,000,000 ms, and 108,000,000 % 54,000,000 = 0.
		long played = settings().getReferenceCalendar().getTimeInMillis() - start;
		assertTrue(played > 0);
		assertEquals(0, played % (15 * 3600000L));
		click(activity, R.id.imageViewPause);
		long paused = settings().getReferenceCalendar().getTimeInMillis();
		// Another second of looper time must leave the reference time unchanged while paused, and
		// Stop must put it back to the start instant.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(paused, settings().getReferenceCalendar().getTimeInMillis());
		click(activity, R.id.imageViewStop);
		assertEquals(start, settings().getReferenceCalendar().getTimeInMillis());

		boolean developer = settings().isDeveloperMode();
		// Fifteen clicks on ad_button must toggle developer mode once; the toast compared is the
		// ON message.
		for (int i = 0; i < 15; i++) {
			activity.findViewById(R.id.ad_button).performClick();
		}
		assertEquals(!developer, settings().isDeveloperMode());
		assertEquals(activity.getString(R.string.developer_ON_msg), ShadowToast.getTextOfLatestToast());
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms for up to 3000 rounds, about 30 s, for work done off the main thread;
		// the final assert fails if the condition never holds.
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * The rows of the search list, as the search button opens it, that carry the ISS's name. The
	 * chart is drawn first, as every frame does, so that the satellite's state is the present one.
	 */
	private static List<SearchItem> issRows(MainActivity main) {
		main.findViewById(R.id.skyview).draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		main.findViewById(R.id.searchImageButton).performClick();
		idle();
		AutoCompleteTextView field = ShadowDialog.getLatestDialog().findViewById(R.id.searchAutoCompleteTextView);
		StarListAdapter adapter = (StarListAdapter) field.getAdapter();
		List<SearchItem> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are matched by the localized ISS name, so any row with that name counts, which
			// lets the tests check for none or exactly one.
			if (adapter.getItem(i).name.equals(main.getString(R.string.NORAD25544))) {
				rows.add(adapter.getItem(i));
			}
		}
		return rows;
	}

	@Test
	public void bundledIssElementsOutOfDateHideTheSatelliteAndTheTableSaysNoSighting() throws Exception {
		MainActivity main = TestHost.start(MainActivity.class).get();
		Catalog catalog = settings().getCatalog();
		// The satellite list fills after start; waitFor blocks until it holds exactly one entry.
		waitFor(() -> catalog.satellites.size() == 1);
		SatelliteOrbit iss = catalog.satellites.get(0);
		assertEquals(main.getString(R.string.NORAD25544), iss.localName);
		// EPOCH 2024-06-20T12:32:46.295040 is read to the millisecond.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(utc.parse("2024-06-20 12:32:46.295"), iss.epoch);

		// Rendering at the current clock time, when the bundled epoch is out of date, must flag
		// the satellite as decayed; rotate then leaves it hidden, and the search list has no ISS
		// row.
		catalog.render(0.0, 0.0, new Date(), 5.0, 0.0, 1.0);
		assertTrue(iss.isDecayed);
		catalog.rotate(0, 0, 0, 5.0);
		assertFalse(iss.visible);
		assertTrue(issRows(main).isEmpty());
		PlaceActivity place = TestHost.start(PlaceActivity.class).get();
		TableLayout table = place.findViewById(R.id.LayoutIssPredict);
		// A single child in the pass table: the message row alone.
		assertEquals(1, table.getChildCount());
		assertEquals(place.getString(R.string.no_sighting_ISS), text(place, R.id.iss_message));
		// Out-of-date elements give no pass, whatever altitude an earlier time left.
		iss.altitude = Math.toRadians(45);
		iss.isShadowed = false;
		assertTrue(iss.predictPasses(0.0, 0.0, 0.0, 1.0).isEmpty());
	}

	@Test
	public void recentIssElementsGiveShortPassesInTheSettingsTable() throws Exception {
		// The bundled element set moved to yesterday, its orbit plane turned to lie along the
		// day-night line so that passes are seen at dusk or dawn whatever the season.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		placeAt(139.6917, 35.6895);
		// The first bundled element set is edited: its epoch moves back one day (86,400,000 ms),
		// written with the microseconds as the milliseconds followed by a literal 000.
		JSONObject elements = new JSONArray(app().getString(R.string.orbitData)).getJSONObject(0);
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date now = new Date();
		elements.put("EPOCH", utc.format(new Date(now.getTime() - 86400000L)));
		SunBody sun = new SunBody();
		sun.computeElements(now);
		sun.computeEquatorial(now);
		// The node is set to the Sun's longitude plus 90 degrees, or plus 270 if sun.latitude is
		// negative; e.g. a longitude of 100 degrees with a non-negative latitude gives 190.
		elements.put("RA_OF_ASC_NODE", (Math.toDegrees(sun.longitude) + (sun.latitude < 0 ? 270 : 90)) % 360);
		// Stored under orbitData before MainActivity starts, so the started activity finds these
		// elements.
		data().edit().putString("orbitData", new JSONArray().put(elements).toString()).apply();

		MainActivity main = TestHost.start(MainActivity.class).get();
		// Passes are predicted off the main thread; the test waits until at least one is listed.
		waitFor(() -> !settings().satellitePasses.isEmpty());
		List<SearchItem> rows = issRows(main);
		assertEquals(1, rows.size());
		assertEquals(12, rows.get(0).category);
		List<VectorTriple> passes = settings().satellitePasses;
		for (VectorTriple pass : passes) {
			// Above 10 degrees a pass of a 420 km orbit lasts at most about seven minutes.
			long seconds = (pass.third.time.getTime() - pass.first.time.getTime()) / 1000;
			assertTrue(seconds >= 0 && seconds <= 8 * 60);
			assertTrue(pass.second.elevation >= Math.max(pass.first.elevation, pass.third.elevation));
			assertTrue(pass.first.elevation > Math.toRadians(10));
		}
		PlaceActivity place = TestHost.start(PlaceActivity.class).get();
		TableLayout table = place.findViewById(R.id.LayoutIssPredict);
		// The table has five rows per pass, and the first row's date label shows the first pass's
		// day in full date form.
		assertEquals(5 * passes.size(), table.getChildCount());
		DateFormat day = DateFormat.getDateInstance(DateFormat.FULL);
		assertEquals(day.format(passes.get(0).first.time), ((TextView) table.getChildAt(0).findViewById(R.id.iss_table_date)).getText().toString());
	}

	@Test
	public void sgp4MatchesAnIndependentEphemeris() {
		// The ISS element set of 2008-09-20 (epoch 08264.51782528), six hours on: an SGP4
		// ephemeris puts it over 47.961 N, 31.203 E.
		Date epoch = new Date(1221868800000L + Math.round(0.51782528 * 86400000.0));
		SatelliteOrbit iss = new SatelliteOrbit("ISS", epoch, -0.00002182, 0.0, -0.11606e-4, 51.6416,
				247.4627, 0.0006703, 130.5360, 325.0288, 15.72125391);
		// propagate takes minutes, so 360 is six hours on, matching the 360 * 60000 ms used for
		// sidereal time below.
		iss.propagate(360.0);
		double r = Math.sqrt(iss.posX * iss.posX + iss.posY * iss.posY + iss.posZ * iss.posZ);
		// The position is in an inertial frame, so subtracting the sidereal time at that instant
		// turns right ascension into east longitude.
		double east = Math.toDegrees(Math.atan2(iss.posY, iss.posX)
				- AstroMath.siderealTime(new Date(epoch.getTime() + 360 * 60000L)));
		// Latitude is the geocentric value asin(z / r), checked within 0.05 degrees.
		assertEquals(47.961, Math.toDegrees(Math.asin(iss.posZ / r)), 0.05);
		// Java's % keeps the sign, so the value is folded twice; e.g. -328.797 becomes (-328.797 +
		// 540) % 360 - 180 = 31.203.
		assertEquals(31.203, ((east % 360) + 540) % 360 - 180, 0.05);
	}

	private static String comet(String id, String name, Date start, Date end) {
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// 1P/Halley: a 17.834 AU, e 0.96714, i 162.26, perihelion 1986-02-09.46 (JD 2446470.96).
		return "{\"Verion\":\"1.0\",\"Id\":\"" + id + "\",\"Name\":\"" + name + "\",\"Category\":\"Comet\","
				+ "\"StartDate\":\"" + (start == null ? "soon" : utc.format(start)) + "\",\"EndDate\":\""
				+ utc.format(end) + "\",\"SemimajorAxis\":\"17.834\",\"OrbitalEccentricity\":\"0.96714\","
				+ "\"Inclination\":\"162.26\",\"LongitudeOfPerihelion\":\"169.75\",\"Node\":\"58.42\","
				+ "\"MeanAnomaly\":\"0\",\"Epoch\":\"2446470.96\"}";
	}

	@Test
	public void cometsAreAddedOnlyInsideTheirWindowAndABadDateDropsTheBatch() throws Exception {
		MainActivity main = TestHost.start(MainActivity.class).get();
		waitFor(() -> data().contains("addOrbitData"));
		Catalog catalog = settings().getCatalog();
		// Comets already loaded at start; the new ones are expected to be appended after them.
		int before = catalog.comets.size();
		long now = System.currentTimeMillis();
		// The first and third entries span yesterday to tomorrow, and the second ended two days
		// ago, so only the first and third are added, in batch order.
		String batch = "[" + comet("1P", "Halley", new Date(now - 86400000L), new Date(now + 86400000L)) + ","
				+ comet("2P", "Encke", new Date(now - 3 * 86400000L), new Date(now - 2 * 86400000L)) + ","
				+ comet("13P", "Olbers", new Date(now - 86400000L), new Date(now + 86400000L)) + "]";
		main.parseCometData(batch);
		assertEquals(before + 2, catalog.comets.size());
		StarRecord halley = catalog.comets.get(before);
		assertEquals("1P", halley.name);
		assertEquals("Halley", halley.localName);
		assertEquals("13P", catalog.comets.get(before + 1).name);
		// The whole accepted batch text, including the entry outside its window, is saved under
		// addOrbitData.
		assertEquals(batch, data().getString("addOrbitData", null));
		// At its perihelion Halley is 0.586 AU from the Sun.
		halley.computeHeliocentric(new Date(Math.round((2446470.96 - 2440587.5) * 86400000.0)));
		assertEquals(0.586, Math.sqrt(halley.posX * halley.posX + halley.posY * halley.posY
				+ halley.posZ * halley.posZ), 0.002);

		// One entry is inside its window, the other has an unreadable start; nothing is added and
		// the saved batch stays the earlier one, so one bad entry drops the whole batch.
		main.parseCometData("[" + comet("3D", "Biela", new Date(now - 86400000L), new Date(now + 86400000L))
				+ "," + comet("4P", "Faye", null, new Date(now + 86400000L)) + "]");
		assertEquals(before + 2, catalog.comets.size());
		assertEquals(batch, data().getString("addOrbitData", null));
	}
}
