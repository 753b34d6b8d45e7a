/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio, using XML attributes read
 * once in the constructor. onMeasure first takes the spec sizes minus padding. It can then cap
 * those sizes by the size of a chosen ancestor scaled by widthRatio and heightRatio. Finally it
 * derives one or both dimensions from the drawable's intrinsic size and hands EXACTLY specs to
 * ImageView. With no drawable, no flag or no positive intrinsic size, ImageView measures as usual.
 */
package com.ixdelix.lagudangdutlawas.brkhy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int 	parentViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	/**
	 * Inflation constructor; it passes 0 as defStyle, so no default style attribute is looked up.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
    // All attributes go into final fields here, so they cannot change after construction; the
    // TypedArray must not be used after recycle.
    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // aspectMatch holds flags: 1 = match width, 2 = match height
    matchWidth = (array.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
    matchHeight = (array.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
    // NO_ID means no ancestor cap; the cap is also skipped when both ratios are 1.0.
    parentViewId = array.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
    widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    array.recycle();
	}

	@Override
	protected void onMeasure(int wSpec, int hSpec) {
		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();
		// Available content size; it goes negative when padding exceeds the spec size.
		double specWidth = MeasureSpec.getSize(wSpec) - paddingH;
		double specHeight = MeasureSpec.getSize(hSpec) - paddingV;
		
		if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Find the specified parent
			ViewParent parent = this.getParent();
			// Walks up the parent chain to the first view whose id is parentViewId; the loop ends
			// at the first parent that is not a View, so an id that is not an ancestor leaves the
			// spec sizes as they are.
			while (parent instanceof View) {
				View parentView = (View)parent;
				if (parentView.getId() == parentViewId) {
				    ViewGroup.LayoutParams parentLayout = parentView.getLayoutParams();
				    if (parentLayout != null) {
					    // Uses the ancestor's fixed layout size when positive, else its last
					    // measured size, which may still be 0. Example: parent width 400,
					    // widthRatio 0.5 and paddingH 20 give minWidth 180, so a spec width of 300
					    // becomes 180.
					    int parentWidth = parentLayout.width > 0 ? parentLayout.width : parentView.getMeasuredWidth();
					    double minWidth = parentWidth * widthRatio - paddingH;
					    double minHeight;
					    if (parentLayout.height > 0) {
						    minHeight = parentLayout.height * heightRatio - paddingV;
					    } else {
						    minHeight = parentView.getMeasuredHeight() * heightRatio - paddingV;
					    }
					    // A limit can only shrink the available size, and a limit that is not
					    // positive is ignored.
					    if (minWidth > 0 && specWidth > minWidth) {
						    specWidth = minWidth;
					    }
					    if (minHeight > 0 && specHeight > minHeight) {
						    specHeight = minHeight;
					    }
				    }
					break;
				}
				parent = parentView.getParent();
			}
		}
		
		Drawable d = getDrawable();
		if(d != null){
			if (matchWidth && matchHeight) {
				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();
				if (iw > 0 && ih > 0) {
					// Scales the drawable to fit inside both limits. Example: a 300 by 200 content
					// area and a 100 by 100 drawable give r = min(3, 2) = 2, so the view measures
					// 200 by 200 plus padding.
					double r =  Math.min(Math.abs(specWidth/iw), Math.abs(specHeight/ih));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(iw * r + 0.5) + paddingH, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(ih * r + 0.5) + paddingV, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(wSpec, hSpec);
				}
			} else if (matchWidth) {
				double iw = d.getIntrinsicWidth();
				if (iw > 0) {
					// The width spec passes through unchanged and the height follows from the
					// content width. Example: content width 400 and a 200 by 100 drawable give 0.5
					// + 400*100/200 = 200.5, truncated to 200, plus paddingV.
					super.onMeasure(
							wSpec,
							MeasureSpec.makeMeasureSpec((int) (0.5 + specWidth * d.getIntrinsicHeight() / iw) + paddingV, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(wSpec, hSpec);
				}
			} else if (matchHeight) {
				double ih = d.getIntrinsicHeight();
				if (ih > 0) {
					// Mirror case: the height spec passes through and the width is derived from
					// the content height.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (0.5 + specHeight * d.getIntrinsicWidth() / ih) + paddingH, MeasureSpec.EXACTLY),
							hSpec);
				} else {
					super.onMeasure(wSpec, hSpec);
				}
			} else {
				super.onMeasure(wSpec, hSpec);
			}
		}else{
			super.onMeasure(wSpec, hSpec);
		}
	}

}
