/*
 * Robolectric tests in NATIVE graphics mode that draw the main sky chart to real bitmaps, then
 * check pixel colours and projected screen positions against geometry worked out by hand. Place
 * and date are committed to the preferences before MainActivity starts. The sensor tests register
 * a shadow accelerometer and magnetometer, then feed readings derived from a chosen device pose,
 * so that the chart follows them. The touch tests dispatch built multi-pointer MotionEvents to the
 * chart, and the switch tests pass through the settings screen and back. Expected screen points
 * use a projection radius of the zoom times half the shorter side, measured from the view's
 * centre.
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
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.charmingstars.map.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's sky chart, drawn with real pixels: Tokyo (139.69 E, 35.69 N) on
 * 2024-01-15 21:00 JST, when Orion's belt stands high in the south.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkyViewTest {
	/**
	 * Degrees east and north; stored as radians by tokyoOnJanuary15 and used as degrees for the
	 * geomagnetic declination.
	 */
	private static final double LON = 139.69, LAT = 35.69;

	/** The place and the fixed date, as the settings screen stores them. */
	private static void tokyoOnJanuary15() {
		// commit writes synchronously, so the values are on disk before the activity starts.
		data().edit().putLong("longtitude", Double.doubleToRawLongBits(Math.toRadians(LON)))
				.putLong("latitude", Double.doubleToRawLongBits(Math.toRadians(LAT)))
				.putBoolean("dateTime", true).putLong("calendar", 1705320000000L).commit();
	}

	private static Bitmap draw(View view) {
		// Sized to the laid-out view; createBitmap throws on a zero width or height, so the view
		// must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static SkyView sky(Activity activity) {
		return activity.findViewById(R.id.skyview);
	}

	/** The projection radius of the chart: the zoom times half the shorter side. */
	private static double radius(View sky) {
		// E.g. a zoom of 1 on a 480 × 800 view gives 240 px.
		return settings().getScale() * Math.min(sky.getWidth(), sky.getHeight()) / 2.0;
	}

	private static SkyObject2 star(String key) {
		for (SkyObject2 star : settings().getCatalog().stars) {
			if (key.equals(star.name)) {
				return star;
			}
		}
		// Fails with the missing name when no catalog star has that key.
		throw new AssertionError(key);
	}

	private static boolean bright(Bitmap b, double x, double y) {
		int c = b.getPixel((int) Math.round(x), (int) Math.round(y));
		// An RGB sum over 300 counts as bright; e.g. (120, 110, 100) sums to 330.
		return Color.red(c) + Color.green(c) + Color.blue(c) > 300;
	}

	/** Pixels of the alt-az grid's green. */
	private static int green(Bitmap b) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				int c = b.getPixel(x, y);
				// Green above 40 and more than twice both red and blue; e.g. (10, 90, 20) counts,
				// but a white (200, 200, 200) does not.
				n += Color.green(c) > 40 && Color.green(c) > 2 * Color.red(c) && Color.green(c) > 2 * Color.blue(c) ? 1 : 0;
			}
		}
		return n;
	}

	/**
	 * Holds the device with its camera toward true azimuth az, tilted up by tilt degrees, and
	 * delivers the accelerometer and magnetometer readings that pose gives (field of 30 uT
	 * horizontal toward magnetic north, 35 uT down).
	 */
	private static void pointDevice(double az, double tilt) {
		// The world frame is x east, y north, z up. f is the horizontal heading, x the device's
		// right edge, y its top edge tilted back by t, and z the screen normal; the camera looks
		// along -z = f·cos t + up·sin t.
		double h = Math.toRadians(az), t = Math.toRadians(tilt);
		double d = Math.toRadians(new GeomagneticField((float) LAT, (float) LON, 0f,
				settings().getCalendar().getTimeInMillis()).getDeclination());
		double[] f = {Math.sin(h), Math.cos(h), 0};
		double[] x = {Math.cos(h), -Math.sin(h), 0};
		double[] y = {-f[0] * Math.sin(t), -f[1] * Math.sin(t), Math.cos(t)};
		double[] z = {-f[0] * Math.cos(t), -f[1] * Math.cos(t), -Math.sin(t)};
		double[] up = {0, 0, 9.81};
		// A field pointing toward magnetic north, turned by the declination d east of true north,
		// with a 35 uT downward part.
		double[] b = {30 * Math.sin(d), 30 * Math.cos(d), -35};
		SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		// Three rounds send both sensors with timestamps 0 to 5, each later than the last.
		for (int i = 0; i < 3; i++) {
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(device(up, x, y, z))
					.setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(2L * i).build());
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(device(b, x, y, z))
					.setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(2L * i + 1).build());
		}
	}

	private static float[] device(double[] w, double[] x, double[] y, double[] z) {
		// The components of world vector w along the device axes: the reading a sensor fixed to
		// the device would give.
		return new float[] {(float) dot(w, x), (float) dot(w, y), (float) dot(w, z)};
	}

	private static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static void addSensors() {
		SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		// Without these the shadow manager has no default sensors, and the other tests count on
		// touch mode in that case.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
	}

	private static void touch(View v, int action, float[][] pointers) {
		int n = pointers.length;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = pointers[i][0];
			coords[i].y = pointers[i][1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// SystemClock.sleep advances the simulated clock, so each event's time is later than the
		// one before.
		SystemClock.sleep(20);
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		// The event goes through the view's full dispatch and is then returned to the pool.
		e.recycle();
	}

	@Test
	public void mainScreenShowsOrionsBeltAndTheHorizonWhereTheAlmanacPutsThem() throws Exception {
		tokyoOnJanuary15();
		// Zoomed out to the whole hemisphere across the width.
		data().edit().putFloat("scale", 1f).commit();
		MainActivity activity = TestHost.start(MainActivity.class).get();
		// No sensors here, so touch mode: the view turned to the south, 30 degrees up.
		settings().setPanX(Math.PI);
		settings().setPanY(Math.toRadians(-30));
		SkyView sky = sky(activity);
		Bitmap chart = draw(sky);

		View decor = activity.getWindow().getDecorView();
		// The PNG goes two directories above the folder that holds robolectric.properties on the
		// test classpath; it is written for viewing and not compared.
		File dir = new File(SkyViewTest.class.getResource("/robolectric.properties").toURI()).getParentFile().getParentFile();
		File png = new File(dir, "skyview-orion-tokyo.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			assertTrue(draw(decor).compress(Bitmap.CompressFormat.PNG, 100, out));
		}

		// Alnilam (HIP26311) at 21:00 JST: hour angle -9.9 degrees, altitude 52.0, azimuth 163.8.
		SkyObject2 alnilam = star("HIP26311");
		assertEquals(52.0, Math.toDegrees(alnilam.altitude), 0.4);
		assertEquals(163.8, Math.toDegrees(alnilam.azimuth), 0.5);
		double r = radius(sky), cx = sky.getWidth() / 2.0, cy = sky.getHeight() / 2.0;
		for (String key : new String[] {"HIP25930", "HIP26311", "HIP26727"}) {
			SkyObject2 s = star(key);
			// Seen facing south 30 degrees up: east of south is left, and 22 degrees above the
			// centre is up.
			double[] d = {Math.sin(s.azimuth) * Math.cos(s.altitude), Math.cos(s.azimuth) * Math.cos(s.altitude), Math.sin(s.altitude)};
			// Facing south, east lies to the left, so the east part is subtracted. With the view
			// axis 30 degrees up, the screen height is north·sin30 + up·cos30. E.g. for altitude
			// 52 and azimuth 163.8 this gives x = -0.172r and height = 0.387r, so the point is
			// left of and above the centre.
			double px = cx - d[0] * r;
			double py = cy - (d[1] * Math.sin(Math.toRadians(30)) + d[2] * Math.cos(Math.toRadians(30))) * r;
			assertEquals(key, px, s.screenX, 1.0);
			assertEquals(key, py, s.screenY, 1.0);
			assertTrue(key, s.screenX < cx && s.screenY < cy);
			assertTrue(key, bright(chart, s.screenX, s.screenY));
		}
		// The horizon due south lies sin(30) of the radius below the centre: ground (brown) under
		// it, none over it.
		int horizon = (int) (cy + 0.5 * r);
		int under = 0, over = 0;
		for (int k = 3; k < 23; k++) {
			under += brown(chart.getPixel((int) cx + 40, horizon + k)) ? 1 : 0;
			over += brown(chart.getPixel((int) cx + 40, horizon - k)) ? 1 : 0;
		}
		assertTrue("under " + under, under >= 10);
		assertEquals(0, over);
	}

	private static boolean brown(int c) {
		// A dark, reddish pixel: red above blue by more than 5, red below 80 and green below 70.
		return Color.red(c) > Color.blue(c) + 5 && Color.red(c) < 80 && Color.green(c) < 70;
	}

	/** Opens the settings screen from the main screen, flips a switch there and goes back. */
	private static void flipOnTheSettingsScreen(MainActivity main, int switchId) {
		// The button starts PlaceActivity for a result, which Robolectric only records; the test
		// starts that screen with the recorded intent, clicks the switch, tears the screen down
		// and delivers a cancelled result to the main screen.
		main.findViewById(R.id.settingImageButton).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		ActivityController<PlaceActivity> place = TestHost.start(PlaceActivity.class, request.intent);
		place.get().findViewById(switchId).performClick();
		place.pause().stop().destroy();
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void aDisplaySwitchTurnedOffOnTheSettingsScreenRemovesItsDrawing() {
		MainActivity main = TestHost.start(MainActivity.class).get();
		// More than 200 grid-green pixels before the switch, and none after it.
		assertTrue(green(draw(sky(main))) > 200);

		flipOnTheSettingsScreen(main, R.id.switchAltitudeAzimuth);

		assertEquals(0, green(draw(sky(main))));
	}

	@Test
	public void sensorsPointingSouthCentreTheSouthPointAndThirtyDegreesDownShowTheAds() {
		tokyoOnJanuary15();
		addSensors();
		MainActivity activity = TestHost.start(MainActivity.class).get();
		// With both sensors present the app starts in sensor mode, not swipe mode.
		assertFalse(settings().isSwipeMove());
		SkyView sky = sky(activity);

		// Facing south, tilted up 2 degrees: the south point lies on the horizon 2 degrees below
		// the view centre, so r·sin2 below it; e.g. r = 240 gives about 8.4 px.
		pointDevice(180, 2);
		draw(sky);
		SkyObject2 south = settings().getCatalog().compassPoints[2];
		double r = radius(sky);
		assertEquals(sky.getWidth() / 2.0, south.screenX, 2.0);
		assertEquals(sky.getHeight() / 2.0 + r * Math.sin(Math.toRadians(2)), south.screenY, 2.0);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ad_area).getVisibility());

		// Tilted 35 degrees down, ad_area becomes visible.
		pointDevice(180, -35);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_area).getVisibility());
	}

	@Test
	public void touchModeKeepsTheSensorViewThenDragAndPinchMoveAndZoomIt() {
		tokyoOnJanuary15();
		addSensors();
		ActivityController<MainActivity> controller = TestHost.start(MainActivity.class);
		MainActivity activity = controller.get();
		SkyView sky = sky(activity);
		pointDevice(170, 10);
		draw(sky);
		SkyObject2 south = settings().getCatalog().compassPoints[2];
		double x = south.screenX, y = south.screenY;

		// Once swipe mode is on, a new pose (azimuth 60, 10 degrees down) must leave the chart
		// where the sensors last put it.
		activity.findViewById(R.id.swipeOnButton).performClick();
		assertTrue(settings().isSwipeMove());
		pointDevice(60, -10);
		draw(sky);
		assertEquals(x, south.screenX, 1.0);
		assertEquals(y, south.screenY, 1.0);

		// A drag of 60 px to the right carries the sky with the finger.
		float cx = sky.getWidth() / 2f, cy = sky.getHeight() / 2f;
		// Six 10 px moves, 60 px in all; the south point must follow within 6 px.
		touch(sky, MotionEvent.ACTION_DOWN, new float[][] {{cx, cy}});
		for (int i = 1; i <= 6; i++) {
			touch(sky, MotionEvent.ACTION_MOVE, new float[][] {{cx + 10 * i, cy}});
		}
		touch(sky, MotionEvent.ACTION_UP, new float[][] {{cx + 60, cy}});
		draw(sky);
		assertEquals(x + 60, south.screenX, 6.0);
		assertEquals(y, south.screenY, 6.0);

		// Two fingers spreading apart zoom in, and the zoom is saved as "scale".
		float before = settings().getScale();
		// The second pointer goes down at index 1, and the fingers spread from 40 px apart to 300
		// px apart (20 + 130 px each side), so the zoom must grow by more than 1.3 times.
		touch(sky, MotionEvent.ACTION_DOWN, new float[][] {{cx - 20, cy}});
		touch(sky, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[][] {{cx - 20, cy}, {cx + 20, cy}});
		for (int i = 1; i <= 13; i++) {
			touch(sky, MotionEvent.ACTION_MOVE, new float[][] {{cx - 20 - 10 * i, cy}, {cx + 20 + 10 * i, cy}});
		}
		touch(sky, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[][] {{cx - 150, cy}, {cx + 150, cy}});
		assertTrue(settings().getScale() > 1.3f * before);
		// The finger left drags on from where it rests, with no jump.
		draw(sky);
		// The first finger then moves 1 px right, from -150 to -149, and the chart must follow by
		// 1 px; a jump to the lifted finger's position would break the 2 px tolerance.
		x = south.screenX;
		touch(sky, MotionEvent.ACTION_MOVE, new float[][] {{cx - 149, cy}});
		touch(sky, MotionEvent.ACTION_UP, new float[][] {{cx - 149, cy}});
		draw(sky);
		assertEquals(x + 1, south.screenX, 2.0);
		// pause must save the current zoom as the scale preference.
		controller.pause();
		assertEquals(settings().getScale(), data().getFloat("scale", 0f), 0f);
	}

	/** The texts that the chart draws. */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// An anonymous Canvas records every drawText(String, float, float, Paint) call; other text
		// overloads are not captured.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	@Test
	public void theAccuracySwitchShowsTheCompassAccuracyOnlyWhileTheSensorsSteer() {
		addSensors();
		data().edit().putBoolean("mMagneticSensorAccuracy", true).commit();
		MainActivity activity = TestHost.start(MainActivity.class).get();
		SkyView sky = sky(activity);
		SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Sensor magnetometer = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		String low = activity.getString(R.string.SENSOR_STATUS_ACCURACY_LOW);
		String high = activity.getString(R.string.SENSOR_STATUS_ACCURACY_HIGH);

		// Accuracy changes go straight to every registered listener; the chart must show only the
		// latest level.
		shadowOf(sm).getListeners().forEach(l -> l.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW));
		assertTrue(texts(sky).contains(low));
		shadowOf(sm).getListeners().forEach(l -> l.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH));
		assertTrue(texts(sky).contains(high));
		assertFalse(texts(sky).contains(low));

		// Swipe mode hides the accuracy label and sensor mode brings it back; turning the switch
		// off on the settings screen removes it.
		activity.findViewById(R.id.swipeOnButton).performClick();
		assertFalse(texts(sky).contains(high));
		activity.findViewById(R.id.swipeOffButton).performClick();
		assertTrue(texts(sky).contains(high));
		flipOnTheSettingsScreen(activity, R.id.switchMagneticSensorAccuracy);
		assertFalse(texts(sky).contains(high));
	}

	@Test
	public void twoFingersTurnTheTouchViewAboutItsCentre() {
		// No sensors and a zoom of 1: the north point sits at the centre and the east point one
		// radius to its right.
		data().edit().putFloat("scale", 1f).commit();
		// No sensors: touch mode, facing the northern horizon upright.
		SkyView sky = sky(TestHost.start(MainActivity.class).get());
		draw(sky);
		Catalog.CompassPoint north = settings().getCatalog().compassPoints[0];
		Catalog.CompassPoint east = settings().getCatalog().compassPoints[1];
		float cx = sky.getWidth() / 2f, cy = sky.getHeight() / 2f;
		double r = radius(sky);
		assertEquals(cx, north.screenX, 1.0);
		assertEquals(cy, north.screenY, 1.0);
		assertEquals(cx + r, east.screenX, 1.0);
		assertEquals(cy, east.screenY, 1.0);

		// The fingers turn clockwise from 5 to 30 degrees; the first move only sets the start.
		float[][] at = new float[2][];
		// The fingers sit 50 px either side of the centre on a line at deg degrees; screen y
		// points down, so a rising angle turns clockwise. The first move, at 5, only sets the
		// start, so the net turn is 25 degrees.
		for (int deg = 5; deg <= 30; deg += 5) {
			double a = Math.toRadians(deg);
			at = new float[][] {{(float) (cx - 50 * Math.cos(a)), (float) (cy - 50 * Math.sin(a))},
					{(float) (cx + 50 * Math.cos(a)), (float) (cy + 50 * Math.sin(a))}};
			if (deg == 5) {
				touch(sky, MotionEvent.ACTION_DOWN, new float[][] {at[0]});
				touch(sky, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at);
			}
			touch(sky, MotionEvent.ACTION_MOVE, at);
		}
		touch(sky, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at);
		touch(sky, MotionEvent.ACTION_UP, new float[][] {at[0]});
		draw(sky);
		double turn = Math.toRadians(25);
		assertEquals(cx, north.screenX, 1.0);
		// E.g. r = 240 puts east about 217.5 px right of and 101.4 px below the centre, while
		// north stays put.
		assertEquals(cx + r * Math.cos(turn), east.screenX, 2.0);
		assertEquals(cy + r * Math.sin(turn), east.screenY, 2.0);
	}

	@Test
	public void theArrowPointsToASearchedObjectOutOfViewAndHidesInView() throws Exception {
		tokyoOnJanuary15();
		MainActivity activity = TestHost.start(MainActivity.class).get();
		settings().setPanX(Math.PI);
		settings().setPanY(Math.toRadians(-30));
		SkyView sky = sky(activity);

		activity.findViewById(R.id.searchImageButton).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		AutoCompleteTextView field = dialog.findViewById(R.id.searchAutoCompleteTextView);
		StarListAdapter adapter = (StarListAdapter) field.getAdapter();
		String jupiter = app().getString(R.string.Jupiter);
		field.setText(jupiter);
		// Filtering runs off the main thread; this polls up to 500 × 10 ms, idling the looper,
		// until the first row is Jupiter.
		for (int i = 0; i < 500 && (adapter.getCount() == 0 || !jupiter.equals(adapter.getItem(0).name)); i++) {
			Thread.sleep(10);
			idle();
		}
		// A row view is built from the adapter with the field's parent, and clicking its name
		// selects the object.
		View row = adapter.getView(0, null, (android.view.ViewGroup) field.getParent());
		row.findViewById(R.id.textStarName).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertNotNull(settings().getSelectedStar());

		// Jupiter stands in the south-west, right of the view.
		draw(sky);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.arrow_right).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.arrow_left).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.arrow_up).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.arrow_down).getVisibility());

		// planets[3] is taken as the searched Jupiter; panning to its azimuth and minus its
		// altitude centres it, and then all four arrows must be hidden.
		OrbitalElements planet = settings().getCatalog().planets[3];
		settings().setPanX(planet.azimuth);
		settings().setPanY(-planet.altitude);
		draw(sky);
		assertEquals(sky.getWidth() / 2.0, planet.screenX, 2.0);
		for (int id : new int[] {R.id.arrow_left, R.id.arrow_right, R.id.arrow_up, R.id.arrow_down}) {
			assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
		}
	}
}
