// Stand-in for mcxtzhang's indexlib IndexBar (the library is only on JitPack), not the real library.
// The caller uses its shrunk setters: k = the TextView that shows the pressed letter, i = show only the letters
// the data has, j = the list's LinearLayoutManager, l = the data (sorted here by index letter, A-Z then #).
// Touching a letter shows it in the TextView and scrolls the list to the first item under it.
package com.mcxtzhang.indexlib.IndexBar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.mcxtzhang.indexlib.IndexBar.bean.BaseIndexPinyinBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IndexBar extends View {
    private static final List<String> ALL = Arrays.asList("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#");
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> letters = new ArrayList<>(ALL);
    private List<?> data = new ArrayList<>();
    private TextView pressedView;
    private boolean realIndex;
    private LinearLayoutManager layoutManager;

    public IndexBar(Context context) {
        this(context, null);
    }

    /**
     * The letters always use a fixed 12sp dark-grey text here. The attrs are passed on to View,
     * but no custom attributes are read. The library instead takes the letter text size and the
     * pressed background colour from its own XML attributes.
     */
    public IndexBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public IndexBar k(TextView view) {
        pressedView = view;
        return this;
    }

    public IndexBar i(boolean needRealIndex) {
        realIndex = needRealIndex;
        return this;
    }

    public IndexBar j(LinearLayoutManager manager) {
        layoutManager = manager;
        return this;
    }

    @SuppressWarnings("unchecked")
    public IndexBar l(List<?> sourceData) {
        data = sourceData;
        Collections.sort((List<Object>) sourceData, Comparator.comparingInt(item -> ALL.indexOf(BaseIndexPinyinBean.tagOf(item))));
        letters = new ArrayList<>();
        for (String letter : ALL) {
            if (!realIndex || positionOf(letter) >= 0) letters.add(letter);
        }
        requestLayout();
        return this;
    }

    private int positionOf(String letter) {
        for (int p = 0; p < data.size(); p++) {
            if (letter.equals(BaseIndexPinyinBean.tagOf(data.get(p)))) return p;
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (letters.isEmpty()) return;
        float cell = getHeight() / (float) letters.size();
        for (int n = 0; n < letters.size(); n++) {
            canvas.drawText(letters.get(n), getWidth() / 2f, cell * n + cell / 2 + paint.getTextSize() / 3, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (letters.isEmpty()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int n = (int) (event.getY() / getHeight() * letters.size());
                String letter = letters.get(Math.max(0, Math.min(letters.size() - 1, n)));
                if (pressedView != null) {
                    pressedView.setVisibility(VISIBLE);
                    pressedView.setText(letter);
                }
                int position = positionOf(letter);
                if (layoutManager != null && position >= 0) {
                    layoutManager.scrollToPositionWithOffset(position, 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedView != null) pressedView.setVisibility(GONE);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
