package jp.gr.java_conf.siranet.sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.charmingstars.map.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The catalogue job: the assets loaded at start, the star-loader job, and renaming by language. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	@Test
	public void startLoadsStarsMessierAndALanguageRenamesThem() throws Exception {
		TestHost.start(MainActivity.class);
		Catalog catalog = AppSettings.getInstance().getCatalog();

		// LineStar.txt's stars come first, then the job's Star.txt stars, in file order.
		List<String> expected = keys("LineStar.txt");
		int lineStars = expected.size();
		expected.addAll(keys("Star.txt"));
		assertEquals(expected.size(), catalog.stars.size());
		for (int i = 0; i < expected.size(); i++) {
			assertEquals(expected.get(i), catalog.stars.get(i).name);
		}
		// Constellation lines join line stars only.
		for (IntPair pair : catalog.constellationLines) {
			assertTrue(Math.max(pair.first, pair.second) < lineStars);
		}

		// Sirius: RA 6h45m08.9s, Dec -16d42m58s (J2000), magnitude -1.46.
		SkyObject2 sirius = find(catalog.stars, "HIP32349");
		assertEquals(101.2872, Math.toDegrees(sirius.longitude), 0.002);
		assertEquals(-16.7161, Math.toDegrees(sirius.latitude), 0.002);
		assertEquals(-1.45, sirius.magnitude, 0.05);
		assertEquals("Sirius", sirius.localName);

		// All 206 slots are filled; the file's magnitude + 999 is stored as the magnitude.
		assertEquals(206, catalog.messierObjects.length);
		for (SkyObject2 object : catalog.messierObjects) {
			assertNotNull(object);
		}
		SkyObject2 m31 = find(Arrays.asList(catalog.messierObjects), "M31");
		assertEquals(3.4, m31.magnitude, 0.2);
		assertEquals(10.68, Math.toDegrees(m31.longitude), 0.05);
		assertEquals(41.27, Math.toDegrees(m31.latitude), 0.05);
		assertEquals("M31", m31.alternateName);

		Constellation orion = null;
		for (Constellation c : catalog.constellations) {
			if ("Ori".equals(c.name)) {
				orion = c;
			}
		}
		assertEquals("Orion", orion.localName);

		// Choosing Japanese on the settings screen renames stars and constellations.
		PlaceActivity place = TestHost.start(PlaceActivity.class).get();
		place.findViewById(R.id.LayoutOpenSetLanguage).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.Layout_ja).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("シリウス", sirius.localName);
		assertEquals("オリオン座", orion.localName);
		assertEquals("Sirius", sirius.alternateName);
		// Names with no Japanese entry fall back to the default one.
		assertEquals("M42 Orion Nebula", find(Arrays.asList(catalog.messierObjects), "M42").localName);
	}

	private static List<String> keys(String asset) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		List<String> keys = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getAssets().open(asset), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				keys.add(line.split("\t")[0]);
			}
		}
		return keys;
	}

	private static SkyObject2 find(List<SkyObject2> objects, String key) {
		for (SkyObject2 object : objects) {
			if (key.equals(object.name)) {
				return object;
			}
		}
		throw new AssertionError(key + " missing");
	}
}
