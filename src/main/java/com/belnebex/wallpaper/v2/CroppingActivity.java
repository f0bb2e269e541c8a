/*
 * Shows an image from the launching intent and lets the user drag a crop frame over it, returning
 * four margins in image pixels as the "top", "left", "right" and "bottom" result extras. Once the
 * surface has a size, CroppingView.surfaceChanged calls draw, which on its first run calls
 * prepareBitmap to decode the image, fit it to the surface and build the on-screen frame from the
 * stored margins. Touches on the surface go to onSurfaceTouchEvent, which moves one edge or the
 * whole frame and redraws. calculateCursorPosition turns the frame back into margins, both when
 * state is saved and when OK is pressed.
 */
package com.belnebex.wallpaper.v2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.belnebex.wallpaper.R;
import com.belnebex.wallpaper.common.WallpaperDeviceMetrics;
import com.belnebex.wallpaper.v2.util.DeviceUtil;
import com.belnebex.wallpaper.v2.util.ImageUtil;

import java.io.IOException;

public class CroppingActivity extends FragmentActivity
		implements View.OnClickListener {

	static final String STATE_ROTATION = "rotation";
	static final String STATE_TOP = "top";
	static final String STATE_LEFT = "left";
	static final String STATE_RIGHT = "right";
	static final String STATE_BOTTOM = "bottom";

	/**
	 * Smallest span, in image pixels, a crop may leave: with a height of 100, top 50 and bottom 45
	 * sum to 95, which exceeds 90, so normalizeCropPosition zeroes both vertical margins.
	 */
	static final int MINIMUM_CROPPED_SIZE = 10;

    /**
     * NONE marks a press that hit no edge and was not inside the frame; a null field means no
     * gesture is in progress.
     */
    private enum DraggingTarget {
        LEFT, RIGHT, TOP, BOTTOM, IMAGE, NONE,
    }

    /**
     * Stores the surface size and hands drawing and touch handling to the owning activity.
     */
    @SuppressLint("ViewConstructor")
    public static class CroppingView extends SurfaceView implements SurfaceHolder.Callback
	{
        private final CroppingActivity mActivity;
		private final SurfaceHolder mHolder;
		private int mWidth;
		private int mHeight;

		public CroppingView(CroppingActivity activity, AttributeSet attrs)
		{
			super(activity, attrs);
			mActivity = activity;

			mHolder = getHolder();
			mHolder.addCallback(this);
		}

		/**
		 * Stays 0x0 until surfaceChanged runs, and draw returns early while the width is not
		 * positive.
		 */
		public Point getSurfaceSize()
		{
			return new Point(mWidth, mHeight);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			mWidth = width;
			mHeight = height;

			mActivity.draw(holder);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
		}

		@Override
        public boolean onTouchEvent(MotionEvent event)
		{
            return mActivity.onSurfaceTouchEvent(event);
        }
	}

	private WallpaperDeviceMetrics mMetrics;
	private Uri mUri;
	private int mImageOrientation;
	private Point mImageSize;
	private Point mResizedSize;

	/**
	 * Screen rectangle holding the scaled image, centred in the surface; mCursorRect is the crop
	 * frame in screen coordinates, and the move methods keep it within this rectangle.
	 */
	private Rect mTargetRect;
	private Rect mCursorRect;

	private CroppingView mCroppingView;
	private Paint mFramePaint;
	private Paint mMarginPaint;
	private Bitmap mVCursorBitmap;
	private Bitmap mHCursorBitmap;
	private int mBgColor;
	private Bitmap mBitmap;
	private WallpaperParams.Rotation mRotation;
	/**
	 * Crop margins in pixels of the rotated image; a negative value such as this -1 makes
	 * normalizeCropPosition reset all four to zero.
	 */
	private int mTop = -1;
	private int mLeft;
	private int mRight;
	private int mBottom;
	/**
	 * In screen pixels: mCursorSnapEdge is how close an edge may get to the image border before it
	 * snaps onto it; mCursorDragThreshold is the width of an edge's grab zone and also the
	 * smallest frame width or height.
	 */
	private int mCursorSnapEdge;
	private int mCursorPositionDelta;
	private int mCursorDragThreshold;

    private DraggingTarget mDragging = null;
    private int mDragStartX;
    private int mDragStartY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean isUseEnglish = I2WPreferences.isUseEnglish(this, PreferenceManager.getDefaultSharedPreferences(this));
		DeviceUtil.setEnglishLocaleIfNeeded(this, isUseEnglish);

		mMetrics = new WallpaperDeviceMetrics();
		DeviceUtil.setToMetrics(mMetrics, null, this);
		// The title bar is kept only on large or extra-large screens.
		if (!mMetrics.isXLarge && !mMetrics.isLargeOrLarger)
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.cropping);

		FrameLayout layMain = (FrameLayout) findViewById(R.id.flayMain);
		// The footer is removed and added back after the surface, so it comes later in the
		// FrameLayout's child order and is drawn on top of the full-size surface.
		View footer = layMain.getChildAt(0);
		layMain.removeViewAt(0);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mCroppingView = new CroppingView(this, null);
		layMain.addView(mCroppingView, params);
		layMain.addView(footer);

		Intent intent = getIntent();
		mUri = ImageUtil.getImageUriFromIntent(intent);

		mBgColor = ContextCompat.getColor(this, R.color.cropping_bg);
		mFramePaint = new Paint();
		mFramePaint.setColor(ContextCompat.getColor(this, R.color.cropping_frame));
		mFramePaint.setStrokeWidth(getResources().getDimension(R.dimen.cropping_frame));
		mFramePaint.setStyle(Paint.Style.STROKE);
		mMarginPaint = new Paint();
		mMarginPaint.setColor(ContextCompat.getColor(this, R.color.cropping_margin));
		mMarginPaint.setStyle(Paint.Style.FILL);

		mHCursorBitmap = ((BitmapDrawable)ContextCompat.getDrawable(this, R.drawable.crop_cursor_h)).getBitmap();
		mVCursorBitmap = ((BitmapDrawable)ContextCompat.getDrawable(this, R.drawable.crop_cursor_v)).getBitmap();
		// Half the horizontal cursor bitmap's width, used to centre both handle bitmaps on the
		// frame edges.
		mCursorPositionDelta = mHCursorBitmap.getWidth() / 2;

		mCursorDragThreshold = getResources().getDimensionPixelSize(R.dimen.cropping_cursor);
		mCursorSnapEdge = getResources().getDimensionPixelSize(R.dimen.cropping_cursor_snap);

		findViewById(R.id.btnOk).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);

		if (savedInstanceState != null)
		{
			try
			{
				// A stored ordinal outside the enum's range, negative included, throws here and
				// falls back to NONE.
				mRotation = WallpaperParams.Rotation.values()[savedInstanceState.getInt(STATE_ROTATION, WallpaperParams.Rotation.NONE.ordinal())];
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				mRotation = WallpaperParams.Rotation.NONE;
			}

			// The -1 default means a missing value later resets every margin.
			mTop = savedInstanceState.getInt(STATE_TOP, -1);
			mLeft = savedInstanceState.getInt(STATE_LEFT, 0);
			mRight = savedInstanceState.getInt(STATE_RIGHT, 0);
			mBottom = savedInstanceState.getInt(STATE_BOTTOM, 0);
		}
		else
		{
			try
			{
				mRotation = WallpaperParams.Rotation.values()[getIntent().getIntExtra("rotation", WallpaperParams.Rotation.NONE.ordinal())];
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				mRotation = WallpaperParams.Rotation.NONE;
			}

			mTop = getIntent().getIntExtra("top", -1);
			mLeft = getIntent().getIntExtra("left", 0);
			mRight = getIntent().getIntExtra("right", 0);
			mBottom = getIntent().getIntExtra("bottom", 0);
		}

		// Set in advance, so leaving by Back or by a load failure reports a cancelled result.
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Brings the margins up to date with the frame before saving; before the bitmap is
		// prepared it does nothing, so the margins that were loaded are saved unchanged.
		calculateCursorPosition();
		outState.putInt(STATE_ROTATION, mRotation.ordinal());
		outState.putInt(STATE_TOP, mTop);
		outState.putInt(STATE_LEFT, mLeft);
		outState.putInt(STATE_RIGHT, mRight);
		outState.putInt(STATE_BOTTOM, mBottom);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btnOk)
		{
			finishWithOk();
		}
		else if (v.getId() == R.id.btnCancel)
		{
			finishWithCancel();
		}
	}

	private void finishWithCancel()
	{
		releaseBitmap();
		finish();
	}

	private void releaseBitmap()
	{
		if (mBitmap != null)
		{
			if (!mBitmap.isRecycled()) mBitmap.recycle();
			mBitmap = null;
		}
	}

	private void finishWithOk()
	{
		// Converts the frame to image-pixel margins before they are put into the result intent.
		calculateCursorPosition();

		Intent intent = new Intent();
		intent.putExtra("top", mTop);
		intent.putExtra("left", mLeft);
		intent.putExtra("right", mRight);
		intent.putExtra("bottom", mBottom);
		setResult(RESULT_OK, intent);
		releaseBitmap();
		finish();
	}

	private boolean onSurfaceTouchEvent(MotionEvent event)
	{
		// Touches are ignored until prepareBitmap has built the frame.
		if (mCursorRect == null) return false;

        int x = (int)(event.getX() + 0.5);
		int y = (int)(event.getY() + 0.5);

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                mDragging = DraggingTarget.NONE;
				// Edges are tested in the order left, right, top, bottom, then the interior, so
				// when a frame is narrow enough for two grab zones to overlap, the earlier edge
				// wins. An edge is hit only when the touch is also within the frame's extent along
				// that edge.
				if (isInCursorDragThreshold(x, mCursorRect.left))
				{
                    if (isInRange(y, mCursorRect.top, mCursorRect.bottom)) mDragging = DraggingTarget.LEFT;
				}
				else if (isInCursorDragThreshold(x, mCursorRect.right))
				{
                    if (isInRange(y, mCursorRect.top, mCursorRect.bottom)) mDragging = DraggingTarget.RIGHT;
				}
				else if (isInCursorDragThreshold(y, mCursorRect.top))
				{
					if (isInRange(x, mCursorRect.left, mCursorRect.right)) mDragging = DraggingTarget.TOP;
				}
				else if (isInCursorDragThreshold(y, mCursorRect.bottom))
				{
					if (isInRange(x, mCursorRect.left, mCursorRect.right)) mDragging = DraggingTarget.BOTTOM;
				}
				else if (isInRange(x, mCursorRect.left, mCursorRect.right) && isInRange(y, mCursorRect.top, mCursorRect.bottom))
				{
					mDragging = DraggingTarget.IMAGE;
				}
				mDragStartX = x;
				mDragStartY = y;
				switch(mDragging)
				{
					case LEFT: mDragStartX = mCursorRect.left; break;
					case RIGHT: mDragStartX = mCursorRect.right; break;
					case TOP: mDragStartY = mCursorRect.top; break;
					case BOTTOM: mDragStartY = mCursorRect.bottom; break;
				}
				// Redraws so the edge handles appear as soon as an edge is grabbed.
				draw(null);
                break;

            case MotionEvent.ACTION_UP:
                mDragging = null;
				draw(null);
                break;

            case MotionEvent.ACTION_MOVE:
                if (mDragging != null && mDragging != DraggingTarget.NONE)
				{
					if (mDragging != DraggingTarget.IMAGE)
					{
						// An edge follows the finger's absolute position, while a whole-frame drag
						// uses the change since the previous event.
						moveCursorPosition(mDragging, x, y);
					}
					else
					{
						moveImagePosition(x - mDragStartX, y - mDragStartY);
					}
					// Resetting the start point on every move keeps later deltas relative to the
					// previous event.
					mDragStartX = x;
					mDragStartY = y;
					draw(null);
				}
                break;
        }
		return true;
	}

	private void moveImagePosition(int deltaX, int deltaY)
	{
		// Each delta is clamped on its own axis: if the move would bring an edge past the image
		// border or within mCursorSnapEdge of it, the delta is changed so the edge lands exactly
		// on the border. Example: target.top 100, cursor.top 120, snap 16, deltaY -5 gives
		// 120-5-16=99, which is below 100, so deltaY becomes -20 and top becomes 100. Both
		// opposite sides shift by the same delta, so the frame keeps its size.
		if (deltaY < 0 && mCursorRect.top + deltaY - mCursorSnapEdge < mTargetRect.top)
		{
			deltaY = mTargetRect.top - mCursorRect.top;
		}
		if (deltaY > 0 && mCursorRect.bottom + deltaY + mCursorSnapEdge > mTargetRect.bottom)
		{
			deltaY = mTargetRect.bottom - mCursorRect.bottom;
		}
		if (deltaX < 0 && mCursorRect.left + deltaX - mCursorSnapEdge < mTargetRect.left)
		{
			deltaX = mTargetRect.left - mCursorRect.left;
		}
		if (deltaX > 0 && mCursorRect.right + deltaX + mCursorSnapEdge > mTargetRect.right)
		{
			deltaX = mTargetRect.right - mCursorRect.right;
		}

		mCursorRect.top += deltaY;
		mCursorRect.bottom += deltaY;
		mCursorRect.left += deltaX;
		mCursorRect.right += deltaX;
	}

	/**
	 * The first clamp keeps the frame at least mCursorDragThreshold wide or tall, and the snap is
	 * applied after it. Example LEFT with target.left 0, snap 16, cursor.right 300, threshold 48:
	 * x=10 snaps to 0, and x=280 is clamped to 252.
	 */
	private void moveCursorPosition(DraggingTarget target, int x, int y)
    {
		if (target == DraggingTarget.LEFT || target == DraggingTarget.RIGHT)
		{
			if (target == DraggingTarget.LEFT)
			{
				if (x > mCursorRect.right - mCursorDragThreshold) x = mCursorRect.right - mCursorDragThreshold;
				if (x < mTargetRect.left + mCursorSnapEdge) x = mTargetRect.left;
				mCursorRect.left = x;
			}
			else
			{
				if (x < mCursorRect.left + mCursorDragThreshold) x = mCursorRect.left + mCursorDragThreshold;
				if (x >= mTargetRect.right - mCursorSnapEdge) x = mTargetRect.right;
				mCursorRect.right = x;
			}
		}
		else
		{
			if (target == DraggingTarget.TOP)
			{
				if (y > mCursorRect.bottom - mCursorDragThreshold) y = mCursorRect.bottom - mCursorDragThreshold;
				if (y < mTargetRect.top + mCursorSnapEdge) y = mTargetRect.top;
				mCursorRect.top = y;
			}
			else
			{
				if (y < mCursorRect.top + mCursorDragThreshold) y = mCursorRect.top + mCursorDragThreshold;
				if (y >= mTargetRect.bottom - mCursorSnapEdge) y = mTargetRect.bottom;
				mCursorRect.bottom = y;
			}
		}
    }

    /**
     * Divides each screen distance between frame and image edge by the display scale and rounds
     * it. A margin smaller than the snap distance measured in image pixels becomes 0. Example:
     * image width 2000 shown at 500 gives scaleX 0.25 and, with a snap of 16, keyPointMargin 64; a
     * 10 px left gap gives 40, which is below 64, so mLeft becomes 0.
     */
    private void calculateCursorPosition()
	{
		if (mResizedSize == null) return;
		double scaleX = (double)mResizedSize.x / mImageSize.x;
		int keyPointMargin = (int)(mCursorSnapEdge / scaleX + 0.5);
		mLeft = (int) ((mCursorRect.left - mTargetRect.left) / scaleX + 0.5);
		if (mLeft < keyPointMargin) mLeft = 0;
		mRight = (int) ((mTargetRect.right - mCursorRect.right) / scaleX + 0.5);
		if (mRight < keyPointMargin) mRight = 0;

		double scaleY = (double)mResizedSize.y / mImageSize.y;
		mTop = (int) ((mCursorRect.top - mTargetRect.top) / scaleY + 0.5);
		if (mTop < keyPointMargin) mTop = 0;
		mBottom = (int) ((mTargetRect.bottom - mCursorRect.bottom) / scaleY + 0.5);
		if (mBottom < keyPointMargin) mBottom = 0;
	}

	private boolean isInCursorDragThreshold(int pos, int cursor)
	{
		// The grab zone extends half the threshold on each side of the edge, with a strict
		// comparison.
		return Math.abs(pos - cursor) < mCursorDragThreshold / 2;
	}

	/**
	 * A null holder means the call came from touch handling, so the view's own holder is used. The
	 * bitmap is prepared lazily on the first call that sees a sized surface.
	 */
	private void draw(SurfaceHolder holder)
	{
		Point size = mCroppingView.getSurfaceSize();
		if (size.x <= 0) return;
		if (mBitmap == null)
		{
			if (!prepareBitmap(size)) return;
		}

		if (holder == null) holder = mCroppingView.getHolder();

		Canvas canvas = null;
		int cursorMiddleY = (mCursorRect.top + mCursorRect.bottom) / 2;
		int cursorMiddleX = (mCursorRect.left + mCursorRect.right) / 2;
		try
		{
			canvas = holder.lockCanvas(null);
			if (canvas != null)
			{
				synchronized (holder) {
					canvas.drawColor(mBgColor);
					canvas.drawBitmap(mBitmap, null, mTargetRect, null);
					// Shades the image outside the frame: full-height strips left and right of it,
					// then top and bottom strips limited to the frame's width, so no two strips
					// overlap.
					canvas.drawRect(mTargetRect.left, mTargetRect.top, mCursorRect.left, mTargetRect.bottom, mMarginPaint);
					canvas.drawRect(mCursorRect.right, mTargetRect.top, mTargetRect.right, mTargetRect.bottom, mMarginPaint);
					canvas.drawRect(mCursorRect.left, mTargetRect.top, mCursorRect.right, mCursorRect.top, mMarginPaint);
					canvas.drawRect(mCursorRect.left, mCursorRect.bottom, mCursorRect.right, mTargetRect.bottom, mMarginPaint);
					canvas.drawRect(mCursorRect, mFramePaint);

					// Handles are shown only while an edge is being dragged.
					if (mDragging != null && mDragging != DraggingTarget.NONE && mDragging != DraggingTarget.IMAGE)
					{
						canvas.drawBitmap(mHCursorBitmap, mCursorRect.left - mCursorPositionDelta, cursorMiddleY - mCursorPositionDelta, null);
						canvas.drawBitmap(mHCursorBitmap, mCursorRect.right - mCursorPositionDelta, cursorMiddleY - mCursorPositionDelta, null);
						canvas.drawBitmap(mVCursorBitmap, cursorMiddleX - mCursorPositionDelta, mCursorRect.top - mCursorPositionDelta, null);
						canvas.drawBitmap(mVCursorBitmap, cursorMiddleX - mCursorPositionDelta, mCursorRect.bottom - mCursorPositionDelta, null);
					}
				}
			}
		}
		finally
		{
			// In finally, so a locked canvas is posted even if drawing throws.
			if (canvas != null) holder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * Reads the image size and orientation, decodes a bitmap for the surface size and applies the
	 * requested rotation. For a left or right rotation the stored size is swapped, so margins
	 * refer to the rotated image. On an I/O error or out-of-memory error it shows a toast,
	 * finishes the activity and returns false, and the frame is never built.
	 */
	private boolean prepareBitmap(Point size)
	{
		try
		{
			ImageUtil.SizeAndOrientation sizeAndOrientation = ImageUtil.getImageSizeAndOrientation(this, mUri);
			mImageSize = sizeAndOrientation.size;
			mImageOrientation = sizeAndOrientation.orientation;

			mBitmap = ImageUtil.getBitmapForSize(mUri, mImageOrientation, mImageSize, size, false, false, this);
			if (mRotation != WallpaperParams.Rotation.NONE)
			{
				mBitmap = ImageUtil.rotate(mBitmap, mRotation);
				if (mRotation.isLeftOrRight())
				{
					mImageSize = new Point(mImageSize.y, mImageSize.x);
				}
			}
		}
		catch (IOException e)
		{
			Toast.makeText(this, R.string.msg_failed_get_preview, Toast.LENGTH_SHORT).show();
			finish();
			return false;
		}
		catch (OutOfMemoryError e)
		{
			Toast.makeText(this, R.string.msg_failed_out_of_memory_processing, Toast.LENGTH_SHORT).show();
			finish();
			return false;
		}

		// Fits the bitmap into the surface keeping its aspect ratio: the width is tried first, and
		// the height is fitted instead when the width-based height would overflow.
		mResizedSize = new Point();
		mResizedSize.x = size.x;
		mResizedSize.y = (int) (ImageUtil.scaleByRatio(mBitmap.getHeight(), mBitmap.getWidth(), mResizedSize.x) + 0.5);
		if (mResizedSize.y > size.y)
		{
			mResizedSize.y = size.y;
			mResizedSize.x = (int) (ImageUtil.scaleByRatio(mBitmap.getWidth(), mBitmap.getHeight(), mResizedSize.y) + 0.5);
		}

		// Centres the image; odd leftover space puts the extra pixel after the image.
		int offsetY = (size.y - mResizedSize.y) / 2;
		int offsetX = (size.x - mResizedSize.x) / 2;
		mTargetRect = new Rect(offsetX, offsetY, offsetX + mResizedSize.x, offsetY + mResizedSize.y);
		normalizeCropPosition();

		// Scale factors from image pixels to screen pixels, applied to the margins to place the
		// frame.
		double scaleY = (double)mResizedSize.y / mImageSize.y;
		double scaleX = (double)mResizedSize.x / mImageSize.x;

		mCursorRect = new Rect(mTargetRect.left + (int)(mLeft * scaleX + 0.5), mTargetRect.top + (int)(mTop * scaleY + 0.5),
				mTargetRect.right - (int)(mRight * scaleX + 0.5), mTargetRect.bottom - (int)(mBottom * scaleY + 0.5));
		return true;
	}

	/**
	 * Any negative margin clears all four; then each pair that leaves less than
	 * MINIMUM_CROPPED_SIZE of the image is cleared separately.
	 */
	private void normalizeCropPosition() {
		if (mTop < 0 || mLeft < 0 || mRight < 0 || mBottom < 0)
		{
			mTop = 0;
			mLeft = 0;
			mRight = 0;
			mBottom = 0;
		}
		if (mTop + mBottom > mImageSize.y - MINIMUM_CROPPED_SIZE)
		{
			mTop = 0;
			mBottom = 0;
		}
		if (mLeft + mRight > mImageSize.x - MINIMUM_CROPPED_SIZE)
		{
			mLeft = 0;
			mRight = 0;
		}
	}

	/**
	 * Both bounds are inclusive.
	 */
	private boolean isInRange(int val, int min, int max)
    {
        return min <= val && val <= max;
    }
}
