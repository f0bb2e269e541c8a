/*
 * Drives the two cropping activities under Robolectric with native graphics, so the picture
 * decodes to real pixels. Each case writes the test picture and starts the activity with margin
 * extras. It then announces a 400x400 surface and either drags a finger across it or presses a
 * button, and finally reads the result intent the activity set. The shared helpers run the same
 * scenario against the new and the classic activity, so both must keep the same extras, view ids
 * and margin rules.
 */
package com.belnebex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.belnebex.wallpaper.v2.CroppingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Both cropping screens, started as their callers start them, on a 200x100 picture shown on a
 * 400x400 surface: the picture fills 400x200 from y=100, two screen pixels to a picture pixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CroppingActivitiesTest {
    /**
     * Picture file URI, rewritten before each test; its 200x100 size sets the geometry described
     * in the class comment.
     */
    private Uri mPicture;

    @Before
    public void setUp() throws Exception {
        mPicture = TestImages.writePicture(RuntimeEnvironment.getApplication(), "crop.png", 200, 100);
    }

    /**
     * Margins are in picture pixels and rotation is passed as 0, so the screen axes and the
     * picture axes match.
     */
    private Activity start(Class<? extends Activity> type, int top, int left, int right, int bottom) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).setData(mPicture)
                .putExtra("rotation", 0).putExtra("top", top).putExtra("left", left)
                .putExtra("right", right).putExtra("bottom", bottom);
        // setup() runs the activity through create, start and resume, so the layout exists before
        // the surface is looked up as the first child of flayMain.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // The host's part: the surface appears with its size.
        SurfaceView surface = (SurfaceView) ((FrameLayout) activity.findViewById(R.id.flayMain)).getChildAt(0);
        ShadowSurfaceView shadow = shadowOf(surface);
        // Format 0 and a 400x400 size; the touch coordinates used below assume this size.
        shadow.getFakeSurfaceHolder().emitSurfaceChanged(0, 400, 400);
        return activity;
    }

    private static void touch(Activity activity, int action, float x, float y) {
        SurfaceView surface = (SurfaceView) ((FrameLayout) activity.findViewById(R.id.flayMain)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A one-finger event with no meta state, recycled after dispatch because obtain() takes it
        // from the platform pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        surface.dispatchTouchEvent(event);
        event.recycle();
    }

    private static Intent pressOk(Activity activity) {
        activity.findViewById(R.id.btnOk).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent();
    }

    private static void assertMargins(Intent result, int top, int left, int right, int bottom) {
        // -1 is the default for a missing extra, so an absent margin fails the check, since every
        // expected value passed here is zero or more.
        assertEquals(top, result.getIntExtra("top", -1));
        assertEquals(left, result.getIntExtra("left", -1));
        assertEquals(right, result.getIntExtra("right", -1));
        assertEquals(bottom, result.getIntExtra("bottom", -1));
    }

    private void dragTheLeftEdgeAndPressOk(Class<? extends Activity> type) {
        Activity activity = start(type, 0, 0, 0, 0);
        // x=2 lies on the picture's left edge, and y=200 is in the middle of its rows, which run
        // from 100 to 300.
        touch(activity, MotionEvent.ACTION_DOWN, 2, 200);
        touch(activity, MotionEvent.ACTION_MOVE, 60, 200);
        // Ending at x=100 moves the edge 100 screen pixels in, which at two screen pixels per
        // picture pixel is a left margin of 50.
        touch(activity, MotionEvent.ACTION_MOVE, 100, 200);
        touch(activity, MotionEvent.ACTION_UP, 100, 200);
        assertMargins(pressOk(activity), 0, 50, 0, 0);
    }

    private void cancelAndTooLargeMargins(Class<? extends Activity> type) {
        Activity cancelled = start(type, 10, 10, 10, 10);
        // Cancel must finish with RESULT_CANCELED even though margins of 10 were passed in.
        cancelled.findViewById(R.id.btnCancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        // 50 + 45 of 100 rows leaves fewer than 10: the vertical margins are reset, the others stay.
        Activity tooLarge = start(type, 50, 30, 20, 45);
        // Horizontally 30 + 20 of 200 columns leaves 150, so left and right come back unchanged.
        assertMargins(pressOk(tooLarge), 0, 30, 20, 0);
    }

    @Test
    public void newCroppingScreenReturnsTheDraggedMargin() {
        dragTheLeftEdgeAndPressOk(CroppingActivity.class);
    }

    @Test
    public void newCroppingScreenCancelsAndResetsAnAxisLeftTooSmall() {
        cancelAndTooLargeMargins(CroppingActivity.class);
    }

    @Test
    public void classicCroppingScreenReturnsTheDraggedMargin() {
        dragTheLeftEdgeAndPressOk(CroppingActivityOld.class);
    }

    @Test
    public void classicCroppingScreenCancelsAndResetsAnAxisLeftTooSmall() {
        cancelAndTooLargeMargins(CroppingActivityOld.class);
    }
}
