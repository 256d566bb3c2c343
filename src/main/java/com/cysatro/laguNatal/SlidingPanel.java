/*
 * Shows and hides a panel docked to the bottom of its parent, with optional animation. setShown
 * pins the panel to the bottom of a RelativeLayout parent and slides it up from its own height. An
 * animated hide of a visible panel slides it down with a fade and sets it GONE only when that
 * animation ends. The shown flag keeps repeated calls with the same state from restarting an
 * animation, and the duration comes from the layout attribute read in the constructor. SavedState
 * carries one int through the view state Parcel.
 */
package com.cysatro.laguNatal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SlidingPanel extends LinearLayout {

    private int animationDuration = 300;
    private boolean shown = false;
    /**
     * Loaded once, and every animated hide adds this same instance to its set.
     */
    private Animation fadeAnimation = null;

    public SlidingPanel(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // The animationDuration attribute sets the slide and fade duration in milliseconds. When it is
        // absent, the default of 300 applies.
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        animationDuration = styledAttributes.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        styledAttributes.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    public final void setShown(final boolean shown, final boolean animate) {
        if (shown == this.shown) {
            return;
        }
        final Rect scrollBounds = new Rect();
        // True when some part of the panel is on screen. A hide animates only then, so a panel
        // that can't be seen goes GONE at once.
        final boolean wasVisible = getLocalVisibleRect(scrollBounds);

        Animation slideAnimation = null;
        final AnimationSet animationSet = new AnimationSet(true);

        this.shown = shown;

        if (this.shown) {
            // Replacing the layout params assumes the parent is a RelativeLayout; these params
            // stretch the panel to full width and pin it to the parent's bottom edge.
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            setLayoutParams(params);
            // A hide still sliding out is dropped, so its end can't set the panel GONE.
            clearAnimation();
            setVisibility(View.VISIBLE);
            if (animate) {
                // Starts offset by the panel's full height and moves to 0. A 200 px panel starts
                // 200 px below its resting place and rises from the bottom edge.
                slideAnimation = new TranslateAnimation(0, 0, getHeight(), 0);
            }
        } else {
            if (animate && wasVisible) {
                // The panel stays VISIBLE while it moves down; hideListener sets it GONE only
                // after the slide finishes.
                slideAnimation = new TranslateAnimation(0, 0, 0, getHeight());
                slideAnimation.setAnimationListener(hideListener);
                animationSet.addAnimation(fadeAnimation);
            } else {
                setVisibility(View.GONE);
            }
        }

        if (animate && slideAnimation != null) {
            animationSet.addAnimation(slideAnimation);
            // The set's duration overrides its children's, so slide and fade both run for
            // animationDuration, and AnimationSet(true) makes them share this interpolator.
            animationSet.setDuration(animationDuration);
            animationSet.setInterpolator(new AccelerateInterpolator(1.0f));
            startAnimation(animationSet);
        }
    }

    Animation.AnimationListener hideListener = new Animation.AnimationListener() {

        @Override
        public final void onAnimationStart(final Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public final void onAnimationEnd(final Animation animation) {
            setVisibility(View.GONE);
        }
    };

    static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };

        int value;

        /**
         * Fields are read in the same order that writeToParcel writes them: the superclass state
         * first, then value.
         */
        private SavedState(final Parcel in) {
            super(in);
            value = in.readInt();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }
    }
}
