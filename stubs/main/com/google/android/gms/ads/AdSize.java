// Stand-in for the Google Mobile Ads SDK: ad sizes in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
	/**
	 * Here SMART_BANNER is BANNER; the Mobile Ads SDK makes it a distinct full-width size.
	 */
	public static final AdSize BANNER = new AdSize(320, 50), SMART_BANNER = BANNER,
			MEDIUM_RECTANGLE = new AdSize(300, 250), LEADERBOARD = new AdSize(728, 90);
	final int width, height;

	AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidthInPixels(Context context) {
		return Math.round(width * context.getResources().getDisplayMetrics().density);
	}

	public int getHeightInPixels(Context context) {
		return Math.round(height * context.getResources().getDisplayMetrics().density);
	}
}
