package com.cyvinex.akoncollectionalbum;

/**
 * Attribute arrays of the custom views
 *
 */
final class ViewResources {
	/**
	 * The styleable arrays, each holding attribute ids sorted by id
	 */
	static final class styleable {
		/**
		 * The attributes of AspectRatioImageView, in the order it reads them:
		 * 0 fit flags, 1 height ratio, 2 anchor id, 3 width ratio
		 */
		static final int[] AspectRatioImageView = {
			R.attr.fitFlags,
			R.attr.heightRatio,
			R.attr.anchorView,
			R.attr.widthRatio
		};
	}
}
