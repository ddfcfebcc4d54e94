/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, using flags, a reference ancestor
 * id and two ratios read once in the constructor. On measure, each side's limit comes from its
 * spec minus padding, and is optionally capped by a ratio of the referenced ancestor's size. The
 * chosen mode then derives one or both sides from the drawable and passes them to ImageView's
 * measure as EXACTLY specs. Without a drawable, or when a needed intrinsic size is not positive,
 * measurement falls back to the incoming specs.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * -1 means no reference ancestor, and then the ancestor cap is skipped.
	 */
	private final int referenceViewId;
	/**
	 * Both ratios default to 1.0; the cap runs only when at least one differs from 1.0, so a
	 * reference id with both ratios at 1.0 has no effect.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(
			Context context,
			AttributeSet attrs,
			int defStyle) {
		super(
				context,
				attrs,
				defStyle);

		TypedArray a = context.obtainStyledAttributes(
				attrs,
				R.styleable.AspectRatioImageView,
				defStyle,
				0);

		// aspectAdjust is a bit set: 1 turns on width adjustment, 2 turns on height adjustment, and
		// 3 turns on both.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectReferenceView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);

		// Every attribute is read before this call, since the TypedArray must not be used after
		// recycle.
		a.recycle();
	}

	@Override
	protected void onMeasure(
			int widthMeasureSpec,
			int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		// An unspecified side (e.g. in a scrolling container) has no limit; only the ancestor cap
		// below can limit it.
		double widthLimit = (widthSpecMode == MeasureSpec.UNSPECIFIED)
				? Double.POSITIVE_INFINITY : MeasureSpec.getSize(widthMeasureSpec);
		double heightLimit = (heightSpecMode == MeasureSpec.UNSPECIFIED)
				? Double.POSITIVE_INFINITY : MeasureSpec.getSize(heightMeasureSpec);
		double width = 0;
		double height = 0;
		double availableWidth =
				widthLimit
						- getPaddingLeft()
						- getPaddingRight();
		double availableHeight =
				heightLimit
						- getPaddingTop()
						- getPaddingBottom();
		// Limit the available size to a ratio of the referenced ancestor's size
		if ((referenceViewId != -1)
				&& ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			ViewParent viewParent = getParent();
			View parent = null;

			// The walk ends with viewParent null, or the window's root (not a View), when no
			// ancestor has the id. The check below relies on that to apply the cap only after a match.
			while (viewParent instanceof View) {
				parent = (View) viewParent;
				if (parent.getId() == referenceViewId) {
					break;
				} else {
					viewParent = parent.getParent();
				}
			}

			// A non-null parent alone is not enough: it is also set when the walk passes ancestors
			// without finding the id.
			if ((parent != null) && (viewParent instanceof View)) {
				ViewGroup.LayoutParams layoutParams =
						parent.getLayoutParams();

				if (layoutParams != null) {
					// A positive fixed layout width is used directly; otherwise the ancestor's
					// last measured width is used. For example, a measured width of 400,
					// widthRatio 0.5 and padding 10 on each side give 180.
					double maxWidth =
							(((layoutParams.width > 0)
									? layoutParams.width
									: parent.getMeasuredWidth())
									* widthRatio)
									- getPaddingLeft()
									- getPaddingRight();
					double maxHeight =
							((layoutParams.height > 0)
									? (layoutParams.height * heightRatio)
									- getPaddingTop()
									- getPaddingBottom()
									: (parent.getMeasuredHeight()
											* heightRatio)
											- getPaddingTop()
											- getPaddingBottom());

					// A cap that is zero or negative is ignored, as happens when the ancestor has
					// not been measured yet, so the spec limit stays.
					if ((maxWidth > 0) && (availableWidth > maxWidth)) {
						availableWidth = maxWidth;
					}

					if ((maxHeight > 0)
							&& (availableHeight > maxHeight)) {
						availableHeight = maxHeight;
					}
				}
			}
		}

		Drawable d = this.getDrawable();

		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double desiredWidth =
						d.getIntrinsicWidth();
				double desiredHeight =
						d.getIntrinsicHeight();

				if ((desiredWidth > 0) && (desiredHeight > 0)) {
					// Example: a 200x100 drawable with 300x300 available gives scaleW 1.5 and
					// scaleH 3, so the smaller 1.5 fits both sides and yields 300x150 plus
					// padding.
					double scaleW =
							Math.abs(availableWidth / desiredWidth);
					double scaleH =
							Math.abs(availableHeight / desiredHeight);
					double adjustScale = Math.min(scaleW, scaleH);
					// With neither side limited the image keeps its intrinsic size.
					if (Double.isInfinite(adjustScale)) {
						adjustScale = 1;
					}

					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					width =
							(int) (desiredWidth
									* adjustScale
									+ 0.5)
									+ getPaddingLeft()
									+ getPaddingRight();
					height =
							(int) (desiredHeight
									* adjustScale
									+ 0.5)
									+ getPaddingTop()
									+ getPaddingBottom();
					// EXACTLY specs make ImageView take the computed size rather than apply its
					// own sizing.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) width,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int) height,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(
							widthMeasureSpec,
							heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double originalWidth = d.getIntrinsicWidth();

				// An unlimited width gives no height to derive, so the default measure is used.
				if ((originalWidth > 0) && !Double.isInfinite(availableWidth)) {
					double originalHeight =
							d.getIntrinsicHeight();

					// The width spec is passed through unchanged and only the height is forced.
					// Example: 300 available, intrinsic 200x100 gives 150 plus vertical padding.
					height =
							(int) (availableWidth * originalHeight / originalWidth + 0.5)
									+ getPaddingTop()
									+ getPaddingBottom();
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									(int) height,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(
							widthMeasureSpec,
							heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double originalHeight =
						d.getIntrinsicHeight();

				if ((originalHeight > 0) && !Double.isInfinite(availableHeight)) {
					double originalWidth =
							d.getIntrinsicWidth();

					// Mirror of the width case: with 300 available height and intrinsic 200x100,
					// the width becomes 600 plus horizontal padding.
					width =
							(int) (availableHeight * originalWidth / originalHeight + 0.5)
									+ getPaddingLeft()
									+ getPaddingRight();
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) width,
									MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(
							widthMeasureSpec,
							heightMeasureSpec);
				}
			} else {
				// With neither flag set, measuring is plain ImageView behaviour, even when the
				// ancestor cap was computed.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
