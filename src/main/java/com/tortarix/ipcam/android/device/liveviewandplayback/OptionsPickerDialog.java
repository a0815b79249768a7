/*
 * Builds option pickers over lists and forwards the chosen indices to a listener supplied by the
 * caller. A constructor stores the context, the listener and one or two starting indices.
 * showSingle or showPicker then builds a picker through p1.a_2, using the same labels, colours and
 * sizes in both cases, hands it the lists and calls u() on it. A selection in either picker runs a
 * lambda that passes the three indices and the view through a dispatch method to
 * OnOptionSelectedListener.onOptionSelected.
 */
package com.tortarix.ipcam.android.device.liveviewandplayback;

import android.content.Context;
import android.view.View;

import com.tortarix.ipcam.android.R;

import java.util.List;

import t1.b_2;

public class OptionsPickerDialog extends t1.a_2 {
    private Context context;
    private OnOptionSelectedListener listener;
    /**
     * Passed to g(...) by the single-column picker and as the first argument of h(...) by the
     * linked picker; SelectDayActivity passes minus its month offset here.
     */
    private int initialIndex;
    /**
     * Stays 0 unless the four-argument constructor is used, and only createLinkedPicker reads it.
     */
    private int secondIndex = 0;

    public OptionsPickerDialog(Context context, OnOptionSelectedListener listener, int index) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.initialIndex = index;
    }

    public OptionsPickerDialog(Context context, OnOptionSelectedListener listener, int index, int second) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.initialIndex = index;
        this.secondIndex = second;
    }

    /**
     * Titles the picker with the month string and passes the three lists to A(...); showSingle
     * supplies null for the second and third lists.
     */
    private b_2 createSinglePicker(List options1, List options2,
                                   List options3) {

        b_2 picker = new p1.a_2(context, (opt1, opt2, opt3, v) -> {
            dispatchSingleSelect(opt1, opt2, opt3, v);
        }).m(context.getString(R.string.month))
                .c(context.getString(R.string.cancel))
                .j(context.getString(R.string.sure))
                .d(20)
                .l(context.getResources().getColor(R.color.gray))
                .k(context.getResources().getColor(R.color.gray))
                .i(context.getResources().getColor(R.color.light_grey))
                .b(context.getResources().getColor(R.color.bg_qq))
                .f(false)
                .e(2.0f)
                .g(initialIndex)
                .a();


        picker.A(options1, options2, options3);
        return picker;
    }

    /**
     * Starts at initialIndex and secondIndex; showPicker passes null as the third list.
     */
    private b_2 createLinkedPicker(List leftOptions,
                                   List l,
                                   List m) {

        b_2 picker = new p1.a_2(context, (opt1, opt2, opt3, v) -> {
            dispatchLinkedSelect(opt1, opt2, opt3, v);
        }).m(context.getString(R.string.ptz_time))
                .c(context.getString(R.string.cancel))
                .j(context.getString(R.string.sure))
                .d(20)
                .l(context.getResources().getColor(R.color.gray))
                .k(context.getResources().getColor(R.color.gray))
                .i(context.getResources().getColor(R.color.light_grey))
                .b(context.getResources().getColor(R.color.bg_qq))
                .f(false)
                .e(2.0f)
                .h(initialIndex, secondIndex)
                .a();


        // The lists go to z(...) here, where the single-column picker uses A(...).
        picker.z(leftOptions, l, m);
        return picker;
    }

    public interface OnOptionSelectedListener {
        void onOptionSelected(int opt1, int opt2, int opt3, View v);
    }

    /**
     * Passes the indices through unchanged, and listener is called without a null check, so the
     * constructors need a non-null one.
     */
    private void dispatchSingleSelect(int opt1, int opt2, int opt3, View v) {
        listener.onOptionSelected(opt1, opt2, opt3, v);
    }

    private void dispatchLinkedSelect(int leftIndex, int l, int m, View v) {
        listener.onOptionSelected(leftIndex, l, m, v);
    }

    /**
     * 单列选择
     * @param options 选项列表
     */
    public void showSingle(List options) {
        b_2 picker = createSinglePicker(options, null, null);
        picker.u();
    }

    /**
     * 二级联动选择
     * @param leftOptions 左侧选项
     * @param rightOptions 右侧选项
     */
    public void showPicker(List leftOptions, List rightOptions) {
        b_2 picker = createLinkedPicker(leftOptions, rightOptions, null);
        picker.u();
    }
}
