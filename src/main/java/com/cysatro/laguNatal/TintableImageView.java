/*
 * An ImageView that tints its drawable with a color filter taken from a ColorStateList, read from
 * the tint attribute or set in code. The color is chosen for the current drawable state. When the
 * list is stateful it is chosen again on each state change, so a pressed or selected image changes
 * color. The filter mode defaults to SRC_IN, which keeps the drawable's alpha and replaces its
 * color.
 */
package com.cysatro.laguNatal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(final Context context) {
        // Without attributes no tint is read, so tintList stays null and no filter is applied.
        super(context);
    }

    public TintableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readTintAttributes(context, attrs, 0);
    }

    public TintableImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readTintAttributes(context, attrs, defStyleAttr);
    }

    private void readTintAttributes(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        if (context != null) {
            try {
                TintTypedArray tintTypedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                int tintListResId = tintTypedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A tint given as a resource reference is resolved through AppCompatResources.
                // Otherwise the attribute is read as an inline color or color list.
                if (tintListResId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, tintListResId);
                } else {
                    tintList = tintTypedArray.getColorStateList(R.styleable.TintableImageView_tint);
                }
                tintTypedArray.recycle();
                applyTint();
            } catch (Resources.NotFoundException e) {
                // A missing tint resource leaves the image untinted
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that isn't stateful has one color, which applyTint already set, so only stateful
        // lists need it again.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    public final void setImageTint(final ColorStateList colorStateList, final PorterDuff.Mode filterMode) {
        tintList = colorStateList;
        tintMode = filterMode;
        if (tintList != null) {
            // 0 is the fallback when no state in the list matches, and with SRC_IN that color
            // leaves the image fully transparent.
            int color = tintList.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    private void applyTint() {
        if (tintList != null) {
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    public static void setTintedImage(final TintableImageView tintableImageView, final int resId, final ColorStateList colorStateList) {
        if (tintableImageView == null) {
            throw new IllegalArgumentException("target tintableImageView is null");
        }
        // A resource id of 0 clears the image. The tint is set either way, and a null list removes
        // any filter.
        if (resId != 0) {
            tintableImageView.setImageResource(resId);
        } else {
            tintableImageView.setImageDrawable(null);
        }
        tintableImageView.setImageTint(colorStateList, PorterDuff.Mode.SRC_IN);
    }
}
