// Stand-in for the ads SDK's AdSize, which no registry here serves: ads are not rebuilt.
package com.google.android.gms.ads;

public final class AdSize {

	/**
	 * Carries no size in this stub, unlike the ads SDK's AdSize, which reports one through
	 * getWidth and getHeight.
	 */
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
