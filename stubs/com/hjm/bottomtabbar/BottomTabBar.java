// Stand-in for the hjm BottomTabBar widget (com.hjm:BottomTabBar is no longer served), not the real library.
// The caller uses its shrunk builder names: g = init(FragmentManager), k = image size, j = font size,
// o = text style, n = paddings (top, image-to-text, bottom), i = colours (selected, unselected),
// c = add a tab (name, selected image, unselected image, fragment class), m = background resource,
// h = show the divider, l = tab change listener.
// A container above the tabs shows the picked tab's fragment; the first tab added is shown at once.
package com.hjm.bottomtabbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class BottomTabBar extends LinearLayout {
    private final FrameLayout content;
    private final View divider;
    private final LinearLayout tabs;
    private final List<Tab> tabList = new ArrayList<>();
    private FragmentManager fragmentManager;
    private int imgWidth;
    private int imgHeight;
    private float fontSize = 14;
    private int textStyle = Typeface.NORMAL;
    private int paddingTop = 8;
    private int imgTextPadding = 4;
    private int paddingBottom = 8;
    private int selectedColor = Color.BLUE;
    private int unselectedColor = Color.GRAY;
    private int current = -1;
    private b_2 listener;

    public interface b_2 {
        void a(int position, String name);
    }

    private static final class Tab {
        String name;
        int selectedRes;
        int unselectedRes;
        Class<? extends Fragment> fragmentClass;
        Fragment fragment;
        ImageView image;
        TextView text;
    }

    public BottomTabBar(Context context) {
        this(context, null);
    }

    public BottomTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        content = new FrameLayout(context);
        content.setId(View.generateViewId());
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        divider = new View(context);
        divider.setBackgroundColor(Color.LTGRAY);
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        tabs = new LinearLayout(context);
        tabs.setOrientation(HORIZONTAL);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public BottomTabBar g(FragmentManager manager) {
        fragmentManager = manager;
        return this;
    }

    public BottomTabBar k(int width, int height) {
        imgWidth = dp(width);
        imgHeight = dp(height);
        return this;
    }

    public BottomTabBar j(float size) {
        fontSize = size;
        return this;
    }

    public BottomTabBar o(int style) {
        textStyle = style;
        return this;
    }

    public BottomTabBar n(int top, int middle, int bottom) {
        paddingTop = top;
        imgTextPadding = middle;
        paddingBottom = bottom;
        return this;
    }

    public BottomTabBar i(int selected, int unselected) {
        selectedColor = selected;
        unselectedColor = unselected;
        return this;
    }

    public BottomTabBar c(String name, int selectedRes, int unselectedRes, Class<? extends Fragment> fragmentClass) {
        Tab tab = new Tab();
        tab.name = name;
        tab.selectedRes = selectedRes;
        tab.unselectedRes = unselectedRes;
        tab.fragmentClass = fragmentClass;
        LinearLayout item = new LinearLayout(getContext());
        item.setOrientation(VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setPadding(0, dp(paddingTop), 0, dp(paddingBottom));
        tab.image = new ImageView(getContext());
        LayoutParams imageParams = new LayoutParams(imgWidth > 0 ? imgWidth : LayoutParams.WRAP_CONTENT,
                imgHeight > 0 ? imgHeight : LayoutParams.WRAP_CONTENT);
        item.addView(tab.image, imageParams);
        tab.text = new TextView(getContext());
        tab.text.setText(name);
        tab.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        tab.text.setTypeface(null, textStyle);
        tab.text.setPadding(0, dp(imgTextPadding), 0, 0);
        item.addView(tab.text);
        int position = tabList.size();
        item.setOnClickListener(v -> select(position));
        tabs.addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        tabList.add(tab);
        if (position == 0) {
            select(0);
        } else {
            paint(tab, false);
        }
        return this;
    }

    public BottomTabBar m(int backgroundRes) {
        tabs.setBackgroundResource(backgroundRes);
        return this;
    }

    public BottomTabBar h(boolean showDivider) {
        divider.setVisibility(showDivider ? VISIBLE : GONE);
        return this;
    }

    public BottomTabBar l(b_2 listener) {
        this.listener = listener;
        return this;
    }

    private void select(int position) {
        if (position == current) {
            return;
        }
        Tab tab = tabList.get(position);
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Tab other : tabList) {
                if (other.fragment != null && other != tab) {
                    transaction.hide(other.fragment);
                }
            }
            if (tab.fragment == null) {
                try {
                    tab.fragment = tab.fragmentClass.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + tab.fragmentClass, e);
                }
                transaction.add(content.getId(), tab.fragment, tab.name);
            } else {
                transaction.show(tab.fragment);
            }
            transaction.commitAllowingStateLoss();
        }
        current = position;
        for (Tab t : tabList) {
            paint(t, t == tab);
        }
        if (listener != null) {
            listener.a(position, tab.name);
        }
    }

    private void paint(Tab tab, boolean selected) {
        tab.image.setImageResource(selected ? tab.selectedRes : tab.unselectedRes);
        tab.text.setTextColor(selected ? selectedColor : unselectedColor);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
