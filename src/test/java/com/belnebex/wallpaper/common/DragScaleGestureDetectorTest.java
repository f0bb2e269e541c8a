/*
 * Drives DragScaleGestureDetector with synthetic touch events and records its listener's calls:
 * drags and scale ends go into one ordered list, and scale factors go into another. Each gesture
 * goes through feed, which keeps one down time per gesture and spaces events 20 ms apart. One test
 * checks single-finger drags. The other checks that a two-finger spread only scales, ends once,
 * and lets the remaining finger drag from its new position.
 */
package com.belnebex.wallpaper.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.belnebex.wallpaper.TestEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DragScaleGestureDetectorTest {
    /**
     * Holds drag and scale-end calls in arrival order, so comparing whole lists checks both their
     * content and their order.
     */
    private final List<String> mEvents = new ArrayList<>();
    private final List<Float> mFactors = new ArrayList<>();
    private long mDownTime;

    private final DragScaleGestureDetector mDetector = new DragScaleGestureDetector(RuntimeEnvironment.getApplication(),
            new DragScaleGestureDetector.OnGestureListener() {
                @Override
                public void onScale(float factor) {
                    mFactors.add(factor);
                }

                @Override
                public void onScaleEnd() {
                    mEvents.add("scaleEnd");
                }

                @Override
                public void onDrag(float dx, float dy) {
                    mEvents.add("drag " + dx + " " + dy);
                }
            });

    private void feed(int action, float... xy) {
        // A down starts a new gesture and fixes its down time, and later events reuse it so they
        // belong to the same gesture.
        mDownTime = action == MotionEvent.ACTION_DOWN ? SystemClock.uptimeMillis() : mDownTime;
        MotionEvent event = TestEvents.obtain(mDownTime, action, xy);
        mDetector.onTouchEvent(event);
        event.recycle();
        SystemClock.sleep(20);
    }

    @Test
    public void oneFingerMoveReportsDeltasThatFollowTheFinger() {
        feed(MotionEvent.ACTION_DOWN, 100, 100);
        feed(MotionEvent.ACTION_MOVE, 110, 95);
        feed(MotionEvent.ACTION_MOVE, 104, 105);
        feed(MotionEvent.ACTION_UP, 104, 105);

        // Deltas are taken from the previous event, not from the down point: 110-100 and 95-100
        // give 10 and -5, then 104-110 and 105-95 give -6 and 10.
        assertEquals(List.of("drag 10.0 -5.0", "drag -6.0 10.0"), mEvents);
        assertTrue(mFactors.isEmpty());
    }

    @Test
    public void twoFingerSpreadScalesUpWithoutDraggingThenEndsOnce() {
        feed(MotionEvent.ACTION_DOWN, 200, 200);
        feed(TestEvents.second(MotionEvent.ACTION_POINTER_DOWN), 200, 200, 300, 200);
        for (int i = 1; i <= 5; i++) {
            feed(MotionEvent.ACTION_MOVE, 200 - 40 * i, 200, 300 + 40 * i, 200);
        }
        feed(TestEvents.second(MotionEvent.ACTION_POINTER_UP), 0, 200, 500, 200);
        // The remaining finger moves on: the point is taken again, so the image does not jump.
        feed(MotionEvent.ACTION_MOVE, 150, 200);
        feed(MotionEvent.ACTION_MOVE, 155, 200);
        feed(MotionEvent.ACTION_UP, 155, 200);

        float total = 1f;
        for (float factor : mFactors) {
            assertTrue(factor >= 1f);
            total *= factor;
        }
        // The fingers go from 100 px to 500 px apart, but the test only asks that the product of
        // the factors exceed 2.
        assertTrue(total > 2f);
        // The move to 150 only sets the new reference point, so the 150 to 155 step is the one
        // drag reported.
        assertEquals(List.of("scaleEnd", "drag 5.0 0.0"), mEvents);
    }
}
