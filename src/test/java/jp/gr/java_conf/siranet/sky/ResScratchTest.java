package jp.gr.java_conf.siranet.sky;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResScratchTest {
	@Test
	public void place() {
		TestHost.start(PlaceActivity.class);
	}
	@Test
	public void moon() {
		TestHost.start(MoonCalendarActivity.class);
	}
	@Test
	public void solar() {
		TestHost.start(SolarSystemActivity.class);
	}
}
