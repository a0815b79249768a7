/*
 * Abstract single-choice dialog over a list of SelectDetailBean items shown by
 * SelectDetailAdapter. The placement setters must run before show, which copies gravity and width
 * into the window. setTitle must run after show, because titleText is only found there. Tapping a
 * row marks that bean checked in the caller's list, and OK passes the chosen bean and its index to
 * onItemSelected before closing.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import com.tortarix.ipcam.android.bean.SelectDetailBean;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.List;

@SuppressWarnings("rawtypes")
public abstract class SelectDialog {
	private Dialog dialog;
	/**
	 * -1 means no choice. setSelection can preset it so that OK confirms that index without a tap,
	 * though the bean's check flag stays unchanged. The value is kept across shows.
	 */
	private int selectedPosition = -1;
	private ListView listView;
	private TextView titleText;
	private RelativeLayout bottomLayout;
	private SwitchButton switchButton;
	private View rootView;
	private SelectDetailAdapter adapter;
	private int margin = 0;
	private int gravity = Gravity.CENTER;
	private int width = WindowManager.LayoutParams.WRAP_CONTENT;
	
	public void setSelection(int selectedPosition, int margin) {
		this.selectedPosition = selectedPosition;
	}
	
	public void setGravityAndMargin(int gravity, int margin) {
		this.gravity = gravity;
		this.margin = margin;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	/**
	 * Throws if called before show, since titleText is assigned there; when called after show it
	 * replaces the title chosen by type.
	 */
	public void setTitle(String title) {
		titleText.setText(title);
	}
	
	public void show(final Context context, final List list, int type) {
		dialog = new Dialog(context, R.style.com_dialog);
		dialog.setContentView(R.layout.dialog_list);
		rootView = dialog.findViewById(R.id.rootView);
		Window window = dialog.getWindow();
		if (window != null) {
			WindowManager.LayoutParams params = window.getAttributes();
			params.gravity = gravity;
			params.width = width;

			// Bottom placement wraps the height, clears margins and offsets, uses the top-rounded
			// background, and draws edge to edge over a transparent window.
			if (gravity == Gravity.BOTTOM) {
				params.height = WindowManager.LayoutParams.WRAP_CONTENT;
				params.verticalMargin = 0.0f;
				params.horizontalMargin = 0f;
				params.y = 0;
				rootView.setBackgroundResource(R.drawable.alert_dialog_shap_up_only);
				WindowCompat.setDecorFitsSystemWindows(window, false);
				window.setBackgroundDrawableResource(android.R.color.transparent);
				// show without animation first, then restore the animation once laid out
				params.windowAnimations = 0;
				window.setAttributes(params);
				// Runs after the current layout pass and puts DialogAnimationTop back, so the
				// dialog appears without an enter animation while later window transitions use it.
				window.getDecorView().post(new Runnable() {
					@Override
					public void run() {
						WindowManager.LayoutParams p = window.getAttributes();
						p.windowAnimations = R.style.DialogAnimationTop;
						window.setAttributes(p);
						window.getDecorView().requestLayout();
					}
				});
			}
		}

		listView = (ListView) dialog.findViewById(R.id.listView);
		titleText = (TextView)dialog.findViewById(R.id.titleText);
		bottomLayout = (RelativeLayout)dialog.findViewById(R.id.bottomLayout);
		switchButton = (SwitchButton)dialog.findViewById(R.id.switchButton);
		
		// Types 2 to 10 choose a title resource; any other type keeps the layout's own title.
		if (type == 2) {
			titleText.setText(R.string.discover_url_title);			
		} else if (type == 3) {
			titleText.setText(R.string.wifi_setting_name);
		} else if (type == 4) {
			titleText.setText(R.string.wifi_setting_frequency);
		}else if (type == 5) {
			titleText.setText(R.string.wifi_setting_power);
		}else if (type == 6) {
			titleText.setText(R.string.startup_mode_set);
		}else if (type == 7) {
			titleText.setText(R.string.device_detail_set_frequency);
		} else if (type == 8) {
			titleText.setText(R.string.device_detail_mirror_title);
		} else if (type == 9) {
			titleText.setText(R.string.device_wifi_name_text);
		} else if (type == 10) {
			titleText.setText(R.string.man_connect_view);
		}
		
		adapter = new SelectDetailAdapter(context, list, type);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				selectedPosition = position;
				// Exactly one bean ends up checked; the list must hold SelectDetailBean items, or
				// the cast throws.
				for(int i=0;i<list.size();i++){
					if(i==position)
						((SelectDetailBean)list.get(i)).setIsCheck(true);
					else 
						((SelectDetailBean)list.get(i)).setIsCheck(false);
				}
				adapter.notifyDataSetChanged();
			}
		});
		
		TextView cancelBtn = (TextView)dialog.findViewById(R.id.leftText);
		TextView okBtn = (TextView)dialog.findViewById(R.id.rightText);
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing chosen, OK just closes the dialog without calling onItemSelected.
				if (selectedPosition == -1) {
					dialog.dismiss();
				} else {
					onItemSelected((SelectDetailBean)list.get(selectedPosition), selectedPosition);
					dialog.dismiss();
				}
			}
		});
		
        dialog.show();
	}
	
	public abstract void onItemSelected(SelectDetailBean device, int position);
}
