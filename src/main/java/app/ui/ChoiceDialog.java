/*
 * Abstract list-picker dialog. show builds a fresh dialog each time and lists the items through
 * DeviceAdapter. A tap records the row index and highlights that row, and the OK button hands the
 * index to the subclass through onConfirm. The dialog sits at the top of the window.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public abstract class ChoiceDialog {
	private Dialog dialog;
	private Context context;
	/**
	 * Stays -1 until a row is tapped and keeps its value across later calls to show.
	 */
	private int selectedIndex = -1;
	
	/**
	 * Only valid after show has created the dialog.
	 */
	public void dismiss() {
		dialog.dismiss();
	}
	
	@SuppressWarnings("rawtypes")
	public void show(Context context, List list) {
		this.context = context;
		dialog = new Dialog(context, R.style.com_dialog);
		dialog.setContentView(R.layout.dialog_list);
				
		ListView listView = (ListView) dialog.findViewById(R.id.listView);
		TextView titleText = (TextView) dialog.findViewById(R.id.titleText);
		titleText.setText("选择摄像头");
		
		final DeviceAdapter adapter = new DeviceAdapter(context, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				selectedIndex = position;
				adapter.setSelectedPosition(position);
				adapter.notifyDataSetChanged();
			}
		});
		
		TextView cancelBtn = (TextView)dialog.findViewById(R.id.leftText);
		TextView okBtn = (TextView)dialog.findViewById(R.id.rightText);
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Clears the highlight so the adapter starts unselected if it is used again.
				adapter.setSelectedPosition(-1);
			}
		});
		
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does not dismiss the dialog; onConfirm receives -1 if no row was tapped, and it
				// can call dismiss itself.
				onConfirm(selectedIndex);
				adapter.setSelectedPosition(-1);
			}
		});
		Window w = dialog.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		w.setGravity(Gravity.TOP);
		dialog.onWindowAttributesChanged(lp);
		dialog.show();
	}
	
	public abstract void onConfirm(int selectedIndex);
}
