// Stand-in for Android-PickerView's OptionsPickerBuilder (shrunk name p1.a_2), not the real library.
// Setters as the caller uses them: m = title, c = cancel text, j = submit text, d = content text size,
// l = title colour, k = text colour, i = divider colour, b = background colour, f = cyclic wheels,
// e = line spacing (not applied), g / h = the options selected at start, a() = build.
package p1;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class a_2 {
    public final Context context;
    public final OnOptionsSelectListener listener;
    public String titleText = "";
    public String cancelText = "Cancel";
    public String submitText = "OK";
    public int contentTextSize = 18;
    public int titleColor = Color.BLACK;
    public int textColor = Color.BLACK;
    public int dividerColor = Color.LTGRAY;
    public int bgColor = Color.WHITE;
    public boolean cyclic;
    public final int[] select = new int[3];

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public a_2(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public a_2 m(String text) {
        titleText = text;
        return this;
    }

    public a_2 c(String text) {
        cancelText = text;
        return this;
    }

    public a_2 j(String text) {
        submitText = text;
        return this;
    }

    public a_2 d(int size) {
        contentTextSize = size;
        return this;
    }

    public a_2 l(int color) {
        titleColor = color;
        return this;
    }

    public a_2 k(int color) {
        textColor = color;
        return this;
    }

    public a_2 i(int color) {
        dividerColor = color;
        return this;
    }

    public a_2 b(int color) {
        bgColor = color;
        return this;
    }

    public a_2 f(boolean cyclic) {
        this.cyclic = cyclic;
        return this;
    }

    /** Line spacing: the stand-in's wheels (NumberPicker) keep their own row spacing. */
    public a_2 e(float spacing) {
        return this;
    }

    public a_2 g(int option1) {
        select[0] = option1;
        return this;
    }

    public a_2 h(int option1, int option2) {
        select[0] = option1;
        select[1] = option2;
        return this;
    }

    public t1.b_2 a() {
        return new t1.b_2(this);
    }
}
