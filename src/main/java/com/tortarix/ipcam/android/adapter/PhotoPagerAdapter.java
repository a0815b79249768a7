/*
 * Pages through AlbumBean image paths in a ViewPager. It inflates one page view per instantiated
 * position and loads its image with the supplied Glide RequestManager. destroyItem removes the
 * view and clears the Glide request on its image.
 */
package com.tortarix.ipcam.android.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.AlbumBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter {
    private List albums = new ArrayList();
    private RequestManager requestManager;

    public void destroyItem(ViewGroup viewGroup, int i, Object object) {
        View view = (View) object;
        viewGroup.removeView(view);
        Glide.with(viewGroup).clear((ImageView) view.findViewById(R.id.photo_view));
    }

    public int getCount() {
        return this.albums.size();
    }

    /**
     * This works because instantiateItem returns the page view itself as the key object.
     */
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    public int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE, so after notifyDataSetChanged every page is destroyed
        // and rebuilt rather than kept.
        return -2;
    }

    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_local_photo_pager_item, container, false);
        ImageView photoView = (ImageView) view.findViewById(R.id.photo_view);
        String imageFilePath = ((AlbumBean) this.albums.get(position)).getPath();
        Uri imageUri = null;
        // Paths starting with "http" are parsed as remote URIs; any other path is treated as a
        // local file.
        if (imageFilePath.startsWith("http")) {
            imageUri = Uri.parse(imageFilePath);
        } else {
            imageUri = Uri.fromFile(new File(imageFilePath));
        }
        // A 10% thumbnail shows first, then the full image is decoded at no more than 800 by 800
        // with no transformation or animation. The default cover fills both the wait and any
        // failure.
        requestManager.load(imageUri)
                .thumbnail(0.1f)
                .dontAnimate()
                .dontTransform()
                .override(800, 800)
                .placeholder(R.drawable.ic_default_cover)
                .error(R.drawable.ic_default_cover)
                .into(photoView);


        container.addView(view);
        return view;
    }

    public PhotoPagerAdapter(RequestManager requestManager, List albums) {

        this.albums = albums;
        this.requestManager = requestManager;

    }

}
