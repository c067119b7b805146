package com.gardetra.koleksiringtonenokia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An image view which always remains at a fixed aspect ratio or a fixed ratio of the first anchor-parent which matches the anchor-id set
 * as a custom attribute. For either width or height, you can specify the ratio to max width and/or height of that anchor-parent.
 *
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;

	// If defined, this width and height ratios are applied to the parameters anchor'ed to 'ratioAnchorId'
    private final int ratioAnchorId;
    private final double widthRatio;
    private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 1 of the adjust flags adjusts the width, bit 2 the height
        final int adjust = typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        adjustWidth = ((adjust & 1) == 1);
        adjustHeight = ((adjust & 2) == 2);

        // The default -1 means no anchor, and the ancestor search below is skipped.
        ratioAnchorId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioAnchor, -1);
        // Both ratios default to 1.0. If both stay at 1.0, the anchor is ignored even when it is
        // set.
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// Every attribute is read before this call, since the TypedArray must not be used after it
		// is recycled.
		typedArray.recycle();

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Content space left after padding. This goes negative when the padding exceeds the spec
        // size.
        double parentWidth = widthSize - horizontalPadding;
        double parentHeight = heightSize - verticalPadding;

		/*
		 * Optionally restrict the available width/height further to a ratio of the size of the ancestor whose id matches
		 * ratioAnchorId
		 */
        if (ratioAnchorId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {

            View current = getParent() instanceof View ? (View) getParent() : null;

			// Iterate through all ancestors until we find the id matching ratioAnchorId or exhaust all possible parents
			while (current != null) {

                if (current.getId() == ratioAnchorId) {

                    ViewGroup.LayoutParams currentParams = current.getLayoutParams();

					// Without layout params the ratio restriction is skipped
                    if (currentParams != null) {

                        // Use the explicit layout size of the anchor if it has one, else its measured size
                        double ancestorsWidth;
                        // Only a positive width is an explicit pixel size. MATCH_PARENT (-1) and
                        // WRAP_CONTENT (-2) fall back to the anchor's last measured size, which is
                        // 0 before its first measure.
                        if (currentParams.width > 0) {
                            ancestorsWidth = (currentParams.width * widthRatio) - horizontalPadding;
                        } else {
                            ancestorsWidth = (current.getMeasuredWidth() * widthRatio) - horizontalPadding;
                        }

                        double ancestorsHeight;
                        if (currentParams.height > 0) {
                            ancestorsHeight = (currentParams.height * heightRatio) - verticalPadding;
                        } else {
                            ancestorsHeight = (current.getMeasuredHeight() * heightRatio) - verticalPadding;
                        }

                        // The anchor can only shrink the space, never enlarge it, and non-positive
                        // results are ignored. Example: anchor width 1000, ratio 0.5, padding 20
                        // gives 480, so an available 700 becomes 480.
                        if (ancestorsHeight > 0 && parentHeight > ancestorsHeight) {
                            parentHeight = ancestorsHeight;
                        }

                        if (ancestorsWidth > 0 && parentWidth > ancestorsWidth) {
                            parentWidth = ancestorsWidth;
                        }

					}

					// The search stops at the nearest matching ancestor, even when it has no
					// layout params.
					break; // the while

				} // found anchor id

                current = current.getParent() instanceof View ? (View) current.getParent() : null;

			} // for each ancestor until a matched ratio anchor id

		} // honored ratio anchor configuration

		/*
		 * Re-adjust the sizes to the aspect ratio of the image this view shows
		 */
        final Drawable image = getDrawable();

		if (image != null) {

            if (adjustWidth && adjustHeight) {

                double imageWidth = image.getIntrinsicWidth();
                double imageHeight = image.getIntrinsicHeight();

				if (imageWidth > 0 && imageHeight > 0) {

					/*
					 * Max scale factor is min of width and height scale factors
					 */
                    final double widthScale = Math.abs(parentWidth / imageWidth);
                    // abs keeps both scales non-negative when the padding exceeds the available
                    // space.
                    final double heightScale = Math.abs(parentHeight / imageHeight);

					/*
					 * Scale up or down to fit the available space
					 */
                    final double fitScale = Math.min(widthScale, heightScale);

                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    final int fittedWidth = (int) ((imageWidth * fitScale) + 0.5);
                    final int fittedHeight = (int) ((imageHeight * fitScale) + 0.5);
                    // Both specs are EXACTLY, so the parent's own constraints are replaced by the
                    // fitted size plus padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(fittedWidth + horizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(fittedHeight + verticalPadding, MeasureSpec.EXACTLY));

				} else { // lost image intrinsic dimensions
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

            } else if (adjustWidth) { // the width is given, derive the height from the image ratio
                double imageWidth = image.getIntrinsicWidth();
                if (imageWidth > 0) {

                    final double imageHeight = image.getIntrinsicHeight();
                    // Example: width 300 and image 200x100 give height 150. The width spec is
                    // passed through unchanged.
                    final double fittedHeight = (parentWidth * imageHeight) / imageWidth;

                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (fittedHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY));

                } else { // lost image intrinsic width
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (adjustHeight) { // the height is given, derive the width from the image ratio
                double imageHeight = image.getIntrinsicHeight();
                if (imageHeight > 0) {

                    final double imageWidth = image.getIntrinsicWidth();
                    // Example: height 150 and image 200x100 give width 300. The height spec is
                    // passed through unchanged.
                    final double fittedWidth = (parentHeight * imageWidth) / imageHeight;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (fittedWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);

                } else { // lost image intrinsic height
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else { // nothing adjusted at all
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else { // no image
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

}
