package com.cyvinex.akoncollectionalbum;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/**
 * Measures AspectRatioImageView built from layout attributes as the album layout gives them:
 * the 160x90 album placeholder, 10 px of horizontal and 5 px of vertical padding.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** Layout attributes with the placeholder and padding; pairs of attr id and value follow. */
	private static AttributeSet attrs(Object... more) {
		// The placeholder is 160x90, so plain measurements come to 180x100 with padding.
		AttributeSetBuilder b = Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.src, "@drawable/album_placeholder")
				.addAttribute(android.R.attr.paddingLeft, "10px")
				.addAttribute(android.R.attr.paddingRight, "10px")
				.addAttribute(android.R.attr.paddingTop, "5px")
				.addAttribute(android.R.attr.paddingBottom, "5px");
		// Arguments come in pairs; an odd count fails on the missing value.
		for (int i = 0; i < more.length; i += 2) {
			b.addAttribute((Integer) more[i], (String) more[i + 1]);
		}
		return b.build();
	}

	private static int spec(int size, int mode) {
		return MeasureSpec.makeMeasureSpec(size, mode);
	}

	/** Measures the view and returns "width x height". */
	private static String measure(ImageView v, int widthSpec, int heightSpec) {
		v.measure(widthSpec, heightSpec);
		return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
	}

	@Test
	public void widthFitTakesTheDrawableRatioFromTheAvailableWidth() {
		View album = LayoutInflater.from(context).inflate(R.layout.album, null);
		album.measure(spec(320, MeasureSpec.EXACTLY), spec(1000, MeasureSpec.EXACTLY));
		// the album layout's image: 320 wide, 320 * 90 / 160 = 180 high
		View image = album.findViewById(R.id.album_image);
		assertEquals("320x180", image.getMeasuredWidth() + "x" + image.getMeasuredHeight());

		// fitFlags 1 fits by width only.
		AspectRatioImageView v = new AspectRatioImageView(context, attrs(R.attr.fitFlags, "1"));
		// 340 - 20 padding = 320 wide content, 180 high, plus 10 padding
		assertEquals("340x190", measure(v, spec(340, MeasureSpec.EXACTLY),
				spec(1000, MeasureSpec.AT_MOST)));
	}

	@Test
	public void heightAndBothFlagsScaleTheImageIntoTheFrame() {
		// fitFlags 3 sets both bits (1 and 2). The scaled height is rounded to the nearest pixel
		// before padding: 213.75 becomes 214, plus 10 is 224.
		AspectRatioImageView both = new AspectRatioImageView(context, attrs(R.attr.fitFlags, "3"));
		// content 380x390: the width limits, scale 380 / 160 = 2.375, 90 * 2.375 = 213.75
		assertEquals("400x224", measure(both, spec(400, MeasureSpec.EXACTLY),
				spec(400, MeasureSpec.EXACTLY)));
		// content 380x90: the height limits, scale 1, the image keeps its own size
		assertEquals("180x100", measure(both, spec(400, MeasureSpec.AT_MOST),
				spec(100, MeasureSpec.AT_MOST)));

		// The width spec is UNSPECIFIED, so the width comes only from the height and the image's
		// 160:90 ratio.
		AspectRatioImageView height = new AspectRatioImageView(context, attrs(R.attr.fitFlags, "2"));
		// content height 180, 180 * 160 / 90 = 320 wide plus 20 padding
		assertEquals("340x190", measure(height, spec(0, MeasureSpec.UNSPECIFIED),
				spec(190, MeasureSpec.EXACTLY)));
	}

	@Test
	public void aFixedSizeAnchorAncestorLimitsTheSizeByItsRatios() {
		// The anchor is found by id among the view's ancestors. Its LayoutParams size of 500x400
		// sets the limits, not any measured size.
		FrameLayout anchor = new FrameLayout(context);
		anchor.setId(android.R.id.content);
		anchor.setLayoutParams(new ViewGroup.LayoutParams(500, 400));
		FrameLayout frame = new FrameLayout(context);
		anchor.addView(frame);

		AspectRatioImageView v = new AspectRatioImageView(context, attrs(R.attr.fitFlags, "3",
				R.attr.anchorView, "@android:id/content",
				R.attr.widthRatio, "0.5", R.attr.heightRatio, "0.75"));
		frame.addView(v);
		// content limited to 500 * 0.5 - 20 = 230 by 400 * 0.75 - 10 = 290: scale 230 / 160
		assertEquals("250x139", measure(v, spec(1000, MeasureSpec.EXACTLY),
				spec(1000, MeasureSpec.EXACTLY)));

		// with both ratios 1.0 the anchor is ignored: content 980x990, scale 6.125
		AspectRatioImageView free = new AspectRatioImageView(context, attrs(R.attr.fitFlags, "3",
				R.attr.anchorView, "@android:id/content"));
		frame.removeView(v);
		frame.addView(free);
		// 90 * 6.125 = 551.25, rounded to 551, plus 10 is 561.
		assertEquals("1000x561", measure(free, spec(1000, MeasureSpec.EXACTLY),
				spec(1000, MeasureSpec.EXACTLY)));
	}

	@Test
	public void withoutAFlagTheViewMeasuresAsAPlainImageView() {
		// No fitFlags attribute: the plain image size of 160 + 20 by 90 + 10.
		AspectRatioImageView v = new AspectRatioImageView(context, attrs());
		ImageView plain = new ImageView(context, attrs());
		int w = spec(1000, MeasureSpec.AT_MOST);
		int h = spec(1000, MeasureSpec.AT_MOST);
		assertEquals("180x100", measure(plain, w, h));
		assertEquals(measure(plain, w, h), measure(v, w, h));
	}
}
