/*
 * Feeds a list of AlbumBean items to a list view, one row per bean showing its name, a formatted
 * time and a thumbnail bitmap. Rows are recycled through a ViewHolder stored as the view tag.
 * Tapping a row or its play button starts VideoPalyActivity with the row position. Each bean's
 * isCheckOrVisi value drives the row's checkbox, and toggling the checkbox writes back to that
 * same bean.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortarix.ipcam.android.bean.AlbumBean;
import com.tortarix.ipcam.android.device.album.VideoPalyActivity;

import app.util.DateUtils;

import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference: setAllCheckState and the checkbox listener change these beans in place.
	 */
	private ArrayList<AlbumBean> albums;
	
	public AlbumAdapter(Context context, ArrayList<AlbumBean> albums) {
		super();
		this.context = context;
		this.albums = albums;
	}

	public void setAlbums(ArrayList<AlbumBean> albums) {
		this.albums = albums;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Writes s into every bean but does not call notifyDataSetChanged, so visible rows keep their
	 * old checkbox state until the caller refreshes the list; passing -1 hides all checkboxes at
	 * the next redraw.
	 */
	public void setAllCheckState(int s) {
		for(AlbumBean album:this.albums) {
			album.setIsCheckOrVisi(s);
		}
	}
	
	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A one-element array gives the checkbox listener below a fixed handle to the bean at this
		// position.
		final AlbumBean[] album = new AlbumBean[]{albums.get(position)};
		// A new row is inflated and its child views are looked up once; recycled rows reuse the
		// lookups cached in the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_album, null);
			holder.nameText = (TextView) convertView.findViewById(R.id.albumNameText);
			holder.timeText = (TextView) convertView.findViewById(R.id.timeText);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnailImage);
			holder.playButton = (ImageButton) convertView.findViewById(R.id.playImgBtn);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			holder.itemLayout = (RelativeLayout)convertView.findViewById(R.id.mainRelativeLayout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.nameText.setText(album[0].getName());
		
		// short values are in seconds, longer ones in milliseconds
		if (Long.toString((album[0].getTime())).length() < 11) {			
			// A 10-digit value such as 1234567890 has length 10, so it is multiplied by 1000 and
			// formatted as GMT; a 13-digit value skips the conversion and is formatted in local
			// time.
			holder.timeText.setText(DateUtils.formatGmtDateTime(album[0].getTime()*1000, false));
		} else {
			holder.timeText.setText(DateUtils.formatLocalDateTime(album[0].getTime(), false));
		}
		holder.thumbnail.setImageBitmap(album[0].getBitmap());
		// Both listeners launch the same screen, passing this row's position under the key
		// "postion" and "album" under "way".
		holder.playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, VideoPalyActivity.class);
				intent.putExtra("postion", position);
				intent.putExtra("way", "album");
				context.startActivity(intent);
			}
		});
		holder.itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, VideoPalyActivity.class);
				intent.putExtra("postion", position);
				intent.putExtra("way", "album");
				context.startActivity(intent);
			}
		});
		
		// -1 hides the checkbox, 1 shows it checked, and any other value, including the 2 written
		// on uncheck, shows it unchecked.
		if (album[0].getIsCheckOrVisi() == -1) { 
			holder.checkBox.setVisibility(View.INVISIBLE);
		} else {
			holder.checkBox.setVisibility(View.VISIBLE);
			// Detaching the old listener first matters on a recycled row, because setChecked below
			// would otherwise fire the listener bound to the previous item and overwrite that
			// bean's state.
			holder.checkBox.setOnCheckedChangeListener(null);
			if (album[0].getIsCheckOrVisi() == 1) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						album[0].setIsCheckOrVisi(1);
					} else {
						album[0].setIsCheckOrVisi(2);
					}
	
					// Redraws the list so the row reflects the bean's new value.
					notifyDataSetChanged();
					
				}
			});	
		}
		
		return convertView;
	}
	
	class ViewHolder {
		TextView nameText;
		TextView timeText;
		ImageView thumbnail;
		ImageButton playButton;
		CheckBox checkBox;
		RelativeLayout itemLayout;
	}

}
