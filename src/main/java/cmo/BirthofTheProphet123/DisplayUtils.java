/*
 * Static helpers that read the current resources. The tablet test uses a smallest screen width of
 * at least 600dp, which does not change with rotation; the grid width is R.dimen.target_grid_width
 * converted to whole pixels.
 */
package cmo.BirthofTheProphet123;

import android.content.Context;

/** Screen size helpers. */
final class DisplayUtils {

	private DisplayUtils() {
	}

	/** @return true when the smallest screen width is 600dp or more. */
	static boolean isTablet(final Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** @return the preferred width of the grid, in pixels. */
	static int getTargetGridWidth(final Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
	}
}
