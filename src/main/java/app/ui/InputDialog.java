/*
 * Single-field input dialog built from one layout in two forms. showConfirm hides the eye icon.
 * showThreeButtons keeps the icon, starts with the text visible and wires the icon to a third
 * listener. togglePassword flips the field between masked and plain text and swaps the icon to
 * match; it relies on inputEdit and eyeIcon having been set by a prior show call.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortarix.ipcam.android.cmd.IoCtrl;

public class InputDialog {

	private Dialog dialog;
	private EditText inputEdit = null;
	/**
	 * Tracks the current masking; showThreeButtons sets it to false because that form starts with
	 * the text shown.
	 */
	private boolean passwordHidden = true;
	private ImageView eyeIcon = null;
	
	public void dismiss() {
		dialog.dismiss();
	}
	
	public String getInputText() {
		return inputEdit != null ? inputEdit.getText().toString() : "";
	}
	
	public void togglePassword(Context context) {
		// Empty input never toggles; instead the error string is passed to IoCtrl.connect.
		if (inputEdit.getText().length() > 0) {
			if (!passwordHidden) {
				passwordHidden = true;
				// Masked text shows the open-eye icon, and plain text shows the closed-eye one.
				eyeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.open_eye_icon));
				inputEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
			} else {
				passwordHidden = false;
				inputEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				eyeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.colse_eye_icon));
			}
		} else {
			IoCtrl.connect(context, context.getString(R.string.user_manager_defalt_password_error));
		}
	}
	
	public void showConfirm(Context context, String title, String cancelText, String okText, View.OnClickListener cancelListenner, View.OnClickListener okListenner) 
	{
		dialog = new Dialog(context, R.style.com_dialog);
		dialog.setContentView(R.layout.dialog_input);
		
		TextView titleText = (TextView) dialog.findViewById(R.id.titleText);
		TextView leftText = (TextView) dialog.findViewById(R.id.leftText);
		TextView rightText = (TextView) dialog.findViewById(R.id.rightText);
		this.inputEdit = (EditText)dialog.findViewById(R.id.password_edit);
		eyeIcon = (ImageView)dialog.findViewById(R.id.imgIcon);
		eyeIcon.setVisibility(View.GONE);
		
		titleText.setText(title);
		leftText.setText(cancelText);
		rightText.setText(okText);
		leftText.setOnClickListener(cancelListenner);
		rightText.setOnClickListener(okListenner);
		
		// Outside taps do not close the dialog, but setCancelable is not called, so the back key
		// still can.
		dialog.setCanceledOnTouchOutside(false);	
		dialog.show();
	}
	
	public void showThreeButtons(Context context, String title, String cancelText, String okText, View.OnClickListener cancelListenner, View.OnClickListener okListenner , View.OnClickListener resetListenner) 
	{
		dialog = new Dialog(context, R.style.com_dialog);
		dialog.setContentView(R.layout.dialog_input);
		
		TextView titleText = (TextView) dialog.findViewById(R.id.titleText);
		TextView leftText = (TextView) dialog.findViewById(R.id.leftText);
		TextView rightText = (TextView) dialog.findViewById(R.id.rightText);
		this.inputEdit = (EditText)dialog.findViewById(R.id.password_edit);
		eyeIcon = (ImageView)dialog.findViewById(R.id.imgIcon);
		// HideReturnsTransformationMethod shows the characters as typed, matching passwordHidden
		// being false.
		inputEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		passwordHidden = false;

		titleText.setText(title);
		leftText.setText(cancelText);
		rightText.setText(okText);
		leftText.setOnClickListener(cancelListenner);
		rightText.setOnClickListener(okListenner);
		eyeIcon.setOnClickListener(resetListenner);
		
		dialog.setCanceledOnTouchOutside(false);	
		dialog.show();
	}
}
