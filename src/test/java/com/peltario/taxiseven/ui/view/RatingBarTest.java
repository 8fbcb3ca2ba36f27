/*
 * Lays out a five-star RatingBar built from plain 20-pixel drawables and checks that touching,
 * dragging and lifting set the rating to the star under the finger.
 */
package com.peltario.taxiseven.ui.view;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RatingBarTest {

    /**
     * A drawable with a set size, so the bar has a size to measure and lay out.
     */
    private static GradientDrawable star() {
        GradientDrawable star = new GradientDrawable();
        star.setSize(20, 20);
        return star;
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The y value of 10 is half a star's height, so every touch lands inside the bar
        // vertically.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    @Test
    public void touchAndDragSetTheRatingOfTheStarUnderTheFinger() {
        RatingBar ratingBar = new RatingBar(RuntimeEnvironment.getApplication());
        ratingBar.initRatingBar(star(), star(), 5);
        ratingBar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        ratingBar.layout(0, 0, ratingBar.getMeasuredWidth(), ratingBar.getMeasuredHeight());
        // Before any touch, the rating is the full five stars.
        assertEquals(5, ratingBar.getCurrentRating());

        // x=50 falls in the third star here. Dragging to x=5 reaches the first star, and lifting
        // there keeps 1.
        touch(ratingBar, MotionEvent.ACTION_DOWN, 50);
        assertEquals(3, ratingBar.getCurrentRating());
        touch(ratingBar, MotionEvent.ACTION_MOVE, 5);
        assertEquals(1, ratingBar.getCurrentRating());
        touch(ratingBar, MotionEvent.ACTION_UP, 5);
        assertEquals(1, ratingBar.getCurrentRating());
    }
}
