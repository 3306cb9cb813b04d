/*
 * Drives the app's screens under Robolectric through TestHost and checks the work that reaches the
 * stub libraries: a deep link's query picking a star, the GPS button filling the coordinates from
 * a stored fix or a later update, the map dialog copying the camera target, the promoted rows, and
 * the banner in each screen's ad area. TestHost.start runs any queued star-loader job and the main
 * looper before a test goes on. After each click the tests call idle, so that work posted to the
 * main looper has run before they assert.
 */
package jp.gr.java_conf.siranet.sky;

import static jp.gr.java_conf.siranet.sky.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.charmingstars.map.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** The jobs that run through the stand-ins: deep link, GPS, map dialog, promoted rows, banners. */
@RunWith(RobolectricTestRunner.class)
public class StandInJobsTest {

	/**
	 * Reads a view's text as a String; the cast fails if the id is not a TextView.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The settings screen, opened from the main screen as its settings button does. */
	private static PlaceActivity settingsScreen() {
		// The main screen is started first, as in the app, so the settings screen opens after
		// whatever the main screen sets up; each start also waits for that screen's banner.
		TestHost.start(MainActivity.class);
		return TestHost.start(PlaceActivity.class).get();
	}

	private static Intent link(String q) {
		// The query goes in as given, so "83.8,-5.4,Target" reaches the app as the q parameter
		// with its commas intact.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.example/?q=" + q));
	}

	private static ShadowLocationManager locationManager() {
		Application app = RuntimeEnvironment.getApplication();
		// Fine location is granted before any location work, so tests that store a fix call this
		// before opening the screen.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		return shadowOf((LocationManager) app.getSystemService(LocationManager.class));
	}

	private static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// The time is set to now because the stub client's getLastLocation keeps the fix with the
		// largest time across all providers.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void deepLinkSelectsTheTarget() {
		// Three comma-separated parts, two numbers then a name, are expected to select category 9
		// with the name taken from the third part.
		TestHost.start(MainActivity.class, link("83.8,-5.4,Target"));

		SearchItem selected = AppSettings.getInstance().getSelectedStar();
		assertEquals(9, selected.category);
		assertEquals("Target", selected.name);
	}

	@Test
	public void deepLinkWithTwoNumbersIsIgnored() {
		// With only two parts the link selects nothing, so the selection stays null.
		TestHost.start(MainActivity.class, link("83.8,-5.4"));

		assertNull(AppSettings.getInstance().getSelectedStar());
	}

	@Test
	public void gpsButtonFillsTheFieldsFromTheKnownLocation() {
		// The fix is stored before the screen opens, so the button finds it at once; 35.5 and
		// 139.25 print exactly as doubles, giving the asserted strings.
		locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(35.5, 139.25));
		PlaceActivity activity = settingsScreen();

		activity.findViewById(R.id.buttonGps).performClick();
		idle();

		assertEquals("139.25", text(activity, R.id.editTextLongitude));
		assertEquals("35.5", text(activity, R.id.editTextLatitude));
		assertEquals(View.GONE, activity.findViewById(R.id.progressBarLayout).getVisibility());
	}

	@Test
	public void gpsButtonWithNoLocationAndGpsOffShowsTheFailure() {
		// GPS is off and there is no stored fix, so the expected result is the fail_gps_enable
		// alert with the progress bar hidden.
		locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		PlaceActivity activity = settingsScreen();

		activity.findViewById(R.id.buttonGps).performClick();
		idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.fail_gps_enable), shadowOf(dialog).getMessage().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.progressBarLayout).getVisibility());
	}

	@Test
	public void gpsButtonWithNoLocationTakesTheNextUpdate() {
		ShadowLocationManager locations = locationManager();
		PlaceActivity activity = settingsScreen();

		activity.findViewById(R.id.buttonGps).performClick();
		idle();
		// With no stored fix the screen waits for an update and shows its progress bar meanwhile.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBarLayout).getVisibility());

		// The fix comes from the GPS provider, so it reaches a listener registered for GPS; idle
		// then runs that delivery on the main looper.
		locations.simulateLocation(fix(-33.75, 151.5));
		idle();
		assertEquals("151.5", text(activity, R.id.editTextLongitude));
		assertEquals("-33.75", text(activity, R.id.editTextLatitude));
		assertEquals(View.GONE, activity.findViewById(R.id.progressBarLayout).getVisibility());
		// An empty listener list shows that the screen removed its update request after the first
		// result.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void mapDialogCopiesTheCameraTargetOnOk() {
		PlaceActivity activity = settingsScreen();
		((EditText) activity.findViewById(R.id.editTextLatitude)).setText("10");
		((EditText) activity.findViewById(R.id.editTextLongitude)).setText("20");

		activity.findViewById(R.id.buttonMap).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The field values are parsed as doubles, so "10" is shown as 10.0.
		assertEquals("10.0", ((TextView) dialog.findViewById(R.id.textViewLatitude)).getText().toString());

		SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
		// Moving the camera acts as the user's pan; the dialog shows the target rounded to six
		// decimals, so 139.7671248 becomes 139.767125.
		fragment.getMapAsync(map -> map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(35.6812362, 139.7671248))));
		idle();
		assertEquals("139.767125", ((TextView) dialog.findViewById(R.id.textViewLongitude)).getText().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// OK copies the rounded values, so 35.6812362 becomes 35.681236.
		assertEquals("35.681236", text(activity, R.id.editTextLatitude));
		assertEquals("139.767125", text(activity, R.id.editTextLongitude));

		// Closed by a tap outside, the map opens again.
		activity.findViewById(R.id.buttonMap).performClick();
		// cancel is the tap-outside case; the next click must open a dialog again rather than stay
		// blocked.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		activity.findViewById(R.id.buttonMap).performClick();
		idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void settingsScreenListsThePromotedRowsThatRemoteConfigEnables() {
		PlaceActivity activity = settingsScreen();

		LinearLayout rows = activity.findViewById(R.id.my_ads);
		assertEquals(View.VISIBLE, rows.getVisibility());
		// Exactly one row is expected, titled More apps; clicking it must start a view of its
		// link.
		assertEquals(1, rows.getChildCount());
		assertEquals("More apps", ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString());

		rows.getChildAt(0).performClick();
		assertEquals(Uri.parse("https://apps.example/"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void bannerAppearsInTheAdAreaOfEachScreen() throws InterruptedException {
		MainActivity main = TestHost.start(MainActivity.class).get();
		ViewGroup mainArea = main.findViewById(R.id.ad_area);
		// The main screen builds its banner from the ad-initialisation thread.
		for (long end = System.currentTimeMillis() + 10000; mainArea.getChildCount() == 0
				&& System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			idle();
		}
		assertBanner(main);
		// The other screens are expected to have their banner in place once TestHost.start
		// returns.
		assertBanner(TestHost.start(PlaceActivity.class).get());
		assertBanner(TestHost.start(MoonCalendarActivity.class).get());
		assertBanner(TestHost.start(SolarSystemActivity.class).get());
		assertBanner(TestHost.start(WebViewActivity.class).get());
	}

	private static void assertBanner(Activity activity) {
		ViewGroup area = activity.findViewById(R.id.ad_area);
		// The area must be the app's adaptive layout holding exactly one AdView, whose first child
		// is the placeholder TextView reading "Ad".
		assertTrue(area instanceof CustomAdaptiveRelativeLayout);
		assertEquals(1, area.getChildCount());
		ViewGroup banner = (ViewGroup) area.getChildAt(0);
		assertTrue(banner instanceof AdView);
		assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
	}
}
