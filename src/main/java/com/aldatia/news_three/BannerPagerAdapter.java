/*
 * Feeds a ViewPager from a shared list of banner items, using each item's prebuilt ImageView as
 * the page. When a page is created, its view is attached and its picture is requested from the
 * item's URL. When the page is torn down, the view is detached and its bitmap cleared, so the same
 * view serves that banner whenever it returns.
 */
package com.aldatia.news_three;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.aldatia.toollist_three.network.ImageLoader;

import java.util.List;

public class BannerPagerAdapter extends PagerAdapter {

	private List<BannerItem> banners = null;

	private ImageLoader imageLoader = null;

	public BannerPagerAdapter(Context context, List<BannerItem> banners) {
		this.banners = banners;
		imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {

		return banners.size();
	}

	/**
	 * The default answer is POSITION_UNCHANGED, so notifyDataSetChanged keeps existing pages in
	 * place.
	 */
	@Override
	public int getItemPosition(Object object) {

		return super.getItemPosition(object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object){

		return view == object; // for ViewPager , need to return these
	}


	/**
	 * The returned view also serves as the page key that isViewFromObject compares by identity.
	 */
	@Override
    public Object instantiateItem(ViewGroup container, int position){

	    ImageView imageView = banners.get(position).getImageView();
	    container.addView(imageView);
	    imageLoader.loadImage(banners.get(position).getImageView(),banners.get(position).getPicUrl());
        return imageView;
    }

	@Override
    public void destroyItem(ViewGroup container, int position, Object object){

        container.removeView((View) object);
		banners.get(position).getImageView().setImageBitmap(null);
    }
}
