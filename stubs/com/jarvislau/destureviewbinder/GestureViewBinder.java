// Stand-in for JarvisLau's GestureViewBinder (only on JitPack, not on Maven Central), not the real library.
// Touches on the group zoom (pinch, from the target's own scale when bound up to 4x) and pan (drag while zoomed) the target view; the scale is
// reported through onScale, a single tap through onSingleTapUp and every other touch through onOtherEvent.
package com.jarvislau.destureviewbinder;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

public class GestureViewBinder {
    private static final float MAX_SCALE = 4f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private ViewGroup group;
    private View target;
    private boolean fullGroup;
    private float baseScale = 1f;
    private float scale = 1f;
    private OnScaleListener listener;

    public interface OnScaleListener {
        void onScale(float scale);

        void onSingleTapUp();

        void onOtherEvent(MotionEvent event);
    }

    private GestureViewBinder(Context context, ViewGroup group, View target) {
        changeTargetView(context, group, target);
    }

    public static GestureViewBinder bind(Context context, ViewGroup group, View target) {
        return new GestureViewBinder(context, group, target);
    }

    /** When set, the zoomed target may be panned only as far as it still covers the whole group. */
    public void setFullGroup(boolean fullGroup) {
        this.fullGroup = fullGroup;
    }

    public void setOnScaleListener(OnScaleListener listener) {
        this.listener = listener;
    }

    /** Moves the gestures to a new group and target; the old target is reset to its unzoomed scale. */
    public void changeTargetView(Context context, ViewGroup group, View target) {
        if (this.target != null) {
            reset(this.target, baseScale);
        }
        if (this.group != null && this.group != group) {
            this.group.setOnTouchListener(null);
        }
        this.group = group;
        this.target = target;
        baseScale = target.getScaleX();
        scale = baseScale;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale = Math.max(baseScale, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                GestureViewBinder.this.target.setScaleX(scale);
                GestureViewBinder.this.target.setScaleY(scale);
                clampTranslation(0, 0);
                if (listener != null) listener.onScale(scale);
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (listener != null) listener.onSingleTapUp();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scale <= baseScale) return false;
                clampTranslation(-dx, -dy);
                return true;
            }
        });
        group.setOnTouchListener((v, event) -> {
            boolean handled = scaleDetector.onTouchEvent(event) && scaleDetector.isInProgress();
            if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                handled = gestureDetector.onTouchEvent(event);
            }
            if (!handled && listener != null) listener.onOtherEvent(event);
            return true;
        });
    }

    private void clampTranslation(float dx, float dy) {
        int width = fullGroup ? group.getWidth() : target.getWidth();
        int height = fullGroup ? group.getHeight() : target.getHeight();
        float maxX = Math.max(0, (target.getWidth() * scale - width) / 2f);
        float maxY = Math.max(0, (target.getHeight() * scale - height) / 2f);
        target.setTranslationX(Math.max(-maxX, Math.min(maxX, target.getTranslationX() + dx)));
        target.setTranslationY(Math.max(-maxY, Math.min(maxY, target.getTranslationY() + dy)));
    }

    private static void reset(View view, float scale) {
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setTranslationX(0);
        view.setTranslationY(0);
    }
}
