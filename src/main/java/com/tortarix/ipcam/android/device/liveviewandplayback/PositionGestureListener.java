/*
 * Adapts GestureDetector callbacks to a GestureCallback that also receives the position fixed at
 * construction, so one callback can serve several views and tell which one was touched. Each
 * override forwards its arguments unchanged along with that position. With a null callback the
 * boolean handlers return false and a long press does nothing.
 */
package com.tortarix.ipcam.android.device.liveviewandplayback;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class PositionGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Set once in the constructor and passed as the first argument of every forwarded event.
     */
    private int position;
    private PositionGestureListener.GestureCallback listener;

    public interface GestureCallback {
        boolean onFlingEvent(int position, MotionEvent event1, MotionEvent event2, float velocityX, float velocityY);
        boolean onTapUpEvent(int position, MotionEvent event);
        void onLongPressEvent(int position, MotionEvent event);
        boolean onScrollEvent(int position, MotionEvent event1, MotionEvent event2, float distanceX, float distanceY);
    }

    public PositionGestureListener(int position, PositionGestureListener.GestureCallback listener) {
        this.position = position;
        this.listener = listener;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The callback's return value decides whether the fling is consumed; with no callback it
        // is reported as not handled.
        if (listener != null) {
            return listener.onFlingEvent(position, e1, e2, velocityX, velocityY);
        }

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (listener != null) {
            listener.onLongPressEvent(position, e);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (listener != null) {
            return listener.onScrollEvent(position, e1, e2, distanceX, distanceY);
        }

        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (listener != null) {
            return listener.onTapUpEvent(position, e);
        }

        return false;
    }

}
