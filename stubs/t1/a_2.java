// Stand-in for Android-PickerView's BasePickerView (shrunk name t1.a_2; the shrunk classes of the library are not
// served), not the real library. A dialog; u() shows it.
package t1;

import android.app.Dialog;
import android.content.Context;

public class a_2 {
    protected final Context context;
    protected Dialog dialog;

    public a_2(Context context) {
        this.context = context;
    }

    public void u() {
        if (dialog != null) dialog.show();
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
}
