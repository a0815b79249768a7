/*
 * Looks up a descendant of a view by resource id through findViewById.
 */
package app.util;

import android.view.View;

import androidx.annotation.IdRes;

public abstract class ViewUtils {

    public static View findView(View view, @IdRes int id) {
        return view.findViewById(id);

    }
}
