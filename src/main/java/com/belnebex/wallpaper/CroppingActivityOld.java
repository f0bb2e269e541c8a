/*
 * Lets the user pick a crop region on an image and returns it as four margins measured in image
 * pixels. onCreate reads the rotation and starting margins from saved state or the launching
 * intent. On each surfaceChanged, draw loads the bitmap through prepareBitmap, which fits it
 * centered in the surface as mTargetRect and turns the margins into the on-screen frame
 * mCursorRect. Touch handling then edits mCursorRect directly. calculateCursorPosition converts
 * the frame back into margins before state is saved and before the OK result is sent.
 */
package com.belnebex.wallpaper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import com.belnebex.wallpaper.common.WallpaperDeviceMetrics;

import java.io.IOException;

public class CroppingActivityOld extends Activity implements View.OnClickListener {
    
    /**
     * These keys are shared by the saved instance state, the launching intent's extras and the OK
     * result's extras, so all three use the same names.
     */
    static final String STATE_ROTATION = "rotation";
    static final String STATE_TOP = "top";
    static final String STATE_LEFT = "left";
    static final String STATE_RIGHT = "right";
    static final String STATE_BOTTOM = "bottom";
 
    /**
     * The lint suppression is needed because the only constructor takes the owning activity
     * instead of the standard view constructor signature.
     */
    @SuppressLint("ViewConstructor")
    public static class CroppingView extends SurfaceView implements SurfaceHolder.Callback {
                
        private final CroppingActivityOld mActivity;
        
        private final SurfaceHolder mHolder;
        
        /**
         * Stays 0 until the first surfaceChanged, and draw skips drawing while the width is 0.
         */
        private int mWidth;
        private int mHeight;
        
        public CroppingView(CroppingActivityOld activity, AttributeSet attrs){
            super(activity, attrs);
            
            mActivity = activity;            

            // get updates when the surface is created or destroyed.
            mHolder = getHolder();
            mHolder.addCallback(this);
        }

        public ImageSize getSurfaceSize() {
            return new ImageSize(mWidth, mHeight);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        /**
         * The size is stored before drawing because draw reads it back through getSurfaceSize to
         * lay out the image.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            mWidth = width;
            mHeight = height;
            
            mActivity.draw(holder);
        }
        
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }

        /**
         * Touch handling is delegated to the activity, which owns the crop state.
         */
        @Override
        public boolean onTouchEvent (MotionEvent event) {
            return mActivity.onSurfaceTouchEvent(event);
        }

    }

    /**
     * Which part the current gesture moves: an edge, the whole frame (IMAGE), or nothing when the
     * press missed the frame (NONE).
     */
    private enum DraggingTarget{
        LEFT,
        RIGHT,
        TOP,
        BOTTOM,
        IMAGE,
        NONE,
    }
    
    /**
     * Smallest image-pixel span normalizeCropPosition allows on each axis after subtracting both
     * margins.
     */
    static final int MINIMUM_CROPPED_SIZE = 10;

    private CroppingView mCroppingView;
    private Paint mFramePaint;
    private Paint mMarginPaint;
    
    private Bitmap mHCursorBitmap;
    private Bitmap mVCursorBitmap;
    /**
     * Half the horizontal cursor bitmap's width, used as the x and y offset that centers both
     * cursor bitmaps on an edge midpoint.
     */
    private int mCursorPositionDelta;
    /**
     * Also serves as the minimum on-screen gap between opposite edges, and half of it is the touch
     * tolerance around an edge.
     */
    private int mCursorDragThreshold;
    /**
     * Distance in surface pixels within which an edge snaps flush to the image border;
     * calculateCursorPosition also converts it into a margin threshold.
     */
    private int mCursorSnapEdge;
    
    
    /**
     * Image dimensions after rotation, in source pixels; margins are expressed against these.
     */
    private ImageSize mImageSize;
    private ImageSize mResizedSize;
    /**
     * Area of the surface that the scaled image occupies, centered with equal padding.
     */
    private Rect mTargetRect;
    private Bitmap mBitmap;
    private Rect mCursorRect;
    private WallpaperParamsOld.Rotation mRotation;
    private Uri mUri;
    private DraggingTarget mDragging = null; // ドラッグ中かどうか
    private int mDragStartX;
    private int mDragStartY;
    
    /**
     * A value of -1 means no crop was given; normalizeCropPosition then resets all four margins to
     * 0.
     */
    private int mTop = -1;
    private int mLeft;
    private int mRight;
    private int mBottom;
    private WallpaperDeviceMetrics mMetrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        DeviceUtilOld.setEnglishLocaleIfNeeded(this, PreferenceManager.getDefaultSharedPreferences(this));

        mMetrics = new WallpaperDeviceMetrics();
        DeviceUtilOld.setToMetrics(mMetrics, this);
        // requestWindowFeature has to run before setContentView, so the title bar is dropped here
        // first.
        if(mMetrics.isXLarge == false){
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.cropping);
        
        // The first child, the footer, is removed and added back after the surface view so it
        // stays on top of the full-size surface.
        FrameLayout layMain = findViewById(R.id.flayMain);
        View footer = layMain.getChildAt(0);
        layMain.removeViewAt(0);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mCroppingView = new CroppingView(this, null);
        layMain.addView(mCroppingView, params);
        layMain.addView(footer);

        Intent intent = getIntent();
        mUri = ImageUtilOld.getImageUriFromIntent(intent);
        
        mFramePaint = new Paint();
        mFramePaint.setColor(ContextCompat.getColor(this, R.color.cropping_frame));
        mFramePaint.setStrokeWidth(getResources().getDimension(R.dimen.cropping_frame));
        mFramePaint.setStyle(Paint.Style.STROKE);
        mMarginPaint = new Paint();
        mMarginPaint.setColor(ContextCompat.getColor(this, R.color.cropping_margin));
        mMarginPaint.setStyle(Paint.Style.FILL);
        
        BitmapDrawable hd = (BitmapDrawable)ContextCompat.getDrawable(this, R.drawable.crop_cursor_h);
        mHCursorBitmap = hd.getBitmap();
        BitmapDrawable vd = (BitmapDrawable)ContextCompat.getDrawable(this, R.drawable.crop_cursor_v);
        mVCursorBitmap = vd.getBitmap();
        mCursorPositionDelta = mHCursorBitmap.getWidth() / 2;
        
        mCursorDragThreshold = getResources().getDimensionPixelSize(R.dimen.cropping_cursor);
        mCursorSnapEdge = getResources().getDimensionPixelSize(R.dimen.cropping_cursor_snap);
        
        findViewById(R.id.btnOk).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        
        // A saved bundle takes priority over the intent so a recreated activity keeps the user's
        // edits. A stored rotation ordinal outside the enum's range falls back to NONE.
        if(savedInstanceState != null){
            try {
                mRotation = WallpaperParamsOld.Rotation.values()[savedInstanceState.
                        getInt(STATE_ROTATION, WallpaperParamsOld.Rotation.NONE.ordinal())];
            } catch(ArrayIndexOutOfBoundsException e) {
                mRotation = WallpaperParamsOld.Rotation.NONE;
            }
            mTop = savedInstanceState.getInt(STATE_TOP, -1);
            mLeft = savedInstanceState.getInt(STATE_LEFT, 0);
            mRight = savedInstanceState.getInt(STATE_RIGHT, 0);
            mBottom = savedInstanceState.getInt(STATE_BOTTOM, 0);        
        }
        else{
            try {
                mRotation = WallpaperParamsOld.Rotation.values()[intent.
                        getIntExtra(STATE_ROTATION, WallpaperParamsOld.Rotation.NONE.ordinal())];
            } catch(ArrayIndexOutOfBoundsException e) {
                mRotation = WallpaperParamsOld.Rotation.NONE;
            }
            mTop = intent.getIntExtra(STATE_TOP, -1);
            mLeft = intent.getIntExtra(STATE_LEFT, 0);
            mRight = intent.getIntExtra(STATE_RIGHT, 0);
            mBottom = intent.getIntExtra(STATE_BOTTOM, 0);
        }
        
        // Cancel is the default result, so leaving by any path other than OK reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Copies the on-screen frame back into the margin fields first. Before the bitmap is
        // prepared this does nothing, and the incoming values are saved unchanged.
        calculateCursorPosition();
        outState.putInt(STATE_ROTATION, mRotation.ordinal());
        outState.putInt(STATE_TOP, mTop);
        outState.putInt(STATE_LEFT, mLeft);
        outState.putInt(STATE_RIGHT, mRight);
        outState.putInt(STATE_BOTTOM, mBottom);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btnOk){
            finishWithOk();
        }
        else if(view.getId() == R.id.btnCancel) {
            finishWithCancel();
        }
    }
    
    private void finishWithCancel() {
        finish();
    }
    
    private void finishWithOk() {
        // The result carries only the four margins, not the rotation.
        calculateCursorPosition();
        
        Intent result = new Intent();
        result.putExtra(STATE_TOP, mTop);
        result.putExtra(STATE_LEFT, mLeft);
        result.putExtra(STATE_RIGHT, mRight);
        result.putExtra(STATE_BOTTOM, mBottom);
        setResult(RESULT_OK, result);
        finish();
    }
    
    /**
     * Returns false until prepareBitmap has built the frame, so early touches are not consumed.
     */
    private boolean onSurfaceTouchEvent (MotionEvent event) {
        
        if(mCursorRect == null){
            return false;
        }

        // Adding 0.5 before the int cast rounds non-negative coordinates to the nearest pixel.
        int x = (int)(event.getX() + 0.5);
        int y = (int)(event.getY() + 0.5);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Edges are tested left, right, top, bottom, and the first match wins. A press near an
            // edge but outside the frame's span on the other axis stays NONE and does not fall
            // through to IMAGE.
            mDragging = DraggingTarget.NONE;
            if(this.isInCursorDragThreshold(x, mCursorRect.left)){
                if(isInRange(y, mCursorRect.top, mCursorRect.bottom)){
                    mDragging = DraggingTarget.LEFT;
                }
            }
            else if(this.isInCursorDragThreshold(x, mCursorRect.right)){
                if(isInRange(y, mCursorRect.top, mCursorRect.bottom)){
                    mDragging = DraggingTarget.RIGHT;
                }
            }
            else if(this.isInCursorDragThreshold(y, mCursorRect.top)){
                if(isInRange(x, mCursorRect.left, mCursorRect.right)){
                    mDragging = DraggingTarget.TOP;
                }
            }
            else if(this.isInCursorDragThreshold(y, mCursorRect.bottom)){
                if(isInRange(x, mCursorRect.left, mCursorRect.right)){
                    mDragging = DraggingTarget.BOTTOM;
                }
            }
            else if(isInRange(x, mCursorRect.left, mCursorRect.right)
                    && isInRange(y, mCursorRect.top, mCursorRect.bottom)){
                mDragging = DraggingTarget.IMAGE;
            }
            mDragStartX = x;
            mDragStartY = y;
            // For an edge drag, the start coordinate becomes the edge itself rather than the
            // finger's position.
            switch(mDragging){
            case LEFT:
                mDragStartX = mCursorRect.left;
                break;
            case RIGHT:
                mDragStartX = mCursorRect.right;
                break;
            case TOP:
                mDragStartY = mCursorRect.top;
                break;
            case BOTTOM:
                mDragStartY = mCursorRect.bottom;
                break;
            default:
                break;
            }
            // Redrawn so the edge cursor bitmaps appear as soon as an edge is grabbed.
            draw(null);
            break;
        case MotionEvent.ACTION_MOVE:
            if(mDragging == null ||  mDragging == DraggingTarget.NONE){
                break;
            }
            
            if(mDragging != DraggingTarget.IMAGE){
                moveCursorPosition(mDragging, x, y);
            }
            else {
                // imageのみ移動スナップを境界に持っていく
                int deltaX = x - mDragStartX;
                int deltaY = y - mDragStartY;
                moveImagePosition(deltaX, deltaY);
            }
            // The start point moves with each event, so an IMAGE drag applies only the change
            // since the previous move.
            mDragStartX = x;
            mDragStartY = y;
            draw(null);
            break;
        case MotionEvent.ACTION_UP:
            // Null means no gesture is active, which hides the cursor bitmaps on the next draw.
            mDragging = null;
            draw(null);
            break;
       }            
        return true;
    }

    /**
     * Each delta is tested with the snap distance added. If the edge would land within
     * mCursorSnapEdge of the image border, or past it, the delta is replaced so the edge sits
     * exactly on the border. Example: top 700, border 690, snap 20, deltaY -5 gives 675 < 690, so
     * deltaY becomes -10 and top lands on 690. The frame keeps its size.
     */
    private void moveImagePosition(int deltaX, int deltaY) {
        if(deltaY < 0){
            if((mCursorRect.top + deltaY - mCursorSnapEdge) < mTargetRect.top){
                deltaY = mTargetRect.top - mCursorRect.top;
            }
        }
        if(deltaY > 0){
            if((mCursorRect.bottom + deltaY + mCursorSnapEdge) > mTargetRect.bottom){
                deltaY = mTargetRect.bottom - mCursorRect.bottom;
            }
        }
        if(deltaX < 0){
            if((mCursorRect.left + deltaX - mCursorSnapEdge) < mTargetRect.left){
                deltaX = mTargetRect.left - mCursorRect.left;
            }
        }
        if(deltaX > 0){
            if((mCursorRect.right + deltaX + mCursorSnapEdge) > mTargetRect.right){
                deltaX = mTargetRect.right - mCursorRect.right;
            }
        }
        mCursorRect.top += deltaY;
        mCursorRect.bottom += deltaY;
        mCursorRect.left += deltaX;
        mCursorRect.right += deltaX;
    }

    /**
     * Each edge is first kept at least mCursorDragThreshold away from the opposite edge, and the
     * snap test runs after that. Example: left border 0, snap 20, right edge at 500, finger at
     * x=15: 15 is not past 440, but 15 < 20, so left becomes 0.
     */
    private void moveCursorPosition(DraggingTarget targetCursor, int x, int y) {
        if(targetCursor == DraggingTarget.LEFT || targetCursor == DraggingTarget.RIGHT){
            if(targetCursor == DraggingTarget.LEFT){
                if(x > (mCursorRect.right - mCursorDragThreshold)){
                    x = mCursorRect.right - mCursorDragThreshold;
                }
                if(x < (mTargetRect.left + mCursorSnapEdge)){
                    x = mTargetRect.left;
                }
                mCursorRect.left = x;
            }
            else {
                if(x < (mCursorRect.left + mCursorDragThreshold)){
                    x = mCursorRect.left + mCursorDragThreshold;
                }
                // The right and bottom snaps use >=, while left and top use <, so a position
                // exactly mCursorSnapEdge inside the border snaps here but not on those sides.
                if(x >= (mTargetRect.right - mCursorSnapEdge)){
                    x = mTargetRect.right;
                }
                mCursorRect.right = x;
            }
        }
        else {
            if(targetCursor == DraggingTarget.TOP){
                if(y > (mCursorRect.bottom - mCursorDragThreshold)){
                    y = mCursorRect.bottom - mCursorDragThreshold;
                }
                if(y < (mTargetRect.top + mCursorSnapEdge)){
                    y = mTargetRect.top;
                }
                mCursorRect.top = y;
            }
            else {
                if(y < (mCursorRect.top + mCursorDragThreshold)){
                    y = mCursorRect.top + mCursorDragThreshold;
                }
                if(y >= (mTargetRect.bottom - mCursorSnapEdge)){
                    y = mTargetRect.bottom;
                }
                mCursorRect.bottom = y;
            }
        }
    }
    
    /**
     * Converts the frame's on-screen distances from mTargetRect into image-pixel margins and
     * rounds them.
     */
    private void calculateCursorPosition() {
        if(mResizedSize == null){
            return;
        }

        // Worked example: image 2000 wide shown 1080 wide gives ratio 0.54. With snap 20, the
        // threshold is (int)(20/0.54+0.5) = 37. A left gap of 54 px gives 100.
        double ratio = (double)mResizedSize.width / (double)mImageSize.width;
        double snap = mCursorSnapEdge;
        // The threshold is derived once from the width ratio and applied to all four margins.
        // Margins under it are zeroed, so an edge near the border counts as no crop.
        int threshold = (int)(snap / ratio + 0.5);

        double deltaLeft = mCursorRect.left - mTargetRect.left;
        mLeft = (int)(deltaLeft / ratio + 0.5);
        if(mLeft < threshold) {
            mLeft = 0; // left側は0に
        }           
        double deltaRight = mTargetRect.right - mCursorRect.right;
        mRight = (int)(deltaRight / ratio +  0.5);
        if(mRight < threshold){
            mRight = 0; // right側は0に
        }

        ratio = (double)mResizedSize.height / (double)mImageSize.height;
        double deltaTop = mCursorRect.top - mTargetRect.top;
        mTop = (int)(deltaTop / ratio + 0.5);
        if(mTop < threshold) {
            mTop = 0; // top側は0に
        }
        double deltaBottom = mTargetRect.bottom - mCursorRect.bottom;
        mBottom = (int)(deltaBottom / ratio + 0.5);
        if(mBottom < threshold){
            mBottom = 0; // bottom側は0に
        }
    }

    /**
     * The tolerance is half of mCursorDragThreshold on either side of the edge, and the bound is
     * exclusive.
     */
    private boolean isInCursorDragThreshold(int pos, int cursor){
        int diff = Math.abs(pos - cursor);
        return diff < (mCursorDragThreshold / 2);
    }
    
    /**
     * With a null holder the view's own holder is used; surfaceChanged passes its holder directly.
     */
    private void draw(SurfaceHolder surfaceHolder){
        ImageSize canvasSize = mCroppingView.getSurfaceSize();
        if(canvasSize.width <= 0){
            return;
        }
        
        // The bitmap is loaded lazily on the first draw that has a known surface size;
        // prepareBitmap finishes the activity on failure.
        if(mBitmap == null){
            if(prepareBitmap(canvasSize) == false){
                return;
            }
        }
        
        if(surfaceHolder == null) {
            surfaceHolder = mCroppingView.getHolder();
        }
        
        int cursorY = (mCursorRect.top + mCursorRect.bottom) / 2;
        int cursorX = (mCursorRect.left + mCursorRect.right) / 2;
        
        Canvas canvas = null;
        try{
            // lockCanvas returns null when the surface is not ready, in which case the frame is
            // skipped.
            canvas = surfaceHolder.lockCanvas(null);
            if(canvas == null){
                return;
            }

            synchronized (surfaceHolder) {
                // clear background
                canvas.drawColor(Color.BLACK);
                
                // resized bitmap
                canvas.drawBitmap(mBitmap, null, mTargetRect, null);
                
                // cursor
                canvas.drawRect(mTargetRect.left, mTargetRect.top, mCursorRect.left, mTargetRect.bottom, mMarginPaint);
                // The four margin strips cover the area between mTargetRect and mCursorRect. The
                // left and right strips run full height, and the top and bottom strips span only
                // the frame's width, so no area is painted twice.
                canvas.drawRect(mCursorRect.right, mTargetRect.top, mTargetRect.right, mTargetRect.bottom, mMarginPaint);
                canvas.drawRect(mCursorRect.left, mTargetRect.top, mCursorRect.right, mCursorRect.top, mMarginPaint);
                canvas.drawRect(mCursorRect.left, mCursorRect.bottom, mCursorRect.right, mTargetRect.bottom, mMarginPaint);
                
                canvas.drawRect(mCursorRect, mFramePaint);
                // Cursor bitmaps are drawn only while an edge is being dragged, centered on the
                // midpoints of the four edges.
                if(mDragging != null && mDragging != DraggingTarget.NONE && mDragging != DraggingTarget.IMAGE){
                    canvas.drawBitmap(mHCursorBitmap, mCursorRect.left - mCursorPositionDelta, cursorY - mCursorPositionDelta, null);
                    canvas.drawBitmap(mHCursorBitmap, mCursorRect.right - mCursorPositionDelta, cursorY - mCursorPositionDelta, null);
                    canvas.drawBitmap(mVCursorBitmap,  cursorX - mCursorPositionDelta, mCursorRect.top - mCursorPositionDelta, null);
                    canvas.drawBitmap(mVCursorBitmap,  cursorX - mCursorPositionDelta, mCursorRect.bottom - mCursorPositionDelta, null);
                }
            }
        }
        finally{
            // The canvas is posted in finally only when it was locked, so an exception while
            // drawing still releases the surface.
            if(canvas != null){
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * On an IOException or OutOfMemoryError it shows a toast, finishes the activity and returns
     * false. The fields set before the failure may already have been replaced.
     */
    private boolean prepareBitmap(ImageSize canvasSize) {
        try {
            mImageSize = ImageUtilOld.getImageSize(this, mUri);
            mBitmap = ImageUtilOld.getBitmapWithSize(mUri,
                    mImageSize, canvasSize, false, false, this);
            if(mRotation != WallpaperParamsOld.Rotation.NONE){
                mBitmap = ImageUtilOld.rotate(mBitmap, mRotation);
                // A quarter turn swaps the image dimensions so margins and ratios refer to the
                // rotated orientation.
                if(mRotation == WallpaperParamsOld.Rotation.LEFT
                        || mRotation == WallpaperParamsOld.Rotation.RIGHT){
                    mImageSize.swapWidthHeight();
                }
            }
        } catch (IOException e) {
            Toast.makeText(this,
                    R.string.msg_failed_get_preview,
                    Toast.LENGTH_SHORT).show();
            this.finish();
            return false;
        } catch (OutOfMemoryError e) {
            Toast.makeText(this,
                    R.string.msg_failed_out_of_memory_processing,
                    Toast.LENGTH_SHORT).show();
            this.finish();
            return false;
        }
        
        // The width is fitted to the canvas first. If the derived height is too tall, the height
        // is fitted instead and the width derived from it, keeping the bitmap's aspect ratio.
        mResizedSize = new ImageSize();
        mResizedSize.width = canvasSize.width;
        mResizedSize.height = (int)(ImageUtilOld.scaleByRatio(
                mBitmap.getHeight(), mBitmap.getWidth(),
                mResizedSize.width) + 0.5);
        if(mResizedSize.height > canvasSize.height){
            mResizedSize.height = canvasSize.height;
            mResizedSize.width = (int)(ImageUtilOld.scaleByRatio(
                    mBitmap.getWidth(), mBitmap.getHeight(),
                    mResizedSize.height) + 0.5);
        }
        
        // Example: a 1080x1920 canvas with a 1080x540 image gives padTop 690 and padLeft 0, so
        // mTargetRect is (0, 690, 1080, 1230).
        int padTop = (canvasSize.height - mResizedSize.height) / 2;
        int padLeft = (canvasSize.width - mResizedSize.width) / 2;

        mTargetRect = new Rect(padLeft, padTop, padLeft + mResizedSize.width, padTop + mResizedSize.height);
        
        // Runs after mImageSize is final, because the size checks depend on the rotated
        // dimensions.
        normalizeCropPosition();
        
        // Maps the image-pixel margins onto the screen. For example, mTop 100 at ratio 0.54 puts
        // the frame top 54 px below mTargetRect.top.
        double ratio = (double)mResizedSize.height / (double)mImageSize.height;
        int top = mTargetRect.top + (int)(mTop * ratio + 0.5);
        int bottom = mTargetRect.bottom - (int)(mBottom * ratio + 0.5);
        
        ratio = (double)mResizedSize.width / (double)mImageSize.width;
        int left = mTargetRect.left + (int)(mLeft * ratio + 0.5);
        int right = mTargetRect.right - (int)(mRight * ratio + 0.5);
        mCursorRect = new Rect(left, top, right, bottom);

        return true;
    }

    /**
     * Any negative margin, including the -1 default for top, resets all four margins to 0.
     * Otherwise each axis is reset on its own when fewer than MINIMUM_CROPPED_SIZE pixels would
     * remain. Example: height 1000 with top 600 and bottom 395 gives 995 > 990, so top and bottom
     * become 0.
     */
    private void normalizeCropPosition() {
        if(mTop < 0 || mLeft < 0 || mRight < 0 || mBottom < 0){
            mLeft = mTop = mRight = mBottom = 0;
            return;
        }
        
        if(mTop + mBottom > mImageSize.height - MINIMUM_CROPPED_SIZE){
            mTop = mBottom = 0;
        }
        
        if(mLeft + mRight > mImageSize.width - MINIMUM_CROPPED_SIZE){
            mLeft = mRight = 0;
        }
    }
   
    /**
     * Inclusive at both ends, so a press exactly on an edge line counts as inside the span.
     */
    private boolean isInRange(int value, int min, int max) {
        return (min <= value && value <= max);
    }
}
