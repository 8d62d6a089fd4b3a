package torvevio.qadima.zaman;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * ScreenUtils to check device size
 */
public final class ScreenUtils {

	/***
	 * check this device has a small height screen or not
	 *
	 * @param context context used to read the display metrics
	 *
	 * @return true if available screen height small
	 */
	public static boolean isSmallScreen(Context context) {

		DisplayMetrics displayMetrics = new DisplayMetrics();

		if (context != null) {

			if (context instanceof Activity) {

				Activity activity = (Activity) context;

				// Activities read their window's default display, while other contexts fall back
				// to resource metrics.
				activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			} else {

				Resources resources = context.getResources();

				if (resources != null) {

					displayMetrics = resources.getDisplayMetrics();
				}
			}
		}

		// The height is in raw pixels, not dp, so screen density changes the result.
		if (context != null && displayMetrics != null) {

			// heights of 500 px or less count as small
			return !(displayMetrics.heightPixels > 500);
		} else {

			// A null context always reports false.
			return false;
		}
	}
}
