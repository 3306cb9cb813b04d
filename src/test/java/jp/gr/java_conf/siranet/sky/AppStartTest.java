/*
 * Starts MainActivity through TestHost and checks that the sky view is visible and that the
 * catalogue holds more than 1000 stars. It then draws the decor view into an ARGB_8888 bitmap,
 * writes it as a PNG and prints the screen size, the catalogue counts and the visible views that
 * carry text or an id.
 */
package jp.gr.java_conf.siranet.sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.charmingstars.map.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its host does: MainActivity launched, the main looper run and the enqueued
 * star-loader job run. Writes a PNG of the screen to target/screen.png and prints what it shows;
 * the README's start command runs this test alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
	/**
	 * NATIVE graphics mode on the class is what lets the decor view draw real pixels into the
	 * bitmap.
	 */
	@Test
	public void mainActivityStartsAndShowsTheSky() throws Exception {
		MainActivity activity = TestHost.start(MainActivity.class).get();
		Catalog catalog = AppSettings.getInstance().getCatalog();
		assertFalse(activity.isFinishing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.skyview).getVisibility());
		int lineStars = catalog.constellationLines.size();
		assertTrue("the star loader filled the catalogue", catalog.stars.size() > 1000);

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's measured size; createBitmap throws
		// IllegalArgumentException if either side is 0.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The screen.png system property overrides the output path, and mkdirs creates its folder
		// first.
		File png = new File(System.getProperty("screen.png", "target/screen.png"));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " " + screen.getWidth() + "x"
				+ screen.getHeight() + ", written to " + png.getAbsolutePath());
		System.out.println("Catalogue: " + catalog.stars.size() + " stars, " + lineStars + " constellation lines");
		printViews(screen, "");
	}

	/** Prints the visible views that show text, with their text. */
	private static void printViews(View view, String indent) {
		// An invisible view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + name + ": \"" + ((TextView) view).getText() + "\"");
		} else if (!name.isEmpty() && !name.startsWith("action_bar") && !(view instanceof ViewGroup)) {
			System.out.println(indent + name + " (" + view.getClass().getSimpleName() + ")");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printViews(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
