/*
 * Shows a centred progress dialog with an optional message and a seconds counter that drops by one
 * each second and closes the dialog when it reaches zero. onCreate fills the views and posts the
 * first tick to a main-looper Handler. Each tick reads the number back from the counter's text,
 * decrements it and posts the next tick one second later. The counter text is the only countdown
 * state, so the handler depends on onCreate having set it to a number. dismiss and
 * setOnDismissListener both remove pending ticks, which stops the countdown.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.progressindicator.CircularProgressIndicator;

public class CountdownProgressDialog extends ProgressDialog {
    
    // UI Components
    private TextView messageText;
    private TextView countdownText;
    private ImageView iconView;
    private CircularProgressIndicator progressIndicator;
    
    // Configuration
    private boolean cancelable;
    private String message;
    /**
     * Stays at 13 when the one-argument constructor is used, since that constructor leaves it
     * untouched; message then stays null and cancelable false.
     */
    private int countdownSeconds = 13;
    private Context context;
    
    // Countdown state management
    private volatile boolean finished = false;
    /**
     * Guards the reads of finished before the view update and before rescheduling, so no tick is
     * posted once finished is set.
     */
    private final Object lock = new Object();
    
    // Handler for countdown updates
    private final Handler countdownHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            synchronized (lock) {
                if (finished) {
                    return;
                }
            }
            
            if (countdownText != null) {
                // Parses the displayed text, so the counter must only ever hold a plain integer;
                // onCreate sets it before the first tick arrives.
                int currentSeconds = Integer.parseInt(countdownText.getText().toString());
                if (currentSeconds > 0) {
                    currentSeconds--;
                    countdownText.setText(String.valueOf(currentSeconds));
                    synchronized (lock) {
                        if (!finished) {
                            // Reschedules only while not finished; without this post the count
                            // would stop after one step.
                            sendMessageDelayed(countdownHandler.obtainMessage(0), 1000);
                        }
                    }
                } else {
                    try {
                        if (CountdownProgressDialog.this.isShowing()) {
                            CountdownProgressDialog.this.dismiss();
                            // Clears any remaining tick after the dialog closes; dismiss does this
                            // as well.
                            removeMessages(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            super.handleMessage(msg);
        }
    };

    public CountdownProgressDialog(Context context) {
        super(context, R.style.customDialog);
        this.context = context;
    }
    
    public CountdownProgressDialog(Context context, String message, boolean cancelable) {
        super(context, R.style.customDialog);
        this.context = context;
        this.message = message;
        this.cancelable = cancelable;
        // Fixes the countdown at 13 seconds for this constructor.
        this.countdownSeconds = 13; // Default to 13 seconds
    }
    
    public CountdownProgressDialog(Context context, String message, boolean cancelable, int countdownSeconds) {
        super(context, R.style.customDialog);
        this.context = context;
        this.message = message;
        this.cancelable = cancelable;
        // A value of zero or less shows no counter and the dialog never closes by itself.
        this.countdownSeconds = countdownSeconds;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_progress_dialog);
        this.getWindow().setGravity(Gravity.CENTER);
        // Applies the cancelable flag from the constructor; touches outside the dialog never
        // cancel it.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);
        messageText = (TextView) findViewById(R.id.messageText);
        countdownText = (TextView) findViewById(R.id.countdownText);
        iconView = (ImageView) findViewById(R.id.iconView);
        progressIndicator = (CircularProgressIndicator) findViewById(R.id.progressIndicator);
        
        // A non-positive countdown hides the counter and starts no countdown
        if (countdownSeconds > 0) {
            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(String.valueOf(countdownSeconds));
            countdownHandler.sendMessage(countdownHandler.obtainMessage(0));
        } else {
            countdownText.setVisibility(View.GONE);
            countdownText.setText("0");
        }
        
        if (message != null && !"".equals(message)) {
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(message);
        } else {
            // INVISIBLE rather than GONE keeps the message's space in the layout when there is no
            // text.
            messageText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void dismiss() {
        // Skips everything when the dialog is not showing, so a second call has no effect.
        if (isShowing()) {
            try {
                super.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stop the countdown
            countdownHandler.removeMessages(0);
        }
    }
    
    /**
     * Removes pending countdown messages whenever a dismiss listener is set.
     * @param listener The listener to be called when the dialog is dismissed.
     */
    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        // Setting a listener after show removes the pending tick, so the countdown freezes and the
        // dialog no longer closes by itself.
        super.setOnDismissListener(listener);
        countdownHandler.removeMessages(0);
    }
}
