// Stand-in for Android-PickerView's OptionsPickerView (shrunk name t1.b_2), not the real library.
// Up to three wheel columns with a title bar (cancel, title, submit). A(..) = setPicker (linked: the second list
// holds one list per first-column option, the third one per second-column option), z(..) = setNPicker
// (independent columns), u() = show. Submit hands the chosen indices to the builder's listener.
package t1;

import android.app.Dialog;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.List;

public class b_2 extends a_2 {
    private final p1.a_2 options;
    private final NumberPicker[] wheels = new NumberPicker[3];
    private List<?>[] lists = new List<?>[3];
    private boolean linked;

    public b_2(p1.a_2 options) {
        super(options.context);
        this.options = options;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(options.bgColor);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        Button cancel = new Button(context);
        cancel.setText(options.cancelText);
        cancel.setOnClickListener(v -> dismiss());
        TextView title = new TextView(context);
        title.setText(options.titleText);
        title.setTextColor(options.titleColor);
        title.setGravity(Gravity.CENTER);
        Button submit = new Button(context);
        submit.setText(options.submitText);
        submit.setOnClickListener(this::submit);
        bar.addView(cancel);
        bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(submit);
        root.addView(bar);
        View line = new View(context);
        line.setBackgroundColor(options.dividerColor);
        root.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        LinearLayout row = new LinearLayout(context);
        for (int n = 0; n < 3; n++) {
            wheels[n] = new NumberPicker(context);
            // NumberPicker ignores wrapping when a column has fewer values than its visible rows,
            // so short lists never cycle here, while the library's wheels loop whenever cyclic is
            // set.
            wheels[n].setWrapSelectorWheel(options.cyclic);
            // Text colour and size reach the wheels only on Android 10 and later here; the library
            // draws its own wheels and applies both on every level.
            if (Build.VERSION.SDK_INT >= 29) {
                wheels[n].setTextColor(options.textColor);
                wheels[n].setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, options.contentTextSize,
                        context.getResources().getDisplayMetrics()));
            }
            wheels[n].setVisibility(View.GONE);
            final int column = n;
            wheels[n].setOnValueChangedListener((picker, oldValue, newValue) -> onWheelChanged(column));
            row.addView(wheels[n], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(row);
        dialog = new Dialog(context);
        dialog.setContentView(root);
    }

    public void A(List<?> options1, List<?> options2, List<?> options3) {
        linked = true;
        lists = new List<?>[]{options1, options2, options3};
        fill(0, options1, options.select[0]);
        onWheelChanged(0);
    }

    public void z(List<?> options1, List<?> options2, List<?> options3) {
        linked = false;
        lists = new List<?>[]{options1, options2, options3};
        for (int n = 0; n < 3; n++) fill(n, lists[n], options.select[n]);
    }

    public int[] getSelected() {
        int[] chosen = new int[3];
        for (int n = 0; n < 3; n++) chosen[n] = wheels[n].getVisibility() == View.VISIBLE ? wheels[n].getValue() : 0;
        return chosen;
    }

    private void onWheelChanged(int column) {
        if (!linked) return;
        for (int n = column + 1; n < 3; n++) {
            Object sub = lists[n];
            for (int up = 0; up < n && sub instanceof List; up++) {
                List<?> l = (List<?>) sub;
                int index = wheels[up].getValue();
                sub = index < l.size() ? l.get(index) : null;
            }
            fill(n, sub instanceof List ? (List<?>) sub : null, 0);
        }
    }

    private void fill(int column, List<?> items, int selected) {
        NumberPicker wheel = wheels[column];
        if (items == null || items.isEmpty()) {
            wheel.setVisibility(View.GONE);
            return;
        }
        String[] labels = new String[items.size()];
        for (int n = 0; n < labels.length; n++) labels[n] = String.valueOf(items.get(n));
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(labels.length - 1);
        wheel.setDisplayedValues(labels);
        wheel.setValue(Math.max(0, Math.min(labels.length - 1, selected)));
        wheel.setVisibility(View.VISIBLE);
    }

    private void submit(View v) {
        int[] chosen = getSelected();
        dismiss();
        options.listener.onOptionsSelect(chosen[0], chosen[1], chosen[2], v);
    }
}
