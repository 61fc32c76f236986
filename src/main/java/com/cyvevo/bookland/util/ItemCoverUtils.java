/*
 * Size and placeholder helpers for book covers: the grid cover width comes from the screen
 * metrics, and the drawables are picked from an item id.
 */
package com.cyvevo.bookland.util;

import android.content.Context;
import android.util.DisplayMetrics;

import com.cyvevo.bookland.R;

public class ItemCoverUtils {

	private static final int[] DEFAULT_BACKGROUNDS = { R.drawable.store_cover_bg_0, R.drawable.store_cover_bg_1,
			R.drawable.store_cover_bg_2, R.drawable.store_cover_bg_3 };

	private static final int GRID_COLUMN_MIN_WIDTH_DP = 100;

	/**
	 * Width of one cover in the books grid: the screen width split into as many columns of at least
	 * 100 dp as fit.
	 */
	public static int getGridItemsCoversWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int minWidth = (int) (GRID_COLUMN_MIN_WIDTH_DP * metrics.density);
		// At density 2 and 1080 px wide, minWidth is 200, giving 5 columns of 216 px; a screen
		// narrower than one column still gets one full-width column.
		int columns = Math.max(1, metrics.widthPixels / minWidth);
		return metrics.widthPixels / columns;
	}

	/**
	 * One of a few placeholder colours, always the same for the same item.
	 */
	public static int getDefaultCoverBackground(String itemId) {
		int hash = itemId.hashCode();
		// Masking the sign bit keeps the index non-negative for negative hashes: -7 masks to
		// 2147483641, and mod 4 picks index 1.
		return DEFAULT_BACKGROUNDS[(hash & 0x7fffffff) % DEFAULT_BACKGROUNDS.length];
	}

	public static int getErrorBackground(String itemId) {
		return R.drawable.store_cover_error_bg;
	}
}
