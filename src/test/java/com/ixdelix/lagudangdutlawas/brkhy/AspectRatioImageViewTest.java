/*
 * Checks how AspectRatioImageView sizes itself to the 2:1 shape of its drawable for each
 * aspectMatch value, and how widthRatio, taken of an ancestor found by id, caps that size. The
 * helper builds the view from attributes, nests it in a FrameLayout carrying that id, measures it
 * exactly at 320x400 and returns the result as width x height.
 */
package com.ixdelix.lagudangdutlawas.brkhy;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/** A 200x100 drawable with padding 10 on each side, measured in 320x400. */
	private static String measure(String match, String widthRatio) {
		AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, match);
		if (widthRatio != null) {
			attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentViewId, "@android:id/content");
		}
		AspectRatioImageView view = new AspectRatioImageView(AppHost.context(), attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		view.setPadding(10, 10, 10, 10);
		FrameLayout ancestor = new FrameLayout(AppHost.context());
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		ancestor.addView(view);
		view.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void measuresToTheDrawablesAspectRatio() {
		// Width 320 leaves 300 inside the padding, so the 2:1 drawable gets a height of 150 and
		// the view 170.
		assertEquals("320x170", measure("width", null));
		// Height 400 leaves 380, so the content width is 760 and the view 780, wider than the 320
		// it was offered.
		assertEquals("780x400", measure("height", null));
		assertEquals("320x170", measure("width|height", null));
		// Ancestor width 400 at ratio 0.5, less padding 20, caps the content width at 180.
		assertEquals("200x110", measure("width|height", "0.5"));
	}
}
