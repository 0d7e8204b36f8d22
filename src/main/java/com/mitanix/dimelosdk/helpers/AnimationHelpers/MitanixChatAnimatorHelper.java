package com.mitanix.dimelosdk.helpers.AnimationHelpers;

import android.view.View;

/**
 * The chat's animations: the attachment footer slides in and out, buttons shrink and grow. An end
 * action does nothing once its view has left the window, as the screen that it ran for is gone.
 */
public class MitanixChatAnimatorHelper {
    private static final long DURATION = 200;

    /**
     * Slides the view into place.
     */
    public static void show(View view) {
        view.animate().translationY(0).setDuration(DURATION);
    }

    /**
     * Slides the view down by its height, out of sight.
     */
    public static void hide(View view) {
        int height = view.getHeight() != 0 ? view.getHeight() : view.getLayoutParams().height;
        view.animate().translationY(height).setDuration(DURATION);
    }

    public static void scaleShow(View view) {
        view.setVisibility(View.VISIBLE);
        view.animate().scaleX(1).scaleY(1).setDuration(DURATION);
    }

    public static void scaleHide(final View view) {
        view.animate().scaleX(0).scaleY(0).setDuration(DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (view.isAttachedToWindow()) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public static void scaleHideInstant(View view) {
        view.setScaleX(0);
        view.setScaleY(0);
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Shrinks the view, runs betweenAnimations, then grows it back.
     */
    public static void scaleHideAndShow(final View view, final Runnable betweenAnimations) {
        view.animate().scaleX(0).scaleY(0).setDuration(DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (view.isAttachedToWindow()) {
                    betweenAnimations.run();
                    view.animate().scaleX(1).scaleY(1).setDuration(DURATION);
                }
            }
        });
    }
}
