package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Shows a message to the user as a toast, on the main thread; close() takes it away. */
public class Player {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private Toast toast;

    /** duration: Toast.LENGTH_SHORT or LENGTH_LONG; null means short. */
    public void open(Context context, Integer duration, String text) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        MAIN.post(() -> {
            toast = Toast.makeText(app, text, duration == null ? Toast.LENGTH_SHORT : duration);
            toast.show();
        });
    }

    public void close() {
        MAIN.post(() -> {
            if (toast != null) {
                toast.cancel();
            }
        });
    }
}
