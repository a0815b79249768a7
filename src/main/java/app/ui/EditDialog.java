/*
 * Dialog with three text fields and two buttons whose listeners the caller supplies. The getters
 * read the fields after show and return an empty string before it. show focuses the first field
 * and then asks for the soft keyboard from a timer thread.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class EditDialog {

	private Dialog dialog;
	/**
	 * Null until show runs, which is why each getter checks its field before reading the text.
	 */
	private EditText firstEdit = null;
	private EditText secondEdit = null;
	private EditText thirdEdit = null;
	
	public void dismiss() {
		dialog.dismiss();
	}
	
	public String getSecondText() {
		return secondEdit != null ? secondEdit.getText().toString() : "";
	}
	
	public String getThirdText() {
		return thirdEdit != null ? thirdEdit.getText().toString() : "";
	}
	
	public String getFirstText() {
		return firstEdit != null ? firstEdit.getText().toString() : "";
	}
	
	public void show(final Context context, android.view.View.OnClickListener leftListener, android.view.View.OnClickListener rightListener) {
		dialog = new Dialog(context, R.style.com_dialog);
		dialog.setContentView(R.layout.dialog_edit);
		
		this.firstEdit = dialog.findViewById(R.id.first_edit);
		this.secondEdit = dialog.findViewById(R.id.second_edit);
		this.thirdEdit = dialog.findViewById(R.id.third_edit);
		TextView leftText = dialog.findViewById(R.id.leftText);
		TextView rightText = dialog.findViewById(R.id.rightText);
		
		leftText.setOnClickListener(leftListener);
		rightText.setOnClickListener(rightListener);
		this.firstEdit.setFocusable(true);
		this.firstEdit.setFocusableInTouchMode(true);
		this.firstEdit.requestFocus();
		// open the soft keyboard shortly after the dialog appears
		final Timer timer = new Timer();
	    // The request is scheduled before dialog.show() runs, so the 200 ms delay gives the window
	    // time to appear; cancelling after the single run stops the timer's thread.
	    timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager =
                        (InputMethodManager) context.
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(firstEdit, 2);
                timer.cancel();
            }
        }, 200);
		
		dialog.show();
	}
}
