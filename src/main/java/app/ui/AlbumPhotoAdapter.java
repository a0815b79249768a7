/*
 * Renders grouped album photos. Each row is built fresh from its group's first Map entry: a date
 * label over lines of square cells whose images Glide loads. Selection state lives on each
 * AlbumBean through getIsCheckOrVisi, so a toggle survives the row being rebuilt. setSelectMode
 * redraws the list; setData does not, so the caller has to call notifyDataSetChanged after it.
 */
package app.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tortarix.ipcam.android.bean.AlbumBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Album photos grouped by day: each row is one Map of date text to its AlbumBean list, shown as
 * the date over a grid of thumbnails, three a line. In select mode (any mode but -1) tapping a
 * photo checks (1) or unchecks (2) it; a check box shows on every photo whose state is not -1.
 */
public class AlbumPhotoAdapter extends BaseAdapter {
    private static final int COLUMNS = 3;
    private final Context context;
    /**
     * This is a raw list. Each element must be a non-empty Map, and only its first entry is shown.
     */
    private ArrayList groups;
    private int selectMode = -1;

    public AlbumPhotoAdapter(Context context, ArrayList groups) {
        this.context = context;
        this.groups = groups;
    }

    public void setData(ArrayList groups) {
        this.groups = groups;
    }

    public void setSelectMode(int mode) {
        this.selectMode = mode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused; every call builds a new row with its own child views.
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        Map.Entry<String, List<AlbumBean>> group = ((Map<String, List<AlbumBean>>) groups.get(position)).entrySet().iterator().next();
        TextView date = new TextView(context);
        date.setText(group.getKey());
        date.setPadding(24, 16, 24, 8);
        row.addView(date);
        // Each cell is a third of the list's width, or of the screen's width before the parent has
        // been laid out. For example, 1080 px gives 360 px squares.
        int size = parent.getWidth() > 0 ? parent.getWidth() / COLUMNS : context.getResources().getDisplayMetrics().widthPixels / COLUMNS;
        LinearLayout line = null;
        List<AlbumBean> photos = group.getValue();
        for (int i = 0; i < photos.size(); i++) {
            // A new line starts at indices 0, 3, 6 and so on, so seven photos give lines of 3, 3
            // and 1.
            if (i % COLUMNS == 0) {
                line = new LinearLayout(context);
                row.addView(line);
            }
            line.addView(photoView(photos.get(i), size), new LinearLayout.LayoutParams(size, size));
        }
        return row;
    }

    private View photoView(final AlbumBean photo, int size) {
        FrameLayout cell = new FrameLayout(context);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setPadding(2, 2, 2, 2);
        // override makes Glide decode at cell size instead of the photo's full resolution.
        Glide.with(context).load(new File(photo.getPath())).override(size, size).into(image);
        cell.addView(image, new FrameLayout.LayoutParams(size, size));
        final CheckBox check = new CheckBox(context);
        // The box is not clickable, so taps reach the cell's listener, which is the only place the
        // state changes.
        check.setClickable(false);
        check.setChecked(photo.getIsCheckOrVisi() == 1);
        check.setVisibility(photo.getIsCheckOrVisi() == -1 ? View.GONE : View.VISIBLE);
        cell.addView(check, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        cell.setOnClickListener(v -> {
            if (selectMode != -1) {
                // The toggle turns 1 into 2 and any other value (2, 0 or -1) into 1, so a hidden
                // box shows checked after the first tap.
                photo.setIsCheckOrVisi(photo.getIsCheckOrVisi() == 1 ? 2 : 1);
                check.setChecked(photo.getIsCheckOrVisi() == 1);
                // The box is shown at once because the state is now 1 or 2, matching what getView
                // would draw next time.
                check.setVisibility(View.VISIBLE);
            }
        });
        return cell;
    }
}
