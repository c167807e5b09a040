/*
 * Backs a list whose rows are the ImageViews each ToolItem already owns, so getView never uses
 * convertView and returns the item's own view. One ImageLoader fetches a picture only while that
 * view has no drawable. Each getView call binds the view's click handler again for the item at
 * that position.
 */
package com.aldatia.toollist_three.network;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.aldatia.toollist_three.model.ToolItem;

import java.util.List;

/**
 * Rows are the ImageViews prebuilt in each ToolItem (getIcon), loaded from its picture URL
 * (getName). A tap on a row reports the item's link type (getLevel), PreAppID (getTitle) and link
 * (getDescription).
 */
public class BannerListAdapter extends BaseAdapter {

    // Read and reset by BannerFragment when it rebuilds its view.
    public static boolean clickable = false;

    /**
     * The list is not copied, so the caller's changes show up after notifyDataSetChanged.
     */
    private List<ToolItem> banners = null;

    private ImageLoader imageLoader = null;

    private BannerListClickListener clickListener = null;

    public BannerListAdapter(Context context, List<ToolItem> banners) {
        this.banners = banners;
        imageLoader = new ImageLoader(context);
    }

    public void setClickListener(BannerListClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public Object getItem(int position) {
        return banners.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ToolItem item = banners.get(position);
        ImageView imageView = item.getIcon();
        // A view that already has a drawable was loaded on an earlier getView, so scrolling back
        // to a row does not fetch the image again.
        if (imageView.getDrawable() == null) {
            imageLoader.loadImage(imageView, item.getName());
        }
        // This replaces the view's previous listener. clickListener is read at tap time, so a
        // listener set after binding still receives taps.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The picture URL arrives as the listener's title argument, and the download
                    // total is always 0 for banners.
                    clickListener.onItemClick(position, item.getName(), item.getLevel(), item.getTitle(), item.getDescription(), 0);
                }
            }
        });
        return imageView;
    }

    public interface BannerListClickListener {
        void onItemClick(int position, String title, int level, String preAppID, String desc, long totalDownload);
    }
}
