/*
 * Lays out a 400 by 100 SwipeView and drives it with synthetic left swipes. A swipe across the
 * full background area leaves the row swiped, and clicking the background then asks for the action
 * and resets the row. A swipe of a third snaps back and offers nothing. The listener records each
 * callback as a string, so one comparison checks both what was called and in what order. The last
 * test checks that a text size given in sp in the attributes is applied at the screen density.
 */
package com.peltario.taxiseven.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.peltario.taxiseven.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwipeViewTest {

    private SwipeView mSwipeView;
    private final List<String> mReports = new ArrayList<>();

    @Before
    public void setUp() {
        mSwipeView = new SwipeView(RuntimeEnvironment.getApplication());
        mSwipeView.setDefaultText("Add address");
        mSwipeView.setForegroundText("Home");
        // onActionRequested returns true, so the requested action is reported as accepted.
        mSwipeView.setSwipeListener(new SwipeView.SwipeViewListener() {
            @Override
            public void onSwipeStateChanged(SwipeView swipeView, boolean swiped) {
                mReports.add("swiped " + swiped);
            }

            @Override
            public boolean onActionRequested(SwipeView swipeView) {
                mReports.add("action");
                return true;
            }

            @Override
            public void onForegroundClick(SwipeView swipeView) {
                mReports.add("click");
            }
        });
        // Fixed measure and layout give the background container a real width to swipe against.
        mSwipeView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        mSwipeView.layout(0, 0, 400, 100);
    }

    /**
     * Presses at x=390 and moves left in four equal steps 10 ms apart, then lifts at the full
     * distance at 50 ms. For a distance of 120, the moves reach 360, 330, 300 and 270.
     */
    private void swipeLeft(float distance) {
        long start = SystemClock.uptimeMillis();
        float x = 390;
        mSwipeView.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, 50, 0));
        for (int i = 1; i <= 4; i++) {
            mSwipeView.dispatchTouchEvent(MotionEvent.obtain(start, start + 10 * i, MotionEvent.ACTION_MOVE, x - distance * i / 4, 50, 0));
        }
        mSwipeView.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_UP, x - distance, 50, 0));
    }

    private int backgroundWidth() {
        // Width of the area a swipe uncovers; a full swipe moves this far.
        return mSwipeView.findViewById(R.id.view_swipe_background_container).getWidth();
    }

    @Test
    public void fullSwipeOffersTheActionAndTheActionResetsTheRow() {
        swipeLeft(backgroundWidth());
        assertTrue(mSwipeView.isSwiped());
        mSwipeView.findViewById(R.id.view_swipe_background_container).performClick();

        // The row reports the swipe, then the action. Once the action is accepted the row is no
        // longer swiped and shows its default text instead of "Home".
        assertEquals("[swiped true, action]", mReports.toString());
        assertFalse(mSwipeView.isSwiped());
        TextView text = mSwipeView.findViewById(R.id.view_swipe_foreground_text_view);
        assertEquals("Add address", text.getText().toString());
    }

    @Test
    public void swipeShorterThanHalfTheActionSnapsBackAndOffersNothing() {
        // A third of the width is short of half, so the row snaps back and reports "swiped false".
        swipeLeft(backgroundWidth() / 3f);
        assertFalse(mSwipeView.isSwiped());
        mSwipeView.findViewById(R.id.view_swipe_background_container).performClick();

        // A background click on a row that is not swiped requests no action.
        assertEquals("[swiped false]", mReports.toString());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void textSizeOfTheLayoutIsShownAsGiven() {
        SwipeView view = new SwipeView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.swipeViewTextSize, "16sp").build());
        TextView text = view.findViewById(R.id.view_swipe_foreground_text_view);
        // xhdpi has a density of 2, so 16sp becomes 32 pixels at the default font scale.
        assertEquals(32f, text.getTextSize(), 0.01f);
    }
}
