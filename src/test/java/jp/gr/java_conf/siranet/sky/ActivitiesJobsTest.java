/*
 * Drives the main, settings and web screens under Robolectric the way a user would, then checks
 * the singleton returned by settings() and the preferences returned by data(). TestHost starts
 * each activity, and the static helpers wrap the steps the tests share: type polls the search
 * adapter until its rows match, tapRow clicks a row built by that adapter, pressBack sends a back
 * key, and openSettings follows the intent the main screen's settings button starts. Sensors are
 * added through the shadow SensorManager before an activity starts, so that activity sees them
 * when it starts. Stored keys are read only after a controller has been paused or destroyed, and
 * settings are cleared before a restart when a test must prove they come back from storage.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.charmingstars.map.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The jobs of the main screen and the settings screen, run as a user runs them: buttons clicked,
 * text typed, keys pressed, sensor events delivered, screens paused and started again.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesJobsTest {
	/**
	 * Looked up on each call; the shadow of this manager is used both to add sensors and to
	 * deliver sensor events to the activity's listeners.
	 */
	private static SensorManager sensorManager() {
		return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
	}

	/** A device with an accelerometer and a magnetometer. */
	private static void addSensors() {
		// Tests that need a compass call this before TestHost.start; tests that leave it out
		// expect the compass-not-available message instead.
		shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
	}

	private static String message(Dialog dialog) {
		// findViewById returns null for a dialog without the platform message view, so this throws
		// a NullPointerException on such a dialog.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static String string(String name) {
		// Resolves a string resource by its name. If no resource has that name, getIdentifier
		// returns 0 and getString throws Resources.NotFoundException.
		return app().getString(app().getResources().getIdentifier(name, "string", app().getPackageName()));
	}

	/** Types into the search field and waits until the list shows only rows containing shown. */
	private static void type(AutoCompleteTextView field, String typed, String shown) throws InterruptedException {
		StarListAdapter adapter = (StarListAdapter) field.getAdapter();
		field.setText(typed);
		// Polls at most 500 times with 10 ms sleeps, about five seconds, and stops as soon as
		// every row matches. An empty list never counts as a match, so the loop keeps waiting
		// instead of passing on an empty list.
		for (int i = 0; i < 500 && !allContain(adapter, shown); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue("rows for " + typed, allContain(adapter, shown));
	}

	/**
	 * Row names are lower-cased with Locale.ROOT, so shown must already be lower case. For
	 * example, "mars" matches the row "Mars", but "Mars" would match nothing.
	 */
	private static boolean allContain(StarListAdapter adapter, String shown) {
		// An empty adapter returns false so that an unfiltered or cleared list is never taken as a
		// finished search.
		if (adapter.getCount() == 0) {
			return false;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			if (!adapter.getItem(i).name.toLowerCase(Locale.ROOT).contains(shown)) {
				return false;
			}
		}
		return true;
	}

	private static List<String> names(StarListAdapter adapter) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(adapter.getItem(i).name);
		}
		return names;
	}

	/** Taps the name of row position in the search list. */
	private static void tapRow(AutoCompleteTextView field, int position) {
		StarListAdapter adapter = (StarListAdapter) field.getAdapter();
		// The row is built fresh through the adapter with no recycled view, so the click reaches
		// the listener the adapter sets on the name view. Idling for 20 ms also runs main-looper
		// work delayed by up to that long.
		View row = adapter.getView(position, null, (android.view.ViewGroup) field.getParent());
		row.findViewById(R.id.textStarName).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private static void pressBack(Activity activity) {
		// Only the down event is sent; the back-key tests rely on the exit logic reacting to it
		// without an up event.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static void waitForCatalogueNames(Activity activity) throws InterruptedException {
		// Waits, with the same 500 × 10 ms bound as type, for the settings screen to hide its
		// progress bar, which these tests use as the sign that renaming the catalogue has
		// finished.
		for (int i = 0; i < 500 && activity.findViewById(R.id.progressBarLayout).getVisibility() != View.GONE; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(View.GONE, activity.findViewById(R.id.progressBarLayout).getVisibility());
	}

	/** Opens the settings screen from the main screen's settings button. */
	private static ActivityController<PlaceActivity> openSettings() {
		MainActivity main = TestHost.start(MainActivity.class).get();
		main.findViewById(R.id.settingImageButton).performClick();
		// getNextStartedActivity removes the intent from the shadow's queue, so each main screen
		// supplies one settings intent here.
		return TestHost.start(PlaceActivity.class, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void searchListsPrefixMatchesFirstFindsKanaEitherWayAndKeepsTheChoice() throws Exception {
		// A shared link names a target; its name is in katakana.
		Intent link = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://constellation-map.example/?q=83.8,-5.4," + Uri.encode("オリオン大星雲")));
		// The link's q parameter carries two numbers and a target name, with the katakana name
		// percent-encoded by Uri.encode.
		ActivityController<MainActivity> controller = TestHost.start(MainActivity.class, link);
		MainActivity activity = controller.get();

		activity.findViewById(R.id.searchImageButton).performClick();
		idle();
		// The latest dialog after clicking the search button is the search dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		AutoCompleteTextView field = dialog.findViewById(R.id.searchAutoCompleteTextView);
		StarListAdapter adapter = (StarListAdapter) field.getAdapter();

		// Hiragana typed finds the katakana name.
		type(field, "おりおん", "オリオン");
		assertEquals("オリオン大星雲", adapter.getItem(0).name);

		// Rows that start with the typed text come before rows that only contain it.
		type(field, "ar", "ar");
		List<String> rows = names(adapter);
		// firstInner is the index of the first row that does not start with "ar". The check at
		// each row fails if a prefix row appears after it. For example, [Arcturus, Mars] passes
		// with firstInner 1, while [Mars, Arcturus] fails at Arcturus.
		int firstInner = -1;
		for (int i = 0; i < rows.size(); i++) {
			boolean prefix = rows.get(i).toLowerCase(Locale.ROOT).startsWith("ar");
			if (!prefix && firstInner < 0) {
				firstInner = i;
			}
			assertTrue("prefix rows first: " + rows, !prefix || firstInner < 0);
		}
		// firstInner > 0 requires both a prefix row at the top and at least one row that only
		// contains "ar".
		assertTrue("both kinds of rows: " + rows, firstInner > 0);

		type(field, "mars", "mars");
		assertEquals(app().getString(R.string.Mars), adapter.getItem(0).name);
		// Tapping a row must close the dialog and store the choice in settings. Mars is category 3
		// in this assertion.
		tapRow(field, 0);
		assertFalse(dialog.isShowing());
		SearchItem chosen = settings().getSelectedStar();
		assertEquals(app().getString(R.string.Mars), chosen.name);
		assertEquals(3, chosen.category);

		// The selected star is read from storage only after destroy, under the keys for category
		// and index.
		controller.pause().stop().destroy();
		assertEquals(3, data().getInt("mSearchStarName.mCategory", -1));
		assertEquals(chosen.index, data().getInt("mSearchStarName.mIndex", -1));

		// Clearing the in-memory choice makes the next start prove that the choice comes back from
		// the stored keys.
		settings().setSelectedStar(null);
		TestHost.start(MainActivity.class);
		SearchItem restored = settings().getSelectedStar();
		assertEquals(3, restored.category);
		assertEquals(chosen.index, restored.index);
		assertEquals(chosen.name, restored.name);
	}

	@Test
	public void settingsChangedOnTheSettingsScreenAreReadBackOnReturn() {
		MainActivity main = TestHost.start(MainActivity.class).get();
		main.findViewById(R.id.settingImageButton).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		// The settings screen is started for a result with request code 1.
		assertEquals(1, request.requestCode);

		ActivityController<PlaceActivity> place = TestHost.start(PlaceActivity.class, request.intent);
		Switch crosshair = place.get().findViewById(R.id.switchCrosshair);
		assertFalse(crosshair.isChecked());
		crosshair.performClick();
		((SeekBar) place.get().findViewById(R.id.seekBarVM)).setProgress(55);
		assertEquals("6.5", ((TextView) place.get().findViewById(R.id.textViewVMValue)).getText().toString());
		place.pause().stop().destroy();

		assertTrue(data().getBoolean("crosshair", false));
		// VM is stored as the long bits of a double, so it is read back with longBitsToDouble.
		assertEquals(6.5, Double.longBitsToDouble(data().getLong("VM", 0)), 1e-12);

		// Even a cancelled result with no data makes the main screen read the stored settings
		// back.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		// "crosshair" reads back into the member the settings screen wrote, and the crosshair
		// view's own key ("mEquator") stays off.
		assertTrue(settings().isShowCrosshair());
		assertFalse(settings().isShowEquator());
		assertEquals(6.5, settings().getMagnitudeLimit(), 1e-12);
	}

	@Test
	public void placeIsStoredInRadiansWithTheMagneticDeclination() {
		// An empty latitude field must count as 0, which gives a sine of 0 and a cosine of 1.
		ActivityController<PlaceActivity> controller = openSettings();
		PlaceActivity activity = controller.get();
		((EditText) activity.findViewById(R.id.editTextLongitude)).setText("139.7");
		((EditText) activity.findViewById(R.id.editTextLatitude)).setText("");
		((EditText) activity.findViewById(R.id.editTextCorrectDirection)).setText("-4.5");
		activity.findViewById(R.id.buttonApply).performClick();
		idle();

		AppSettings s = settings();
		assertEquals(Math.toRadians(139.7), s.getLongitude(), 1e-12);
		assertEquals(0.0, s.getLatitude(), 0.0);
		assertEquals(0.0, s.getSinLatitude(), 0.0);
		assertEquals(1.0, s.getCosLatitude(), 0.0);
		assertEquals(Math.toRadians(-4.5), s.getCorrectDirection(), 1e-12);
		// The expected declination comes from GeomagneticField at latitude 0, longitude 139.7 and
		// altitude 0, at the time of the settings calendar. Checking that it is non-zero keeps the
		// radians comparison from passing trivially.
		float declination = new GeomagneticField(0f, 139.7f, 0f, s.getCalendar().getTimeInMillis()).getDeclination();
		assertTrue(declination != 0f);
		assertEquals(Math.toRadians(declination), s.getMagneticDeclination(), 1e-9);
		assertEquals(activity.getString(R.string.applied_msg), ShadowToast.getTextOfLatestToast());
		// A lone sign counts as 0, as an empty field does.
		((EditText) activity.findViewById(R.id.editTextLatitude)).setText("-");
		activity.findViewById(R.id.buttonApply).performClick();
		assertEquals(0.0, s.getLatitude(), 0.0);

		// Pausing writes longitude and direction correction to storage as the long bits of their
		// radian values.
		controller.pause();
		assertEquals(Math.toRadians(139.7), Double.longBitsToDouble(data().getLong("longtitude", 0)), 1e-12);
		assertEquals(Math.toRadians(-4.5), Double.longBitsToDouble(data().getLong("correctdirection", 0)), 1e-12);
	}

	@Test
	public void choosingALanguageShowsItRenamesTheCatalogueAndTurnsIauNamesOff() throws Exception {
		PlaceActivity activity = openSettings().get();
		Switch language = activity.findViewById(R.id.switchSetLanguage);
		// Turning on the language switch starts the catalogue renaming that waitForCatalogueNames
		// waits out.
		language.performClick();
		waitForCatalogueNames(activity);
		Switch iau = activity.findViewById(R.id.switchIAUName);
		iau.performClick();
		assertTrue(settings().isUseIauNames());
		// The catalogue object and the ursaMajor constellation are kept, so the assertions after
		// each language change show that names are changed in place.
		Catalog catalog = settings().getCatalog();
		Constellation ursaMajor = null;
		for (Constellation constellation : catalog.constellations) {
			if (constellation.name.equals("UMa")) ursaMajor = constellation;
		}

		// Choosing French must close the dialog, show the language name, set Locale.FRANCE and
		// turn IAU names off again.
		android.app.AlertDialog dialog = chooseLanguage(activity, R.id.Layout_fr);
		assertFalse(dialog.isShowing());
		assertEquals(activity.getString(R.string.name_language_fr),
				((TextView) activity.findViewById(R.id.TextViewLanguage)).getText().toString());
		assertEquals(Locale.FRANCE, settings().getLocale());
		assertFalse(iau.isChecked());
		assertFalse(settings().isUseIauNames());
		assertEquals("Vénus", catalog.planets[1].localName);
		assertEquals("Grande Ourse", ursaMajor.localName);

		chooseLanguage(activity, R.id.Layout_en);
		assertEquals("Venus", catalog.planets[1].localName);
		assertEquals("Ursa Major", ursaMajor.localName);
	}

	/**
	 * Opens the language dialog, clicks the given option layout and returns the dialog so the
	 * caller can check that it closed.
	 */
	private static android.app.AlertDialog chooseLanguage(PlaceActivity activity, int option) {
		activity.findViewById(R.id.LayoutOpenSetLanguage).performClick();
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(option).performClick();
		idle();
		return dialog;
	}

	@Test
	public void firstStartWelcomesAUserWithSensors() {
		addSensors();
		MainActivity activity = TestHost.start(MainActivity.class).get();
		String place = activity.defaultPlace;
		// The welcome text is the welcome_msg format filled with the activity's default place.
		assertEquals(String.format(string("welcome_msg"), place), message(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void firstStartWithoutSensorsSaysTheCompassIsNotAvailable() {
		MainActivity activity = TestHost.start(MainActivity.class).get();
		assertEquals(String.format(string("not_available_msg"), activity.defaultPlace),
				message(ShadowDialog.getLatestDialog()));
		// With no sensors, swipe-to-move must be on.
		assertTrue(settings().isSwipeMove());
	}

	@Test
	public void upgradeFromAnOlderVersionShowsTheReleaseNotes() {
		// A stored versionCode of 51 counts as an upgrade. Messages from every shown dialog are
		// collected, and the size check of 2 also shows that no welcome dialog appears when a
		// versionCode is stored.
		data().edit().putInt("versionCode", 51).commit();
		TestHost.start(MainActivity.class);
		List<String> shown = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			shown.add(message(dialog));
		}
		assertTrue(shown.toString(), shown.contains(string("versionCode_52_msg")));
		assertTrue(shown.toString(), shown.contains(string("versionCode_59_msg")));
		assertEquals(shown.toString(), 2, shown.size());
	}

	@Test
	public void backKeyAsksForARatingOnTheSecondCountedExit() {
		MainActivity activity = TestHost.start(MainActivity.class).get();
		int dialogs = ShadowDialog.getShownDialogs().size();
		// Exits in the first minute of use are not counted.
		pressBack(activity);
		assertEquals(0, data().getInt("validExecuteTimes", 0));
		// Moving StartTime 120 seconds back puts the session past its first minute, so the next
		// exit is counted but must not open a dialog yet.
		data().edit().putLong("StartTime", System.currentTimeMillis() - 120_000L).commit();
		pressBack(activity);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		// The third press, which is the second counted exit, must open the rate dialog and record
		// one opening.
		pressBack(activity);
		Dialog rate = ShadowDialog.getLatestDialog();
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		assertNotNull(rate.findViewById(R.id.rateUsButton));
		assertEquals(1, data().getInt("openDialogsTimes", 0));
		// Closing it without rating leaves the app.
		rate.findViewById(R.id.closeButton).performClick();
		assertFalse(rate.isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rateRowWithoutAStoreAppLeavesTheAppUnrated() {
		PlaceActivity activity = openSettings().get();
		// With checkActivities(true), Robolectric throws ActivityNotFoundException when no
		// activity resolves an intent, so the store cannot open and ratedUs must stay false.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		activity.findViewById(R.id.LayoutEvaluateApp).performClick();
		assertFalse(data().getBoolean("ratedUs", false));
	}

	@Test
	public void unreliableMagnetometerOpensTheCalibrationDialogWhoseStatusFollowsTheAccuracy() {
		addSensors();
		TestHost.start(MainActivity.class);
		Sensor magnetometer = sensorManager().getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// An event with unreliable accuracy must open the calibration dialog, whose status text
		// names that accuracy.
		shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(magnetometer).setValues(new float[] {0f, 20f, -40f})
				.setAccuracy(SensorManager.SENSOR_STATUS_UNRELIABLE).setTimestamp(1L).build());
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView status = dialog.findViewById(R.id.accuracy);
		assertNotNull(status);
		assertEquals(app().getString(R.string.SENSOR_STATUS_UNRELIABLE), status.getText().toString());

		shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(magnetometer).setValues(new float[] {0f, 20f, -40f})
				.setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(2L).build());
		// A later event with high accuracy must update the same dialog's status text within one
		// second, without opening a new dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(app().getString(R.string.SENSOR_STATUS_ACCURACY_HIGH), status.getText().toString());
		assertTrue(ShadowDialog.getLatestDialog() == dialog);
	}

	@Test
	public void closedCalibrationDialogReturnsOnlyAfterAMinute() {
		addSensors();
		TestHost.start(MainActivity.class);
		Sensor magnetometer = sensorManager().getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		android.hardware.SensorEvent unreliable = SensorEventBuilder.newBuilder().setSensor(magnetometer)
				.setValues(new float[] {0f, 20f, -40f}).setAccuracy(SensorManager.SENSOR_STATUS_UNRELIABLE)
				.setTimestamp(1L).build();
		shadowOf(sensorManager()).sendSensorEventToListeners(unreliable);
		idle();
		Dialog first = ShadowDialog.getLatestDialog();
		first.findViewById(R.id.closeButton).performClick();
		idle();
		assertFalse(first.isShowing());

		// The same unreliable event sent right after closing the dialog must not open a new one.
		shadowOf(sensorManager()).sendSensorEventToListeners(unreliable);
		idle();
		assertTrue(ShadowDialog.getLatestDialog() == first);

		// Moving the last warning time 61 seconds back lets the next unreliable event open a fresh
		// dialog.
		data().edit().putLong("Last calibration warning time", System.currentTimeMillis() - 61_000L).commit();
		shadowOf(sensorManager()).sendSensorEventToListeners(unreliable);
		idle();
		assertTrue(ShadowDialog.getLatestDialog() != first);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void legacyActivityStorageIsCopiedToTheSharedPreferencesOnce() {
		// The old store is the preferences file named after MainActivity's class name. On first
		// start, its int VM of 7 must reach data() as the double 7.0, and its versioncode key must
		// be removed.
		SharedPreferences old = app().getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
		old.edit().putInt("versioncode", 60).putBoolean("crosshair", true)
				.putBoolean("constellation_line", false).putInt("VM", 7).commit();

		ActivityController<MainActivity> first = TestHost.start(MainActivity.class);
		assertTrue(data().getBoolean("crosshair", false));
		assertFalse(data().getBoolean("constellation_line", true));
		assertEquals(7.0, Double.longBitsToDouble(data().getLong("VM", 0)), 0.0);
		assertFalse(old.contains("versioncode"));
		first.pause().stop().destroy();

		// A changed value in the old store must not be copied on the second start, so crosshair
		// stays true.
		old.edit().putBoolean("crosshair", false).commit();
		TestHost.start(MainActivity.class);
		assertTrue(data().getBoolean("crosshair", false));
	}

	@Test
	public void webPageLoadsTheUrlItIsGiven() {
		String url = "https://constellation-map.example/howto.html";
		// WebViewActivity takes its page from the "url" extra.
		Intent intent = new Intent(app(), WebViewActivity.class).putExtra("url", url);
		WebViewActivity activity = TestHost.start(WebViewActivity.class, intent).get();
		WebView webView = activity.findViewById(R.id.webview);
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
	}
}
