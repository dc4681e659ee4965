package com.mivorio.dev710560.app779773;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose tint is applied as a color filter and chosen again from the color list whenever
 * the drawable state changes.
 */
public class TintableImageView extends ImageView {
	private ColorStateList tint;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs, defStyle);
	}

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	private void applyTint() {
		if (tint != null) {
			// Falls back to 0 when the list has no color for the current state.
			int color = tint.getColorForState(getDrawableState(), 0);
			setColorFilter(color, tintMode);
		}
	}

	private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
		try {
			if (context != null) {
				final TintTypedArray arr = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
				// A referenced color resource is resolved through AppCompatResources; an inline
				// color has no resource id and is read from the array directly.
				int textColorId = arr.getResourceId(0, 0);
				if (textColorId != 0) {
					tint = AppCompatResources.getColorStateList(context, textColorId);
				}
				else {
					tint = arr.getColorStateList(0);
				}
				arr.recycle();
				applyTint();
			}
		}
		catch (Resources.NotFoundException ex) {
			// a missing tint resource leaves the view untinted
		}
	}

	/**
	 * Sets the tint colors and mode and applies them at once; a null color list
	 * clears the color filter.
	 *
	 * @param tintColor The colors to tint with, by drawable state
	 * @param tintMode The blending mode of the tint
	 */
	public final void setTint(final ColorStateList tintColor, final PorterDuff.Mode tintMode) {
		this.tint = tintColor;
		this.tintMode = tintMode;

		if (tintColor != null) {
			int color = tintColor.getColorForState(getDrawableState(), 0);
			super.setColorFilter(color, tintMode);
			invalidate();
		}
		else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Only a stateful list can yield a different color, so a single color is not reapplied.
		if ((tint != null) && tint.isStateful()) {
			applyTint();
		}
	}
}
