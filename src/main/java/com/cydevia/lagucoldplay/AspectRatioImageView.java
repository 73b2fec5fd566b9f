/*
 * ImageView whose measured size follows its drawable's aspect ratio. The constructor reads adjust
 * flags, an optional ancestor id and two ratios from XML into final fields. onMeasure starts from
 * the incoming spec sizes minus padding and may shrink them to a fraction of a matching ancestor's
 * size. It then scales both sides, height from width, or width from height, and hands exact specs
 * to ImageView.onMeasure. With no drawable, no usable intrinsic size or no adjust flag, it
 * measures the default way.
 */
package com.cydevia.lagucoldplay;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * -1 means no ancestor is looked up; the lookup also needs at least one ratio other than 1.0.
     */
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 1 selects width and bit 2 height, so a value of 3 sets both flags and 0 sets
        // neither.
        int adjustWhich = typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        adjustWidth = (adjustWhich & 1) == 1;
        adjustHeight = (adjustWhich & 2) == 2;
        parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        // Every attribute is read into a field first, because the TypedArray must not be used
        // after recycle.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // Getting the size of the containing parent view.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Iterate upward to find the parent view with the matching
            // parentId.
            View view = getParent() instanceof View ? (View) getParent() : null;

            // Walks up the ancestors until the id matches or the parent is no view (the window's
            // root). With no match, the bounds stay at the spec sizes minus padding.
            while (view != null) {
                if (view.getId() == parentId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // MATCH_PARENT and WRAP_CONTENT are negative, so only an explicit size is
                        // used, otherwise the ancestor's last measured width; e.g. 400 wide, ratio
                        // 0.5, padding 20 gives 180.
                        double parentWidth = layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth();
                        double viewWidth = parentWidth * widthRatio - horizontalPadding;
                        double viewHeight;
                        if (layoutParams.height > 0) {
                            viewHeight = layoutParams.height * heightRatio - verticalPadding;
                        } else {
                            viewHeight = view.getMeasuredHeight() * heightRatio - verticalPadding;
                        }
                        // The ancestor can only shrink the bounds, and a derived size of 0 or less
                        // is ignored.
                        if (viewWidth > 0 && maxWidth > viewWidth) {
                            maxWidth = viewWidth;
                        }
                        if (viewHeight > 0 && maxHeight > viewHeight) {
                            maxHeight = viewHeight;
                        }
                    }
                    // The search stops at the first ancestor with the id, even when it has no
                    // layout params.
                    break;
                }
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();

        // Without a drawable, use the default measurement
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (adjustWidth && adjustHeight) {
            // Scale both dimensions to fit the bounds, keeping the aspect ratio
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();

            if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                // Both scales are made non-negative, so a bound that went negative after padding
                // cannot flip the result's sign.
                double widthScale = Math.abs(maxWidth / intrinsicWidth);
                double heightScale = Math.abs(maxHeight / intrinsicHeight);

                // Takes the smaller scale so both sides fit; bounds 300x300 with a 600x400
                // drawable give scales 0.5 and 0.75, so the drawable becomes 300x200 plus padding.
                double ratio = Math.min(widthScale, heightScale);
                // Adding 0.5 before the int cast rounds non-negative sizes to the nearest pixel.
                int scaledWidth = (int) (intrinsicWidth * ratio + 0.5) + horizontalPadding;
                int scaledHeight = (int) (intrinsicHeight * ratio + 0.5) + verticalPadding;

                super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
            } else {
                // Drawables without an intrinsic size, which report -1, get default measuring.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (adjustWidth) {
            // Derive the height from the width and the drawable's aspect ratio
            double intrinsicWidth = drawable.getIntrinsicWidth();
            if (intrinsicWidth > 0) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // Only the height becomes exact; for example, maxWidth 300 and a 600x400 drawable
                // give 200 plus the vertical padding, while the width spec passes through
                // unchanged.
                int scaledHeight = (int) ((maxWidth * intrinsicHeight) / intrinsicWidth + 0.5) + verticalPadding;

                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (adjustHeight) {
            // Derive the width from the height and the drawable's aspect ratio
            double intrinsicHeight = drawable.getIntrinsicHeight();

            if (intrinsicHeight > 0) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                // Mirror of the width case: maxHeight 200 and a 600x400 drawable give 300 plus the
                // horizontal padding, with the height spec unchanged.
                int scaledWidth = (int) ((maxHeight * intrinsicWidth) / intrinsicHeight + 0.5) + horizontalPadding;

                super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // An adjust value of 0 sets neither flag and lands here.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
