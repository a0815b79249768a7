// Stand-in for zjun's TimeRuleView (not on Maven Central), not the real library.
// A 24-hour ruler: the time under the centre line is the current time; recorded parts are drawn as bars
// (alarm types in red). Dragging moves the time (onTimeChanging while moving, onTimeChangeEnd on release).
// The callers use two naming schemes: formatTime/zoom/isMoving/TimePart.startTime.. and the shrunk
// A/F/g0/TimePart.a.. (and listener a/b); both are offered.
package com.zjun.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TimeRuleView extends View {
    private static final int MAX_TIME = 24 * 3600 - 1;
    /** Seconds across the view's width per zoom level; level 2 is the start. */
    private static final int[] SPANS = {24 * 3600, 6 * 3600, 3600, 10 * 60};
    /** Seconds between labelled ticks per zoom level. */
    private static final int[] TICKS = {4 * 3600, 3600, 10 * 60, 60};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<TimePart> parts = new ArrayList<>();
    private int currentTime;
    private int level = 2;
    private float lastX;
    private float pendingSeconds;
    private OnTimeChangedListener listener;
    public boolean isMoving;
    public boolean g0;

    public static class TimePart {
        public int startTime;
        public int endTime;
        public int eventType;
        public int a;
        public int b;
        public int c;

        int start() {
            return endTime != 0 ? startTime : a;
        }

        int end() {
            return endTime != 0 ? endTime : b;
        }

        int type() {
            return endTime != 0 ? eventType : c;
        }
    }

    public interface OnTimeChangedListener {
        default void onTimeChanging(int time) {
            b(time);
        }

        default void onTimeChangeEnd(int time) {
            a(time);
        }

        default void a(int time) {
        }

        default void b(int time) {
        }
    }

    public TimeRuleView(Context context) {
        this(context, null);
    }

    public TimeRuleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    public static String formatTime(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String A(int seconds) {
        return formatTime(seconds);
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        this.listener = listener;
    }

    public void setTimePartList(List<TimePart> parts) {
        this.parts = parts != null ? parts : new ArrayList<>();
        invalidate();
    }

    public void setCurrentTime(int seconds) {
        currentTime = Math.max(0, Math.min(MAX_TIME, seconds));
        invalidate();
    }

    /** direction 1 shows a shorter span (more detail), -1 a longer one; false when already at the end. */
    public boolean zoom(int direction) {
        int next = level + (direction > 0 ? 1 : -1);
        if (next < 0 || next >= SPANS.length) {
            return false;
        }
        level = next;
        invalidate();
        return true;
    }

    public boolean F(int direction) {
        return zoom(direction);
    }

    private float pixelsPerSecond() {
        return getWidth() / (float) SPANS[level];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float pps = pixelsPerSecond();
        float centre = getWidth() / 2f;
        int height = getHeight();
        canvas.drawColor(Color.WHITE);
        for (TimePart part : parts) {
            paint.setColor(part.type() == 0 ? Color.rgb(0x4a, 0x90, 0xe2) : Color.rgb(0xe8, 0x4c, 0x3d));
            float left = centre + (part.start() - currentTime) * pps;
            float right = centre + (part.end() - currentTime) * pps;
            canvas.drawRect(left, height / 2f, right, height, paint);
        }
        paint.setColor(Color.DKGRAY);
        int tick = TICKS[level];
        int first = Math.max(0, (currentTime - SPANS[level] / 2) / tick * tick);
        for (int t = first; t <= Math.min(24 * 3600, currentTime + SPANS[level] / 2 + tick); t += tick) {
            float x = centre + (t - currentTime) * pps;
            canvas.drawLine(x, 0, x, height / 4f, paint);
            canvas.drawText(formatTime(t).substring(0, 5), x + 2, height / 2f - 2, paint);
        }
        paint.setColor(Color.RED);
        canvas.drawLine(centre, 0, centre, height, paint);
    }

    /**
     * Only a one-finger drag moves the time here, and the movement stops as soon as the finger
     * lifts. zjun's view also has a fling after release and two-finger zoom. Here the span changes
     * only through zoom or F.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                pendingSeconds = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                float pps = pixelsPerSecond();
                if (pps <= 0) return true;
                pendingSeconds += (lastX - event.getX()) / pps;
                lastX = event.getX();
                int step = (int) pendingSeconds;
                if (step != 0) {
                    pendingSeconds -= step;
                    isMoving = g0 = true;
                    setCurrentTime(currentTime + step);
                    if (listener != null) listener.onTimeChanging(currentTime);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isMoving) {
                    isMoving = g0 = false;
                    if (listener != null) listener.onTimeChangeEnd(currentTime);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
