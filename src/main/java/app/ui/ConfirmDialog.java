/*
 * Shows a single-button, non-cancelable message dialog through one shared instance that is created
 * lazily; each show call builds a new Dialog, and dismiss closes only the latest one.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class ConfirmDialog {
	
	private Dialog dialog;
	
	private static ConfirmDialog instance = null;
	
	public static ConfirmDialog getInstance() {
		if (instance == null) {
			instance = new ConfirmDialog();
		}
		
		return instance;
	}
	
	public void dismiss() {
		dialog.dismiss();
	}
	
	public void show(Context context, String title, String message, String okText, View.OnClickListener okListenner) 
	{
		dialog = new Dialog(context, R.style.com_dialog);
		dialog.setContentView(R.layout.dialog_confirm);
		
		TextView titleText = (TextView) dialog.findViewById(R.id.titleText);
		TextView messageText = (TextView) dialog.findViewById(R.id.messageText);
		TextView buttonText = (TextView) dialog.findViewById(R.id.buttonText);

		titleText.setText(title);
		messageText.setText(message);
		buttonText.setText(okText);
			
		// Back and outside taps do nothing, so the button listener must call dismiss to close the
		// dialog.
		dialog.setCancelable(false);		
		buttonText.setOnClickListener(okListenner);
		if(context != null)
			dialog.show();
	}
}
