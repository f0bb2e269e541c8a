/*
 * Turns raw touch events into drag offsets and pinch scale factors for a single listener. Every
 * event goes first to an Android ScaleGestureDetector, which reports pinches; the switch then
 * keeps the last one-finger position and reports drags only while exactly one pointer is down and
 * no pinch is running. Any change in the number of fingers drops the reference point, so lifting
 * one finger of a pinch never produces a sudden jump.
 */
package com.belnebex.wallpaper.common;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * 1本指のドラッグと2本指のピンチを検出します。
 * ドラッグは前回のイベントからの移動量(ピクセル、右と下が正)、ピンチはイベントごとの拡大率で通知します
 */
public class DragScaleGestureDetector {

    public interface OnGestureListener {
        /** @param factor 前回のイベントからの拡大率(1で変化なし、1より大きいと拡大) */
        void onScale(float factor);

        /** ピンチが終わったときに一度だけ呼ばれます */
        void onScaleEnd();

        /** @param dx 指が右へ動いた量 @param dy 指が下へ動いた量 */
        void onDrag(float dx, float dy);
    }

    private final OnGestureListener mListener;
    private final ScaleGestureDetector mScaleDetector;
    /** ドラッグの基準点が有効かどうか。指の本数が変わると無効にし、次のイベントで取り直します */
    private boolean mDragging;
    private float mLastX;
    private float mLastY;

    public DragScaleGestureDetector(Context context, OnGestureListener listener) {
        mListener = listener;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mListener.onScale(detector.getScaleFactor());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                mListener.onScaleEnd();
            }
        });
        // ダブルタップ後のドラッグによる拡大は使わず、ピンチだけにする
        mScaleDetector.setQuickScaleEnabled(false);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector must see every event, including down and up, to keep its own pointer
        // tracking right.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                mDragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // During a pinch the reference point is left alone; mDragging was already cleared
                // by the pointer-down event, so the next single-finger move only records a new
                // base.
                if (event.getPointerCount() > 1 || mScaleDetector.isInProgress()) {
                    break;
                }
                if (mDragging) {
                    // Example: a down at (50, 50) followed by a move to (60, 53) reports
                    // onDrag(10, 3).
                    mListener.onDrag(event.getX() - mLastX, event.getY() - mLastY);
                }
                mLastX = event.getX();
                mLastY = event.getY();
                mDragging = true;
                break;
            default:
                // 指の追加・離脱、終了、キャンセル
                mDragging = false;
                break;
        }
        // Always consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }
}
