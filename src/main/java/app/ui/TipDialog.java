/*
 * Builds two kinds of dialogs: a two-button message and a full-screen guide overlay. showGuide
 * makes one of five step layouts visible according to part and picks a Chinese or English tip
 * image from the language code. It also positions that step's content relative to the passed view
 * v, so the tip lines up with it on screen. Neither dialog responds to back or outside taps, so
 * the supplied listeners must call dismiss.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DateUtils;

public class TipDialog {
	
	private Dialog dialog;

	private TipDialog instance = null;

	/**
	 * Closes whichever dialog the most recent show call created.
	 */
	public void dismiss() {
		dialog.dismiss();
	}
	
	public void showMessage(Context context, String title, String message, String cancelText, String okText, 
			final View.OnClickListener cancelListenner, final View.OnClickListener okListenner) 
	{
		dialog = new Dialog(context, R.style.com_dialog);
		dialog.setContentView(R.layout.dialog_tips);
		
		TextView titleText = (TextView) dialog.findViewById(R.id.titleText);
		TextView messageText = (TextView) dialog.findViewById(R.id.messageText);
		TextView leftText = (TextView) dialog.findViewById(R.id.leftText);
		TextView rightText = (TextView) dialog.findViewById(R.id.rightText);

		titleText.setText(title);
		messageText.setText(message);
		leftText.setText(cancelText);
		rightText.setText(okText);
		leftText.setOnClickListener(cancelListenner);
		rightText.setOnClickListener(okListenner);
 
		dialog.setCancelable(false);
		// An exception from show is ignored, so the call then returns with no dialog visible.
		try {
			dialog.show();
		} catch (Exception e) {
		}
	}
	
	public void showGuide(Context context, View v, int part, View.OnClickListener okListenner) {
		dialog = new Dialog(context, R.style.com_dialog);
		dialog.setContentView(R.layout.dialog_guide);
		
		RelativeLayout step1Layout = dialog.findViewById(R.id.step1Layout);
		RelativeLayout step2Layout = dialog.findViewById(R.id.step2Layout);
		RelativeLayout step3Layout = dialog.findViewById(R.id.step3Layout);
		RelativeLayout step4Layout = dialog.findViewById(R.id.step4Layout);
		RelativeLayout step5Layout = dialog.findViewById(R.id.step5Layout);
		LinearLayout step3ContentLayout = dialog.findViewById(R.id.step3ContentLayout);
		RelativeLayout step5ContentLayout = dialog.findViewById(R.id.step5ContentLayout);
		
		ImageView step1TipImg = dialog.findViewById(R.id.step1TipImg);
		ImageView step1Button = dialog.findViewById(R.id.step1Button);
		ImageView step2TipImg = dialog.findViewById(R.id.step2TipImg);
		ImageView step2Button = dialog.findViewById(R.id.step2Button);
		ImageView step3TipImg = dialog.findViewById(R.id.step3TipImg);
		ImageView step3Button = dialog.findViewById(R.id.step3Button);
		ImageView step4TipImg = dialog.findViewById(R.id.step4TipImg);
		ImageView step4Button = dialog.findViewById(R.id.step4Button);
		ImageView step5TipImg = dialog.findViewById(R.id.step5TipImg);
		ImageView step5Button = dialog.findViewById(R.id.step5Button);
		
		// part values 0 to 4 select steps 1 to 5; any other value sets no step visible and leaves
		// every step layout at its layout default.
		switch(part) {
		case 0:
			step1Layout.setVisibility(View.VISIBLE);
			
			// Language code "ch" selects the _ch image, and every other code gets the _en one.
			if(DateUtils.getLanguageCode(context).equals("ch")){
				step1TipImg.setImageDrawable(context.getResources().getDrawable(R.drawable.guide_tip_ch));
			}else{
				step1TipImg.setImageDrawable(context.getResources().getDrawable(R.drawable.guide_tip_en));
			}
			step1Button.setOnClickListener(okListenner);
			break;
		case 1:
			step2Layout.setVisibility(View.VISIBLE);
			
			if(DateUtils.getLanguageCode(context).equals("ch")){
				step2TipImg.setImageDrawable(context.getResources().getDrawable(R.drawable.guide_add_tip_ch));
			}else{
				step2TipImg.setImageDrawable(context.getResources().getDrawable(R.drawable.guide_add_tip_en));
			}
			step2Button.setOnClickListener(okListenner);
			break;
		case 2:
			step3Layout.setVisibility(View.VISIBLE);
			
			if(DateUtils.getLanguageCode(context).equals("ch")){
				step3TipImg.setImageDrawable(context.getResources().getDrawable(R.drawable.guide_step3_tip_ch));
			}else{
				step3TipImg.setImageDrawable(context.getResources().getDrawable(R.drawable.guide_step3_tip_en));
			}
			step3Button.setOnClickListener(okListenner);
			
			// Pushes the content just below v: the top padding is v's bottom plus 10dp, so at
			// density 3 with a bottom of 300 px that is 300 + 30 = 330 px. A null v leaves the
			// layout's own padding.
			if(v!=null){
				int oldVersionPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  10, context.getResources().getDisplayMetrics());
				step3ContentLayout.setPadding(0, v.getBottom()+oldVersionPadding, 0, 0);
			}
			break;
		case 3:
			step4Layout.setVisibility(View.VISIBLE);
			
			step4Button.setOnClickListener(okListenner);
			
			if(v!=null){
				// Aligns the button with v's vertical centre, less 35dp: top 200, height 100 and
				// density 2 give 200 + 50 - 70 = 180 px.
				int paddingTop = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, context.getResources().getDisplayMetrics());				
				step4Button.setPadding(0, v.getTop()+v.getHeight()/2-paddingTop, 0, 0);
			}
			
			break;
		case 4:
			step5Layout.setVisibility(View.VISIBLE);
			
			if(DateUtils.getLanguageCode(context).equals("ch")){
				step5TipImg.setImageDrawable(context.getResources().getDrawable(R.drawable.guide_use_tip_ch));
			}else{
				step5TipImg.setImageDrawable(context.getResources().getDrawable(R.drawable.guide_use_tip_en));
			}
			step5Button.setOnClickListener(okListenner);
			// Anchors the content above v from the bottom: the bottom padding is the screen height
			// minus v's y in the window minus 40dp, so 2000 - 1500 - 120 = 380 px at density 3.
			if(v!=null){			
				int oldVersionPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  40, context.getResources().getDisplayMetrics());							
				DisplayMetrics outMetrics = new DisplayMetrics();
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(outMetrics);	
				
				int[] location = new int[2];
				v.getLocationInWindow(location);
				Log.i("aaaa", "view.getBottom():"+v.getBottom()+"--"+v.getTop()+"--"+v.getY()+"-"+location[0]+"-"+location[1]+"-"+outMetrics.heightPixels);
				step5ContentLayout.setPadding(0, 0, 0, outMetrics.heightPixels - location[1]-oldVersionPadding);
			}	
			
			break;
		}
	
		dialog.setCancelable(false);
		dialog.show();
		
		// Applied after show; the paddings computed above measure against the full screen, so the
		// window must span it in both directions.
		Window dialogWindow = dialog.getWindow(); 
	    dialogWindow.getDecorView().setPadding(0, 0, 0, 0); // fill the whole window
	    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
	    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
	    dialogWindow.setAttributes(lp);
	}
}
