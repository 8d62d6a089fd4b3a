/*
 * Checks ScreenUtils.isSmallScreen under Robolectric display qualifiers: a 320 by 470 dp screen is
 * small at mdpi when read through an activity, not small at xhdpi when read through the
 * application, and a null context is not small.
 */
package torvevio.qadima.zaman;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreenUtilsTest {

	@Test
	@Config(qualifiers = "w320dp-h470dp-mdpi")
	public void anActivityReadsItsDisplay() {
		// setup takes the activity through its lifecycle so it is attached to a display.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(ScreenUtils.isSmallScreen(activity));
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp-xhdpi")
	public void anotherContextReadsItsResourcesInPixels() {
		// 470 dp at xhdpi is 940 pixels, so the screen is not small.
		assertFalse(ScreenUtils.isSmallScreen(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void nullIsNotSmall() {
		assertFalse(ScreenUtils.isSmallScreen(null));
	}
}
