/*
 * Feeds a ViewPager with the ImageViews each ToolItem owns. instantiateItem attaches the item's
 * view to the container, starts its image load and binds its click. destroyItem detaches that view
 * and clears its bitmap. The page key is the view itself, so the pager matches pages to views by
 * identity.
 */
package com.aldatia.toollist_three.network;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.aldatia.toollist_three.model.ToolItem;

import java.util.List;

/**
 * Pages are the ImageViews prebuilt in each ToolItem (getIcon), loaded from its picture URL
 * (getName). A tap on a page reports the item's link type (getLevel), PreAppID (getTitle) and
 * link (getDescription). The list is shared with the fragment, not copied.
 */
public class BannerPagerAdapter extends PagerAdapter {

	private List<ToolItem> banners = null;

	private ImageLoader imageLoader = null;

	private BannerPagerClickListener clickListener = null;

	public BannerPagerAdapter(Context context, List<ToolItem> banners) {
		this.banners = banners;
		imageLoader = new ImageLoader(context);
	}

	public void setClickListener(BannerPagerClickListener listener) {
		this.clickListener = listener;
	}

	@Override
	public int getCount() {

		return banners.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object){

		// instantiateItem returns the ImageView as the page key, so a page matches only its own
		// view.
		return view == object;
	}

	@Override
    public Object instantiateItem(ViewGroup container, final int position){

	    // Each banner always reuses one ImageView, so destroyItem must detach it before it can be
	    // added again.
	    final ToolItem item = banners.get(position);
	    ImageView imageView = item.getIcon();
	    container.addView(imageView);
	    // The image is loaded on every instantiate, unlike in the list adapter, because
	    // destroyItem left the view without a bitmap.
	    imageLoader.loadImage(imageView, item.getName());
	    imageView.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    if (clickListener != null) {
				    // The picture URL goes in the title slot, and the download total is always 0.
				    clickListener.onItemClick(position, item.getName(), item.getLevel(), item.getTitle(), item.getDescription(), 0);
			    }
		    }
	    });
        return imageView;
    }

	@Override
    public void destroyItem(ViewGroup container, int position, Object object){

        container.removeView((View) object);
		// The bitmap is cleared while the page is off screen, and the next instantiateItem loads
		// it again. The shared list must still hold this position when the pager destroys the
		// page.
		banners.get(position).getIcon().setImageBitmap(null);
    }

	public interface BannerPagerClickListener {
		void onItemClick(int position, String title, int level, String preAppID, String desc, long totalDownload);
	}
}
