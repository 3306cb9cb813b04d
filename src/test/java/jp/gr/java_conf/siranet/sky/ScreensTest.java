/*
 * Opens each screen and dialog of the app the way its own code opens it and checks that every view
 * id looked up there exists with the expected view class. One test runs a single chain that builds
 * on earlier steps: sensors are added first so the welcome and calibration dialogs appear. The
 * main screen's settings intent starts PlaceActivity, and that screen's result intents start the
 * moon calendar and solar system screens. Each dialog is dismissed before the next action, because
 * opened() takes the latest dialog and requires it to be showing.
 */
package jp.gr.java_conf.siranet.sky;

import static jp.gr.java_conf.siranet.sky.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import com.charmingstars.map.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Every screen and dialog opens from its start, by the buttons and events that open it, and holds
 * the views its code looks up.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/** The dialog that the last action opened, checked to be showing. */
	private static Dialog opened() {
		// Called right after the action that should open a dialog, so the latest dialog is the one
		// that action opened.
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/**
	 * Checks each id in turn, naming the failing id by its resource entry name. A view of a
	 * subclass of type passes the check.
	 */
	private static void has(View root, Class<?> type, int... ids) {
		for (int id : ids) {
			View view = root.findViewById(id);
			assertNotNull(root.getResources().getResourceEntryName(id), view);
			assertTrue(root.getResources().getResourceEntryName(id), type.isInstance(view));
		}
	}

	@Test
	public void everyScreenAndDialogOpensWithItsViews() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Both sensors are added so that the first start shows the welcome dialog and the
		// magnetometer can send the event that opens the calibration dialog.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));

		// Main screen, with the welcome dialog of a first start.
		MainActivity main = TestHost.start(MainActivity.class).get();
		// The welcome dialog of a first start is dismissed here so it does not stay the latest
		// dialog.
		opened().dismiss();
		View root = main.getWindow().getDecorView();
		has(root, SkyView.class, R.id.skyview);
		has(root, Crosshair.class, R.id.crosshair);
		has(root, ImageView.class, R.id.arrow_left, R.id.arrow_right, R.id.arrow_up, R.id.arrow_down);
		has(root, ImageButton.class, R.id.settingImageButton, R.id.searchImageButton, R.id.swipeOnButton,
				R.id.swipeOffButton);
		has(root, CustomAdaptiveRelativeLayout.class, R.id.ad_area);

		// Search dialog.
		main.findViewById(R.id.searchImageButton).performClick();
		Dialog search = opened();
		has(search.getWindow().getDecorView(), AutoCompleteTextView.class, R.id.searchAutoCompleteTextView);
		search.dismiss();

		// Calibration dialog, opened by an unreliable compass.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] {0f, 20f, -40f})
				.setAccuracy(SensorManager.SENSOR_STATUS_UNRELIABLE).setTimestamp(1L).build());
		Dialog calibrate = opened();
		View view = calibrate.getWindow().getDecorView();
		has(view, TextView.class, R.id.accuracy);
		has(view, WebView.class, R.id.webview);
		has(view, CheckBox.class, R.id.dontshowCheckBox);
		has(view, Button.class, R.id.closeButton);
		view.findViewById(R.id.closeButton).performClick();
		assertFalse(calibrate.isShowing());

		// Rate dialog, on the back key of a counted second exit.
		main.getSharedPreferences("DataSave", Context.MODE_PRIVATE).edit()
				.putLong("StartTime", System.currentTimeMillis() - 120_000L).putInt("validExecuteTimes", 1).commit();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog rate = opened();
		has(rate.getWindow().getDecorView(), Button.class, R.id.rateUsButton);
		has(rate.getWindow().getDecorView(), ImageButton.class, R.id.closeButton);
		rate.dismiss();

		// Settings screen, from the settings button.
		main.findViewById(R.id.settingImageButton).performClick();
		// The settings button starts PlaceActivity for a result; that intent starts the screen
		// here.
		Intent toSettings = shadowOf(main).getNextStartedActivityForResult().intent;
		PlaceActivity place = TestHost.start(PlaceActivity.class, toSettings).get();
		root = place.getWindow().getDecorView();
		has(root, CustomAdaptiveRelativeLayout.class, R.id.ad_area);
		has(root, EditText.class, R.id.editTextLatitude, R.id.editTextLongitude, R.id.editTextCorrectDirection);
		has(root, Button.class, R.id.buttonGps, R.id.buttonMap, R.id.buttonApply);
		has(root, Switch.class, R.id.switchSetDateTime, R.id.switchUseUTC, R.id.switchSetLanguage,
				R.id.switchSwipeMove, R.id.switchMagneticSensorAccuracy, R.id.switchDisableSleepMode,
				R.id.switchBigFontSize, R.id.switchCrosshair, R.id.switchAltitudeAzimuth, R.id.switchRaDec,
				R.id.switchBelowHorizon, R.id.switchConstellationLine, R.id.switchConstellationName,
				R.id.switchStarName, R.id.switchIAUName, R.id.switchEcliptic, R.id.switchEquator,
				R.id.switchGalacticEquator, R.id.switchCardinalPoints, R.id.switchMessier, R.id.switchPole,
				R.id.switchSatellite);
		has(root, LinearLayout.class, R.id.my_ads, R.id.LayoutOpenSetDate, R.id.LayoutOpenSetTime,
				R.id.LayoutOpenSetLanguage, R.id.LayoutOpenSolarSystemView, R.id.LayoutOpenMoonCalendar,
				R.id.LayoutOpenSunPositionApp, R.id.LayoutEvaluateApp, R.id.LayoutSendFeedback,
				R.id.LayoutPrivacyPolicy);
		has(root, TextView.class, R.id.TextViewSetDate, R.id.TextViewDate, R.id.TextViewSetTime, R.id.TextViewTime,
				R.id.TextViewSetLanguage, R.id.TextViewLanguage, R.id.textViewVMValue, R.id.timeZoneTextView,
				R.id.dateTextView, R.id.sunriseTextView, R.id.sunsetTextView, R.id.moonriseTextView,
				R.id.moonsetTextView, R.id.textViewOpenSolarSystemView);
		has(root, MoonPhaseView.class, R.id.moonPhaseView);
		has(root, SeekBar.class, R.id.seekBarVM);
		has(root, TableLayout.class, R.id.LayoutIssPredict);
		// Both the progress bar and the swipe-move switch row must start hidden, and the sunrise
		// text must already be filled.
		assertEquals(View.GONE, place.findViewById(R.id.progressBarLayout).getVisibility());
		assertEquals(View.GONE, place.findViewById(R.id.LayoutSwitchSwipeMove).getVisibility());
		assertFalse(((TextView) place.findViewById(R.id.sunriseTextView)).getText().toString().isEmpty());

		// Its language, date, time and map dialogs.
		place.findViewById(R.id.LayoutOpenSetLanguage).performClick();
		Dialog languages = opened();
		has(languages.getWindow().getDecorView(), LinearLayout.class, R.id.Layout_ja, R.id.Layout_de, R.id.Layout_ru,
				R.id.Layout_fr, R.id.Layout_it, R.id.Layout_es, R.id.Layout_en, R.id.Layout_ko, R.id.Layout_tw,
				R.id.Layout_pt, R.id.Layout_ar, R.id.Layout_tr, R.id.Layout_th, R.id.Layout_fa, R.id.Layout_cn,
				R.id.Layout_id);
		languages.dismiss();
		// The date-time switch is clicked before the date and time rows, which must then open the
		// date and time pickers.
		place.findViewById(R.id.switchSetDateTime).performClick();
		place.findViewById(R.id.LayoutOpenSetDate).performClick();
		assertTrue(opened() instanceof DatePickerDialog);
		ShadowDialog.getLatestDialog().dismiss();
		place.findViewById(R.id.LayoutOpenSetTime).performClick();
		assertTrue(opened() instanceof TimePickerDialog);
		ShadowDialog.getLatestDialog().dismiss();
		place.findViewById(R.id.buttonMap).performClick();
		Dialog map = opened();
		// The map dialog's fragment is looked up in the settings screen's support fragment
		// manager.
		assertNotNull(place.getSupportFragmentManager().findFragmentById(R.id.map));
		TextView latitude = map.findViewById(R.id.textViewLatitude);
		assertFalse(latitude.getText().toString().isEmpty());
		has(map.getWindow().getDecorView(), TextView.class, R.id.textViewLongitude);
		map.dismiss();

		// Moon calendar: six weeks of days under a header of seven weekdays.
		place.findViewById(R.id.LayoutOpenMoonCalendar).performClick();
		MoonCalendarActivity moon = TestHost.start(MoonCalendarActivity.class,
				shadowOf(place).getNextStartedActivityForResult().intent).get();
		root = moon.getWindow().getDecorView();
		has(root, Button.class, R.id.prevMonthButton, R.id.MonthButton, R.id.nextMonthButton);
		has(root, CustomAdaptiveRelativeLayout.class, R.id.ad_area);
		// The header row must have seven children, and the calendar body at least ten.
		assertEquals(7, ((LinearLayout) moon.findViewById(R.id.MoonCalendarColumn)).getChildCount());
		assertTrue(((LinearLayout) moon.findViewById(R.id.MoonCalendar)).getChildCount() >= 10);

		// Solar system: background and foreground views, and the play controls.
		place.findViewById(R.id.LayoutOpenSolarSystemView).performClick();
		SolarSystemActivity solar = TestHost.start(SolarSystemActivity.class,
				shadowOf(place).getNextStartedActivityForResult().intent).get();
		root = solar.getWindow().getDecorView();
		has(root, SolarSystemView.class, R.id.solarSystemViewBackground, R.id.solarSystemViewForeground);
		has(root, ImageView.class, R.id.imageViewPlay, R.id.imageViewPause, R.id.imageViewStop);
		has(root, Button.class, R.id.ad_button);
		has(root, CustomAdaptiveRelativeLayout.class, R.id.ad_area);
		// mode is a private field of SolarSystemView, read by reflection: 1 for the background
		// view and 0 for the foreground.
		java.lang.reflect.Field mode = SolarSystemView.class.getDeclaredField("mode");
		mode.setAccessible(true);
		assertEquals(1, mode.getInt(solar.findViewById(R.id.solarSystemViewBackground)));
		assertEquals(0, mode.getInt(solar.findViewById(R.id.solarSystemViewForeground)));
		// Play must hide itself and show pause.
		solar.findViewById(R.id.imageViewPlay).performClick();
		assertEquals(View.VISIBLE, solar.findViewById(R.id.imageViewPause).getVisibility());
		assertEquals(View.GONE, solar.findViewById(R.id.imageViewPlay).getVisibility());

		// Web view (nothing in the app starts it: it is opened with its "url" extra).
		WebViewActivity web = TestHost.start(WebViewActivity.class,
				new Intent(app, WebViewActivity.class).putExtra("url", "https://constellation-map.example/")).get();
		has(web.getWindow().getDecorView(), WebView.class, R.id.webview);
		has(web.getWindow().getDecorView(), CustomAdaptiveRelativeLayout.class, R.id.ad_area);
	}
}
