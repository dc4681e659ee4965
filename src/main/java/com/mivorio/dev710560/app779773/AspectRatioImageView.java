/*
 * Sizes an ImageView so that its drawable keeps its intrinsic proportions inside the space it is
 * offered. The constructor reads the ratio flags, two fractional ratios and an optional ancestor
 * id from styled attributes, once. onMeasure first narrows the available content box to a fraction
 * of that ancestor's size, if it is configured. It then picks one of four sizing modes from the
 * flags and hands ImageView's own measuring EXACTLY specs it has computed, or the original specs.
 */
package com.mivorio.dev710560.app779773;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Set when bit 0x0001 of the flags attribute is on; with only this flag set, the width spec is
     * kept and the height is derived from it.
     */
    private final boolean  useWidthRatio;
    private final boolean  useHeightRatio;
    /**
     * Id of an ancestor whose size caps the available space; View.NO_ID disables that step.
     */
    private final int      parentViewId;
    /**
     * Fractions of the ancestor's width and height. They default to 1.0, and when both are 1.0 the
     * ancestor step is skipped entirely.
     */
    private final double   widthRatio;
    private final double   heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // Attribute indices: 0 = ratio flags, 1 = height ratio, 2 = parent id, 3 = width ratio.
        // 0x0001 = width, 0x0002 = height
        this.useWidthRatio = ((typedArray.getInt(0, 0) & 0x0001)
                == 0x0001);
        this.useHeightRatio = ((typedArray.getInt(0, 0) & 0x0002)
                == 0x0002);

        this.parentViewId = typedArray.getResourceId(2,
                android.view.View.NO_ID);
        this.widthRatio = typedArray.getFloat(3, 1.0f);
        this.heightRatio = typedArray.getFloat(1, 1.0f);

        // All values are read into final fields before recycling, so attributes cannot change
        // after construction.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingHoriz = this.getPaddingLeft() + this.getPaddingRight();
        final int paddingVert = this.getPaddingTop() + this.getPaddingBottom();

        // The spec mode is not consulted here, so whatever size the spec carries, in any mode,
        // becomes the limit before padding is removed.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHoriz;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVert;

        if ((this.parentViewId != NO_ID) &&
                ((this.widthRatio != 1.0d) || (this.heightRatio != 1.0d))) {

            View parent = (this.getParent() instanceof View) ? (View)this.getParent() : null;
            // Walks up the parent chain until an id matches or a non-View parent such as the view
            // root is reached; if nothing matches, the limits stay unchanged.
            while (parent != null) {
                if (parent.getId() == this.parentViewId) {
                    // Found the parent. Do we have any layout parameters?
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so those fall back to the ancestor's last
                        // measured width. For example, lp.width 600, widthRatio 0.5 and padding 20
                        // give a trial width of 280.
                        double trialWidth = (lp.width > 0) ?
                                (lp.width * this.widthRatio) - paddingHoriz :
                                (parent.getMeasuredWidth() * this.widthRatio) - paddingHoriz;

                        double trialHeight = (lp.height > 0) ?
                                (lp.height * this.heightRatio) - paddingVert :
                                (parent.getMeasuredHeight() * this.heightRatio) - paddingVert;

                        // The ancestor can only shrink the limits. A non-positive trial, such as
                        // one from an ancestor not yet measured, is ignored so the view does not
                        // collapse.
                        maxHeight = (trialHeight > 0) && (maxHeight > trialHeight) ?
                                trialHeight : maxHeight;
                        maxWidth = (trialWidth > 0) && (maxWidth > trialWidth) ?
                                trialWidth : maxWidth;
                    }
                    break;
                } else {
                    parent = (parent.getParent() instanceof View) ? (View)parent.getParent() : null;
                }
            }
        }

        Drawable d = this.getDrawable();
        if (d != null) {

            if (useWidthRatio && useHeightRatio) {
                // Compute the final width and height based on the
                // ideal maximum base.
                double localWidth = d.getIntrinsicWidth();
                double localHeight = d.getIntrinsicHeight();

                // Drawables report -1 when they have no intrinsic size, and no ratio can be formed
                // from that, so default measuring is used.
                if ((localWidth <= 0) || (localHeight <= 0)) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double widthRatio = Math.abs(maxWidth / localWidth);
                double heightRatio = Math.abs(maxHeight / localHeight);
                // Takes the smaller scale so both dimensions fit. For example, a 200x100 drawable
                // in a 300x300 box gives ratios 1.5 and 3.0; 1.5 is used, giving 300x150 plus
                // padding. Adding 0.5 before the int cast rounds to the nearest pixel.
                double usedRatio = (widthRatio <= heightRatio) ? widthRatio : heightRatio;
                localHeight = (localHeight * usedRatio);
                localWidth = (localWidth * usedRatio);

                super.onMeasure(
                    MeasureSpec.makeMeasureSpec((int)(localWidth + 0.5) + paddingHoriz, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int)(localHeight + 0.5) + paddingVert, MeasureSpec.EXACTLY));

            } else if (useWidthRatio) {
                // Compute the maximum width
                double localWidth = d.getIntrinsicWidth();
                if (localWidth <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // The width spec passes through unchanged, and the height is maxWidth scaled by
                // intrinsic height over width. For example, maxWidth 400 and an 800x600 drawable
                // give 300 plus vertical padding.
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(
                                (int)((maxWidth * d.getIntrinsicHeight() / localWidth) + 0.5) + paddingVert,
                                MeasureSpec.EXACTLY));

            } else if (useHeightRatio) {
                // Compute the maximum height
                double localHeight = d.getIntrinsicHeight();
                if (localHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Mirror of the width case: the height spec is kept and the width is derived from
                // maxHeight and the intrinsic proportions.
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(
                                (int)((maxHeight * d.getIntrinsicWidth() / localHeight) + 0.5) + paddingHoriz,
                                MeasureSpec.EXACTLY),
                        heightMeasureSpec);

            } else {
                // Default to just the existing width and height.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // No drawable - just invoke the underlying layout.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
