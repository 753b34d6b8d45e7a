package com.ixdelix.lagudangdutlawas.brkhy;

/**
 * Styleable attribute arrays of the app's own views.
 */
final class AppAttrs {
	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
